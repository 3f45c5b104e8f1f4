/*
 * Runs one mBills sale as a payment plugin task. run() uploads the invoice document when there is
 * one and creates the sale, which stores response. It then publishes PENDING status with QR code
 * content and starts confirmation polling. Each poll, checkForTransactionStatus, reads the sale
 * status by response's transaction ID and passes it to MbillsStatusResolver and the shared
 * PaymentStatusHolderImpl. A final status removes the task from MbillsTaskExecutor. cancel voids
 * the sale only if response exists, so polling and voiding depend on run having reached makeSale.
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

public class MbillPaymentTask extends AbstractPaymentPluginTask {
    private static final Logger LOG = Logger.getLogger(MbillPaymentTask.class);
    /**
     * Returned as the task timeout and also sent in PaymentTransactionData as the expiry.
     */
    public static final int EXPIRED_SECONDS = 244;
    public static final int SECOND = 1;
    /**
     * Obtained when the task is constructed, and used for the sale and status calls.
     */
    private final MbillsApi service = MbillsServiceProvider.getWebService();
    private final MbillsPluginHelper helper = new MbillsPluginHelper();
    /**
     * Stays null until makeSale returns in run. checkForTransactionStatus dereferences it, and
     * cancel tests it.
     */
    private SaleResponse response;

    public MbillPaymentTask(Payment payment, Invoice invoice, PaymentPluginTaskCallback callback, InternalTransactionId transactionIdentifier) {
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

    /**
     * Returns true once the status is final, which also takes the task out of MbillsTaskExecutor.
     */
    @Override
    protected boolean checkForTransactionStatus() {
        String transactionId = response.getTransactionId();
        StatusResponse statusResponse = service.getStatus(transactionId);
        LOG.info("Received status for transaction ID " + transactionId + ": " +
                statusResponse.getStatus() + "(" + statusResponse.getStatusDescription() + ")");
        TransactionStatus transactionStatus = TransactionStatus.valueForXmlCode(statusResponse.getStatus());
        // The callback is notified before the shared status holder is updated with the converted
        // state.
        new MbillsStatusResolver().resolve(callback, transactionStatus, transactionId);
        PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, convert(transactionStatus));
        boolean isFinal =  transactionStatus.isFinal();
        if (isFinal) {
            MbillsTaskExecutor.getInstance().removeTask(this);
        }
        return isFinal;
    }

    /**
     * Maps the service status onto the app's states. Authorized, pending and accepted count as
     * PENDING, and every failure, rejection or timeout counts as CANCELLED. A null status, or any
     * value not listed, gives UNKNOWN.
     */
    private TransactionState convert(TransactionStatus status) {
        if (status == null) {
            return TransactionState.UNKNOWN;
        }
        switch (status) {
            case AUTHORIZED:
            case PENDING:
            case ACCEPTED:
                return TransactionState.PENDING;
            case PAID:
                return TransactionState.PAID;
            case VOIDED:
                return TransactionState.VOIDED;
            case INSUFFICIENT_FUNDS:
            case AMOUNT_TO_LOW:
            case USER_LIMIT_EXCEEDED:
            case ACCOUNT_ERROR:
            case RECURRING_CANCELLED:
            case TRANSACTION_FAILED:
            case REJECTED:
            case TIME_OUT:
                return TransactionState.CANCELLED;
        }
        return TransactionState.UNKNOWN;
    }

    @Override
    public void run() {
        // Any Throwable here, including an IOException from getQrCodeContent, cancels the task,
        // records INITIALIZATIONERROR and reports the failure. It then returns without polling.
        try {
            PaymentStatusHolderImpl.getInstance().updateStatus(this, transactionIdentifier, TransactionState.INITIALIZING, "", null);
            LOG.info("Initializing Mbills payment for invoice " + invoice.getNumber().getFullNumber());
            SaleTransaction saleTransaction = makeSaleTransaction(payment.getMoneyPaidInOrderCurrency());
            // The document is uploaded before makeSale so that its ID can go into the sale
            // transaction.
            addDocumentToSaleTransaction(saleTransaction, helper.makeUploadDocument(invoice));
            response = service.makeSale(saleTransaction);
            LOG.info("Mbills payment initialized with transaction ID " + response.getTransactionId());
            PaymentTransactionData transactionData = new PaymentTransactionData(response.getTransactionId(),
                    getQrCodeContent(response),
                    payment.getMoneyPaidInOrderCurrency(),
                    true,
                    EXPIRED_SECONDS,
                    false,
                    true);
            PaymentStatusHolderImpl.getInstance().updateStatus(this, transactionIdentifier, TransactionState.PENDING, "", transactionData);
            callback.onTransactionStarted(transactionData, payment);
        } catch (Throwable e) {
            LOG.error("Mbills error", e);
            // If makeSale already succeeded, cancel voids the sale and calls onCanceled before
            // onTransactionStartFailure is called below.
            cancel();
            PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.INITIALIZATIONERROR);
            callback.onTransactionStartFailure(e);
            return;
        }
        // Polling starts only after a successful start, so response is set for every status check.
        startConfirmationPollingThread();
    }

    @Override
    public boolean cancel() {
        super.cancel();
        // Before makeSale returned there is no transaction on the service to void.
        if (response == null) {
            return true;
        }
        // A failed void is reported through onCancellationException, and the method still returns
        // true.
        try {
            helper.voidTransaction(response.getTransactionId());
            callback.onCanceled("Transakcija preklicana");
        } catch (Exception e) {
            callback.onCancellationException("Pri preklicu transakcije je pri\u0161lo do napake.");
        }
        return true;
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

    public static void addDocumentToSaleTransaction(SaleTransaction saleTransaction, MultipartFormDataOutput document) {
        // With a null document nothing is uploaded and the sale carries no document ID.
        if (document != null) {
            DocumentUploadResponse documentUploadResponse = MbillsServiceProvider.getWebService().
                    uploadDocument(document);
            saleTransaction.setDocumentId(documentUploadResponse.getDocumentId());
        }
    }


    /**
     * The QR text comes from the sale's payment token number, and the service is created with
     * MbillsServiceProvider.PRODUCTION.
     */
    public String getQrCodeContent(SaleResponse saleResponse) throws IOException {
        int paymentTokenNumber = saleResponse.getPaymentTokenNumber();
        return new QrCodeService(MbillsServiceProvider.PRODUCTION).getQrCodeText(paymentTokenNumber);
    }

}
