/*
 * Lists purchase orders in a filterable table with an edit form, colours and annotates rows for
 * cancelled or overdue orders, and adds three export methods plus two row actions. The row actions
 * and the two exports that share MyReceivedInvoicesProvider both start from the current table
 * selection. For each selected order they go to its valid received invoice. The marking routine
 * opens its own Hibernate session and transaction, while the provider loads orders in whatever
 * session the export caller passes in. Deletion is refused for orders whose creation time falls
 * inside a locked period.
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
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.ExportMethod;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.DataLockingUtils;
import si.quasara.blagajna.order.ItalyOrderExport;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.PurchaseOrderType;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.Deletable;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.mgwidget.BigForm;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class PurchaseOrdersForm extends
		JTableAndEditForm<PurchaseOrderForm, PurchaseOrderSummary> implements BigForm
{

	public PurchaseOrdersForm()
	{
		// updateTable casts any non-null filter to OrderFilterForm, so a filter given to the other
		// constructor must be one.
		this(new PurchaseOrderFilterForm());
	}

	public PurchaseOrdersForm(JFilter filter)
	{
		super(I18n.i18n("PurchaseOrdersForm.Title", "Purchase orders"), new JSuperTable(createTableColumnProviders()), filter,
				true, true, true, User.currentUser().isHardcoded());
		putClientProperty("title", I18n.i18n("PurchaseOrdersForm.FormTitle", "Purchase Orders"));

		getExportAction().addExportMethod(new ItalyExportMethod());
		// One provider instance serves both exports; it reads the selection when an export runs,
		// not when it is built.
		MyReceivedInvoicesProvider invoiceProvider = new MyReceivedInvoicesProvider();
		getExportAction().addExportMethod(new TkdisExportMethod(invoiceProvider));
		getExportAction().addExportMethod(new SepaXmlExportMethod(invoiceProvider));

		getSuperTable().setRowDecorator(new MyTableRowDecorator());

		getSuperTable().addRowAction(
				new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("PurchaseOrdersForm.MarkExportedToEbank",
						"Mark as exported to e-bank"), true, false, true, false, true)
				{

					@Override
					public void performAction(ActionEvent e)
					{
						markSelectedItemsAsExportedToEbank(true);
					}
				});

		getSuperTable().addRowAction(
				new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("PurchaseOrdersForm.MarkUnexportedToEbank",
						"Mark as unexported to e-bank"), true, false, true, false, true)
				{

					@Override
					public void performAction(ActionEvent e)
					{
						markSelectedItemsAsExportedToEbank(false);
					}

				});
	}

	/**
	 * Loads every selected order in a fresh session and sets the flag on its valid received
	 * invoice. Orders without one are left unchanged, but their summaries are still refreshed. All
	 * changes commit in one transaction. If any step throws, the finally blocks roll back and
	 * close the session, and the exception propagates, so the table is not refreshed. An empty
	 * selection commits an empty transaction.
	 */
	private void markSelectedItemsAsExportedToEbank(boolean exported)
	{

		List<PurchaseOrderSummary> summaries = getSelectedDataObjects();
		Session session = HibernateUtils.createSession();
		try
		{
			Transaction tx = null;
			try
			{
				tx = session.beginTransaction();

				for (PurchaseOrderSummary summary : summaries)
				{
					PurchaseOrder order = (PurchaseOrder) session.load(PurchaseOrder.class, summary.getId());
					ReceivedInvoice receivedInvoice = order.getValidReceivedInvoice();
					if (receivedInvoice != null)
					{
						receivedInvoice.setExportedToEbank(exported);
						receivedInvoice.save(session);
					}

					// Refreshed while the session is still open, so the summary reads the order as
					// loaded in this transaction.
					summary.update(order);
				}

				tx.commit();
				// Clearing tx marks success, so the finally block below rolls back only when
				// commit was not reached.
				tx = null;
			}
			finally
			{
				if (tx != null)
				{
					tx.rollback();
				}
			}
		}
		finally
		{
			session.close();
		}

		// Reached only after a successful commit; it redraws the changed rows with the updated
		// summaries.
		getSuperTable().updateObjects(summaries);

	}

	@Override
	public void updateTable(
			Collection<PurchaseOrderSummary> purchaseOrderSummaries)
	{
		super.updateTable(purchaseOrderSummaries);

		// Copies the filter's date range into the report parameters. When the interval is null,
		// fromDate and toDate keep whatever values an earlier call stored.
		if (getFilter() != null)
		{
			DateTimeInterval dateInterval = ((OrderFilterForm) getFilter()).getDateInterval();
			if (dateInterval != null)
			{
				getReportParameterMap().put("fromDate", dateInterval.getFromDate());
				getReportParameterMap().put("toDate", dateInterval.getToDate());
			}
		}

	}

	@Override
	protected si.quasara.blagajna.order.gui.edit.PurchaseOrderForm createEditForm()
	{
		return new PurchaseOrderForm();
	}

	@Override
	protected boolean performDelete(Deletable deletable, boolean isHardDelete)
	{
		// The cast assumes every deletable passed here is a PurchaseOrder. A locked creation
		// timestamp aborts with a UserException naming the order number before the base delete
		// runs.
		if (DataLockingUtils.isLocked(((PurchaseOrder) deletable).getCreatedTimestamp()))
		{
			throw new UserException(I18n.i18n("Order.DeletingNotAllowed",
					"Order {0} is inside locked period. Deleting is not allowed.",
					((PurchaseOrder) deletable).getNumber()));
		}

		return super.performDelete(deletable, isHardDelete);
	}

	/**
	 * List order is column order. Each provider takes an id, a header, a value type and a property
	 * path, optionally with a renderer and a trailing boolean. Ids need not match paths:
	 * totalNetAmount reads netTotal and totalAmount reads grossTotal. The columns marked summable
	 * are the money-like ones.
	 */
	private static List<? extends TableColumnProvider> createTableColumnProviders()
	{
		return Arrays.asList(

		new PropertyPathTableColumnProvider("createdTimestamp", I18n
				.i18n("PurchaseOrders.DateCreatedColumn", "Date Created"), Date.class, "createdTimestamp",
				new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),

		new PropertyPathTableColumnProvider("number", I18n.i18n("PurchaseOrders.NumberColumn", "Number"), DocumentNumber.class,
				"number"),

		new PropertyPathTableColumnProvider("status", I18n.i18n("PurchaseOrders.StatusColumn", "Status"), OrderStatus.class,
				"status"),

		new PropertyPathTableColumnProvider("type", I18n.i18n("PurchaseOrders.TypeColumn", "Type"), PurchaseOrderType.class,
				"type"),

		new PropertyPathTableColumnProvider("vendorName", I18n.i18n("PurchaseOrders.VendorColumn", "Vendor"), String.class,
				"vendorName"),

		new PropertyPathTableColumnProvider("purchaserName", I18n.i18n("PurchaseOrders.PurchaserColumn", "Purchaser"),
				String.class, "purchaserName", false),

		new PropertyPathTableColumnProvider("deliveryReceiverName", I18n.i18n(
				"PurchaseOrders.DeliveryReceiverColumn", "Delivery Receiver"), String.class, "deliveryReceiverName"),

		new PropertyPathTableColumnProvider("paymentDueDate", I18n.i18n("PurchaseOrders.PaymentDueDateColumn",
				"Payment Due Date"), Date.class, "paymentDueDate", new MgTableCellRenderer(
				I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)),
				false),

		new PropertyPathTableColumnProvider("dateReceived", I18n.i18n("PurchaseOrders.DateReceivedColumn", "Date Received"),
				Date.class, "dateReceived", new MgTableCellRenderer(I18n
						.getDateFormat(DateFormatKey.SHORT_DATETIME_ZEROPAD)),
				false),

		new PropertyPathTableColumnProvider("receiptDocumentNumber", I18n.i18n("PurchaseOrders.ReceiptDocumentNumber",
				"Receipt Document Number"), DocumentNumber.class, "receiptDocumentNumber", false),

		new PropertyPathTableColumnProvider("totalNetAmount", I18n.i18n("PurchaseOrders.TotalNetAmount", "Net Total"),
				Money.class, "netTotal").makeSummable(),

		new PropertyPathTableColumnProvider("totalAmount", I18n.i18n("PurchaseOrders.BillableGrossTotalAmount", "Total"),
				Money.class, "grossTotal").makeSummable(),

		new PropertyPathTableColumnProvider("paidTotalAmount", I18n.i18n("PurchaseOrders.PaidTotalAmount",
				"Paid total amount"), BigDecimal.class, "paidTotalAmount",
				new MgTableCellRenderer(), false).makeSummable(),

		new PropertyPathTableColumnProvider("dispatchDocumentNumber", I18n.i18n("PurchaseOrders.DispatchDocumentNumber",
				"Dispatch Document Number"), String.class, "dispatchDocumentNumber", false),

		new PropertyPathTableColumnProvider("invoiceNumber", I18n.i18n("PurchaseOrders.OurInvoiceNumber",
				"Received Invoice Number"), DocumentNumber.class, "invoiceNumber",
				false),

		new PropertyPathTableColumnProvider("invoiceDocumentNumber", I18n.i18n("PurchaseOrders.InvoiceNumber",
				"Invoice Number"), String.class, "invoiceDocumentNumber", false),

		new PropertyPathTableColumnProvider("invoiceDate", I18n.i18n("PurchaseOrders.InvoiceDate",
				"Invoice Date"), Date.class, "invoiceDate",
				false),

		new PropertyPathTableColumnProvider("paymentMethods", I18n.i18n("PurchaseOrdersForm.PaymentMethodColumns",
				"Payment methods"), String.class, "paymentMethods", false),

		new PropertyPathTableColumnProvider("comment", I18n.i18n("PurchaseOrdersForm.CommentColumns",
				"Comment"), String.class, "comment", false),

		new PropertyPathTableColumnProvider("difference", I18n.i18n("PurchaseOrdersForm.DifferenceColumns",
				"Difference"), Money.class, "difference", false).makeSummable(),
				
				new PropertyPathTableColumnProvider("exportedToEbank", I18n.i18n("PurchaseOrdersForm.ExportedToEbankColumns",
				"Exported to e-bank"), Boolean.class, "exportedToEbank", false));
	}

	/**
	 * Ignores the table argument and exports only getSelectedData(), loaded through the list
	 * session, rather than the whole selection.
	 */
	private class ItalyExportMethod implements ExportMethod
	{
		@Override
		public FileFilter getFileFilter()
		{
			return new FileExtensionFilter("xml", "Italy XML (.xml)");
		}

		@Override
		public String getFileExtension()
		{
			return ".xml";
		}

		@Override
		public void export(MgTable table, File file) throws IOException
		{
			new ItalyOrderExport().export(getSelectedData().getDataObject(getListSession()), file);
		}
	}

	/**
	 * Cancelled status is checked first and wins over the overdue check, and getStatus() must be
	 * non-null because equals is called on it. A row is overdue only after the end of its due day.
	 * For example, with a due date of day D, a view at noon on D is not overdue, but on D+1 an
	 * order with 80 paid of a 100 gross total is.
	 */
	private static class MyTableRowDecorator extends TableRowDecorator
	{
		@Override
		public Color getRowTextColor(int rowIndex, Object rowData)
		{
			PurchaseOrderSummary data = (PurchaseOrderSummary) rowData;

			if (data.getStatus().equals(OrderStatus.CANCELLED))
			{
				return AdvantikConstants.CANCELLED_ROW_COLOR;
			}

			if (data.getPaymentDueDate() != null
					&& new Date().after(DateUtils.getEndOfTheDay(data.getPaymentDueDate())))
			{
				// Overdue rows turn red only when nothing is recorded as paid or the paid amount
				// is below the gross total. Fully paid overdue rows return null and keep the
				// default colour.
				return (data.getPaidTotalAmount() == null || data.getPaidTotalAmount().lessThan(data.getGrossTotal())) ? Color.RED
						: null;
			}
			
			return null;
		}

		@Override
		public String getRowToolTipText(int rowIndex, Object rowData)
		{
			// Mirrors getRowTextColor: the same cancelled and overdue tests in the same order, so
			// a red row always gets the overdue tooltip.
			PurchaseOrderSummary data = (PurchaseOrderSummary) rowData;

			if (data.getStatus().equals(OrderStatus.CANCELLED))
			{
				return I18n.i18n("PurchaseOrdersForm.CancelledRowTooltipText",
						"This order was cancelled.");
			}

			if (data.getPaymentDueDate() != null
					&& new Date().after(DateUtils.getEndOfTheDay(data.getPaymentDueDate()))
					&& (data.getPaidTotalAmount() == null || data.getPaidTotalAmount().lessThan(data.getGrossTotal())))
			{
				return I18n.i18n("PurchaseOrdersForm.PaymentOverDueTooltipText",
						"This order's payment is over due.");
			}

			return null;
		}
	}

	/**
	 * Collects the valid received invoices of the selected orders, in selection order, loading
	 * each order in the caller's session. Orders without a valid invoice are skipped, so the list
	 * may be shorter than the selection or empty.
	 */
	private class MyReceivedInvoicesProvider implements ReceivedInvoicesProvider
	{

		@Override
		public List<ReceivedInvoice> getInvoices(Session session)
		{
			List<ReceivedInvoice> invoices = new ArrayList<ReceivedInvoice>();

			for (PurchaseOrderSummary summary : getSelectedDataObjects())
			{
				PurchaseOrder purchaseOrder = summary.getDataObject(session);

				ReceivedInvoice receivedInvoice = purchaseOrder.getValidReceivedInvoice();

				if (receivedInvoice != null)
				{
					invoices.add(receivedInvoice);
				}
			}

			return invoices;
		}

	}
}
