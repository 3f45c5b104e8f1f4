/*
 * Base for payment plugin tasks that poll for a transaction's outcome. It holds the payment,
 * invoice, callback and internal transaction ID. startConfirmationPoolingThread builds a
 * ConfirmationPollingThread that calls the subclass's checkForTransactionStatus until it returns
 * true, the timeout passes or the task is cancelled. On a timeout the task is cancelled,
 * exceptions go to the callback's onException, and cancel stops the poller and removes the task
 * from its executor.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import org.apache.log4j.Logger;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;

public abstract class AbstractPaymentPluginTask implements PaymentPluginTask {

    private static final Logger LOG = Logger.getLogger(AbstractPaymentPluginTask.class);

    protected Payment payment;
    protected Invoice invoice;
    protected PaymentPluginTaskCallback callback;
    protected InternalTransactionId transactionIdentifier;
    private ConfirmationPollingThread poolingThread;

    public AbstractPaymentPluginTask(Payment payment, Invoice invoice, PaymentPluginTaskCallback callback, InternalTransactionId transactionIdentifier) {
        this.payment = payment;
        this.invoice = invoice;
        this.callback = callback;
        this.transactionIdentifier = transactionIdentifier;
    }

    @Override
    public long getInvoiceId() {
        return invoice.getId();
    }

    protected void startConfirmationPoolingThread() {
        // Seconds are converted to milliseconds here, so a 140-second timeout with a 2-second
        // interval becomes 140000 ms and 2000 ms.
        poolingThread = new ConfirmationPollingThread(getTimeoutSeconds() * 1000, getCheckIntervalSeconds() * 1000) {
            @Override
            protected void onTimeout() {
                LOG.info("Timeout on payment transaction for invoice with ID " + getInvoiceId());
                // A timeout goes through the task's own cancel, so the task also leaves its
                // executor.
                AbstractPaymentPluginTask.this.cancel();
            }

            @Override
            protected void checkForConfirmation() {
                // No check runs once the poller is cancelled. A true status result cancels the
                // poller, and the loop then stops at the start of its next pass.
                if (!isCancelled()) {
                    if (checkForTransactionStatus()) {
                        poolingThread.cancel();
                    }
                }
            }

            @Override
            protected void onException(String message) {
                callback.onException(message);
            }
        };
        // polls synchronously on the task's own thread
        poolingThread.run();
    }

    @Override
    public void cancel() {
        if (poolingThread != null) {
            poolingThread.cancel();
        }

        // Runs even when polling never started, so cancel always asks the executor to drop this
        // task.
        getTaskExecutor().removeTask(this);
    }

    protected abstract PaymentPluginTaskExecutor getTaskExecutor();

    protected boolean isPoolingThreadFinished() {
        // True before polling starts, while no poller exists. After that it is true only once the
        // loop has seen the cancel flag, because isFinished is not set by a timeout or an
        // exception.
        return poolingThread == null || poolingThread.isFinished();
    }

    protected abstract boolean checkForTransactionStatus();

}
