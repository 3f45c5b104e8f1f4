/*
 * Base for payment-plugin tasks that carry a payment, its invoice, a callback and a transaction
 * ID, and that confirm their outcome by polling. A subclass calls startConfirmationPollingThread,
 * which runs a ConfirmationPollingThread with the subclass's timeout and check interval. Each
 * check calls checkForTransactionStatus, and polling stops once it returns true. A timeout cancels
 * the task, and an exception is reported to the callback. cancel, finish and the exception path
 * all remove the task from the executor returned by getTaskExecutor, so that executor's
 * isTaskRunning stops reporting it.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import org.apache.log4j.Logger;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;

public abstract class AbstractPaymentPluginTask implements PaymentPluginTask {

    private static final Logger LOG = Logger.getLogger(AbstractPaymentPluginTask.class);

    protected Payment payment;

    protected Invoice invoice;

    protected PaymentPluginTaskCallback callback;

    protected InternalTransactionId transactionIdentifier;

    /**
     * Null until startConfirmationPollingThread runs. The state checks below treat null as
     * finished and not cancelled.
     */
    private ConfirmationPollingThread pollingThread;

    
    
    
    public AbstractPaymentPluginTask(Payment payment, Invoice invoice, PaymentPluginTaskCallback callback,
                                     InternalTransactionId transactionIdentifier) {
        this.payment = payment;
        this.invoice = invoice;
        this.callback = callback;
        this.transactionIdentifier = transactionIdentifier;
    }




    public long getInvoiceId() {
        return invoice.getId();
    }

    @Override
    public Invoice getInvoice() {
        return invoice;
    }
    
    
    
    /**
     * Seconds are converted to milliseconds: a 120 s timeout with 5 s checks becomes 120 000 ms
     * and 5 000 ms. The field is assigned before run is called, so the anonymous overrides can
     * stop polling through pollingThread.
     */
    protected void startConfirmationPollingThread() {
        pollingThread =
            new ConfirmationPollingThread(getTimeoutSeconds() * 1000, getCheckIntervalSeconds() * 1000) {

                @Override
                protected void onTimeout() {
                    LOG.info("Timeout on payment transaction for invoice with ID " + getInvoiceId());
                    AbstractPaymentPluginTask.this.cancel();
                }

                @Override
                protected void checkForConfirmation() {
                    // Skips the status query once polling has been cancelled, for example after a
                    // timeout has cancelled the task.
                    if (!isCancelled()) {
                        LOG.info("Checking transaction status for invoice with ID " + getInvoiceId());
                        if (checkForTransactionStatus()) {
                            pollingThread.cancel();
                        }
                    } 
                }

                @Override
                protected void onException(String message) {
                       callback.onException(message);                    
                       // The callback has settled the payment on the failure, so polling ends and
                       // the task leaves its executor, as on a final status.
                       pollingThread.cancel();
                       getTaskExecutor().removeTask(AbstractPaymentPluginTask.this);
                }
            };
        pollingThread.run();
    }

    

    
    @Override
    public boolean cancel() {
        if(pollingThread != null) {
            LOG.info("Payment task cancelled (" + this.getClass() + ", invoice ID: " + getInvoiceId() + ")");
            pollingThread.cancel();
        }
        getTaskExecutor().removeTask(this);
        return true;
    }
    
    

    /**
     * Like cancel, removes the task from its executor, but ends polling with finish instead of
     * cancel.
     */
    public void finish() {
        if(pollingThread != null) {
            pollingThread.finish();
        }
        getTaskExecutor().removeTask(this);
    }


    
    @Override
    public void printSlip(ElectronicPaymentSlip electronicPaymentSlip) {
    }
    
    
    
    /**
     * True only while polling exists and is neither cancelled nor finished; false before polling
     * starts.
     */
    public boolean isPoolingThreadRunning() {
        return pollingThread != null && !pollingThread.isCancelled() && !pollingThread.isFinished();
    }
    
    
    public Payment getPayment() {
        return payment;
    }
    
    
    protected abstract PaymentPluginTaskExecutor getTaskExecutor();

    protected abstract int getCheckIntervalSeconds();

    protected abstract int getTimeoutSeconds();

    protected abstract boolean checkForTransactionStatus();


    /**
     * Also true when polling was never started.
     */
    protected boolean isPoolingThreadFinished() {
        return pollingThread == null || pollingThread.isFinished();
    }

    
    protected boolean isPoolingThreadCancelled() {
        return pollingThread != null && pollingThread.isCancelled();
    }
    
    
}
