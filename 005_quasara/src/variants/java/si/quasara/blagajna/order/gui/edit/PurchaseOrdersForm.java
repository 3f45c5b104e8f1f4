/*
 * A Swing list-and-edit screen for purchase orders: a filtered table of PurchaseOrderSummary rows,
 * an edit form made by createEditForm, export methods and two row actions. The constructor wires
 * everything together. Two of the three export methods share one provider that collects the valid
 * received invoices of the selected rows. A row decorator colours cancelled orders and overdue,
 * underpaid orders. The row actions open their own Hibernate session to set the e-bank flag on
 * received invoices, refresh the summaries and then repaint those rows. After each table refresh,
 * updateTable copies the filter's date interval into the report parameters.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.swing.filechooser.FileFilter;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.ExportMethod;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.ItalyOrderExport;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class PurchaseOrdersForm extends JTableAndEditForm<PurchaseOrderForm, PurchaseOrderSummary> implements BigForm {

        /**
         * The default filter is a PurchaseOrderFilterForm. Any filter given to the other
         * constructor must also survive the cast to OrderFilterForm in updateTable.
         */
        public PurchaseOrdersForm() {
		this(new PurchaseOrderFilterForm());
	}

	public PurchaseOrdersForm(JFilter filter) {
		// The column providers come from a static method because they must exist before super
		// runs, when no instance state is available yet.
		super(I18n.i18n("PurchaseOrdersForm.Title","Purchase orders"), new JSuperTable(createTableColumnProviders()), filter, true, true, true, false);

                // The client property uses its own i18n key, separate from the title passed to
                // super, so the two texts can differ.
                putClientProperty("title",I18n.i18n("PurchaseOrdersForm.FormTitle","Purchase Orders"));

		// The Italy export works on a single selected order, while the two bank exports below work
		// on every selected row.
		getExportAction().addExportMethod(new ItalyExportMethod());
		// One provider instance is shared by both bank exports, so each one exports the valid
		// received invoices of the current selection.
		ReceivedInvoicesProvider invoiceProvider = new MyReceivedInvoicesProvider();
		getExportAction().addExportMethod(new TkdisExportMethod(invoiceProvider));
		getExportAction().addExportMethod(new SepaXmlExportMethod(invoiceProvider));
		// The decorator decides each row's text colour and tooltip from its PurchaseOrderSummary
		// alone.
		getSuperTable().setRowDecorator(new MyTableRowDecorator());
		// Both row actions share one method and differ only in the flag they write.
		getSuperTable().addRowAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("PurchaseOrdersForm.MarkExportedToEbank", "Mark as exported to e-bank"), true, false, true, false, true) {
			@Override
			public void performAction(ActionEvent e) {
				markSelectedItemsAsExportedToEbank(true);
			}
		});
		getSuperTable().addRowAction(new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("PurchaseOrdersForm.MarkUnexportedToEbank", "Mark as unexported to e-bank"), true, false, true, false, true) {
			@Override
			public void performAction(ActionEvent e) {
				markSelectedItemsAsExportedToEbank(false);
			}
		});
	}

	/**
	 * Sets the e-bank flag on each selected order's valid received invoice. Orders without one are
	 * left unchanged, but their summaries are still refreshed.
	 */
	private void markSelectedItemsAsExportedToEbank(boolean exported) {
		// The selection is read once, and the same list objects are updated in the loop and then
		// handed to updateObjects.
		List<PurchaseOrderSummary> summaries = getSelectedDataObjects();

		// The session belongs to this method only, and the outer finally always closes it.
		Session session = HibernateUtils.createSession();
		try {
			// tx stays null until beginTransaction succeeds, so the inner finally never rolls back
			// a transaction that was never started.
			Transaction tx = null;
			try {
				tx = session.beginTransaction();

				for (PurchaseOrderSummary summary : summaries) {
					// load may return a proxy, so the order has to be read inside this session.
					PurchaseOrder order = (PurchaseOrder) session.load(PurchaseOrder.class, summary.getId());
					ReceivedInvoice receivedInvoice = order.getValidReceivedInvoice();
					if (receivedInvoice != null) {
						receivedInvoice.setExportedToEbank(exported);
						receivedInvoice.save(session);
					}
					// The summary is refreshed before the session closes, because update reads the
					// order's lazy collections.
					summary.update(order);
				}

				// Setting tx to null after commit means the finally rolls back only when an
				// exception hit before commit. That exception then propagates past both finally
				// blocks, so updateObjects is skipped.
				tx.commit();
				tx = null;
			} finally {
				if (tx != null) tx.rollback();
			}
		} finally {
			session.close();
		}

		// Repaints the changed rows only after the session is closed.
		getSuperTable().updateObjects(summaries);
	}

	@Override
	public void updateTable(Collection<PurchaseOrderSummary> purchaseOrderSummaries) {
		// The table content is replaced first, and only then are the report parameters brought in
		// line with the filter.
		super.updateTable(purchaseOrderSummaries);
		// Save the filter date interval to report.
		if (getFilter() != null) {
			// The filter must be an OrderFilterForm, otherwise this cast throws. With no date
			// interval, the report keeps the dates it had before.
			DateTimeInterval dateInterval = ((OrderFilterForm) getFilter()).getDateInterval();
			if (dateInterval != null) {
				getReportParameterMap().put("fromDate", dateInterval.getFromDate());
				getReportParameterMap().put("toDate", dateInterval.getToDate());
			}
		}
	}


        @Override
	protected PurchaseOrderForm createEditForm() {
		// Each call builds a new, independent PurchaseOrderForm.
		return new PurchaseOrderForm();
	}

	/**
	 * Each provider takes a key, a header, a value type and a property path on the summary. The
	 * key and the path can differ, as with totalNetAmount, which reads netTotal. The sales agent
	 * header is chosen when the columns are built, showing Waiter when OrganizationUnitSettings
	 * reports a restaurant.
	 */
	private static List<? extends TableColumnProvider> createTableColumnProviders() {
		// Columns appear in this order. Only the money columns marked summable get totals.
		return Arrays.<AbstractTableColumnProvider>asList(
				new PropertyPathTableColumnProvider("createdTimestamp", I18n.i18n("PurchaseOrders.DateCreatedColumn", "Date Created"), Date.class, "createdTimestamp", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
				new PropertyPathTableColumnProvider("number", I18n.i18n("PurchaseOrders.NumberColumn", "Number"), DocumentNumber.class, "number"),
				new PropertyPathTableColumnProvider("status", I18n.i18n("PurchaseOrders.StatusColumn", "Status"), OrderStatus.class, "status"),
				new PropertyPathTableColumnProvider("type", I18n.i18n("PurchaseOrders.TypeColumn", "Type"), PurchaseOrderType.class, "type"),

				new PropertyPathTableColumnProvider("salesChannel",I18n.i18n("PurchaseOrders.SalesChannelColumn", "Sales Channel"), String.class, "salesChannel", false),
				new PropertyPathTableColumnProvider("termsAndConditions",I18n.i18n("PurchaseOrders.TermsAndConditionsColumn", "Terms and Conditions"), String.class, "termsAndConditions", false),

				new PropertyPathTableColumnProvider("vendorName", I18n.i18n("PurchaseOrders.VendorColumn", "Vendor"), String.class, "vendorName"),
					new PropertyPathTableColumnProvider("salesAgentName", OrganizationUnitSettings.getInstance().isRestaurant() ? I18n.i18n("PurchaseOrders.WaiterColumn", "Waiter") : I18n.i18n("PurchaseOrders.SalesAgentColumn", "Sales Agent"), String.class, "salesAgentName", false),
					new PropertyPathTableColumnProvider("paymentReceiverName", I18n.i18n("PurchaseOrders.PaymentReceiverColumn", "Payment Receiver"), String.class, "paymentReceiverName", false),
					new PropertyPathTableColumnProvider("orderInitiatorName", I18n.i18n("PurchaseOrders.OrderInitiatorColumn", "Order Initiator"), String.class, "orderInitiatorName", false),
					new PropertyPathTableColumnProvider("purchaserName", I18n.i18n("PurchaseOrders.PurchaserColumn", "Purchaser"), String.class, "purchaserName", false),
					new PropertyPathTableColumnProvider("deliveryReceiverName", I18n.i18n("PurchaseOrders.DeliveryReceiverColumn", "Delivery Receiver"), String.class, "deliveryReceiverName"),

				new PropertyPathTableColumnProvider("paymentDueDate", I18n.i18n("PurchaseOrders.PaymentDueDateColumn", "Payment Due Date"), Date.class, "paymentDueDate", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)), false),
				new PropertyPathTableColumnProvider("dateReceived", I18n.i18n("PurchaseOrders.DateReceivedColumn", "Date Received"), Date.class, "dateReceived", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD)), false),

				new PropertyPathTableColumnProvider("receiptDocumentNumber", I18n.i18n("PurchaseOrders.ReceiptDocumentNumber", "Receipt Document Number"), DocumentNumber.class, "receiptDocumentNumber", false),
				new PropertyPathTableColumnProvider("totalNetAmount", I18n.i18n("PurchaseOrders.TotalNetAmount", "Net Total"), Money.class, "netTotal").makeSummable(),
				new PropertyPathTableColumnProvider("totalAmount", I18n.i18n("PurchaseOrders.BillableGrossTotalAmount", "Total"), Money.class, "grossTotal").makeSummable(),

				new PropertyPathTableColumnProvider("paidTotalAmount", I18n.i18n("PurchaseOrders.PaidTotalAmount", "Paid total amount"), BigDecimal.class, "paidTotalAmount", new MgTableCellRenderer(), false).makeSummable(),

				new PropertyPathTableColumnProvider("dispatchDocumentNumber", I18n.i18n("PurchaseOrders.DispatchDocumentNumber", "Dispatch Document Number"), String.class, "dispatchDocumentNumber", false),
				new PropertyPathTableColumnProvider("invoiceNumber", I18n.i18n("PurchaseOrders.OurInvoiceNumber", "Received Invoice Number"), DocumentNumber.class, "invoiceNumber", false),
				new PropertyPathTableColumnProvider("invoiceDocumentNumber", I18n.i18n("PurchaseOrders.InvoiceNumber", "Invoice Number"), String.class, "invoiceDocumentNumber", false),
				new PropertyPathTableColumnProvider("invoiceDate", I18n.i18n("PurchaseOrders.InvoiceDate", "Invoice Date"), Date.class, "invoiceDate", false),
				new PropertyPathTableColumnProvider("paymentMethods", I18n.i18n("PurchaseOrdersForm.PaymentMethodColumns", "Payment methods"), String.class, "paymentMethods", false),
				new PropertyPathTableColumnProvider("comment", I18n.i18n("PurchaseOrdersForm.CommentColumns", "Comment"), String.class, "comment", false),
				new PropertyPathTableColumnProvider("difference", I18n.i18n("PurchaseOrdersForm.DifferenceColumns", "Difference"), Money.class, "difference", false).makeSummable(),
				new PropertyPathTableColumnProvider("paymentDueDate", I18n.i18n("PurchaseOrdersForm.PaymentDueDateColumns", "Payment due date"), Date.class, "paymentDueDate", false),
				new PropertyPathTableColumnProvider("exportedToEbank", I18n.i18n("PurchaseOrdersForm.ExportedToEbankColumns", "Exported to e-bank"), Boolean.class, "exportedToEbank", false)

		);
	}

	/**
	 * Exports only the single selected order, whatever table is passed in; a session from
	 * getListSession is used to load it.
	 */
	private class ItalyExportMethod implements ExportMethod {

		/**
		 * The filter and getFileExtension both use xml, so the chosen file and the offered
		 * extension match.
		 */
		@Override
		public FileFilter getFileFilter() {
			return new FileExtensionFilter("xml", "Italy XML (.xml)");
		}

		@Override
		public String getFileExtension() {
			return ".xml";
		}

		@Override
		public void export(MgTable table, File file) throws IOException {
			// The selected summary is turned into its PurchaseOrder in the list session, and
			// ItalyOrderExport then writes that order to the chosen file.
			new ItalyOrderExport().export(getSelectedData().getDataObject(getListSession()), file);
		}
	}


	/**
	 * The class is static because it needs only the row object, not the form.
	 */
	private static class MyTableRowDecorator extends TableRowDecorator {
		@Override
		public Color getRowTextColor(int rowIndex, Object rowData) {
			// A cancelled order is greyed out even when its payment is overdue.
			PurchaseOrderSummary data = (PurchaseOrderSummary) rowData;
			// Cancelled is tested first, so it takes priority over every other colour.
			if (data.getStatus().equals(OrderStatus.CANCELLED)) {
				return AdvantikConstants.CANCELLED_ROW_COLOR;
			} else if (data.getPaymentDueDate() != null && (new Date().after(DateUtils.getEndOfTheDay(data.getPaymentDueDate())))) {
				// Red needs a due date whose end of day has passed and a paid total that is
				// missing or below the gross total. Example: due 10 March, checked on 11 March,
				// paid 80 of 100 gives red. Paid 100 of 100 gives null, the default colour.
				return data.getPaidTotalAmount() == null || data.getPaidTotalAmount().lessThan(data.getGrossTotal()) ? Color.RED : null;
			} else {
				// Reached when there is no due date or its day has not yet ended.
				return null;
			}
		}

		@Override
		public String getRowToolTipText(int rowIndex, Object rowData) {
			PurchaseOrderSummary data = (PurchaseOrderSummary) rowData;
			// Checked before the overdue test, in the same order as getRowTextColor.
			if (data.getStatus().equals(OrderStatus.CANCELLED))
				return I18n.i18n("PurchaseOrdersForm.CancelledRowTooltipText", "This order was cancelled.");
			// This must match the colour condition in getRowTextColor, so the tooltip appears
			// exactly on red rows.
			if (data.getPaymentDueDate() != null && (new Date().after(DateUtils.getEndOfTheDay(data.getPaymentDueDate()))) && (data.getPaidTotalAmount() == null || data.getPaidTotalAmount().lessThan(data.getGrossTotal())))
				return I18n.i18n("PurchaseOrdersForm.PaymentOverDueTooltipText", "This order's payment is over due.");
			// null gives the row no tooltip.
			return null;
		}
	}

	/**
	 * The class is an inner class so that each call reads the form's selection at that moment, not
	 * the selection at construction.
	 */
	private class MyReceivedInvoicesProvider implements ReceivedInvoicesProvider {
		@Override
		public List<ReceivedInvoice> getInvoices(Session session) {
			List<ReceivedInvoice> invoices = new ArrayList<>();
			for (PurchaseOrderSummary summary : getSelectedDataObjects()) {
				// The order is loaded in the caller's session, so the exporting code owns that
				// session and its lifetime.
				PurchaseOrder purchaseOrder = summary.getDataObject(session);
				ReceivedInvoice receivedInvoice = purchaseOrder.getValidReceivedInvoice();
				// Orders without a valid received invoice are skipped. The list can therefore be
				// shorter than the selection, or empty.
				if (receivedInvoice != null)
					invoices.add(receivedInvoice);
			}
			return invoices;
		}
	}
}
