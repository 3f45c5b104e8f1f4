/*
 * Lists receipt documents in a table and wires row actions onto it. These print the selected
 * document and create an invoice for receipt documents that have none. When their modules are
 * enabled in the global settings, TalvaVio import and CSV import are added too. The constructor
 * shows the filter's "without invoices" checkbox, and the invoice action is visible only while
 * that box is checked. Edits open in a new ReceiptDocumentOrderForm, and getTableColumnProviders
 * defines the receipt-specific columns.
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
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.DraftPurchaseOrderReport;
import si.quasara.blagajna.order.PurchaseOrderReport;
import si.quasara.blagajna.order.talvavio.TalvaVioImportAction;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.gui.edit.PurchaseDocumentFilterForm;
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
        // Passes the plural label of ReceiptDocument and fixes the listed document type to receipt
        // documents.
        super(I18n.i18nPlural(ReceiptDocument.class), DocumentType.RECEIPT_DOCUMENT);
        ((PurchaseDocumentFilterForm) getFilter()).getReceiptDocumentsWithoutInvoicesCheckBox().setVisible(true);
        // Row actions are added in this order. The two module-dependent ones are skipped when
        // their module is disabled, and the module checks run once, here at construction.
        configurePrintReceiptDocumentAction();
        configureGroupInvoiceAction();
        configureTalvaVioAction();
        configureImportAction();
    }

    private void configureTalvaVioAction() {
        // Added only when the ABSOLUTE_READ module is enabled.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.ABSOLUTE_READ)) {
            getSuperTable().addRowAction(new TalvaVioImportAction(this));
        }
    }

    @Override
    protected ReceiptDocumentOrderForm createEditForm() {
        return new ReceiptDocumentOrderForm();
    }

    private void configureImportAction() {
        // Added only when the RECEIPTS_IMPORT module is enabled.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.RECEIPTS_IMPORT)) {
            getSuperTable().addRowAction(new CsvImportReceiptAction(this));
        }
    }

    private void configurePrintReceiptDocumentAction() {
        getSuperTable().addRowAction(new PrintReceiptDocumentAction());
    }

    private void configureGroupInvoiceAction() {
        // Declared final so the checkbox listener below can reach it, and built from the table
        // field directly.
        final CreateInvoiceForReceiptDocumentAction createInvoiceForReceiptDocumentAction = new CreateInvoiceForReceiptDocumentAction(superTable);
        ((PurchaseDocumentFilterForm)getFilter()).getReceiptDocumentsWithoutInvoicesCheckBox().addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // The action is visible while the checkbox is selected and hidden after any
                // deselect.
                createInvoiceForReceiptDocumentAction.setVisible(e.getStateChange() == ItemEvent.SELECTED);
            }
        });
        getSuperTable().addRowAction(createInvoiceForReceiptDocumentAction);
        // Starts hidden, and only later changes of the checkbox state make it visible.
        createInvoiceForReceiptDocumentAction.setVisible(false);
    }

    /**
     * Prints only when the options dialog returns options; a null result prints nothing.
     */
    private void printWithOptionsDialog(PurchaseOrderReport report) {
        PrintOptions printOptions = PrintOptionsForm.showDialog(this, PrintOptionsForm.Mode.PRINT, false, true, false, false);
        if (printOptions != null) {
            JasperUtils.printReport(this, report, true, printOptions);
        }
    }

    /**
     * Prints the receipt document of the selected row and picks the print path from the current
     * workstation's printer settings.
     */
    private class PrintReceiptDocumentAction extends SuperTableAction {

        public PrintReceiptDocumentAction() {
            super(ActionGroup.VIEW, si.quasara.blagajna.common.I18n.actionI18n("PurchaseOrdersForm.PrintButton", "&Print document", "control P", "Prints receipt document"), true, false, false);
        }

        @Override
        public void performAction(ActionEvent e) {
            // Only the document id of the selected summary is used, and the full document is
            // loaded from the database.
            PurchaseDocumentSummary purchaseDocumentSummary = (PurchaseDocumentSummary) getSuperTable().getSelectedObject();
            // A session of its own, closed in the outer finally after printing has finished or
            // failed.
            Session session = HibernateUtils.createSession();
            try {
                ReceiptDocument receiptDocument = (ReceiptDocument) session.load(ReceiptDocument.class, purchaseDocumentSummary.getDocumentId());
                // A document with no order lines is refused with a user-facing message before any
                // report is built.
                if (receiptDocument.getOrderLines().isEmpty()) {
                    throw new UserException(si.quasara.blagajna.common.I18n.i18n("PurchaseOrdersForm.OrderLinesAreEmpty", "Purchase order has empty order lines. Printing is not possible!"));
                }
                PurchaseOrderReport report = new PurchaseOrderReport(receiptDocument);
                // The report is closed in finally on every print path, including when printing
                // throws.
                try {
                    String a4Printer = Workstation.currentWorkstation().getA4Printer();
                    String posPrinter = Workstation.currentWorkstation().getPosPrinter();
                    // An A4 printer takes precedence, so with both an A4 printer and a draft POS
                    // printer set, the options dialog is used. For example, no A4 printer and a
                    // draft POS printer prints straight to the POS printer with no dialog, and any
                    // other POS setting falls back to the dialog.
                    if (a4Printer != null) {
                        printWithOptionsDialog(report);
                    } else if (PrintUtils.isDraftPrinter(posPrinter)) {
                        DraftPurchaseOrderReport printer = new DraftPurchaseOrderReport(posPrinter, report);
                        printer.printOnPosPrinter();
                    } else {
                        printWithOptionsDialog(report);
                    }
                } finally {
                    report.close();
                }
            } finally {
                session.close();
            }
        }
    }

    @Override
    protected List<? extends TableColumnProvider> getTableColumnProviders(DocumentType documentType) {
        // Receipt-list columns, with net and gross totals made summable. The document type column
        // is built only when documentType is null; otherwise that slot holds a null entry.
        return Arrays.<AbstractTableColumnProvider>asList(
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.ReceiptDocumentNumber", "Receipt document number"), DocumentNumber.class, "documentNumber"),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.ReceiptDocumentDate", "Receipt document date"), Date.class, "documentTimestamp"),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.OrderCreatedTimestamp", "Order created timestamp"), Date.class, "orderCreatedTimestamp"),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.DispatchDocumentDate", "Dispatch document date"), Date.class, "incomingDocumentDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.DispatchDocumentNumber", "Dispatch document number"), String.class, "incomingDocumentNumber"),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.RelatedInvoiceNumbers", "Received invoice number"), String.class, "relatedIncomingDocumentNumber"),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.RelatedInvoiceInternalNumbers", "Received invoice internal number"), String.class, "relatedIncomingDocumentInternalNumber", false),
                new PropertyPathTableColumnProvider("purchaseOrderType", si.quasara.blagajna.common.I18n.i18n("PurchaseOrders.TypeColumn", "Type"), PurchaseOrderType.class, "purchaseOrderType"),
                documentType == null ? new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.Type", "Document Type"), DocumentType.class, "documentType") : null,
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.VendorName", "Vendor"), String.class, "vendorName"),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.PurchaserName", "Purchaser"), String.class, "purchaserName"),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.NetTotal", "Net total"), Money.class, "netTotal", new MgTableCellRenderer()).makeSummable(),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.GrossTotal", "Gross total"), Money.class, "grossTotal", new MgTableCellRenderer()).makeSummable(),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.Comment", "Comment"), String.class, "orderComment", false),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.Description", "Description"), String.class, "orderDescription", false)
        );
    }

    /**
     * Returns the table's selected objects typed as summaries through an unchecked cast, so
     * element types are not checked here.
     */
    protected static List<PurchaseDocumentSummary> getSelectedDocumentSummaries(JSuperTable table) {
        return (List<PurchaseDocumentSummary>)table.getSelectedObjects();
    }
}
