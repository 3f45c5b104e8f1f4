/*
 * Tracks started payment-plugin tasks in a synchronized set and answers whether an invoice has a
 * task running. executeTask starts each task on a new thread and records it. Tasks call removeTask
 * when they cancel, finish or fail, and that removal is what makes isTaskRunning false again.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class AbstractPaymentPluginTaskExecutor implements PaymentPluginTaskExecutor {
    
    private static final Logger LOG = Logger.getLogger(AbstractPaymentPluginTaskExecutor.class);

    private Set<PaymentPluginTask> tasks = Collections.synchronizedSet(new HashSet<PaymentPluginTask>());

    
    @Override
    public synchronized void executeTask(PaymentPluginTask task) {
	// The task is recorded only after its thread has started. If starting throws, the error is
	// logged, the task is removed and the error is rethrown to the caller.
	try {
	    new Thread(task).start();
	    tasks.add(task);
	}
	catch (Throwable e) {
	    LOG.error("Error executing task (Class: " + task.getClass() + ", invoice ID: " + task.getInvoiceId() + ")", e);
	    removeTask(task);
	    throw e;
	}
    }
    
    
    @Override
    public synchronized boolean isTaskRunning(long invoiceId) {
	// Linear scan by invoice ID; several tasks for one invoice still give a single true.
	for(PaymentPluginTask task : tasks) {
	    if(task.getInvoiceId() == invoiceId) {
		return true;
	    }
	}
	return false;
    }
    
    
    @Override
    public synchronized void cancelTask(PaymentPluginTask task) {
	task.cancel();
    }
    
    
    
    @Override
    public synchronized void removeTask(PaymentPluginTask task) {
        tasks.remove(task);
        LOG.info("Payment task removed from executor (" + task.getClass() + ", invoice ID: " + task.getInvoiceId() + ")");
    }



    @Override
    public boolean isEmpty() {
	return tasks.isEmpty();
    }
    
}
