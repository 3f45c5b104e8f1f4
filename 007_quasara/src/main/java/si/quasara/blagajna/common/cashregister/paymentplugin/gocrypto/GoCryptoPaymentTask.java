/*
 * Runs one GoCrypto payment from its start to a final status on behalf of a cash register
 * callback. run asks the service to open a payment for the payment's amount and the invoice. It
 * records each step in the shared PaymentStatusHolderImpl under the task's transaction identifier,
 * tells the callback that the transaction started, and then hands control to the inherited
 * polling. Each poll calls checkForTransactionStatus, which fetches the current status, maps it
 * for the status holder, passes it to the resolver, and removes the task from GoCryptoTaskExecutor
 * once the status is final. cancel also cancels the payment on the server once one has been
 * opened.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.gocrypto;

import org.apache.log4j.Logger;

import si.quasara.android.TransactionState;
import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentStatusHolderImpl;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.AbstractPaymentPluginTask;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskExecutor;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.gocrypto.dto.CancelRequest;
import si.quasara.gocrypto.dto.CancelResponse;
import si.quasara.gocrypto.dto.PaymentResponse;
import si.quasara.gocrypto.dto.PaymentStatus;
import si.quasara.gocrypto.dto.PaymentStatusRequest;
import si.quasara.gocrypto.dto.PaymentStatusResponse;
import si.quasara.gocrypto.service.GoCryptoApi;

public class GoCryptoPaymentTask extends AbstractPaymentPluginTask {

    private static final Logger LOG = Logger.getLogger(GoCryptoPaymentTask.class);
    /**
     * Public so GoCryptoPlugin reports the same timeout; it is also passed to the UI inside the
     * transaction data.
     */
    public static final int TIMEOUT_SECONDS = 180;
    /**
     * Seconds between status checks, as reported to the base class through
     * getCheckIntervalSeconds.
     */
    private static final int INTERVAL_SECONDS = 2;

    private final GoCryptoApi service;
    private final GoCryptoPaymentStatusResolver statusResolver;
    /**
     * Stays null until startPayment returns; cancel and getPaymentId both depend on it.
     */
    private PaymentResponse response;

    public GoCryptoPaymentTask(Payment payment, Invoice invoice, PaymentPluginTaskCallback callback, InternalTransactionId identifier) {
        super(payment, invoice, callback, identifier);
        this.statusResolver = new GoCryptoPaymentStatusResolver(callback);
        service = GoCryptoServiceProvider.getWebService();
    }

    @Override
    protected boolean checkForTransactionStatus() {
        // Valid only after run has stored a response, because getPaymentId reads it.
        final String paymentId = getPaymentId();
        final PaymentStatusRequest request = new PaymentStatusRequest(paymentId);
        final PaymentStatusResponse response = service.getPaymentStatus(request);
        final PaymentStatus status = response.getStatus();
        LOG.info("Received status for payment ID " + paymentId + ": " + status + "(" + status + ")");
        // The status holder gets the coarser TransactionState from convert, while the resolver
        // below sees the raw GoCrypto status.
        PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, convert(status));
        statusResolver.resolve(response);
        final boolean isFinal = status.isFinal();
        if (isFinal) {
            // Remove from the executor so check will stop
            GoCryptoTaskExecutor.getInstance().removeTask(this);
        }
        return isFinal;
    }

    @Override
    public void run() {
        final PaymentStatusHolderImpl statusHolder = PaymentStatusHolderImpl.getInstance();

        // Initialize the payment
        try {
            // The holder is updated before the network call, so observers see INITIALIZING while
            // the payment is being opened.
            statusHolder.updateStatus(this, transactionIdentifier, TransactionState.INITIALIZING, "", null);
            LOG.info("Initializing GoCrypto payment for invoice " + invoice.getNumber().getFullNumber());
            // The amount sent is the payment's money in the order currency; ObjectFactory turns it
            // into an EUR request referenced by the invoice's full number.
            response = service.startPayment(
                    new ObjectFactory().createPaymentRequest(payment.getMoneyPaidInOrderCurrency(), invoice, invoice.getOrderLines()));
            LOG.info("GoCrypto payment initialized with payment ID " + getPaymentId());

            // Carries the payment ID, the QR data for the buyer, the amount echoed back by the
            // service and the 180-second timeout; the same object goes to the status holder and to
            // the callback.
            final PaymentTransactionData transactionData = new PaymentTransactionData(response.getPaymentId(), response.getQrData(),
                    new Money(response.getAmount()), true, TIMEOUT_SECONDS, false, true);
            statusHolder.updateStatus(this, transactionIdentifier, TransactionState.PENDING, "", transactionData);
            callback.onTransactionStarted(transactionData, payment);

        } catch (Throwable e) {
            LOG.error("GoCrypto error", e);
            // When startPayment itself throws, response is still null, so cancel only cancels
            // locally; if a later step fails, the payment that was already opened is also
            // cancelled on the server.
            cancel();
            statusHolder.updateStatus(transactionIdentifier, TransactionState.INITIALIZATIONERROR);
            callback.onTransactionStartFailure(e);
            // If we fail in the initialization phase, we return because there is no point in polling for payment state.
            return;
        }

        // Poll for the payment confirmation
        startConfirmationPollingThread();
    }

    @Override
    public boolean cancel() {
        super.cancel();

        // If we have response data, we have to cancel the transaction server-side. We do that here.
        if (response != null) {
            final String paymentId = getPaymentId();
            LOG.info("Cancelling transaction with payment ID " + paymentId + " for invoice " + invoice.getNumber());
            // The payment ID must be a decimal number because it is parsed as a long; a
            // non-numeric ID throws NumberFormatException here.
            final CancelResponse cancelResponse = GoCryptoServiceProvider.getWebService().cancelPayment(new CancelRequest(Long.parseLong(paymentId)));
            if (cancelResponse.isError())
                callback.onCancellationException("Pri preklicu transakcije je prišlo do napake.");
            else
                callback.onCanceled("");
        }
        // Returns true whether or not a server-side cancellation was attempted or succeeded.
        return true;
    }

    @Override
    protected PaymentPluginTaskExecutor getTaskExecutor() {
        return GoCryptoTaskExecutor.getInstance();
    }

    @Override
    public int getCheckIntervalSeconds() {
        return INTERVAL_SECONDS;
    }

    @Override
    public int getTimeoutSeconds() {
        return TIMEOUT_SECONDS;
    }

    public String getPaymentId() {
        // Throws NullPointerException if called before startPayment has returned a response.
        return response.getPaymentId();
    }

    /**
     * Collapses GoCrypto statuses into TransactionState. For example, FAILED and AUTO_CLOSED both
     * become CANCELLED, the three in-progress statuses become PENDING, and a null or NOT_VALID
     * status becomes UNKNOWN.
     */
    private TransactionState convert(PaymentStatus status) {
        if (status == null)
            return TransactionState.UNKNOWN;
        switch (status) {

            case PAID:
                return TransactionState.PAID;

            case FAILED:
                return TransactionState.CANCELLED;

            case OPENED:
                return TransactionState.PENDING;

            case REFUND:
                return TransactionState.VOIDED;

            case CANCELLED:
                return TransactionState.CANCELLED;

            case IN_PAYMENT:
                return TransactionState.PENDING;

            case NOT_VALID:
                return TransactionState.UNKNOWN;

            case PROCESSING:
                return TransactionState.PENDING;

            case AUTO_CLOSED:
                return TransactionState.CANCELLED;

            default:
                return TransactionState.UNKNOWN;
        }
    }
}
