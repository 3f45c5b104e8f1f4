/*
 * Lists issued dispatch documents and adds row actions that depend on the mode. In POS mode the
 * table gets an action that enters a payment and issues a group invoice. Otherwise it gets a
 * grouped-report print action and the invoice action; a listener shows both when the filter's
 * dispatches-without-invoices checkbox becomes selected and hides them when it is cleared. The
 * static selection helper is what the invoice action uses to read the chosen rows.
 */
package si.quasara.blagajna.order.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.printabledocument.PrintableDispatchDocument;
import si.quasara.blagajna.sale.DocumentType;

public class IssuedDispatchDocumentsForm extends DocumentSummariesForm {

    public IssuedDispatchDocumentsForm() {
        this(false);
    }

    public IssuedDispatchDocumentsForm(boolean isPosMode) {
        super(I18n.i18n("IssuedDispatchDocumentsForm.Title", "Issued dispatch documents"), DocumentType.DISPATCH_DOCUMENT);

        if (isPosMode) {
            getSuperTable().addRowAction(new EnterPaymentAndIssueGroupInvoiceAction());
        } else {
            final PrintGroupedDispatchDocumentReportAction printGroupedDispatchDocumentReportAction = new PrintGroupedDispatchDocumentReportAction(this);
            final IssueInvoiceForDispatchDocumentAction issueInvoiceForDispatchDocumentAction = new IssueInvoiceForDispatchDocumentAction(superTable);
            getFilter().getDispatchesWithoutInvoicesCheckBox().addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    printGroupedDispatchDocumentReportAction.setVisible(e.getStateChange() == ItemEvent.SELECTED);
                    issueInvoiceForDispatchDocumentAction.setVisible(e.getStateChange() == ItemEvent.SELECTED);
                }
            });
            getSuperTable().addRowAction(printGroupedDispatchDocumentReportAction);
            getSuperTable().addRowAction(issueInvoiceForDispatchDocumentAction);
            // Both actions start hidden whatever the checkbox's current state is; only a later
            // state change to selected shows them.
            printGroupedDispatchDocumentReportAction.setVisible(false);
            issueInvoiceForDispatchDocumentAction.setVisible(false);
        }

        enablePrintAndExportActualDocumentsOption();
    }

    protected static List<DocumentSummary> getSelectedDocumentSummaries(JSuperTable table) {
        // Unchecked cast that assumes every selected table object is a DocumentSummary row.
        return (List<DocumentSummary>) table.getSelectedObjects();
    }

    protected PrintableDispatchDocument getPrintableDocument(Session session, long documentId) {
        return (DispatchDocument) session.load(DispatchDocument.class, documentId);
    }

}
