package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.bankart.protocol.TransactionType;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Re-queues card transactions whose outcome was never settled. On a background thread it collects
 * the TIDs of the current workstation's manageable terminals. It then loads accepted payments
 * still marked as in transition or with unknown status on those terminals. Each payment is rebuilt
 * as a SALE request and wrapped in a task with a null callback and a placeholder id, which is put
 * on the pending queue. The session is closed in finally, whether the loop finishes or fails.
 */
public class OnStartupQueueInitializer {

	public void initialize() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				Session session = HibernateUtils.createSession();
				try {
					// get all terminals from this workstation
					Set<String> terminalIds = new HashSet<>();
					for (BankartTerminal bankartTerminal : TerminalProvider.getAllManageableTerminals(Workstation.currentWorkstation(session), session)) {
						terminalIds.add(bankartTerminal.getTid());
					}
					// With no terminals there is nothing to match, so the query with an empty IN
					// list is never run.
					if (terminalIds.isEmpty()) {
						return;
					}
					// get all payments made with terminals from this workstation that are still in transition or have unknown status
					Query query = session.createQuery("SELECT ape FROM AcceptedPayment ape " +
							"JOIN ape.paymentMethod pm " +
							"JOIN ape.order o " +
							"JOIN FETCH ape.invoice i " +
							"WHERE (pm.code = :transitionPaymentCode OR pm.code = :unknownPaymentCode) " +
							"AND ape.zzLong1 IS NOT NULL " +
							"AND ape.zzString1 IN (:terminalIds)");
					query.setParameter("transitionPaymentCode", PaymentPluginMethod.BANKART_TRANSITION_PAYMENT_CODE.getCode());
					query.setParameter("unknownPaymentCode", PaymentPluginMethod.BANKART_STATUS_UNKNOWN_PAYMENT_CODE.getCode());
					query.setParameterList("terminalIds", terminalIds);
					List<AcceptedPayment> payments = query.list();

					// for every payment create a new EnhancedRequestTransactionMessage
					for (AcceptedPayment payment : payments) {
						// The electronic payment id is parsed back into the sequence number. A
						// non-numeric id throws here, which ends the loop, and the remaining
						// payments are not queued.
						EnhancedRequestTransactionMessage message = new EnhancedRequestTransactionMessage(
								Integer.parseInt(payment.getElectronicPaymentId()),
								TransactionType.SALE,
								BankartPlugin.PRINTER_FLAG,
								payment.getMoneyPaidInOrderCurrency().getAmount(),
								payment.getInvoice()
						);
						// initialize new CommunicationWrapperTask
						BankartTerminal terminal = TerminalProvider.getTerminal(payment.getPaymentTerminalId(), session);
						CommunicationWrapperTask task = new CommunicationWrapperTask(payment, null, message, terminal, InternalTransactionId.DUMMY);

						// add it to the PendingTasksQueue
						PendingTasksQueue.getInstance().put(task);
					}
				} finally {
					session.close();
				}
			}
		}).start();
	}
}
