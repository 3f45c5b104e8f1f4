/*
 * Lists issued invoices and, when fiscalisation is required, adds a row action that voids the
 * selected invoice by issuing a refund. A void runs in this order: a workstation check, user
 * confirmation, and checks that the order is neither already replaced nor itself replacing
 * another. It then builds the refund in one transaction, adds its row to the table, prints it and
 * finally voids the electronic payment through the plugin chosen while refunding. One Hibernate
 * session is opened per void, shared by refund creation and the payment void, and closed at the
 * end. Group orders are first turned into a plain sale holding copies of the invoiced lines.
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
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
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
import si.quasara.blagajna.user.data.Privilege;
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
    				I18n.actionI18n("IssuedInvoicesForm.VoidButton", "&Void", "control V", 
    						"Voids invoice"), 
    						true, false, false) {
    			@Override
    			public void performAction(ActionEvent e) {
    				voidInvoice();
    			}
    		};
    		// Only users holding EDIT_DATA can run the void.
    		voidAction.setPrivilege(Privilege.EDIT_DATA);
    		getSuperTable().addRowAction(voidAction);

			// Technical stornation is offered only to hardcoded users under Slovenian fiscalisation.
			if (GlobalSettings.getInstance().isSlovenianFiscalisation()) {
				if (User.currentUser().isHardcoded()) {
		    		SuperTableAction technicalStornationAction = new SuperTableAction(ActionGroup.EDIT, 
		    				I18n.actionI18n("IssuedInvoicesForm.TechnicalStornationButton", 
		    						"&Tecnical stornation", "control T", 
		    						"Sends technical stornation to FURS"), 
		    						true, false, true) {
		    			@Override			
		    			public void performAction(ActionEvent e) {
		    				// Passes every selected row, whereas voiding works on the single row
		    				// from getSelectedData.
		    				new TechnicalStornation(IssuedInvoicesForm.this)
		    						.process(getSelectedDataObjects());
		    			}
		    		};
		    		getSuperTable().addRowAction(technicalStornationAction);
				}
			}
    	}
    }

    @Override
    protected Invoice getPrintableDocument(Session session, long documentId) {
        return (Invoice) session.load(Invoice.class, documentId);
    }
    
	private void voidInvoice() {
		// The validation and the confirmation run before any session exists, so an exception or a
		// cancel here leaves nothing to close.
		WorkstationValidator.getInstance().validateIfCanIssueReceipt();
        confirmVoidInvoice(getSelectedData().getDocumentNumber());
		Session session = HibernateUtils.createSession();
		try {
			DocumentSummary summary = getSelectedData();
			Invoice invoice = (Invoice) session.get(Invoice.class, summary.getDocumentId());
			Order order = invoice.getOrder();
			// A set replacedByOrder means an earlier void already happened; the message names the
			// invoice of that replacing order.
			if (order.getReplacedByOrder() != null) {
				throw new UserException(I18n.i18n(
						"OpenOrdersForm.SelectedDocumentIsAlreadyVoided",
						"The selected document has already been voided by {0}!",
						new Object[] { order.getReplacedByOrder().getValidInvoice().getNumber() }));
			} 
			// An order that replaces another is itself a refund and may not be voided. The message
			// names the replaced order's invoice, or the order number when that order has no valid
			// invoice.
			Order replacedOrder = OrderDAO.getInstance(session).findReplacedOrder(order);
			if (replacedOrder != null) {
				throw new UserException(replacedOrder.getValidInvoice() == null ?
						I18n.i18n("OpenOrdersForm.OpenOrdersForm.CanNotVoidInvoiceThatVoidsOtherOrder",
								"The selected document voids {0} so it can not be voided!",
								new Object[] { replacedOrder.getNumber() }) :
						I18n.i18n("OpenOrdersForm.CanNotVoidInvoiceThatVoidsOtherInvoice",
								"The selected document voids {0} so it can not be voided!",
								new Object[] { replacedOrder.getValidInvoice().getNumber() }));
			}
			// The dispatch-document question is asked before createRefund opens its transaction.
			RefundData refundData = createRefund(session, invoice, getShouldPreserveDispatchDocuments(order));
			SalesOrder refundOrder = refundData.getRefundOrder();
			Invoice refundInvoice = refundOrder.getValidInvoice();
			DocumentSummary newDocumentSummary = new DocumentSummary(
					refundOrder, refundInvoice);
			newDocumentSummary.setDocumentType(DocumentType.INVOICE);
			// The refund row is added before printing, so it shows even if printing fails.
			performAdd(newDocumentSummary);
			// The finally block makes the electronic payment void run even when printing throws.
			try {
				OrderPrintUtils.printDocumentWithOptionsForm(this, refundInvoice);
			} finally {
				// The callback ignores the forceReprint flag.
				VoidCallback callback = forceReprint -> { };
				PaymentPlugin paymentPlugin = refundData.getPaymentPlugin();
				// Transitional plugins get their own void call. Both branches receive the original
				// invoice's accepted payments.
				if (paymentPlugin instanceof TransitionalPaymentPlugin) {
					((TransitionalPaymentPlugin) paymentPlugin).voidTransitionalElectronicPayment(this, refundInvoice,
							invoice.getAcceptedPayments(), session, callback);
				} else {
					paymentPlugin.voidElectronicPayment(this, refundInvoice, invoice.getAcceptedPayments(),
							session, callback);
				}
			}
		} finally {
			session.close();
		}
	}
	
	/**
	 * Only a CANCEL answer aborts, by throwing AbortActionException; any other answer lets the
	 * void go on.
	 */
	private void confirmVoidInvoice(DocumentNumber documentNumber) {
		MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
				this,
				I18n.i18n("VoidDocumentForm.WarningMessageLabel.Text",
						"Warning: The document {0} and its order will both be voided.",
						new Object[] { documentNumber.toString() }), 
				I18n.i18n("VoidDocumentDialog.Title", "Void document"), 
				MgOptionPane.OptionType.OK_CANCEL_OPTION, 
				MgOptionPane.MessageType.WARNING_MESSAGE);
		if (answer == MgOptionPaneAnswer.CANCEL) {
			throw new AbortActionException();
		}
	}

	/**
	 * Returns true without asking when the order has no valid dispatch documents; otherwise it
	 * asks, and only YES returns true.
	 */
	private boolean getShouldPreserveDispatchDocuments(Order order) {
		return order.getValidDispatchDocuments().isEmpty() ||
				MgOptionPane.showConfirmDialog(this, I18n.i18n(
						"OpenOrdersForm.PreserveDispatchDocumentsMessage", 
						"There is one or more dispatch documents on order. Would you like to preserve them?"),
						I18n.i18n("OpenOrdersForm.PreserveDispatchDocumentsTitle", "Issued dispatch documents"),
						MgOptionPane.OptionType.YES_NO_OPTION)
							.equals(MgOptionPaneAnswer.YES);
	}

	/**
	 * All changes happen in one transaction that commits only after the inventory recalculation.
	 * Any exception before the commit leaves it active, so the finally block rolls it back,
	 * including the group-order rework.
	 */
	private RefundData createRefund(Session session, Invoice invoice, boolean shouldPreserveDispatchDocuments) {
		Transaction tx = session.beginTransaction();
		try {
			// Reloads the order into this session so the saves below go through it.
			SalesOrder orderToVoid = (SalesOrder) HibernateUtils.reloadInSession(session, invoice.getOrder());
			if (orderToVoid.isGroupOrder()) {
				OrderLineCopyList lineCopies = createOrderLineCopyList(
						invoice.getOrderLines());
				// Copies of the invoice's lines are added to the group order and bound to the
				// invoice. With the sub-orders detached and the type set to SALE, the void then
				// sees a single sale holding every invoiced line.
				orderToVoid.getOrderLines().addAll(lineCopies);
				for (OrderLine line : lineCopies){
					line.setInvoiceAndLineNumber(invoice, line.getLineNumber());
				}
				
				// The sub-orders are copied first so the loop below still sees them after
				// clearSubOrders.
				Set <Order> subOrders = new HashSet<>(orderToVoid.getSubOrders());
				orderToVoid.clearSubOrders();
				orderToVoid.setSalesOrderType(SalesOrderType.SALE);
				orderToVoid.save(session);
				for (Order subOrder : subOrders) {
					// Closed sub-orders are reopened with an empty argument and saved; open ones
					// are left as they are.
					if (subOrder.isClosed()) {
						subOrder.reopen("");
						subOrder.save(session);
					}
				}
			}
			// The plugin is taken after any group rework and returned, so voidInvoice can void the
			// payment after the commit.
			PaymentPlugin paymentPlugin = VoidOrderProcess.getPaymentPlugin(orderToVoid);
			SalesOrder newOrder = new FiscalVoidInvoiceAction(invoice, "", session, orderToVoid,
					true, paymentPlugin).execute(shouldPreserveDispatchDocuments, this);
			// This link is what voidInvoice checks to reject a second void of the same order.
			orderToVoid.setReplacedByOrder(newOrder);
			orderToVoid.save(session);
			InventoryUtils.recalculateInventory(session);
			tx.commit();
			return new RefundData(newOrder, paymentPlugin);
		} finally {
			if (tx.isActive()) {
				tx.rollback();
			}
		}
	}

	/**
	 * Copies each line. When the line's gross total with both discounts differs from its total
	 * without discounts, the copy gets one Discount computed from the pair. For example, totals of
	 * 100 without and 80 with give calculateDiscount(100, 80). Equal totals keep the discount from
	 * createFrom.
	 */
	public OrderLineCopyList createOrderLineCopyList(List<OrderLine> orderLines) {
		OrderLineCopyList orderLineCopies = new OrderLineCopyList();
		for(OrderLine orderLine : orderLines){
			OrderLine copy = OrderLine.createFrom(orderLine);
			Money discountedGrossTotal = orderLine.getGrossTotalWithBothDiscounts(); 
			Money grossTotalWithoutDiscounts = orderLine.getGrossTotalWithoutDiscounts(); 
			if(discountedGrossTotal.compareTo(grossTotalWithoutDiscounts) != 0){
				copy.setDiscount(Discount.calculateDiscount(grossTotalWithoutDiscounts, discountedGrossTotal));
			}
			orderLineCopies.add(copy);
		}
		return orderLineCopies;
	}

	/**
	 * Carries the refund order and its payment plugin out of the committed transaction.
	 */
	private class RefundData {
		private SalesOrder refundOrder;
		private PaymentPlugin paymentPlugin;

		public RefundData(SalesOrder refundOrder, PaymentPlugin paymentPlugin) {
			this.refundOrder = refundOrder;
			this.paymentPlugin = paymentPlugin;
		}

		public SalesOrder getRefundOrder() {
			return refundOrder;
		}
		
		public PaymentPlugin getPaymentPlugin() {
			return paymentPlugin;
		}
	}
}
