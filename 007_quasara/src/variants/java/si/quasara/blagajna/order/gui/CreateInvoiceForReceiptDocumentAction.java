/*
 * Lets a user enter one received invoice for one or more selected purchase documents and save it
 * against their orders. performAction reads the table selection, and showInvoiceDialog rejects
 * mixed vendors. It then loads the orders in a Hibernate session, prefills the invoice form and
 * shows the dialog. On OK, createInvoice runs on that same session, so it must happen before the
 * finally block closes it. After committing, it offers print actions for the saved invoice.
 */
package si.quasara.blagajna.order.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.gui.edit.AfterDocumentIssuedDialog;
import si.quasara.blagajna.order.gui.edit.ReceivedInvoiceForm;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.HqlUtils;

public class CreateInvoiceForReceiptDocumentAction extends SuperTableAction {

	private JSuperTable superTable;
	/**
	 * Passed as the first argument of updateForm, which prefills the invoice form.
	 */
	private static final int DEFAULT_PAYMENT_DUE_DAYS = 8;

	public CreateInvoiceForReceiptDocumentAction(JSuperTable superTable) {
		super(ActionGroup.EDIT,
			I18n.actionI18n("CreateInvoiceForReceiptDocumentAction.EnterInvoiceButton",
				"Enter Invoice", "", "Enter invoice"), true, false, true);
		this.superTable = superTable;
	}

	@Override
	public void tableSelectionChanged(JSuperTable table) {
		super.tableSelectionChanged(table);
		// Recomputed on every selection change, so two or more selected rows show the group label
		// and a single row shows the plain one.
		setActionI18n(table.getSelectedRowCount() > 1
			? I18n.actionI18n("CreateInvoiceForReceiptDocumentAction.EnterGroupInvoiceButton",
				"Enter Group Invoice", "", "Enter group invoice")
			: I18n.actionI18n("CreateInvoiceForReceiptDocumentAction.EnterInvoiceButton",
				"Enter Invoice", "", "Enter invoice"));
	}

	@Override
	public void performAction(ActionEvent e) {
		List<PurchaseDocumentSummary> documentSummaries = ReceiptDocumentsForm.getSelectedDocumentSummaries(superTable);
		// This is only checked when assertions are enabled; the later purchaseOrders.get(0) also
		// needs at least one selected document.
		assert !documentSummaries.isEmpty();
		showInvoiceDialog(documentSummaries);
	}

	/**
	 * @param documentSummaries purchase order summaries
	 */
	private void showInvoiceDialog(List<PurchaseDocumentSummary> documentSummaries) {
		// A group invoice needs a single vendor, so mixed selections are refused before any
		// session is opened.
		if (!PurchaseDocumentSummary.isSameVendorOnAllDocumentSummaries(documentSummaries)) {
			throw new UserException(I18n.i18n(
				"GroupReceivedInvoicesForm.SelectedOrdersHaveDifferentVendors",
				"Unable to enter a group invoice because selected orders have different vendors."));
		}

		Session session = HibernateUtils.createSession();
		try {
			List<PurchaseOrder> purchaseOrders = getPurchaseOrders(documentSummaries, session);
			// The vendor check above makes the first order's vendor stand for the whole selection.
			PurchaseOrder po = purchaseOrders.get(0);

			PartySummary vendor = po.getVendor();
			if (vendor == null) {
				throw new UserException(
					I18n.i18n("GroupPurchaseInvoicesForm.NoVendor", "No purchaser is set!"));
			}

			final ReceivedInvoiceForm invoiceForm = new ReceivedInvoiceForm();
			// The latest goods-received date across all selected orders prefills three of the
			// form's date fields.
			Date goodsReceivedDate = PurchaseOrder.findLastGoodsReceivedDate(purchaseOrders);
			invoiceForm.updateForm(DEFAULT_PAYMENT_DUE_DAYS, goodsReceivedDate, goodsReceivedDate,
				goodsReceivedDate, null, null, null, true, vendor.getParty().getBankAccounts(), null);

			OkCancelPanel okCancelPanel = new OkCancelPanel(invoiceForm);
			final MgDialog editDialog =
				MgWidgetUtils.createDialog(superTable, getName(), true, okCancelPanel);
			HibernateUtils.registerSession(invoiceForm, session);
			okCancelPanel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					editDialog.dispose();
					// The dialog is disposed for both buttons; only the OK command creates an
					// invoice.
					if ("OK".equals(e.getActionCommand())) {
						createInvoice(session, invoiceForm, purchaseOrders);
					}
				}
			});
			editDialog.setVisible(true);
		} finally {
			// Runs once setVisible returns, so any invoice creation on this session must already
			// be done.
			session.close();
		}
	}

	private void createInvoice(Session session, ReceivedInvoiceForm receivedInvoiceForm,
			List<PurchaseOrder> orders) {
		Transaction tx = session.beginTransaction();
		// With several orders, a new group order is built and saved first so the invoice is
		// created on it; a single order is invoiced directly.
		PurchaseOrder order = orders.size() > 1 ? PurchaseOrder.createGroupOrder(orders) : orders.get(0);
		order.save(session);
		final ReceivedInvoice invoice = order.createInvoice(receivedInvoiceForm.getInvoiceNumber(),
			receivedInvoiceForm.getInvoiceReceivedDate(), receivedInvoiceForm.getGoodsReceivedDate(),
			receivedInvoiceForm.getOriginalInvoiceNumber(), receivedInvoiceForm.getInvoiceDate(),
			receivedInvoiceForm.getPaymentDueDate(), receivedInvoiceForm.getPaymentReference(),
			receivedInvoiceForm.getBankAccountNumber());
		invoice.save(session);
		tx.commit();
		// Reloads the committed invoice from the database before the print actions below use it.
		session.refresh(invoice);

		AfterDocumentIssuedDialog.showDialog(superTable, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				OrderPrintUtils.handleDocumentAction(superTable, e, (PrintableDocument) invoice);
			}
		});
	}

	private List<PurchaseOrder> getPurchaseOrders(List<PurchaseDocumentSummary> documentSummaries,
			Session session) {
		// DISTINCT is needed because fetch-joining both orderLines and orderEvents returns one row
		// per line and event pair, repeating each order.
		return session.createQuery("SELECT DISTINCT so " +
			"FROM PurchaseOrder so JOIN FETCH so.orderLines JOIN FETCH so.orderEvents " +
			"WHERE so.id IN " + HqlUtils.buildInClause(PurchaseDocumentSummary.getOrderIds(documentSummaries)))
			.list();
	}
}
