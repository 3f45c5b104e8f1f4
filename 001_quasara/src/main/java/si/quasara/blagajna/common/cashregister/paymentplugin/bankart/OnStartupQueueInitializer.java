/*
 * On startup, recovers Bankart payments that were left unfinished. A background thread opens one
 * session and collects the TIDs of the current workstation's manageable Bankart terminals, and
 * stops if there are none. Transition or status-unknown payments that have an electronic payment
 * id are rebuilt as CommunicationWrapperTask instances and queued in PendingTasksQueue. Transition
 * payments without an id are moved to the status-unknown payment method through BankartPlugin. The
 * session is shared by both steps and closed in finally.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.bankart.protocol.PrinterFlag;
import si.quasara.bankart.protocol.TransactionType;
import si.quasara.blagajna.common.cashregister.paymentplugin.TerminalNotFoundException;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.hibernate.HibernateUtils;

public class OnStartupQueueInitializer {

	private static final Logger LOG = Logger.getLogger(OnStartupQueueInitializer.class);
	
	/**
	 * Returns at once; the query work runs on the new thread.
	 */
	public void initialize() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Session session = HibernateUtils.createSession();
				try {
					Set<String> terminalIds = new HashSet<>();
					for (BankartTerminal bankartTerminal : BankartTerminalProvider.getInstance().getAllManageableTerminals(Workstation.currentWorkstation(session), session)) {
						terminalIds.add(bankartTerminal.getTid());
					}
					// With no manageable terminals, neither query is run.
					if (terminalIds.isEmpty()) {
						return;
					}
					// The two queries do not overlap, because one requires electronicPaymentId and
					// the other requires it to be null.
					handlePendingPayments(session, terminalIds);		
					handlePendingNonResolvablePayments(session, terminalIds);
				} finally {
					session.close();
				}
			}
		}).start();
	}
	
	@SuppressWarnings("unchecked")
	private void handlePendingPayments(Session session, Set<String> terminalIds) {
	    // JOIN FETCH loads the invoice, because getMessage reads its gross total, order and
	    // session for each payment.
	    Query query = session.createQuery("SELECT ape FROM AcceptedPayment ape JOIN ape.paymentMethod pm JOIN ape.order o JOIN FETCH ape.invoice i WHERE (pm.code = :transitionPaymentCode OR pm.code = :unknownPaymentCode) AND ape.electronicPaymentId IS NOT NULL AND ape.terminalId IN (:terminalIds)");
	    query.setParameter("transitionPaymentCode", PaymentPluginMethod.BANKART_TRANSITION_PAYMENT_CODE.getCode());
	    query.setParameter("unknownPaymentCode", PaymentPluginMethod.BANKART_STATUS_UNKNOWN_PAYMENT_CODE.getCode());
	    query.setParameterList("terminalIds", terminalIds);
	    List<AcceptedPayment> payments = query.list();
	    for (AcceptedPayment payment : payments) {
			try	{
				EnhancedRequestTransactionMessage message = getMessage(payment);
				BankartTerminal terminal = BankartTerminalProvider.getInstance().getTerminal(payment.getPaymentTerminalId(), session);
				// The rebuilt task has no callback and uses InternalTransactionId.DUMMY.
				CommunicationWrapperTask task = new CommunicationWrapperTask(payment, null, message, terminal, InternalTransactionId.DUMMY);
				PendingTasksQueue.getInstance().put(task);
			} catch (TerminalNotFoundException e) {
				LOG.warn(e.getMessage());
			} catch (RuntimeException e) {
				LOG.warn(e.getMessage(), e);
			}
	    }
	}
	
	/**
	 * Rebuilds the request from stored data. The printer flag is always PRINTED_BY_ECR, and a void
	 * also carries the number of the transaction it cancels.
	 */
	private EnhancedRequestTransactionMessage getMessage(Payment payment) {
		Invoice invoice = payment.getInvoice();
		TransactionType transactionType = getTransactionType(invoice);
		// electronicPaymentId holds the sequence number and must parse as an int. Otherwise
		// NumberFormatException is thrown and the caller skips this payment.
		int sequenceNumber = Integer.parseInt(payment.getElectronicPaymentId());
		PrinterFlag printerFlag = PrinterFlag.PRINTED_BY_ECR;
		BigDecimal amount = payment.getMoneyPaidInOrderCurrency().getAmount();
		switch (transactionType) {
		case SALE:
			return new EnhancedRequestTransactionMessage(sequenceNumber, transactionType, printerFlag, amount, invoice);
		case VOID_TRANSACTION:
			return new EnhancedRequestTransactionMessage(sequenceNumber, transactionType, printerFlag, getTransactionToVoidNumber(invoice), amount, invoice);
		default:
			throw new RuntimeException("Not implemented for transaction type " + transactionType);
		}
	}
	
	/**
	 * Looks up the order this invoice's order replaced and throws IllegalStateException if there
	 * is none. It returns the parsed electronic payment id of the first payment with the Bankart
	 * external method code. If no such payment exists, it throws.
	 */
	private Integer getTransactionToVoidNumber(Invoice invoice) {
		Order replacedOrder = OrderDAO.getInstance(invoice.getSession()).findReplacedOrder(invoice.getOrder());
		if (replacedOrder == null) {
			throw new IllegalStateException();
		}
		for (Payment payment : replacedOrder.getPayments()) {
			if (PaymentPluginMethod.BANKART_EXTERNAL_PAYMENT_METHOD_CODE.getCode().equals(payment.getPaymentMethod().getCode())) {
				return Integer.parseInt(payment.getElectronicPaymentId());
			}
		}
		throw new RuntimeException("No Bankart payment found on related order.");
	}
	
	/**
	 * The sign of the gross total decides the type: -12.50 gives VOID_TRANSACTION, while 0 and
	 * 12.50 give SALE.
	 */
	private TransactionType getTransactionType(Invoice invoice) {
		if (invoice.getGrossTotal().isNegative()) {
			return TransactionType.VOID_TRANSACTION;
		} else {
			return TransactionType.SALE;
		}
	}	
	
	@SuppressWarnings("unchecked")
	private void handlePendingNonResolvablePayments(Session session, Set<String> terminalIds) {
	    Query query = session.createQuery("SELECT ape FROM AcceptedPayment ape JOIN ape.paymentMethod pm JOIN ape.order o JOIN FETCH ape.invoice i WHERE pm.code = :transitionPaymentCode AND ape.electronicPaymentId IS NULL AND ape.terminalId IN (:terminalIds)");
	    query.setParameter("transitionPaymentCode", PaymentPluginMethod.BANKART_TRANSITION_PAYMENT_CODE.getCode());
	    query.setParameterList("terminalIds", terminalIds);
	    List<AcceptedPayment> payments = query.list();
	    BankartPlugin bankartPlugin = new BankartPlugin();
	    for (AcceptedPayment payment : payments) {
			bankartPlugin.changeToStatusUnknownPaymentMethod(payment, session);
	    }
	}
}
