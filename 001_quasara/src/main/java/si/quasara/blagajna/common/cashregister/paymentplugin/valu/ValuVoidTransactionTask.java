/*
 * Reverses an earlier Valú payment. It sends a reversal for the payment's stored electronic
 * payment id, reports the void as started, and then polls the reversal's transaction every 3
 * seconds for up to 180 seconds. Each status goes through the shared resolver, and the task leaves
 * ValuTaskExecutor once that status is final.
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
import si.quasara.moneta.data.TransactionStatus;

public class ValuVoidTransactionTask extends AbstractValuTransactionTask {

    private static final Logger LOG  = Logger.getLogger(ValuVoidTransactionTask.class);

    /**
     * Set in run by reverseTransaction; its transaction id is what each poll queries.
     */
    CancellationResponse cancellationResponse;



    public ValuVoidTransactionTask(Payment payment, Invoice invoice,
                                   PaymentPluginTaskCallback callback,
                                   InternalTransactionId transactionIdentifier) {
        super(payment, invoice, callback, transactionIdentifier);
    }


    @Override
    public void run() {
        try {
            PaymentStatusHolderImpl.getInstance().updateStatus(this, transactionIdentifier, TransactionState.INITIALIZING, "", null);

            LOG.info("Initializing Valú payment cancellation for invoice " + invoice.getNumber().getFullNumber());
            // The reversal targets the id saved on the payment, not a new token.
            cancellationResponse = api.reverseTransaction( payment.getElectronicPaymentId() );

            PaymentTransactionData transactionData = PaymentTransactionData.DUMMY;

            PaymentStatusHolderImpl.getInstance().updateStatus(this, transactionIdentifier, TransactionState.PENDING, "", transactionData);

            callback.onTransactionVoidStarted( transactionData, payment  );

        } catch ( Throwable e ) {
            handleInitializationError( e );
            return;
        }

        startConfirmationPollingThread();
    }


    /**
     * Always returns true without contacting the service, so a reversal already sent keeps running
     * and polling.
     */
    @Override
    public boolean cancel() {
        return true;
    }

    /**
     * With a 3-second interval and a 180-second timeout, this allows about 60 status checks.
     */
    @Override
    public int getCheckIntervalSeconds() {
        return 3;
    }

    @Override
    public int getTimeoutSeconds() {
        return 180;
    }


    /**
     * Unlike the payment task, this does not write the converted state to PaymentStatusHolderImpl;
     * outcomes reach the caller only through the resolver's callbacks.
     */
    @Override
    protected boolean checkForTransactionStatus() {
        StatusResponse status = api.getTransactionStatus( cancellationResponse.getTransactionId() );
        TransactionStatus transStatus = status.getStatus();

        LOG.info("Received transaction status: " + transStatus);

        statusResolver.resolve(status);
        boolean isFinal = transStatus.isFinal();
        if (isFinal) {
            ValuTaskExecutor.getInstance().removeTask(this);
        }
        return isFinal;
    }
}
