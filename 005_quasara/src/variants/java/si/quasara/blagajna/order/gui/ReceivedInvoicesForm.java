/*
 * Summary table of received invoices, with columns for dates, references, parties, export flags
 * and money totals. The constructor registers two export methods that share one provider. When an
 * export runs, that provider loads the rows currently selected in the table through the export's
 * Hibernate session. So the invoices exported are the ones selected when the export runs, not when
 * the form was built.
 */
package si.quasara.blagajna.order.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.gui.edit.ReceivedInvoicesProvider;
import si.quasara.blagajna.order.gui.edit.SepaXmlExportMethod;
import si.quasara.blagajna.order.gui.edit.TkdisExportMethod;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;

/**
 * Lists received invoices and allows exporting the selected ones.
 */
public class ReceivedInvoicesForm extends PurchaseDocumentSummariesForm<ReceivedInvoiceOrderForm> {

    public ReceivedInvoicesForm() {
        super(I18n.i18nPlural(ReceivedInvoice.class), DocumentType.RECEIVED_INVOICE);

        // One provider instance serves both export methods; as an inner class it reads the form's
        // selection each time it is called.
        ReceivedInvoicesProvider invoiceProvider = new MyReceivedInvoicesProvider();
        getExportAction().addExportMethod(new TkdisExportMethod(invoiceProvider));
        getExportAction().addExportMethod(new SepaXmlExportMethod(invoiceProvider));
    }

    @Override
    protected ReceivedInvoiceOrderForm createEditForm() {
        return new ReceivedInvoiceOrderForm();
    }

    @Override
    protected List<? extends TableColumnProvider> getTableColumnProviders(DocumentType documentType) {
        // Two entries can be null: the document-type column only when no documentType is given,
        // and the purchase-agent column only when the organization unit uses purchase agents on
        // purchase orders. Arrays.asList keeps those nulls in their slots and returns a fixed-size
        // list. The four money columns are made summable, while the two export-flag columns use
        // the constructor with an extra leading string before the title.
        return Arrays.asList(new AbstractTableColumnProvider[]{
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.ReceivedInvoiceNumber", "Our invoice number"),
                        DocumentNumber.class, "documentNumber"),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.DocumentReceivedDate", "Document received date"),
                        Date.class, "dateReceived",
                        new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.InvoiceNumber", "Invoice number"),
                        String.class, "incomingDocumentNumber"),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.ReceivedInvoiceDate", "Invoice date"),
                        Date.class, "documentTimestamp",
                        new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.GoodsReceivedDate", "Goods received date"),
                        Date.class, "goodsReceivedDate",
                        new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.PaymentDueDate", "Payment due date"),
                        Date.class, "paymentDueDate",
                        new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.PaymentReference", "Payment reference"),
                        String.class, "paymentReference"),
                (documentType == null ? (new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.Type", "Document Type"),
                        DocumentType.class, "documentType")) : null),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.VendorName", "Vendor"),
                        String.class, "vendorName"),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.PurchaserName", "Purchaser"),
                        String.class, "purchaserName"),
                (OrganizationUnitSettings.getInstance().isUsePurchaseAgentOnPurchaseOrders() ? (new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.PurchaseAgentName", "Purchase agent"),
                        String.class, "salesAgentName")) : null),
                new PropertyPathTableColumnProvider("exportedToEbank", si.quasara.blagajna.common.I18n.i18n("PurchaseOrdersForm.ExportedToEbankColumns", "Exported to e-bank"),
                        boolean.class, "exportedToEbank"),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.NetTotal", "Net total"),
                        Money.class, "netTotal", new MgTableCellRenderer()).makeSummable(),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.GrossTotal", "Gross total"),
                        Money.class, "grossTotal", new MgTableCellRenderer()).makeSummable(),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.PaidTotalAmountColumn", "Amount paid"),
                        Money.class, "paidTotalAmount", new MgTableCellRenderer()).makeSummable(),
                new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.paymentDifferenceColumn", "Payment difference"),
                        Money.class, "paymentDifference", new MgTableCellRenderer()).makeSummable(),
                new PropertyPathTableColumnProvider("exportedToAccounting", si.quasara.blagajna.common.I18n.i18n("PurchaseOrdersForm.ExportedToAccountingColumns", "Exported to accounting"),
                        boolean.class, "exportedToAccounting")
        });
    }

    /**
     * Turns the table selection into ReceivedInvoice entities in selection order; an empty
     * selection yields an empty list.
     */
    private class MyReceivedInvoicesProvider implements ReceivedInvoicesProvider {
        @Override
        public List<ReceivedInvoice> getInvoices(Session session) {
            List<ReceivedInvoice> invoices = new ArrayList<>();
            for (PurchaseDocumentSummary summary : getSelectedDataObjects()) {
                // Hibernate's load may return an uninitialized proxy without querying, so a
                // summary whose document no longer exists fails only when the export first reads
                // that invoice.
                ReceivedInvoice receivedInvoice = (ReceivedInvoice) session.load(ReceivedInvoice.class, summary.getDocumentId());

                invoices.add(receivedInvoice);
            }
            return invoices;
        }
    }
}
