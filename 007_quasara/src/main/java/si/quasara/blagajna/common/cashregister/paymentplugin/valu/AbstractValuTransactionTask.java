/*
 * Shared base for Valú payment and void tasks. Each instance opens its own Telekom API client and
 * a status resolver bound to the task's callback. Tasks run on the single ValuTaskExecutor, are
 * re-checked every 3 seconds and are limited to 180 seconds. Subclasses turn the service's
 * TransactionStatus into a TransactionState with convert. They report start failures through
 * handleInitializationError, which also publishes the state under the task's transaction id.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.valu;

import org.apache.log4j.Logger;

import si.quasara.android.TransactionState;
import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentStatusHolderImpl;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.AbstractPaymentPluginTask;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskExecutor;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.moneta.TelekomApi;
import si.quasara.moneta.data.TransactionStatus;

public abstract class AbstractValuTransactionTask extends AbstractPaymentPluginTask {

    private static final Logger LOG = Logger.getLogger(AbstractValuTransactionTask.class);

    //moneta transaction expires in 3 minutes
    public static final int TRANSACTION_EXPIRED_SECONDS = 3 * 60;
    static final int THREE_SECONDS = 3;

    protected final TelekomApi api;
    protected final ValuTransactionStatusResolver statusResolver;

    public AbstractValuTransactionTask(Payment transitionalPayment, Invoice invoice,
            PaymentPluginTaskCallback callback, InternalTransactionId transactionIdentifier) {

        super(transitionalPayment, invoice, callback, transactionIdentifier);
        // Building the client reads the Moneta certificate from organization unit settings, so a
        // signing failure surfaces here as a UserException from MyTelekomServiceProvider.
        this.api = new MyTelekomServiceProvider().getApi(LOG);
        this.statusResolver = new ValuTransactionStatusResolver(callback);
    }

    @Override
    protected PaymentPluginTaskExecutor getTaskExecutor() {
        return ValuTaskExecutor.getInstance();
    }

    @Override
    public int getCheckIntervalSeconds() {
        return THREE_SECONDS;
    }

    @Override
    public int getTimeoutSeconds() {
        return TRANSACTION_EXPIRED_SECONDS;
    }

    /**
     * Collapses service statuses into register states. FINISHED is the only PAID result, REVERSED
     * the only VOIDED and INVALID_STATE the only INITIALIZATIONERROR. PROBLEMATIC, CANCELLED,
     * EXPIRED, EXPIRED_FAILED and FAILED become CANCELLED, and everything else, including any
     * status without a case, stays PENDING.
     */
    protected TransactionState convert(TransactionStatus transStatus) {
        switch (transStatus) {
            case INVALID_STATE:
                return TransactionState.INITIALIZATIONERROR;
            case IN_PROGRESS:
                return TransactionState.PENDING;
            case WAITING_FOR_APPROVAL:
                return TransactionState.PENDING;
            case FINISHED:
                return TransactionState.PAID;
            case PROBLEMATIC:
                return TransactionState.CANCELLED;
            case CANCELLED:
                return TransactionState.CANCELLED;
            case EXPIRED:
                return TransactionState.CANCELLED;
            case EXPIRED_FAILED:
                return TransactionState.CANCELLED;
            case CREATED:
                return TransactionState.PENDING;
            case FAILED:
                return TransactionState.CANCELLED;
            case REVERSED:
                return TransactionState.VOIDED;
            case CONFIRMED:
                return TransactionState.PENDING;
            case LOYALTY_ON:
                return TransactionState.PENDING;
            default:
                return TransactionState.PENDING;
        }
    }

    /**
     * Cancels the task first, then records INITIALIZATIONERROR in the shared
     * PaymentStatusHolderImpl under this task's transactionIdentifier, and finally passes the
     * original exception to the callback.
     */
    protected void handleInitializationError(Throwable e) {
        LOG.error("Valú error", e);
        cancel();
        PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.INITIALIZATIONERROR);
        callback.onTransactionStartFailure(e);
    }

}
