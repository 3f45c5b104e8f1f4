/*
 * Retries status checks for Bankart card payments whose outcome was left open. put attaches a
 * callback and queues the task. A daemon timer runs first after DELAY and then every minute; each
 * run polls one task, re-queues it while it is under three minutes old, and otherwise hands it to
 * BankartTaskExecutor. The callback settles the invoice's matching accepted payment through a
 * Modifier: success goes to the plugin, unknown, cancelled and too-old results go to the
 * status-unknown method, and service failure goes to the default method. Start failures and
 * exceptions re-queue the task.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.paymentplugin.InvoiceUpdater;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.util.StringUtils;

public class PendingTasksQueue {
	private static final Logger LOG = Logger.getLogger(PendingTasksQueue.class);
	/**
	 * One minute passes between timer runs, and each run handles at most one task, so a queue of n
	 * tasks takes about n minutes to cycle.
	 */
	private static final long INTERVAL_MS = 1 * 60 * 1000;
	public static final int DELAY = 10 * 1000;

	/**
	 * A concurrent queue, because put can add tasks from any caller's thread while the timer
	 * thread polls.
	 */
	private Queue<CommunicationWrapperTask> queue = new ConcurrentLinkedQueue<CommunicationWrapperTask>();
	private static PendingTasksQueue instance;

	private PendingTasksQueue() {
		start();
	}

	public static PendingTasksQueue getInstance() {
		if (instance == null) {
			instance = new PendingTasksQueue();
		}
		return instance;
	}

	public void put(CommunicationWrapperTask task) {
		// The callback is attached before queuing, so whatever the executor reports for this task
		// comes back into this class's settlement logic.
		task.setCallback(new MyPaymentPluginTaskCallback(task));
		addToQueueIfNotTooOld(task);
	}

	private void start() {
		// A daemon timer, so it does not keep the JVM running on its own.
		Timer timer = new Timer("BankartPendingTasksQueueTimer", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Catching RuntimeException keeps the Timer alive: an exception escaping a
				// TimerTask would cancel the timer and stop all later runs.
				try {
				if (!queue.isEmpty()) {
					CommunicationWrapperTask task = queue.poll();
					Invoice invoice = task.getInvoice();
					LOG.info("Task for invoice " + invoice.getNumber() + " polled from queue.");

					TaskAgeVerifier verifier = new TaskAgeVerifier(task);
					// An immature task goes back to the tail through the same age check, so it
					// waits at least one more run.
					if (verifier.isImmature()) {
						LOG.info("Task for invoice " + invoice.getNumber() + " is immature.");
						addToQueueIfNotTooOld(task);
					} else {
						// The result of execution arrives through the callback set in put, which
						// either settles the task or re-queues it.
						BankartTaskExecutor.getInstance().executeTask(task);
					}
				}				
				} catch (RuntimeException e) {
					LOG.error("Exception while handling pending Bankart task.", e);
				}
			}
		}, DELAY, INTERVAL_MS);
	}

	private void addToQueueIfNotTooOld(CommunicationWrapperTask task) {
		// A task already marked resolved is dropped, so retrying it does nothing.
		if (task.isResolved()) {
			return;
		}

		TaskAgeVerifier verifier = new TaskAgeVerifier(task);
		// A task outside the current business day is no longer retried. Its payment is settled as
		// TOO OLD, which uses the plugin's status-unknown payment method.
		if (verifier.isToOld()) {
			handlePaymentStatusResolved(task, new PaymentTooOldModifier(new BankartPlugin()));			
		} else {
			task.setCheckStatus(true);
			LOG.info("Adding task for invoice " + task.getInvoice().getNumber() + " to queue.");
			queue.add(task);
		}
	}

	/**
	 * Synchronized, so concurrent settlements run one at a time. After the update the task is
	 * marked resolved, and addToQueueIfNotTooOld ignores it from then on.
	 */
	private synchronized void handlePaymentStatusResolved(final CommunicationWrapperTask task, final Modifier modifier) {
		InvoiceUpdater updater = new InvoiceUpdater() {
			@Override
			public void modify(Invoice invoice, Session session) {
				// Reloads the invoice from the database so the loop sees its current payments
				// rather than the state held by the task.
				session.refresh(invoice);
				for (AcceptedPayment payment : invoice.getAcceptedPayments()) {
					// Payments are matched by an electronic payment ID equal to the task's
					// sequence number as text. A null ID is read as empty and matches nothing. The
					// unknown and not-processed modifiers clear this ID, so a payment they settle
					// is not matched again.
					if (StringUtils.emptyIfNull(payment.getElectronicPaymentId()).equals(String.valueOf(task.getSequenceNumber()))) {
						modifier.execute(session, invoice, payment);
						payment.save(session);
					}
				}
			}
		};
		updater.update(task.getInvoice());
		task.setResolved();
	}

	/**
	 * Replaces the payment on the invoice's order with a copy carrying the new payment method,
	 * acting as the system user. Both the new and the old payment are then saved.
	 */
	private void changePaymentMethod(AcceptedPayment payment, Invoice invoice, Session session, PaymentMethod newPaymentMethod)  {
		AcceptedPayment newPayment = payment.createCopy();
		newPayment.setPaymentMethod(newPaymentMethod);
		invoice.getOrder().replacePayment(payment, newPayment, session, true, User
				.getMgSystemUser(session));
		newPayment.save(session);
		payment.save(session);
	}

	/**
	 * One settlement rule, applied inside the invoice update session to each payment that matches
	 * the task.
	 */
	private interface Modifier {
		void execute(Session session, Invoice invoice, AcceptedPayment payment);
	}

	/**
	 * Used when the service reports that the transaction failed. It clears the terminal ID, the
	 * payment ID and the pending flag, then moves the payment to the global default payment
	 * method.
	 */
	private class NotProcessedModifier implements Modifier {
		@Override
		public void execute(Session session, Invoice invoice, AcceptedPayment payment) {
			LOG.info("Resolving transaction payment status on invoice " + invoice.getNumber() +
					" as NOT PROCESSED (sequence number: " + payment.getElectronicPaymentId() +
					", TID: " + payment.getPaymentTerminalId() + ")");
			payment.setPaymentTerminalId(null);
			payment.setElectronicPaymentId(null);
			payment.setPending(Boolean.FALSE);
			changePaymentMethod(payment, invoice, session, GlobalSettings.getInstance(session).getDefaultPaymentMethod());
		}
	}
	
	private class PaymentTooOldModifier extends UnknownStatusModifier {
		public PaymentTooOldModifier(BankartPlugin plugin) {
			super("TOO OLD", plugin);
		}		
	}
	
	private class PaymentStatusUnknownModifier extends UnknownStatusModifier {
		public PaymentStatusUnknownModifier(BankartPlugin plugin) {
			super("STATUS UNKNOWN", plugin);
		}
	}

	/**
	 * Shared by TOO OLD and STATUS UNKNOWN settlement, which differ only in the status text
	 * written to the log.
	 */
	private abstract class UnknownStatusModifier implements Modifier {
		private String status;
		private BankartPlugin plugin;
		
		public UnknownStatusModifier(String status, BankartPlugin plugin) {
			this.status = status;
			this.plugin = plugin;
		}
		
		@Override
		public void execute(Session session, Invoice invoice, AcceptedPayment payment) {
			LOG.info("Resolving transaction payment status on invoice " + invoice.getNumber() + " as " + status
					+ " (sequence number: " + payment.getElectronicPaymentId() + ", TID: "
					+ payment.getPaymentTerminalId() + ")");
			payment.setPaymentTerminalId(null);
			payment.setElectronicPaymentId(null);
			payment.setPending(Boolean.FALSE);
			changePaymentMethod(payment, invoice, session, plugin.getStatusUnknownPaymentMethod(session));
		}
	}
	
	/**
	 * Receives the executor's outcome for one task. The started, voided, pending and
	 * cancellation-exception events take no action here.
	 */
	private class MyPaymentPluginTaskCallback implements PaymentPluginTaskCallback {
		private CommunicationWrapperTask task;
		private final BankartPlugin plugin = new BankartPlugin();

		public MyPaymentPluginTaskCallback(CommunicationWrapperTask task) {
			this.task = task;
		}

	    public void onTransactionVoidStarted(PaymentTransactionData data, Payment payment) {
			// do nothing
	    }

	    public void onTransactionStarted(PaymentTransactionData data, Payment payment) {
			// do nothing
	    }

	    public void onTransactionStatusUnknown(String message) {
			handlePaymentStatusResolved(task, new PaymentStatusUnknownModifier(plugin));
		}

	    public void onTransactionStartFailure(Throwable e) {
			// Communication problems are retried rather than settled, until the task falls outside
			// its business day.
			LOG.warn("Exception while resolving status for invoice " + task.getInvoice().getNumber(), e);
			addToQueueIfNotTooOld(task);
		}

	    public void onPending(String message) {
			// do nothing
	    }
		
		/**
		 * A cancel is settled like an unknown status, not as a failed payment.
		 */
		public void onCanceled(String message) {
			handlePaymentStatusResolved(task, new PaymentStatusUnknownModifier(plugin));
		}

	    public void onSuccess(String message, final String providersPaymentId) {
			handlePaymentStatusResolved(task, new Modifier() {
				@Override
				public void execute(Session session, Invoice invoice, AcceptedPayment payment) {
					LOG.info("Resolving transaction payment status on invoice " + invoice.getNumber() + " as PROCESSED.");
					// The providersPaymentId from the status result is passed to the plugin
					// together with the matched payment.
					plugin.updateToPluginPaymentMethod(session, payment, providersPaymentId);
				}
			});
		}

	    public void onVoided(String message, String providersPaymentId) {
			// do nothing
		}
		
		public void onException(String message) {
			LOG.warn("Exception while resolving status for invoice " + task.getInvoice().getNumber() + ": " + message);
			addToQueueIfNotTooOld(task);
		}

	    public void onCancellationException(String message) {
			// do nothing
	    }

	    public void onTransactionFailedOnService(String message) {
			handlePaymentStatusResolved(task, new NotProcessedModifier());
		}
		
	}
}
