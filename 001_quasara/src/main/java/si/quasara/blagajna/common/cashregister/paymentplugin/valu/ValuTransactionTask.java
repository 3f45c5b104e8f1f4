/*
 * Runs one Valú payment. It first requests a token for the payment amount, reports the transaction
 * as started, and then hands off to the base class's confirmation polling. Each poll updates the
 * shared PaymentStatusHolderImpl and passes the status to the resolver. The task removes itself
 * from ValuTaskExecutor once a final status arrives. A cancel can stop polling and ask the service
 * to cancel the token's transaction.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu;

import org.apache.log4j.Logger;

import si.quasara.android.TransactionState;
import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentStatusHolderImpl;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.moneta.data.CancellationResponse;
import si.quasara.moneta.data.StatusResponse;
import si.quasara.moneta.data.Token;
import si.quasara.moneta.data.TransactionStatus;

public class ValuTransactionTask extends AbstractValuTransactionTask {

    private static final Logger LOG  = Logger.getLogger(ValuTransactionTask.class);

    /**
     * Stays null until getToken succeeds in run. Cancel uses null to mean nothing was created at
     * the service, and polling reads the transaction id from it.
     */
    private Token token;


    public ValuTransactionTask(Payment payment, Invoice invoice,
                               PaymentPluginTaskCallback callback,
                               InternalTransactionId transactionIdentifier) {

        super(payment, invoice, callback, transactionIdentifier);
    }


    /**
     * Status moves from INITIALIZING to PENDING only after the token exists. Any Throwable during
     * setup goes to handleInitializationError, and the early return keeps polling from starting
     * without a token.
     */
    @Override
    public void run() {
        try {
            PaymentStatusHolderImpl.getInstance().updateStatus(this, transactionIdentifier, TransactionState.INITIALIZING, "", null);

            LOG.info("Initializing Valú payment for invoice " + invoice.getNumber().getFullNumber());
            token =  api.getToken( payment.getMoneyPaidInOrderCurrency().getAmount() );

            PaymentTransactionData transactionData = new PaymentTransactionData( token.getTransactionId(), token.getToken(), payment.getMoneyPaidInOrderCurrency(),
                    true, 180, true, true
            );

            PaymentStatusHolderImpl.getInstance().updateStatus(this, transactionIdentifier, TransactionState.PENDING, "", transactionData);

            callback.onTransactionStarted( transactionData, payment );

        } catch ( Throwable e ) {
            handleInitializationError( e );
            return;
        }

        startConfirmationPollingThread();
    }


    /**
     * Calls the base cancel first, then waits up to 100 × 50 ms = 5 s for the polling thread to
     * finish so that it does not report alongside the cancellation. If the cancel response is
     * CREATED, the cancellation's own transaction is polled every second for up to 180000 ms (3
     * min). In that loop CANCELLED succeeds, any other final status or a null status fails, and a
     * non-final status is reported as pending. Any response status other than CREATED counts as
     * cancelled immediately. The method always returns true.
     */
    @Override
    public boolean cancel() {
        super.cancel();

        if (token != null) {

            // make sure periodical status check thread is not running
            try {
                int timeoutCounter = 0;
                while ( !isPoolingThreadFinished() && timeoutCounter < 100) {
                    Thread.sleep(50);
                    timeoutCounter++;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            CancellationResponse cancellationResponse = api.cancelTransaction( token.getTransactionId() );
            if ( cancellationResponse.getStatus() == TransactionStatus.CREATED ) {

                boolean finished = false;

                long startTimestamp = System.currentTimeMillis();
                while (System.currentTimeMillis() < startTimestamp + 180000L && !finished) {
                    StatusResponse status = api.getTransactionStatus( cancellationResponse.getTransactionId() );
                    if ( status == null ) {
                        callback.onCancellationException("Valú servis je vrnil nezan status. Preklic ni uspel.");
                        finished = true;
                        break;
                    }

                    TransactionStatus transStatus = status.getStatus();
                    LOG.info("Received transaction status: " + transStatus);

                    switch (transStatus) {
                        case IN_PROGRESS:
                            callback.onPending("Preklic je v obdelavi.");
                            break;

                        case CANCELLED:
                            callback.onCanceled("Transakcija preklicana.");
                            finished = true;
                            break;

                        default:
                            if (transStatus.isFinal()) {
                                callback.onCancellationException("Preklic ni uspel: " + transStatus.name());
                                finished = true;
                            } else {
                                callback.onPending(transStatus.name());
                            }
                            break;
                    }

                    try {
                        Thread.sleep( 1000L );
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and leaves the loop; unless a final answer
                        // has already come, the timeout message below is then reported.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                if (!finished) {
                    callback.onCancellationException("Preklic ni bil zaključen v predvidenem času.");
                }
            } else {
                callback.onCanceled("Transakcija preklicana.");
            }
        }

        return true;
    }


    /**
     * Called by the base polling loop; the returned flag tells it whether the transaction has
     * reached a final status. The converted state is written to the status holder before the
     * resolver fires callbacks.
     */
    @Override
    protected boolean checkForTransactionStatus() {
        StatusResponse status = api.getTransactionStatus( token.getTransactionId() );
        TransactionStatus transStatus = status.getStatus();

        LOG.info("Received transaction status: " + transStatus);

        PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, convert(transStatus));
        statusResolver.resolve(status);
        boolean isFinal = transStatus.isFinal();
        if (isFinal) {
            ValuTaskExecutor.getInstance().removeTask(this);
        }
        return isFinal;
    }

}
