/*
 * Holds card-payment tasks whose outcome is still unresolved and retries them on a background
 * timer until each is resolved or judged too old. put attaches a callback and enqueues the task.
 * Once a minute, after a ten-second start delay, the timer takes one task from the head: if
 * TaskAgeVerifier says it is still immature, the task is re-queued, and otherwise it is handed to
 * BankartTaskExecutor. Each outcome reported to the callback either settles the payment through
 * PaymentStatusResolver with a modifier or sends the task back through addToQueueIfNotTooOld, the
 * only place where tasks are appended. hasTaskForPayment tells callers whether a payment still has
 * work running or queued.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.AbstractQueueTaskCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentStatusResolver;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.TaskAgeVerifier;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier.NotProcessedModifier;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier.PaymentStatusUnknownModifier;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier.PaymentTooOldModifier;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier.ProcessedModifier;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.util.StringUtils;

public class PendingTasksQueue {

    private static final Logger LOG = Logger.getLogger(PendingTasksQueue.class);

    /**
     * Timer period in milliseconds (60 000 ms). One task is polled per run, so with five tasks
     * queued a re-queued task comes back to the head about every five minutes.
     */
    private static final long INTERVAL_MS = 60 * 1000l;

    /**
     * Delay before the first timer run, in milliseconds (10 000 ms = 10 s).
     */
    public static final int DELAY = 10 * 1000;

    /**
     * The concurrent queue lets put, the callback and the timer thread add to it and iterate it
     * without a ConcurrentModificationException. Polling and appending both happen under the
     * instance lock.
     */
    private Queue<CommunicationWrapperTask> queue = new ConcurrentLinkedQueue<>();

    private static PendingTasksQueue instance;

    /**
     * Constructing the instance starts the timer, so the first getInstance call also starts
     * polling.
     */
    private PendingTasksQueue() {
        start();
    }

    /**
     * Creates the instance lazily; all callers of getInstance share one queue and one timer.
     */
    public static PendingTasksQueue getInstance() {
        if (instance == null) {
            instance = new PendingTasksQueue();
        }
        return instance;
    }

    /**
     * The callback is set before the task is queued, so the results of every later execution come
     * back into this queue. An already resolved task is dropped, and a too-old one is settled
     * instead of queued.
     */
    public void put(CommunicationWrapperTask task) {
        task.setCallback(new MyPaymentPluginTaskCallback(task));
        addToQueueIfNotTooOld(task);
    }

    private void start() {
        // Daemon timer thread, so it does not keep the JVM alive at shutdown.
        Timer timer = new Timer("BankartPendingTasksQueueTimer", true);
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Catching RuntimeException keeps the timer alive. An exception escaping a
                // TimerTask would end the Timer thread and stop all later polls.
                try {
                if (!queue.isEmpty()) {
                    // Takes the same lock as addToQueueIfNotTooOld and hasTaskForPayment, so a
                    // lookup does not see a task after it has left the queue but before it has
                    // reached the executor.
                    synchronized (PendingTasksQueue.this) {
                        CommunicationWrapperTask task = queue.poll();
                        Invoice invoice = task.getInvoice();
                        LOG.info("Task for invoice " + invoice.getNumber() + " polled from queue.");
                        TaskAgeVerifier verifier = new TaskAgeVerifier(task);
                        // An immature task goes back to the tail through the age gate, which may
                        // settle it as too old instead. A mature task is started on the executor,
                        // and its callback decides later whether it returns.
                        if (verifier.isImmature()) {
                            LOG.info("Task for invoice " + invoice.getNumber() + " is immature.");
                            addToQueueIfNotTooOld(task);
                        }
                        else {
                            BankartTaskExecutor.getInstance().executeTask(task);
                        }
                    }
                }
                } catch (RuntimeException e) {
                    LOG.error("Exception while handling pending Bankart task.", e);
                }
            }
        }, DELAY, INTERVAL_MS);
    }

    /**
     * Returns true when the executor has a running task for the payment's invoice, or when an
     * unresolved queued task has a sequence number equal to the payment's electronic payment ID.
     * For example, ID "42" matches a queued task with sequence number 42. A non-numeric ID such as
     * "A1" throws NumberFormatException, and the method returns false.
     */
    public synchronized boolean hasTaskForPayment(Payment payment) {
        if (payment == null) {
            return false;
        }
        LOG.info("hasTaskForPayment() called with electronic payment ID: " + payment.getElectronicPaymentId());
        if (StringUtils.isEmptyOrNull(payment.getElectronicPaymentId())) {
            return false;
        }
        if (BankartTaskExecutor.getInstance().isTaskRunning(payment.getInvoice().getId())) {
            return true;
        }
        try {
            Integer sequenceNumber = new Integer(payment.getElectronicPaymentId());
            for (CommunicationWrapperTask communicationWrapperTask : queue) {
                if (!communicationWrapperTask.isResolved()) {
                    if (sequenceNumber.equals(communicationWrapperTask.getSequenceNumber())) {
                        return true;
                    }
                }
            }
        }
        catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    /**
     * Age gate for every path into the queue. Resolved tasks are dropped, tasks that
     * TaskAgeVerifier reports as too old are settled with PaymentTooOldModifier, and only the
     * remaining tasks are flagged for a status check and appended.
     */
    private synchronized void addToQueueIfNotTooOld(CommunicationWrapperTask task) {
        if (task.isResolved()) {
            // task is already resolved, nothing left to do
            return;
        }
        TaskAgeVerifier verifier = new TaskAgeVerifier(task);
        if (verifier.isToOld()) {
            PaymentStatusResolver resolver = new PaymentStatusResolver();
            resolver.resolve(task, new PaymentTooOldModifier(new BankartPlugin()));
        }
        else {
            task.setCheckStatus(true);
            LOG.info("Adding task for invoice " + task.getInvoice().getNumber() + " to queue.");
            queue.add(task);
        }
    }

    /**
     * Routes a queued task's outcomes. A start failure re-queues the task, a service failure
     * settles it as not processed, and a void settles it as processed. A cancel stops later
     * callbacks and settles the payment, applying a status-unknown resolution first for void
     * tasks.
     */
    private class MyPaymentPluginTaskCallback extends AbstractQueueTaskCallback<CommunicationWrapperTask, BankartPlugin> {

        public MyPaymentPluginTaskCallback(CommunicationWrapperTask task) {
            super(task, new BankartPlugin());
        }

        @Override
        public void onTransactionStartFailure(Throwable e) {
            // canProceed turns false once a cancel or unsuccessful result has been reported, so a
            // late start failure does not re-queue the task.
            if (canProceed()) {
                LOG.warn("Exception while resolving status for invoice " + task.getInvoice().getNumber(), e);
                addToQueueIfNotTooOld(task);
            }
        }

        @Override
        public void onCanceled(String message) {
            // The super call sets the stop flag first, so later callbacks on this task are
            // ignored. The resolutions below do not check canProceed.
            super.onCanceled(message);

            if (task.isVoidTask()) {
                handlePaymentStatusResolved(task, new PaymentStatusUnknownModifier(plugin));
            }
            handlePaymentStatusResolved(task, new NotProcessedModifier(plugin));
        }

        @Override
        public void onVoided(String message, String providersPaymentId, ElectronicPaymentSlip paymentSlip) {
            if (canProceed()) {
                handlePaymentStatusResolved(task, new ProcessedModifier(plugin, providersPaymentId, paymentSlip));
            }
        }

        @Override
        public void onTransactionFailedOnService(String message) {
            if (canProceed()) {
                handlePaymentStatusResolved(task, new NotProcessedModifier(plugin));
            }
        }

        @Override
        public void addToQueue(CommunicationWrapperTask task) {
            // Tasks that the base class's onException re-queues go through the same age gate as
            // new tasks.
            PendingTasksQueue.this.addToQueueIfNotTooOld(task);
        }

        @Override
        public Logger getLogger() {
            return LOG;
        }
    }
}
