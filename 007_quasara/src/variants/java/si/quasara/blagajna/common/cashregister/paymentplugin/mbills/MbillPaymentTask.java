/*
 * Runs one mBills payment for an invoice. run uploads the invoice document and creates the sale.
 * It then publishes the transaction data, including the QR code content, to
 * PaymentStatusHolderImpl and the callback, and starts the inherited confirmation polling.
 * checkForTransactionStatus reads the status and passes it to MbillsStatusResolver and the status
 * holder; once the status is final, it removes the task from MbillsTaskExecutor. The sale response
 * stored by run is shared state: both the status check and cancel read its transaction ID.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataOutput;
import org.jetbrains.annotations.NotNull;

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
import si.quasara.mbills.data.DocumentUploadResponse;
import si.quasara.mbills.data.SaleResponse;
import si.quasara.mbills.data.SaleTransaction;
import si.quasara.mbills.data.StatusResponse;
import si.quasara.mbills.data.TransactionStatus;
import si.quasara.mbills.service.MbillsApi;
import si.quasara.mbills.service.QrCodeService;

public class MbillPaymentTask extends AbstractPaymentPluginTask
{
    private static final Logger LOG = Logger.getLogger(MbillPaymentTask.class);
    /**
     * Time limit in seconds, returned by getTimeoutSeconds and also passed in the transaction
     * data; the check interval below is one second.
     */
    public static final int EXPIRED_SECONDS = 244;
    public static final int SECOND = 1;
    private final MbillsApi service = MbillsServiceProvider.getWebService();
    private final MbillsPluginHelper helper = new MbillsPluginHelper();
    /**
     * Set by run only after makeSale returns; until then it stays null.
     */
    private SaleResponse response;

    public MbillPaymentTask(
        Payment payment, Invoice invoice, PaymentPluginTaskCallback callback,
        InternalTransactionId transactionIdentifier
    ) {
        super(payment, invoice, callback, transactionIdentifier);
    }

    @Override
    public int getCheckIntervalSeconds() {
        return SECOND;
    }

    @Override
    public int getTimeoutSeconds() {
        return EXPIRED_SECONDS;
    }

    @Override
    protected boolean checkForTransactionStatus() {
        String transactionId = response.getTransactionId();
        StatusResponse statusResponse = service.getStatus(transactionId);
        LOG.info(
            "Received status for transaction ID " + transactionId + ": " +
                statusResponse.getStatus() + "(" + statusResponse.getStatusDescription() + ")"
        );
        TransactionStatus transactionStatus = TransactionStatus.valueForXmlCode(statusResponse.getStatus());
        new MbillsStatusResolver().resolve(callback, transactionStatus, transactionId);
        // The status holder gets the simplified state from convert, where a null status becomes
        // UNKNOWN.
        PaymentStatusHolderImpl.getInstance().updateStatus(
            transactionIdentifier,
            convert(transactionStatus)
        );
        boolean isFinal = transactionStatus.isFinal();
        if (isFinal) {
            MbillsTaskExecutor.getInstance().removeTask(this);
        }
        return isFinal;
    }

    /**
     * Collapses mBills statuses into the shared states. The eight failure codes become CANCELLED,
     * ACCEPTED, PENDING and AUTHORIZED become PENDING, and PAID and VOIDED map to their namesakes.
     * Null or any other status gives UNKNOWN.
     */
    private TransactionState convert(TransactionStatus status) {
        if (status == null) {
            return TransactionState.UNKNOWN;
        }
        switch (status) {
            case AMOUNT_TO_LOW:
                return TransactionState.CANCELLED;
            case USER_LIMIT_EXCEEDED:
                return TransactionState.CANCELLED;
            case ACCOUNT_ERROR:
                return TransactionState.CANCELLED;
            case TRANSACTION_FAILED:
                return TransactionState.CANCELLED;
            case RECURRING_CANCELLED:
                return TransactionState.CANCELLED;
            case INSUFFICIENT_FUNDS:
                return TransactionState.CANCELLED;
            case TIME_OUT:
                return TransactionState.CANCELLED;
            case REJECTED:
                return TransactionState.CANCELLED;
            case ACCEPTED:
                return TransactionState.PENDING;
            case PENDING:
                return TransactionState.PENDING;
            case AUTHORIZED:
                return TransactionState.PENDING;
            case PAID:
                return TransactionState.PAID;
            case VOIDED:
                return TransactionState.VOIDED;
            default:
                return TransactionState.UNKNOWN;
        }
    }


    @Override
    public void run() {
        try {
            // INITIALIZING is published before any network call, so the status holder tracks the
            // transaction from the start.
            PaymentStatusHolderImpl.getInstance().updateStatus(
                this, transactionIdentifier, TransactionState.INITIALIZING, "", null
            );
            LOG.info("Initializing Mbills payment for invoice " + invoice.getNumber().getFullNumber());
            SaleTransaction saleTransaction = makeSaleTransaction(payment.getMoneyPaidInOrderCurrency());
            // The document is uploaded first so that its ID is attached to the sale before
            // makeSale sends it.
            addDocumentToSaleTransaction(saleTransaction, helper.makeUploadDocument(invoice));
            response = service.makeSale(saleTransaction);
            LOG.info(
                "Mbills payment initialized with transaction ID " + response.getTransactionId()
            );
            PaymentTransactionData transactionData = new PaymentTransactionData(
                response.getTransactionId(), getQrCodeContent(response),
                payment.getMoneyPaidInOrderCurrency(), true, EXPIRED_SECONDS, false, true
            );
            // PENDING is published together with the transaction data, only after the QR code
            // content has been built.
            PaymentStatusHolderImpl.getInstance().updateStatus(
                this, transactionIdentifier, TransactionState.PENDING, "", transactionData
            );

            callback.onTransactionStarted(transactionData, payment);
        } catch (Throwable e) {
            LOG.error("Mbills error", e);
            // Any setup failure, even a Throwable, cancels the task, marks INITIALIZATIONERROR and
            // reports through onTransactionStartFailure. The return then skips the polling.
            cancel();
            PaymentStatusHolderImpl.getInstance().updateStatus(
                transactionIdentifier, TransactionState.INITIALIZATIONERROR
            );
            callback.onTransactionStartFailure(e);
            return;
        }

        startConfirmationPoolingThread();
    }

    @Override
    public void cancel() {
        super.cancel();
        try {
            // The void uses the stored sale response. If run failed before storing it, reading the
            // ID throws, and the catch reports onCancellationException instead of onCanceled.
            helper.voidTransaction(response.getTransactionId());
            callback.onCanceled("Transakcija preklicana");
        } catch (Exception e) {
            callback.onCancellationException("Pri preklicu transakcije je prišlo do napake.");
        }
    }

    @Override
    protected PaymentPluginTaskExecutor getTaskExecutor() {
        return MbillsTaskExecutor.getInstance();
    }

    @NotNull
    public SaleTransaction makeSaleTransaction(Money grossTotal) {
        SaleTransaction saleTransaction = new SaleTransaction();
        saleTransaction.setAmount(grossTotal.getAmount());
        saleTransaction.setCapture(true);
        saleTransaction.setChannelId("");
        saleTransaction.setCurrency(grossTotal.getCurrency().getCode());
        saleTransaction.setPurpose(helper.getPurpose());
        return saleTransaction;
    }

    /**
     * A null document leaves the sale without a document ID. Otherwise the document is uploaded
     * through a newly obtained web service, and the returned ID is set on the sale.
     */
    public static void addDocumentToSaleTransaction(SaleTransaction saleTransaction, MultipartFormDataOutput document) {
        if (document != null) {
            DocumentUploadResponse documentUploadResponse = MbillsServiceProvider.getWebService().uploadDocument(document);
            saleTransaction.setDocumentId(documentUploadResponse.getDocumentId());
        }
    }

    /**
     * The QR text is generated from the payment token number by the production QR code service.
     */
    public String getQrCodeContent(SaleResponse saleResponse) throws IOException {
        int paymentTokenNumber = saleResponse.getPaymentTokenNumber();
        return new QrCodeService(MbillsServiceProvider.PRODUCTION).getQrCodeText(paymentTokenNumber);
    }
}
