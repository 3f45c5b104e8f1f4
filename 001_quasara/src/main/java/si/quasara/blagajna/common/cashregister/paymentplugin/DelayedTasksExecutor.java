/*
 * Holds payment plugin tasks keyed by internal transaction ID for twelve seconds. Each held task
 * is claimed by whichever path gets there first. executeTask passes it to the subclass's
 * executeTaskInternal, while the timer marks the payment not processed through
 * NotProcessedModifier and reports it CANCELLED. getTask removes the entry under the executor's
 * lock, so the path that comes second finds nothing and gets a UserException. All timeouts run one
 * after another on the single thread of one Timer.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.android.TransactionState;
import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentStatusHolderImpl;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTask;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier.NotProcessedModifier;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class DelayedTasksExecutor {
    private static final Logger LOG = Logger.getLogger(DelayedTasksExecutor.class);
    /**
     * 12 * 1000 = 12000 ms, so a task is timed out 12 seconds after it is delayed.
     */
    private static final long DELAY_MILISECONDS = 12 * 1000;
    private final Timer timer;
    /**
     * Lookups go through the synchronized getTask, which keeps the containsKey check and the
     * remove atomic with respect to delayTask and executeTask.
     */
    private Map<InternalTransactionId, DelayedPaymentPluginTask> delayedTasks =
            Collections.synchronizedMap(new HashMap<InternalTransactionId, DelayedPaymentPluginTask>());

    public DelayedTasksExecutor() {
        timer = new Timer("DelayedTasksExecutorTimer");
    }

    /**
     * Delaying the same ID again replaces the stored task, but both scheduled timeouts stay
     * active, and the first one to fire claims whatever entry is present.
     */
    public synchronized void delayTask(InternalTransactionId internalTransactionId, PaymentPluginTask task) {
        LOG.info("Task with internal transaction ID " + internalTransactionId + " delayed.");
        delayedTasks.put(
                internalTransactionId,
                new DelayedPaymentPluginTask(task)
        );
        TimerTask timerTask = createTimerTask(internalTransactionId);
        timer.schedule(timerTask, DELAY_MILISECONDS);
    }

    @NotNull
    private TimerTask createTimerTask(final InternalTransactionId internalTransactionId) {
        return new TimerTask() {
            @Override
            public void run() {
                try {
                    // Claims and removes the entry first, so if executeTask already took it this
                    // throws and nothing is cancelled.
                    PaymentPluginTask task = getTask(internalTransactionId);
                    Session session = HibernateUtils.createSession();
                    try {
                        Payment payment = HibernateUtils.loadInSession(session, task.getPayment());
                        Invoice invoice = HibernateUtils.loadInSession(session, task.getInvoice());
                        // The cast needs the plugin registered for the payment method's code to be
                        // a TransitionalPaymentPlugin. A ClassCastException ends in the
                        // RuntimeException handler below.
                        TransitionalPaymentPlugin plugin = (TransitionalPaymentPlugin) PaymentPluginsHelper.getPluginByCode(
                                payment.getPaymentMethod().getCode());
                        session.beginTransaction();
                        new NotProcessedModifier(plugin).execute(session, invoice, payment);
                        // The CANCELLED status is published only after the commit succeeds.
                        session.getTransaction().commit();
                        PaymentStatusHolderImpl.getInstance().updateStatus(task,
                                internalTransactionId, TransactionState.CANCELLED, "", null);
                    } finally {
                        // Closing here releases the session whether the modifier succeeded or
                        // threw.
                        session.close();
                    }
                } catch (UserException ignored) {
                    LOG.error("Delayed task with internal transaction ID " + internalTransactionId + " does not exist.");
                } catch (RuntimeException e) {
                    LOG.error("Timeout of delayed task with internal transaction ID " + internalTransactionId + " failed.", e);
                }
            }
        };
    }

    /**
     * Throws UserException if the timeout already claimed the task. executeTaskInternal runs while
     * the executor's lock is held, so delayTask and the timeout's getTask wait until it returns.
     */
    public synchronized void executeTask(InternalTransactionId internalTransactionId) {
        PaymentPluginTask task = getTask(internalTransactionId);
        LOG.info("Delayed task with internal transaction ID " + internalTransactionId + " pulled for execution.");
        executeTaskInternal(task);
    }

    private synchronized PaymentPluginTask getTask(InternalTransactionId internalTransactionId) {
        if (!delayedTasks.containsKey(internalTransactionId)) {
            throw new UserException("Delayed task with internal transaction ID "
                    + internalTransactionId + " does not exist.");
        }
        DelayedPaymentPluginTask delayedTask = delayedTasks.remove(internalTransactionId);
        return delayedTask.getTask();
    }

    /**
     * Receives a task already removed from the map, so the timeout can no longer touch it.
     */
    protected abstract void executeTaskInternal(PaymentPluginTask task);

    /**
     * Only wraps the task stored in the map and exposes it through a synchronized getter.
     */
    class DelayedPaymentPluginTask {
        private PaymentPluginTask task;

        public DelayedPaymentPluginTask(PaymentPluginTask task) {
            this.task = task;
        }

        public synchronized PaymentPluginTask getTask() {
            return task;
        }
    }
}
