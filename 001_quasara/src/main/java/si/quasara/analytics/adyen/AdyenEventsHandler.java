/*
 * Turns the progress of one Adyen terminal payment or refund into analytics events sent through
 * EcrEventProducer. The constructor reads identifiers, amount and currency from the Payment once.
 * Each public callback then builds a data object from those stored fields plus the merchant and
 * store IDs from OrganizationUnitSettings. It wraps that object with legal entity, business unit,
 * trace and span IDs and the workstation name, then sends it. Processing notices go through
 * sendProcessingEvent, and payment finishes go through sendWithPaymentResult or
 * sendNoResultFromTerminalFinishMessage. Every public entry point runs inside ExceptionSafe, so a
 * failure is logged and never reaches the caller.
 */
package si.quasara.analytics.adyen;

import java.math.BigDecimal;

import org.apache.log4j.Logger;

import si.quasara.adyen.terminal.Status;
import si.quasara.adyen.terminal.transaction.AbstractResult;
import si.quasara.adyen.terminal.transaction.AdditionalData;
import si.quasara.adyen.terminal.transaction.ErrorCondition;
import si.quasara.adyen.terminal.transaction.PaymentResult;
import si.quasara.adyen.terminal.transaction.RefundResult;
import si.quasara.analytics.BusinessUnitInfoProvider;
import si.quasara.analytics.EcrEventProducer;
import si.quasara.analytics.LegaEntityInfoProvider;
import si.quasara.analytics.PaymentIdGenerator;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.util.ObjectUtils;
import si.quasara.ecr.analytics.events.SourceType;
import si.quasara.ecr.analytics.events.adyen.AdyenChannel;
import si.quasara.ecr.analytics.events.adyen.AdyenPaymentData;
import si.quasara.ecr.analytics.events.adyen.AdyenPaymentFinishedEvent;
import si.quasara.ecr.analytics.events.adyen.AdyenPaymentResultData;
import si.quasara.ecr.analytics.events.adyen.AdyenPaymentStartedEvent;
import si.quasara.ecr.analytics.events.adyen.AdyenPaymentStatus;
import si.quasara.ecr.analytics.events.adyen.AdyenProcessingData;
import si.quasara.ecr.analytics.events.adyen.AdyenProcessingEvent;
import si.quasara.ecr.analytics.events.adyen.AdyenProcessingEventType;
import si.quasara.ecr.analytics.events.adyen.AdyenRefundData;
import si.quasara.ecr.analytics.events.adyen.AdyenRefundFinishedEvent;
import si.quasara.ecr.analytics.events.adyen.AdyenRefundResultData;
import si.quasara.ecr.analytics.events.adyen.AdyenRefundStartedEvent;

/**
 * Each instance is tied to the one Payment given to its constructor, and every event it sends
 * carries that payment's IDs, amount and currency.
 */
public class AdyenEventsHandler {

    private static final Logger LOG = Logger.getLogger(AdyenEventsHandler.class);

    /**
     * The trace and span IDs are copied unchanged into every event, so all events for this payment
     * share one trace.
     */
    private String traceId;
    private String spanId;
    private PaymentTerminal terminal;
    private String invoiceNumber;
    private BigDecimal paymentAmount;
    private String paymentCurrency;
    /**
     * Holds the payment's own ID as a string, set by String.valueOf, so a null ID becomes the text
     * "null".
     */
    private String advantikPaymentId;
    /**
     * Built by PaymentIdGenerator from both the payment and the trace ID, and sent as the first
     * field of every data object.
     */
    private String paymentId;
    private ExceptionSafe exceptionSafe = new ExceptionSafe();

    public AdyenEventsHandler(
            String traceId, String spanId, PaymentTerminal terminal, String invoiceNumber, Payment payment) {
        // The fields are set inside the wrapper, so a throw at any step leaves that field and all
        // later ones null. For example, if the generator throws, every field stays null, and later
        // events fail inside their own wrappers and are only logged. Fields use this. because the
        // lambda's parameters shadow them.
        exceptionSafe.execute(() -> {
            paymentId = PaymentIdGenerator.getInstance().get(payment, traceId);
            advantikPaymentId = String.valueOf(payment.getId());
            this.traceId = traceId;
            this.spanId = spanId;
            this.terminal = terminal;
            this.invoiceNumber = invoiceNumber;
            // Amount and currency both come from the money paid in the order currency, not from
            // any amount the terminal reports.
            paymentAmount = payment.getMoneyPaidInOrderCurrency().getAmount();
            paymentCurrency = payment.getMoneyPaidInOrderCurrency().getCurrency().getCode();
        });
    }

    /**
     * Merchant and store IDs are read from the settings singleton each time an event is built, not
     * stored at construction.
     */
    public void paymentStartedOnTerminal() {
        exceptionSafe.execute(() -> {
            AdyenPaymentData paymentData = new AdyenPaymentData(
                    paymentId,
                    advantikPaymentId,
                    AdyenChannel.POS,
                    OrganizationUnitSettings.getInstance().getAdyenMerchantId(),
                    OrganizationUnitSettings.getInstance().getAdyenStoreId(),
                    terminal.getTerminalId(),
                    invoiceNumber,
                    paymentAmount,
                    paymentCurrency);
            EcrEventProducer.getInstance().sendEvent(
                    new AdyenPaymentStartedEvent(LegaEntityInfoProvider.getInstance().get(),
                            BusinessUnitInfoProvider.getInstance().get(),
                            traceId,
                            spanId,
                            SourceType.ADVANTIK,
                            Workstation.currentWorkstation().getName(),
                            paymentData));
        });
    }

    /**
     * Sends a finished event whose status and card details come from the terminal's result.
     */
    public void resultReceived(PaymentResult paymentResult) {
        exceptionSafe.execute(() -> sendWithPaymentResult(paymentResult));
    }

    public void ipLookupStarted() {
        exceptionSafe.execute(() ->
                sendProcessingEvent("IP lookup started",
                        AdyenProcessingEventType.IP_LOOKUP_STARTED));
    }

    /**
     * The description joins both IDs, for example "Expected store ID: S1, terminal assigned ID:
     * S2".
     */
    public void storeIdMismatch(String expectedStoreId, String terminalStoreId) {
        exceptionSafe.execute(() -> {
            String description = "Expected store ID: " + expectedStoreId + ", terminal assigned ID: " + terminalStoreId;
            sendProcessingEvent(description, AdyenProcessingEventType.STORE_ID_MISMATCH);
        });
    }

    /**
     * Sends a finished event with no terminal result, marking the payment as switched to cash.
     */
    public void initializationError() {
        exceptionSafe.execute(() ->
                sendNoResultFromTerminalFinishMessage(AdyenPaymentStatus.SET_TO_CASH_PAYMENT_METHOD));
    }

    /**
     * Same as initializationError, but the status marks the payment method as unknown.
     */
    public void finishedWithStatusUnknown() {
        exceptionSafe.execute(() ->
                sendNoResultFromTerminalFinishMessage(AdyenPaymentStatus.SET_TO_UNKNOWN_PAYMENT_METHOD));
    }

    /**
     * The amount and IDs still come from the constructor's payment. Only the electronic payment ID
     * is taken from paymentToVoid.
     */
    public void refundStartedOnTerminal(Payment paymentToVoid) {
        exceptionSafe.execute(() -> {
            AdyenRefundData data = new AdyenRefundData(
                    paymentId,
                    advantikPaymentId,
                    AdyenChannel.POS,
                    OrganizationUnitSettings.getInstance().getAdyenMerchantId(),
                    OrganizationUnitSettings.getInstance().getAdyenStoreId(),
                    terminal.getTerminalId(),
                    invoiceNumber,
                    paymentAmount,
                    paymentCurrency,
                    paymentToVoid.getElectronicPaymentId());
            EcrEventProducer.getInstance().sendEvent(
                    new AdyenRefundStartedEvent(LegaEntityInfoProvider.getInstance().get(),
                            BusinessUnitInfoProvider.getInstance().get(),
                            traceId,
                            spanId,
                            SourceType.ADVANTIK,
                            Workstation.currentWorkstation().getName(),
                            data));
        });
    }

    /**
     * The status is derived by the same rules as for payments, and the POI transaction ID comes
     * from the refund result.
     */
    public void refundResultReceived(RefundResult refundResult) {
        exceptionSafe.execute(() -> {
            AdyenRefundResultData data = new AdyenRefundResultData(paymentId,
                    advantikPaymentId,
                    AdyenChannel.POS,
                    OrganizationUnitSettings.getInstance().getAdyenMerchantId(),
                    OrganizationUnitSettings.getInstance().getAdyenStoreId(),
                    terminal.getTerminalId(),
                    invoiceNumber,
                    paymentAmount,
                    paymentCurrency,
                    refundResult.getPoiTransactionId(),
                    getAdyenPaymentStatus(refundResult));

            EcrEventProducer.getInstance().sendEvent(
                    new AdyenRefundFinishedEvent(LegaEntityInfoProvider.getInstance().get(),
                            BusinessUnitInfoProvider.getInstance().get(),
                            traceId,
                            spanId,
                            SourceType.ADVANTIK,
                            Workstation.currentWorkstation().getName(),
                            data));
        });
    }

    public void checkTaskStarted() {
        exceptionSafe.execute(() ->
                sendProcessingEvent("Check task started",
                        AdyenProcessingEventType.CHECK_TASK_STARTED)
        );
    }

    /**
     * The caller's error message becomes the event description unchanged.
     */
    public void checkTaskDiagnosisError(String errorMessage) {
        exceptionSafe.execute(() ->
                sendProcessingEvent(errorMessage, AdyenProcessingEventType.DIAGNOSIS_ERROR));
    }

    public void terminalTimeout() {
        exceptionSafe.execute(() ->
                sendProcessingEvent("Terminal did not deliver response in read timeout", AdyenProcessingEventType.TERMINAL_TIMEOUT));
    }

    /**
     * The message is sent as given. A null message goes into the data object as null.
     */
    public void terminalApiException(String message) {
        exceptionSafe.execute(() ->
                sendProcessingEvent(message, AdyenProcessingEventType.TERMINAL_API_EXCEPTION));
    }

    public void connectionReset() {
        exceptionSafe.execute(() ->
                sendProcessingEvent("Connection reset", AdyenProcessingEventType.CONNECTION_RESET));
    }

    /**
     * Sends a finished event without a terminal result, with a status that marks the switch to
     * cash as made through the platform.
     */
    public void resolvedThroughPlatform() {
        exceptionSafe.execute(() -> exceptionSafe.execute(() ->
                sendNoResultFromTerminalFinishMessage(AdyenPaymentStatus.SET_TO_CASH_PAYMENT_METHOD_VIA_PLATFORM)));
    }

    /**
     * Builds the same finished event as resultReceived, for a result obtained through the platform
     * rather than from the terminal.
     */
    public void resolvedThroughPlatformWithResult(PaymentResult paymentResult) {
        exceptionSafe.execute(() -> sendWithPaymentResult(paymentResult));
    }

    /**
     * Uses a fixed default description for the requeue event.
     */
    public void taskReQueued() {
        taskReQueued("Payment re-queued for check");
    }

    public void taskReQueued(String description) {
        exceptionSafe.execute(() -> sendProcessingEvent(description, AdyenProcessingEventType.PAYMENT_CHECK_REQUEUED));
    }

    /**
     * Uses the shorter result-data constructor, so no PSP reference, payment method, issuer
     * country, tip or terminal-derived status is set. Callers choose the status themselves.
     */
    private void sendNoResultFromTerminalFinishMessage(AdyenPaymentStatus status) {
        AdyenPaymentResultData data = new AdyenPaymentResultData(paymentId,
                advantikPaymentId,
                AdyenChannel.POS,
                OrganizationUnitSettings.getInstance().getAdyenMerchantId(),
                OrganizationUnitSettings.getInstance().getAdyenStoreId(),
                terminal.getTerminalId(),
                invoiceNumber,
                paymentAmount,
                paymentCurrency,
                status);

        EcrEventProducer.getInstance().sendEvent(
                new AdyenPaymentFinishedEvent(LegaEntityInfoProvider.getInstance().get(),
                        BusinessUnitInfoProvider.getInstance().get(),
                        traceId,
                        spanId,
                        SourceType.ADVANTIK,
                        Workstation.currentWorkstation().getName(),
                        data));
    }

    /**
     * Despite the parameter name, any processing type is accepted, including started and requeue
     * notices, not only errors.
     */
    private void sendProcessingEvent(String description, AdyenProcessingEventType adyenErrorType) {
        AdyenProcessingData data = new AdyenProcessingData(paymentId,
                advantikPaymentId,
                AdyenChannel.POS,
                OrganizationUnitSettings.getInstance().getAdyenMerchantId(),
                OrganizationUnitSettings.getInstance().getAdyenStoreId(),
                terminal.getTerminalId(),
                invoiceNumber,
                paymentAmount,
                paymentCurrency,
                description,
                adyenErrorType);

        EcrEventProducer.getInstance().sendEvent(
                new AdyenProcessingEvent(LegaEntityInfoProvider.getInstance().get(),
                        BusinessUnitInfoProvider.getInstance().get(),
                        traceId,
                        spanId,
                        SourceType.ADVANTIK,
                        Workstation.currentWorkstation().getName(),
                        data));
    }

    /**
     * A null additional-data object throws here, and the caller's ExceptionSafe logs it, so no
     * finished event is sent.
     */
    private void sendWithPaymentResult(PaymentResult paymentResult) {
        AdditionalData paymentResultAdditionalData = paymentResult.getAdditionalData();
        // A null tip amount is replaced by zero through coalesce, so the event always has a tip
        // value.
        AdyenPaymentResultData data = new AdyenPaymentResultData(paymentId,
                advantikPaymentId,
                AdyenChannel.POS,
                OrganizationUnitSettings.getInstance().getAdyenMerchantId(),
                OrganizationUnitSettings.getInstance().getAdyenStoreId(),
                terminal.getTerminalId(),
                invoiceNumber,
                paymentAmount,
                paymentCurrency,
                paymentResultAdditionalData.getPspReference(),
                paymentResultAdditionalData.getPaymentMethod(),
                paymentResultAdditionalData.getPaymentMethodVariant(),
                paymentResultAdditionalData.getIssuerCountry(),
                ObjectUtils.coalesce(paymentResult.getTipAmount(), BigDecimal.ZERO),
                getAdyenPaymentStatus(paymentResult));

        EcrEventProducer.getInstance().sendEvent(
                new AdyenPaymentFinishedEvent(LegaEntityInfoProvider.getInstance().get(),
                        BusinessUnitInfoProvider.getInstance().get(),
                        traceId,
                        spanId,
                        SourceType.ADVANTIK,
                        Workstation.currentWorkstation().getName(),
                        data));
    }

    /**
     * Checks run in a fixed order of precedence. For a non-OK result that has both an error
     * condition and the busy flag, the error condition wins. getStatus() must be non-null, or the
     * equals call throws.
     */
    private AdyenPaymentStatus getAdyenPaymentStatus(AbstractResult paymentResult) {
        if (paymentResult.getStatus().equals(Status.OK)) {
            return AdyenPaymentStatus.OK;
        }

        if (paymentResult.getErrorCondition() != null) {
            // The enum is looked up by the error condition's name. A name that AdyenPaymentStatus
            // lacks makes valueOf throw IllegalArgumentException, and the event is dropped by the
            // wrapper.
            return AdyenPaymentStatus.valueOf(paymentResult.getErrorCondition().name());
        }

        if (paymentResult.isTerminalBusy()) {
            return AdyenPaymentStatus.BUSY;
        }

        if (paymentResult.isTerminalOffline()) {
            return AdyenPaymentStatus.TERMINAL_OFFLINE;
        }

        if (paymentResult.isTerminalIdMissMatch()) {
            return AdyenPaymentStatus.TERMINAL_ID_MISS_MATCH;
        }

        // Reached only when the status is not OK, there is no error condition and no terminal flag
        // is set. It maps to the status named like ErrorCondition.UNDEFINED.
        return AdyenPaymentStatus.valueOf(ErrorCondition.UNDEFINED.name());
    }

    // Runs an event action and logs any failure instead of propagating it.
    private class ExceptionSafe {
        /**
         * Catches Throwable, so Errors as well as exceptions are logged with their stack trace.
         * The action simply stops where it failed.
         */
        void execute(Runnable runnable) {
            try {
                runnable.run();
            } catch (Throwable th) {
                LOG.error("Error preparing Adyen event.", th);
            }
        }
    }
}
