/*
 * Lists issued invoices and, when fiscalisation is needed, adds a Void row action; with Slovenian
 * fiscalisation and a hardcoded user it also adds a technical stornation action. voidInvoice asks
 * for confirmation and rejects an invoice whose order is already replaced, or one that itself
 * replaces another order. It then calls getVoidedOrder, which produces the replacing order in one
 * transaction. A group order is first turned back into a plain sale carrying the invoice's lines
 * before the fiscal void, the electronic payment void and the inventory recalculation run. The new
 * invoice is added to the list and printed.
 */
package si.quasara.blagajna.order.gui;

import java.awt.event.ActionEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.WorkstationValidator;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.VoidOrderProcess;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.fiscalisation.FiscalVoidInvoiceAction;
import si.quasara.fiscalisation.slo.TechnicalStornation;

public class IssuedInvoicesForm extends DocumentSummariesForm {

	public IssuedInvoicesForm() {
        super(I18n.i18n("IssuedInvoicesForm.Title", "Issued invoices"), DocumentType.INVOICE);
        enablePrintAndExportActualDocumentsOption();
		if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
	        SuperTableAction voidAction = new SuperTableAction(ActionGroup.EDIT,
	        		I18n.actionI18n("IssuedInvoicesForm.VoidButton", "&Void", "control V", "Voids invoice"),
	        		true, false, false) {
	        	@Override
	        	public void performAction(ActionEvent e) {
	        		voidInvoice();
	        	}
	        };
			getSuperTable().addRowAction(voidAction);
			// Technical stornation is offered only with Slovenian fiscalisation and a hardcoded
			// user, and it processes all selected rows, while Void works on the single selected
			// summary.
			if (GlobalSettings.getInstance().isSlovenianFiscalisation() && User.currentUser().isHardcoded()) {
				SuperTableAction technicalStornationAction = new SuperTableAction(ActionGroup.EDIT,
						I18n.actionI18n("IssuedInvoicesForm.TechnicalStornationButton", "&Tecnical stornation", "control T",
								"Sends technical stornation to FURS"), true, false, true) {
					@Override
					public void performAction(ActionEvent e) {
						new TechnicalStornation(IssuedInvoicesForm.this).process(getSelectedDataObjects());
					}
				};
				getSuperTable().addRowAction(technicalStornationAction);
			}
		}
	}

	@Override
	protected Invoice getPrintableDocument(Session session, long documentId) {
		// Hibernate's load may return an uninitialised proxy, so an unknown id only fails when the
		// invoice is first accessed.
		return (Invoice) session.load(Invoice.class, documentId);
	}

	private void voidInvoice() {
		WorkstationValidator.getInstance().validateIfCanIssueReceipt();
		// Confirmation comes before the session is opened; Cancel throws AbortActionException, so
		// nothing is loaded or changed.
		confirmVoidInvoice(getSelectedData().getDocumentNumber());
		Session session = HibernateUtils.createSession();
		try {
			DocumentSummary summary = getSelectedData();
			Invoice invoice = (Invoice) session.get(Invoice.class, summary.getDocumentId());
			Order order = invoice.getOrder();
			// An order that already has a replacing order cannot be voided again; the message
			// names the replacing order's valid invoice number.
			if (order.getReplacedByOrder() != null) {
				throw new UserException(
						I18n.i18n("OpenOrdersForm.SelectedDocumentIsAlreadyVoided",
								"The selected document has already been voided by {0}!",
								order.getReplacedByOrder().getValidInvoice().getNumber()));
			}
			// An invoice that itself voids another order cannot be voided either. The message
			// names the replaced order's invoice number, or its order number when that order has
			// no valid invoice.
			Order replacedOrder = OrderDAO.getInstance(session).findReplacedOrder(order);
			if (replacedOrder != null) {
				throw new UserException(replacedOrder.getValidInvoice() == null
						? I18n.i18n("OpenOrdersForm.OpenOrdersForm.CanNotVoidInvoiceThatVoidsOtherOrder",
								"The selected document voids {0} so it can not be voided!", replacedOrder.getNumber())
						: I18n.i18n("OpenOrdersForm.CanNotVoidInvoiceThatVoidsOtherInvoice",
								"The selected document voids {0} so it can not be voided!",
								replacedOrder.getValidInvoice().getNumber()));
			}
			// The preserve question is asked only when the order has valid dispatch documents;
			// with none the answer is true without a prompt.
			SalesOrder newOrder = getVoidedOrder(session, invoice, getShouldPreserveDispatchDocuments(order));
			Invoice newInvoice = newOrder.getValidInvoice();
	        DocumentSummary newDocumentSummary = new DocumentSummary(newOrder, newInvoice);
	        newDocumentSummary.setDocumentType(DocumentType.INVOICE);
			// The replacement is added to the list as an invoice summary and is printed straight
			// away through the print options form.
			performAdd(newDocumentSummary);
			OrderPrintUtils.printDocumentWithOptionsForm(this, newInvoice);
		} finally {
			session.close();
		}
	}

	private void confirmVoidInvoice(DocumentNumber documentNumber) {
		MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
				I18n.i18n("VoidDocumentForm.WarningMessageLabel.Text",
						"Warning: The document {0} and its order will both be voided.", documentNumber.toString()),
				I18n.i18n("VoidDocumentDialog.Title", "Void document"),
				MgOptionPane.OptionType.OK_CANCEL_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE);
		if (answer == MgOptionPaneAnswer.CANCEL) {
			throw new AbortActionException();
		}
	}

	private boolean getShouldPreserveDispatchDocuments(Order order) {
		return order.getValidDispatchDocuments().isEmpty()
				|| MgOptionPane.showConfirmDialog(
						this, I18n.i18n("OpenOrdersForm.PreserveDispatchDocumentsMessage",
								"There is one or more dispatch documents on order. Would you like to preserve them?"),
						I18n.i18n("OpenOrdersForm.PreserveDispatchDocumentsTitle",
								"Issued dispatch documents"),
						MgOptionPane.OptionType.YES_NO_OPTION).equals(MgOptionPaneAnswer.YES);
	}

	private SalesOrder getVoidedOrder(Session session, Invoice invoice, boolean shouldPreserveDispatchDocuments) {
		// All changes below share one transaction. The finally block rolls it back whenever commit
		// was not reached, e.g. when the void action or the payment plugin throws.
		Transaction tx = session.beginTransaction();
		try {
			// The order is reloaded into this session so that the edits and saves below apply to
			// an instance attached to it.
			SalesOrder orderToVoid = (SalesOrder) HibernateUtils.reloadInSession(session, invoice.getOrder());
			// A group order is dissolved before voiding. The invoice's lines are copied onto it
			// and tied to the invoice with their own line numbers, its sub-orders are detached and
			// reopened if closed, and its type becomes a plain sale.
			if (orderToVoid.isGroupOrder()) {
				OrderLineCopyList lineCopies = createOrderLineCopyList(invoice.getOrderLines());
				orderToVoid.getOrderLines().addAll(lineCopies);
				for (OrderLine line : lineCopies) {
					line.setInvoiceAndLineNumber(invoice, line.getLineNumber());
				}
				// Sub-orders are copied into a new set first, so they can still be iterated after
				// clearSubOrders empties the order's own collection.
				Set<Order> subOrders = new HashSet<Order>(orderToVoid.getSubOrders());
				orderToVoid.clearSubOrders();
				orderToVoid.setSalesOrderType(SalesOrderType.SALE);
				orderToVoid.save(session);
				for (Order subOrder : subOrders) {
					if (subOrder.isClosed()) {
						subOrder.reopen("");
						subOrder.save(session);
					}
				}
			}
			// The payment plugin is picked from the order before the void action runs. It later
			// voids the old invoice's accepted payments against the new invoice, with a callback
			// that does nothing.
			PaymentPlugin paymentPlugin = VoidOrderProcess.getPaymentPlugin(orderToVoid);
			SalesOrder newOrder = new FiscalVoidInvoiceAction(invoice, "", session, orderToVoid, true)
					.execute(shouldPreserveDispatchDocuments);
			// This link to the replacement is what the already-voided check in voidInvoice finds
			// on a later attempt.
			orderToVoid.setReplacedByOrder(newOrder);
			orderToVoid.save(session);
			paymentPlugin.voidElectronicPayment(this, newOrder.getValidInvoice(), invoice.getAcceptedPayments(), session, new VoidCallback() {
				@Override
				public void performAfterVoid(boolean forceReprint) {
				}
			});
			// Inventory is recalculated inside the same transaction, so it is committed or rolled
			// back together with the void.
			InventoryUtils.recalculateInventory(session);
			tx.commit();
			return newOrder;
		} finally {
			if (tx.isActive()) {
				tx.rollback();
			}
		}
	}

	/**
	 * Copies each line, folds its combined discounts into one discount computed from the
	 * undiscounted and discounted gross totals, and drops its additional charge lines. For a gross
	 * total of 100 reduced to 80 by both discounts, calculateDiscount gets 100 and 80; equal
	 * totals skip the recalculation.
	 */
	public OrderLineCopyList createOrderLineCopyList(List<OrderLine> orderLines) {
		OrderLineCopyList orderLineCopies = new OrderLineCopyList();
		for (OrderLine orderLine : orderLines) {
			OrderLine copy = OrderLine.createFrom(orderLine);
			Money discountedGrossTotal = orderLine.getGrossTotalWithBothDiscounts();
			Money grossTotalWithoutDiscounts = orderLine.getGrossTotalWithoutDiscounts();
			if (discountedGrossTotal.compareTo(grossTotalWithoutDiscounts) != 0) {
				copy.setDiscount(Discount.calculateDiscount(grossTotalWithoutDiscounts, discountedGrossTotal));
			}
			copy.getAdditionalChargeOrderLines().clear();
			orderLineCopies.add(copy);
		}
		return orderLineCopies;
	}
}
