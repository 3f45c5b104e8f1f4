/*
 * Tracks the payment plugin tasks that have been started, so callers can ask whether any task, or
 * one for a given invoice, is active. executeTask starts each task on a new thread and adds it to
 * the set. A task leaves the set through removeTask, which AbstractPaymentPluginTask.cancel calls.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class AbstractPaymentPluginTaskExecutor implements PaymentPluginTaskExecutor {

	private static final Logger LOG = Logger.getLogger(AbstractPaymentPluginTaskExecutor.class);

	/**
	 * A synchronized set, because tasks remove themselves from their own threads while other
	 * threads query it.
	 */
	private Set<PaymentPluginTask> tasks = Collections.synchronizedSet(new HashSet<PaymentPluginTask>());

	@Override
	public synchronized void executeTask(PaymentPluginTask pluginTask) {
		try {
			new Thread(pluginTask).start();
			tasks.add(pluginTask);
		} catch (Throwable ex) {
			// If starting fails, the error is logged, the task is dropped from the set and the
			// error is rethrown to the caller.
			LOG.error("Error executing task (Class: " + pluginTask.getClass() + ", invoice ID: " + pluginTask.getInvoiceId() + ")", ex);
			removeTask(pluginTask);
			throw ex;
		}
	}

	@Override
	public boolean isTaskRunning(long invoiceId) {
		// Iterating a synchronized set needs a lock on the set itself, held here for the whole
		// loop.
		synchronized (tasks) {
			for (PaymentPluginTask pluginTask : tasks) {
				if (pluginTask.getInvoiceId() == invoiceId) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public synchronized void cancelTask(PaymentPluginTask pluginTask) {
		// Cancelling is left to the task; AbstractPaymentPluginTask.cancel also removes the task
		// from this set.
		pluginTask.cancel();
		LOG.info("Payment task cancelled (class: " + pluginTask.getClass() + ", invoice ID: " + pluginTask.getInvoiceId() + ")");
	}

	@Override
	public void removeTask(PaymentPluginTask pluginTask) {
		tasks.remove(pluginTask);
		LOG.info("Payment task removed from executor (class: " + pluginTask.getClass() + ", invoice ID: " + pluginTask.getInvoiceId() + ")");
	}

	@Override
	public boolean isEmpty() {
		return tasks.isEmpty();
	}

}
