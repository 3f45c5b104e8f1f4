/*
 * Lists receipt documents in a summary table and wires the row actions a user can run on them. The
 * constructor shows the "without invoices" filter checkbox, then registers a print action, an
 * invoice-creation action whose visibility follows that checkbox, and three more row actions that
 * are each added only when their module is enabled in GlobalSettings. Printing loads the selected
 * ReceiptDocument by id in its own Hibernate session. It then sends the report either to a
 * print-options dialog or straight to a draft POS printer. The table columns come from
 * getTableColumnProviders, where two columns are conditional.
 */
package si.quasara.blagajna.order.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.PrintOptionsForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.DraftPurchaseOrderReport;
import si.quasara.blagajna.order.PurchaseOrderReport;
import si.quasara.blagajna.order.talvavio.TalvaVioImportAction;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.gui.edit.PurchaseDocumentFilterForm;
import si.quasara.blagajna.order.nabis.gui.NabisAction;
import si.quasara.blagajna.order.receiptimport.CsvImportReceiptAction;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.UserException;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.PrintUtils;

public class ReceiptDocumentsForm extends PurchaseDocumentSummariesForm<ReceiptDocumentOrderForm> {

    public ReceiptDocumentsForm() {
        super(I18n.i18nPlural(ReceiptDocument.class), DocumentType.RECEIPT_DOCUMENT);
        ((PurchaseDocumentFilterForm) getFilter()).getReceiptDocumentsWithoutInvoicesCheckBox().setVisible(true);
        // The actions are added in this order; the three module-gated ones are added last.
        configurePrintReceiptDocumentAction();
        configureGroupInvoiceAction();
        configureTalvaVioAction();
        configureNabisAction();
        configureImportAction();
    }

    private void configureNabisAction() {
        // The module flag is read once, at construction, so the action is either added for the
        // life of this form or never added.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.NABIS)) {
            getSuperTable().addRowAction(new NabisAction(this));
        }
    }

    private void configureTalvaVioAction() {
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ABSOLUTE_READ)) {
            getSuperTable().addRowAction(new TalvaVioImportAction(this));
        }
    }

    @Override
    protected ReceiptDocumentOrderForm createEditForm() {
        // A fresh edit form is returned on every call; no instance is reused.
        return new ReceiptDocumentOrderForm();
    }

    private void configureImportAction() {
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.RECEIPTS_IMPORT)) {
            getSuperTable().addRowAction(new CsvImportReceiptAction(this));
        }
    }

    private void configurePrintReceiptDocumentAction() {
        getSuperTable().addRowAction(new PrintReceiptDocumentAction());
    }

    private class PrintReceiptDocumentAction extends SuperTableAction {

        public PrintReceiptDocumentAction() {
            // Registered in the VIEW group with the accelerator "control P".
            super(ActionGroup.VIEW, si.quasara.blagajna.common.I18n.actionI18n("PurchaseOrdersForm.PrintButton", "&Print document", "control P", "Prints receipt document"), true, false, false);
        }

        @Override
        public void performAction(ActionEvent e) {
            // Only the document id is taken from the selected row; the full document is reloaded
            // below.
            PurchaseDocumentSummary summary = (PurchaseDocumentSummary) ReceiptDocumentsForm.this.getSuperTable().getSelectedObject();
            Session session = HibernateUtils.createSession();
            try {
                // The loaded document and its order lines are read while this session is open,
                // which is why the report is closed in the inner finally before the session is
                // closed in the outer one.
                ReceiptDocument receiptDocument = (ReceiptDocument) session.load(ReceiptDocument.class, summary.getDocumentId());
                // With no order lines, a UserException is thrown and nothing is printed; the outer
                // finally still closes the session.
                if (receiptDocument.getOrderLines().isEmpty()) {
                    throw new UserException(si.quasara.blagajna.common.I18n.i18n("PurchaseOrdersForm.OrderLinesAreEmpty", "Purchase order has empty order lines. Printing is not possible!"));
                }
                PurchaseOrderReport purchaseOrderReport = new PurchaseOrderReport(receiptDocument);
                try {
                    String a4printer = Workstation.currentWorkstation().getA4Printer();
                    String posPrinter = Workstation.currentWorkstation().getPosPrinter();
                    // An A4 printer always wins and opens the options dialog. Without one, a draft
                    // POS printer prints directly with no dialog. Any other case, including no
                    // printers at all, falls back to the dialog. Example: A4 null and POS printer
                    // a draft printer takes the draft branch.
                    if (a4printer != null) {
                        printWithOptionsDialog(purchaseOrderReport);
                    } else if (PrintUtils.isDraftPrinter(posPrinter)) {
                        DraftPurchaseOrderReport draftPurchaseOrderReport = new DraftPurchaseOrderReport(posPrinter, purchaseOrderReport);
                        draftPurchaseOrderReport.printOnPosPrinter();
                    } else {
                        printWithOptionsDialog(purchaseOrderReport);
                    }
                } finally {
                    // Runs whether printing succeeds, the dialog is cancelled or an exception is
                    // thrown.
                    purchaseOrderReport.close();
                }
            } finally {
                session.close();
            }
        }

    }

    private void configureGroupInvoiceAction() {
        // Built on the superTable field and kept in a final local so the anonymous listener below
        // can toggle it.
        final CreateInvoiceForReceiptDocumentAction createInvoiceForReceiptDocumentAction = new CreateInvoiceForReceiptDocumentAction(superTable);
        ((PurchaseDocumentFilterForm) getFilter()).getReceiptDocumentsWithoutInvoicesCheckBox().addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Visible only while the checkbox is SELECTED; a DESELECTED event hides it again.
                createInvoiceForReceiptDocumentAction.setVisible(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        getSuperTable().addRowAction(createInvoiceForReceiptDocumentAction);
        // Hidden right after being added, so it becomes visible only once the listener sees a
        // SELECTED event.
        createInvoiceForReceiptDocumentAction.setVisible(false);
    }

    private void printWithOptionsDialog(PurchaseOrderReport purchaseOrderReport) {
        PrintOptions printOptions = PrintOptionsForm.showDialog(this, PrintOptionsForm.Mode.PRINT,
                false, true, false, false);
        // A null result from the dialog leaves the report unprinted.
        if (printOptions != null) {
            JasperUtils.printReport(this, purchaseOrderReport, true, printOptions);
        }
    }

    @Override
    protected List<? extends TableColumnProvider> getTableColumnProviders(DocumentType documentType) {
        // Arrays.asList keeps null elements. The result therefore holds null where the
        // document-type column is skipped (documentType non-null) and where the purchase-agent
        // column is disabled in OrganizationUnitSettings. Only the net and gross total columns are
        // made summable.
        return Arrays.asList(new AbstractTableColumnProvider[] {
                // displayName, columnClass, propertyPath [, tableCellRenderer ]
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.ReceiptDocumentNumber", "Receipt document number"), DocumentNumber.class, "documentNumber"),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.ReceiptDocumentDate", "Receipt document date"), Date.class, "documentTimestamp"),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.OrderCreatedTimestamp", "Order created timestamp"), Date.class, "orderCreatedTimestamp"),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.DispatchDocumentDate", "Dispatch document date"), Date.class, "incomingDocumentDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.DispatchDocumentNumber", "Dispatch document number"), String.class, "incomingDocumentNumber"),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.RelatedInvoiceNumbers", "Received invoice number"), String.class, "relatedIncomingDocumentNumber"),
                new PropertyPathTableColumnProvider("purchaseOrderType", si.quasara.blagajna.common.I18n.i18n("PurchaseOrders.TypeColumn", "Type"), PurchaseOrderType.class, "purchaseOrderType"),
                (documentType == null ? new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.Type", "Document Type"), DocumentType.class, "documentType") : null),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.VendorName", "Vendor"), String.class, "vendorName"),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.PurchaserName", "Purchaser"), String.class, "purchaserName"),
                (OrganizationUnitSettings.getInstance().isUsePurchaseAgentOnPurchaseOrders() ? new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.PurchaseAgentName", "Purchase agent"), String.class, "salesAgentName") : null),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.NetTotal", "Net total"), Money.class, "netTotal", new MgTableCellRenderer()).makeSummable(),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.GrossTotal", "Gross total"), Money.class, "grossTotal", new MgTableCellRenderer()).makeSummable()
        });
    }

    protected static List<PurchaseDocumentSummary> getSelectedDocumentSummaries(JSuperTable table) {
        // The cast is unchecked, so element types of the selection are not verified here.
        return (List<PurchaseDocumentSummary>) table.getSelectedObjects();
    }

}
