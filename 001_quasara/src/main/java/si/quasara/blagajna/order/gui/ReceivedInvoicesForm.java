/*
 * Lists received invoices in a summary table built on PurchaseDocumentSummariesForm, opens
 * ReceivedInvoiceOrderForm for editing, and adds TKDIS and SEPA XML export methods to the
 * inherited export action. Both export methods share one provider, and it reads the table
 * selection only when an export asks for invoices. For each selected summary row, the provider
 * loads the matching ReceivedInvoice entity through the Hibernate session that the export passes
 * in. The column list sets each column's header, value type, property path and renderer. It also
 * marks the four money columns as summable.
 */
package si.quasara.blagajna.order.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.gui.edit.ReceivedInvoicesProvider;
import si.quasara.blagajna.order.gui.edit.SepaXmlExportMethod;
import si.quasara.blagajna.order.gui.edit.TkdisExportMethod;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;

public class ReceivedInvoicesForm extends PurchaseDocumentSummariesForm<ReceivedInvoiceOrderForm> {


	public ReceivedInvoicesForm() {
		// Fixes this form to DocumentType.RECEIVED_INVOICE and uses the plural name of
		// ReceivedInvoice as its title.
		super(I18n.i18nPlural(ReceivedInvoice.class), DocumentType.RECEIVED_INVOICE);

		// One provider instance serves both exporters, and because it reads getSelectedDataObjects
		// on every call, an export always sees the selection at the moment it runs.
		MyReceivedInvoicesProvider invoiceProvider = new MyReceivedInvoicesProvider();
		getExportAction().addExportMethod(new TkdisExportMethod(invoiceProvider));
		getExportAction().addExportMethod(new SepaXmlExportMethod(invoiceProvider));
	}


	@Override
	protected ReceivedInvoiceOrderForm createEditForm() {
		return new ReceivedInvoiceOrderForm();
	}


	/**
	 * Columns appear in list order, and each property path names a PurchaseDocumentSummary
	 * property. When documentType is null a Document Type column is added after Comment. Otherwise
	 * Arrays.asList keeps a null element in that position. The two exported-to flags take an
	 * explicit column id as their first argument and use the blagajna common I18n class for their
	 * headers.
	 */
	@Override
	protected List<? extends TableColumnProvider> getTableColumnProviders(DocumentType documentType) {
		return Arrays.asList(

			new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.ReceivedInvoiceNumber", "Our invoice number"),
				DocumentNumber.class, "documentNumber"),

			new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.DocumentReceivedDate", "Document received date"),
				Date.class, "dateReceived", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),

			new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.InvoiceNumber", "Invoice number"),
				String.class, "incomingDocumentNumber"),

			new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.ReceivedInvoiceDate", "Invoice date"),
				Date.class, "documentTimestamp", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),

			new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.GoodsReceivedDate", "Goods received date"),
				Date.class, "goodsReceivedDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),

			new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.PaymentDueDate", "Payment due date"),
				Date.class, "paymentDueDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),

			new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.PaymentReference", "Payment reference"),
				String.class, "paymentReference"),

			new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.OrderDescription", "Description"),
				String.class, "orderDescription", false),

			new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.OrderComment", "Comment"),
				String.class, "orderComment", false),

			(documentType == null) ? new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.Type", "Document Type"),
				DocumentType.class, "documentType") : null,

			new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.VendorName", "Vendor"),
				String.class, "vendorName"),

			new PropertyPathTableColumnProvider(I18n.i18n("PurchaseDocumentSummariesForm.PurchaserName", "Purchaser"),
				String.class, "purchaserName"),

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

		);
	}


	/**
	 * An inner, non-static class so that it can call the enclosing form's getSelectedDataObjects.
	 * The invoices come back in selection order, and an empty selection yields an empty list.
	 */
	private class MyReceivedInvoicesProvider implements ReceivedInvoicesProvider {

		@Override
		public List<ReceivedInvoice> getInvoices(Session session) {
			List<ReceivedInvoice> invoices = new ArrayList<>();
			for(PurchaseDocumentSummary summary : getSelectedDataObjects()) {

				// Hibernate's Session.load may return an uninitialized proxy without querying the
				// database. A missing row then only shows up when the proxy is first accessed,
				// inside the caller's session.
				ReceivedInvoice receivedInvoice = (ReceivedInvoice) session.load(ReceivedInvoice.class, summary.getDocumentId());
				invoices.add(receivedInvoice);
			}
			return invoices;
		}
	}

}
