/*
 * Works out the final outcome of a card payment or refund whose result was left open, and reports
 * it through an AdyenPendingTaskCallback. Each call to run reloads the payments into a new
 * Hibernate session, seeds the thread-local Globals and asks the terminal for a diagnosis. It then
 * either re-sends the refund or asks the terminal for the payment's status. When the terminal's
 * answer is inconclusive or the call fails, it asks the payment platform service, by invoice,
 * merchant reference or PSP reference. Between runs the task keeps a run counter, the previous
 * error condition and a NOT_FOUND counter; these drive the maturity rules and the spacing returned
 * by getNextExecutionMinTimestamp.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.adyen.terminal.AdyenApi;
import si.quasara.adyen.terminal.AdyenApiException;
import si.quasara.adyen.terminal.MerchantReferenceGenerator;
import si.quasara.adyen.terminal.Status;
import si.quasara.adyen.terminal.TerminalApiException;
import si.quasara.adyen.terminal.common.ServiceIdGenerator;
import si.quasara.adyen.terminal.transaction.AbstractResult;
import si.quasara.adyen.terminal.transaction.Diagnosis;
import si.quasara.adyen.terminal.transaction.ErrorCondition;
import si.quasara.adyen.terminal.transaction.PaymentResult;
import si.quasara.adyen.terminal.transaction.Refund;
import si.quasara.adyen.terminal.transaction.RefundResult;
import si.quasara.analytics.TraceIdGenerator;
import si.quasara.analytics.adyen.AdyenEventsHandler;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform.PaymentPlatformService;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform.PaymentPlatformServiceException;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.LogMessageBuilder;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.ResolvablePaymentPluginTask;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.SessionSafeOperation;
import si.quasara.common.hibernate.TransactionSafeOperation;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.payment.platform.ecr.dto.v1.TransactionData;
import si.quasara.payment.platform.ecr.dto.v1.TransactionStatus;

public class AdyenTerminalTransactionCheckTask implements ResolvablePaymentPluginTask {
    private static final Logger LOG = Logger.getLogger(AdyenTerminalTransactionCheckTask.class);

    /**
     * Age limit used by isPaymentMature. The test is strictly greater-than, so a payment exactly
     * 10 minutes old is not yet mature.
     */
    public static final int MATURITY_AGE_MINUTES = 10;
    /**
     * Limit for consecutiveNotFoundResponseCount. The counter only grows on a NOT_FOUND that
     * follows a NOT_FOUND, so reaching 2 takes at least three NOT_FOUND answers, the last two each
     * directly after another one.
     */
    public static final int MAX_CONSECUTIVE_NOT_FOUND_RESPONSES = 2;

    private final LogMessageBuilder logMessageBuilder;
    private AdyenEventsHandler adyenEventsHandler;
    private Payment payment;
    /**
     * When non-null, the task checks a refund and this is the payment being reversed (see
     * isRefundTask); when null, only the payment's own status is checked.
     */
    private Payment paymentToVoid;
    private PaymentTerminal terminal;
    private AdyenPendingTaskCallback callback;
    /**
     * Set only through setResolved and read back through isResolved; run itself never changes it.
     */
    private boolean resolved = false;
    /**
     * Base time for the retry schedule. NextExecutionMinTimestampCalculator adds its stage delays
     * to it rather than to the time of the last run.
     */
    private Date createdTimestamp = new Date();
    /**
     * Incremented at the very start of run, so the first run sees 1, and a run that ends in an
     * exception still counts toward the schedule.
     */
    private int executionCount = 0;
    private int consecutiveNotFoundResponseCount = 0;
    /**
     * Error condition from the previous status answer, used to spot repeated NOT_FOUND answers. A
     * diagnosis failure, a busy terminal and an API exception set it back to null, which breaks
     * the sequence.
     */
    private ErrorCondition previousResponseError;


    public AdyenTerminalTransactionCheckTask(Payment payment, Payment paymentToVoid, PaymentTerminal terminal) {
        this.payment = payment;
        this.paymentToVoid = paymentToVoid;
        this.terminal = terminal;
        this.logMessageBuilder = new LogMessageBuilder(payment, terminal);
        // The callback holds a reference back to this task, so outcomes reported through it can be
        // tied to this payment.
        this.callback = new AdyenPendingTaskCallback(this);
    }


    @Override
    public void run() {
        // Counted before any work, so the retry delay grows even when the terminal cannot be
        // reached.
        executionCount++;
        try {
            // This session lives only for this run and is closed in the finally block, also when a
            // StoreIdMismatchException is caught.
            Session sessionForGlobals = HibernateUtils.createSession();
            try {
                // The payments may come from an earlier session, so they are reloaded here before
                // their invoice, workstation or user is read.
                payment = HibernateUtils.loadInSession(sessionForGlobals, payment);
                paymentToVoid = HibernateUtils.loadInSession(sessionForGlobals, paymentToVoid);
                // Must come before the events handler and the platform lookups, which read the
                // invoice and the thread's Globals.
                initiateThreadLocalGlobals(sessionForGlobals, payment);
                // A new events handler is built on every run, with a fresh random id. Its trace id
                // comes from the invoice or the order, so events from repeated runs can be grouped
                // by document.
                adyenEventsHandler = new AdyenEventsHandler(
                        getTraceId(),
                        UUID.randomUUID().toString(),
                        terminal,
                        getInvoiceFullNumber(),
                        payment
                );
                adyenEventsHandler.checkTaskStarted();
                AdyenApi api = new AdyenTerminalApi(terminal);
                // The terminal must pass a diagnosis before any status query. If it fails, the
                // task is only returned as pending, and the platform is not asked.
                Diagnosis diagnosis = api.getDiagnosis(ServiceIdGenerator.getInstance().generate());
                if (diagnosis.getResponseStatus() != Status.OK) {
                    String fullMessage = diagnosis.getErrorCondition() + " - " + diagnosis.getErrorMessage();
                    logError("Diagnosis request failure. ERROR: " + fullMessage);
                    adyenEventsHandler.checkTaskDiagnosisError(fullMessage);
                    callback.onPending(null);
                    previousResponseError = null;
                    return;
                }
                // A mismatch throws StoreIdMismatchException, which the catch below handles by
                // showing a dialog. That run then ends without any callback.
                StoreIdCheck.getInstance().check(terminal, diagnosis);
                if (isRefundTask()) {
                    handleRefundCheck(api);
                } else {
                    String electronicPaymentId = payment.getElectronicPaymentId();
                    logInfo("Checking Adyen payment ID: " + payment.getId(), electronicPaymentId);
                    // Without an electronic payment ID the terminal cannot be asked, so only the
                    // platform is consulted, by invoice, as after a terminal timeout.
                    if (StringUtils.isEmptyOrNull(electronicPaymentId)) {
                        if (!resolveThroughPlatform(true)) {
                            logInfo("Payment ID " + payment.getId() + "not resolved through platform. Adding task back to queue...");
                            adyenEventsHandler.taskReQueued("Not resolved through platform. Adding task back to queue.");
                            callback.onPending(null);
                        }
                    } else {
                        // Asks the terminal by electronic payment id. An OK result is booked as
                        // success. A FAILURE result branches on busy or on the error condition.
                        // Any other status makes no callback in this run.
                        PaymentResult paymentResult = api.checkPaymentStatus(electronicPaymentId);
                        adyenEventsHandler.resultReceived(paymentResult);
                        logInfo("Adyen payment finished with status: " + getStatusText(paymentResult));
                        if (paymentResult.getStatus().equals(Status.OK)) {
                            handleOnSuccess(paymentResult);
                        } else if (paymentResult.getStatus().equals(Status.FAILURE)) {
                            // A busy terminal is not counted as an error answer. The previous
                            // error is cleared so it does not continue a NOT_FOUND sequence.
                            if (paymentResult.isTerminalBusy()) {
                                if (!resolveThroughPlatform()) {
                                    adyenEventsHandler.taskReQueued("Terminal is busy. Payment not resolved through platform.");
                                    callback.onPending(null);
                                    previousResponseError = null;
                                }
                            } else {
                                ErrorCondition errorCondition = paymentResult.getErrorCondition();
                                // CANCEL, ABORTED and REFUSAL cancel at once without asking the
                                // platform. NOT_FOUND and UNDEFINED ask the platform first and
                                // cancel only if it has no answer.
                                switch (errorCondition) {
                                    case CANCEL:
                                    case ABORTED:
                                    case REFUSAL:
                                        callback.onCanceled(null);
                                        break;
                                    case NOT_FOUND:
                                        // Counted before the platform lookup and the maturity
                                        // test, so isPaymentMature sees this run's answer.
                                        handleConsecutiveNotFoundResponseCount();
                                        if (!resolveThroughPlatform()) {
                                            // Example: a payment created 12 minutes ago is mature
                                            // and is canceled. On a first NOT_FOUND, a payment 3
                                            // minutes old that is not pending past the limit is
                                            // returned as pending.
                                            if (isPaymentMature()) {
                                                callback.onCanceled(null);
                                            } else {
                                                String message = "Payment NOT FOUND by terminal but stil not mature. Rechecking...";
                                                logInfo(message);
                                                adyenEventsHandler.taskReQueued(message);
                                                callback.onPending(null);
                                            }
                                        }
                                        break;
                                    case IN_PROGRESS:
                                        adyenEventsHandler.taskReQueued("Payment is in progress.");
                                        callback.onPending(null);
                                        break;
                                    case UNDEFINED:
                                        if (!resolveThroughPlatform()) {
                                            logError("Undefined adyen api error: " + paymentResult.getRawAdditionalResponse());
                                            callback.onCanceled(null);
                                        }
                                        break;
                                    default:
                                        // For any other condition the platform's answer is used if
                                        // there is one. Otherwise the run only logs and makes no
                                        // callback.
                                        resolveThroughPlatform();
                                        logError("Unhandled ERROR CONDITION " + errorCondition);
                                        break;
                                }
                                // Stored after every non-busy failure, including NOT_FOUND. The
                                // next run's handleConsecutiveNotFoundResponseCount compares
                                // against it.
                                previousResponseError = errorCondition;
                            }
                        }
                    }
                }
            } catch (StoreIdMismatchException e) {
                LOG.error("StoreIdMismatchException in check task", e);
                MgOptionPane.showConfirmDialog(null, "Imate napačno vpisano oznako trgovine (Store ID). Pokličite Brightfield servis.");
            } finally {
                sessionForGlobals.close();
            }
        } catch (AdyenApiException e) {
            // An API exception breaks any NOT_FOUND sequence, just like a busy terminal.
            previousResponseError = null;
            logError("Adyen API error (check task) ", e);
            // Only these two terminal timeout messages let the platform lookup cancel an old
            // payment that has no platform record.
            boolean terminalTimeOuted = isTerminalTimeoutException(e);
            if (resolveThroughPlatform(terminalTimeOuted)) {
               return;
            }
            Throwable cause = e.getCause();
            // When the exception asks for an IP lookup, the terminal is reloaded through the
            // callback only if its address was actually changed, so the next run connects to the
            // new address. The task is requeued either way.
            if (e.shouldTriggerIpLookup()) {
                if (!terminal.isIpLookupDisabled() && tryToFixTerminalIpAddress()) {
                    terminal = callback.reloadTerminalInSession(terminal);
                    logInfo("Terminal IP address fixed. Returning check task to queue ...");
                } else {
                    logInfo("Actual timeout while connecting to terminal occurred ...");
                }
                adyenEventsHandler.taskReQueued();
                callback.onPending(null);
            } else if (cause instanceof SocketTimeoutException) {
                String message = "Terminal did not deliver response in read timeout. Enqueuing check task ...";
                logInfo(message);
                adyenEventsHandler.taskReQueued(message);
                callback.onPending(null);
            } else {
                adyenEventsHandler.taskReQueued();
                callback.onException(e.getMessage());
            }
        }
    }

    /**
     * Prefers the invoice, then the order, and falls back to a random UUID so that events still
     * get an id.
     */
    private String getTraceId() {
        Invoice invoice = getInvoice();
        Order order = payment.getOrder();
        if (invoice != null) {
            return TraceIdGenerator.getInstance().forInvoice(invoice);
        } else {
            if (order != null) {
                return TraceIdGenerator.getInstance().forOrder(order);
            }
        }
        return UUID.randomUUID().toString();
    }

    /**
     * Matches the cause message against two timeout texts, spelled with plus signs in place of
     * spaces as they appear in that message. A cause of any other type is never treated as a
     * terminal timeout.
     */
    private boolean isTerminalTimeoutException(AdyenApiException e) {
        Throwable cause = e.getCause();
        return cause instanceof TerminalApiException &&
                (   cause.getMessage().contains("Timed+out+waiting+for+response+from+POI") ||
                        cause.getMessage().contains("Did+not+receive+a+response+from+the+POI"));
    }

    /**
     * The first NOT_FOUND leaves the counter at 0; only a repeat raises it. Nothing in this class
     * lowers the counter or resets it.
     */
    private void handleConsecutiveNotFoundResponseCount() {
        if (previousResponseError == ErrorCondition.NOT_FOUND) {
            consecutiveNotFoundResponseCount++;
            logInfo("Consecutive NOT_FOUND response number: " + consecutiveNotFoundResponseCount);
        }
    }

    /**
     * Looks the refund up by the invoice of the payment being reversed. REFUNDED and
     * REFUND_APPROVED are reported as voided with a slip built from the platform data. No data, a
     * missing merchant ID or a service error returns false. Other statuses throw a
     * RuntimeException.
     */
    private boolean resolveRefundThroughPlatform() {
        if (!isRefundTask()) {
            return false;
        }
        logInfo("Resolving refund payment status through Brightfield payment platform API ...");
        // Without a merchant ID no platform request is made at all.
        if (StringUtils.isEmptyOrNull(Globals.getInstance().getOrganizationUnitSettings2().getAdyenMerchantId())) {
            logInfo("Merchant ID for payment platform API not set. Request can not be processed.");
            return false;
        }
        try {
            TransactionData data = PaymentPlatformService.getInstance().getDataForRefund(paymentToVoid.getInvoice());
            // NO_DATA is compared by identity, so it works as a sentinel instance returned by the
            // service.
            if (data != PaymentPlatformService.NO_DATA) {
                TransactionStatus status = data.getStatus();
                switch (status) {
                    case REFUNDED:
                    case REFUND_APPROVED:
                        PaymentResult paymentResult = toPaymentResult(data);
                        callback.onVoided(null, paymentResult.getPoiTransactionId(), new AdyenSlipConverter().toSlip(paymentResult));
                        return true;
                    default:
                        throw new RuntimeException("Not implemented for status: " + status);
                }
            }
        } catch (PaymentPlatformServiceException e) {
            logError("Error while requesting Payment Platform API.", e);
        }
        return false;
    }

    /**
     * Treats the terminal as not timed out, so a missing platform record always gives false here.
     */
    private boolean resolveThroughPlatform() {
        return resolveThroughPlatform(false);
    }

    /**
     * Returns true only when a callback has been made; false means the caller still has to decide
     * what to do.
     */
    private boolean resolveThroughPlatform(boolean terminalTimeOuted) {
        logInfo("Resolving payment status through Brightfield payment platform API ...");
        if (StringUtils.isEmptyOrNull(Globals.getInstance().getOrganizationUnitSettings2().getAdyenMerchantId())) {
            logInfo("Merchant ID for payment platform API not set. Request can not be processed.");
            return false;
        }
        try {
            TransactionData data = getTransactionDataFromPlatform();
            if (data != PaymentPlatformService.NO_DATA) {
                TransactionStatus status = data.getStatus();
                logInfo(status + " received from payment platform API.");
                switch (status) {
                    case AUTHORISED:
                    case SETTLED:
                        // A platform success becomes a synthetic OK PaymentResult and goes through
                        // handleOnSuccess, the same path as a terminal success.
                        PaymentResult paymentResult = toPaymentResult(data);
                        adyenEventsHandler.resolvedThroughPlatformWithResult(paymentResult);
                        handleOnSuccess(paymentResult);
                        return true;
                    case CANCELLED:
                    case REFUSED:
                        callback.onCanceled(null);
                        adyenEventsHandler.resolvedThroughPlatform();
                        return true;
                    default:
                        // This RuntimeException is not an AdyenApiException, so it propagates out
                        // of run, whose catches cover only that type and StoreIdMismatchException.
                        throw new RuntimeException("Not implemented for status: " + status);
                }
            } else {
                // No record on the platform. Unless the terminal timed out, or within 7 minutes of
                // the payment timestamp (7 inclusive), we keep waiting. After that, a platform
                // transaction newer than this payment means the payment is canceled.
                Date now = new Date();
                final int minAgeMinutes = 7;
                // Example: the terminal timed out and the payment timestamp is 8 minutes old, so
                // the check goes on; at 7 minutes or less it stops here and returns false.
                if (!terminalTimeOuted || DateUtils.getMinutesDiff(payment.getTimestamp(), now) <= minAgeMinutes) {
                    return false;
                }
                logInfo("Terminal timeouted and payment is older than " + minAgeMinutes + " minutes. Checking most recent transaction on platform...");
                PaymentPlatformService service = PaymentPlatformService.getInstance();
                data = service.getMostRecentTransaction();
                // A newer transaction means the terminal has moved on past this payment. Equal
                // timestamps do not count, because after() is strict.
                if (data == PaymentPlatformService.NO_DATA || !data.getTimestamp().after(payment.getTimestamp())) {
                    logInfo("Most recent transaction that newer than this pending payment is not found on platform.");
                    return false;
                }
                logInfo("Most recent transaction that newer than this pending payment is found on platform. " +
                        "Cancelling payment.");
                callback.onCanceled(null);
                adyenEventsHandler.resolvedThroughPlatform();
                return true;
            }
        } catch (PaymentPlatformServiceException e) {
            logError("Error while requesting Payment Platform API.", e);
        }
        return false;
    }

    /**
     * Picks the lookup key. An empty id looks up by invoice. A 10-character id without a dot is
     * combined with the invoice full number into a merchant reference. Any other id is cut at its
     * first dot and used as a PSP reference.
     */
    private TransactionData getTransactionDataFromPlatform() throws PaymentPlatformServiceException {
        String electronicPaymentId = payment.getElectronicPaymentId();
        PaymentPlatformService service = PaymentPlatformService.getInstance();

        if (StringUtils.isEmptyOrNull(electronicPaymentId)) {
            return service.getDataFor(getInvoice());
        }

        if (isServiceId(electronicPaymentId)) {
            return service.getDataForMerchantReference(MerchantReferenceGenerator.generate(getInvoiceFullNumber(), electronicPaymentId));
        }

        // Example: "X.Y" gives "X". An id with no dot that is not 10 characters long is used
        // whole.
        String pspReference = electronicPaymentId.split("\\.")[0];
        return service.getDataFor(pspReference);
    }

    /**
     * Returns an empty string when there is no invoice, so merchant references and event data can
     * still be built.
     */
    private String getInvoiceFullNumber() {
        if (getInvoice() != null) {
            return getInvoice().getNumber().getFullNumber();
        }
        return "";
    }

    /**
     * Length and dot are the only tests. A 10-character id that contains a dot is treated as a PSP
     * reference instead.
     */
    private boolean isServiceId(String electronicPaymentId) {
        return electronicPaymentId.length() == 10 && !electronicPaymentId.contains(".");
    }

    /**
     * Joins the PSP and tender references with a dot, the same form that
     * getTransactionDataFromPlatform splits. The status is fixed to OK because only successful
     * platform statuses reach this method.
     */
    @NotNull
    private PaymentResult toPaymentResult(TransactionData data) {
        PaymentResult paymentResult = new PaymentResult();
        paymentResult.setAuthorizedAmount(data.getAuthorisedAmount());
        paymentResult.setTipAmount(data.getTipAmount());
        paymentResult.setPoiTransactionId(data.getPspReference() + "." + data.getTenderReference());
        paymentResult.setPoiTransactionDate(data.getTimestamp());
        paymentResult.setCardCompanyName(data.getCardType());
        paymentResult.setStatus(Status.OK);
        return paymentResult;
    }

    /**
     * Every exception is turned into false, so the caller logs an actual timeout and still
     * requeues the task.
     */
    private boolean tryToFixTerminalIpAddress() {
        try {
            adyenEventsHandler.ipLookupStarted();
            return new DynamicAddressHandler().fixAddressIfNecessary(terminal);
        } catch (Exception e) {
            logError("Error while fixing terminal IP address in check task.", e);
            return false;
        }
    }

    /**
     * Re-sends the refund of the reversed payment's id with the current time on each run. On OK it
     * is voided under the original transaction id. A busy terminal is reported without asking the
     * platform. Otherwise the platform is asked, and if it has no answer the task is canceled or
     * requeued depending on the maturity of the payment, not of the payment being reversed.
     */
    private void handleRefundCheck(AdyenApi api) throws AdyenApiException {
        String adyenTransactionIdToVoid = paymentToVoid.getElectronicPaymentId();
        logInfo("Retrying Adyen refund. ", adyenTransactionIdToVoid);
        RefundResult refundResult = api.processRefund(new Refund(adyenTransactionIdToVoid, new Date()
        ));
        adyenEventsHandler.refundResultReceived(refundResult);
        logInfo("Retried Adyen refund finished with status: " + getStatusText(refundResult));
        ElectronicPaymentSlip electronicPaymentSlip = new AdyenRefundSlipConverter().toSlip(refundResult);
        // The refund answer may lack a card number; the original payment's slip supplies it so the
        // void slip still shows one.
        if (StringUtils.isEmptyOrNull(electronicPaymentSlip.getMaskedCardNumber())) {
            electronicPaymentSlip.setMaskedCardNumber(paymentToVoid.getSlip().getMaskedCardNumber());
        }
        if (refundResult.getStatus().equals(Status.OK)) {
            callback.onVoided("Plačilo je bilo uspešno stornirano.", adyenTransactionIdToVoid,
                    electronicPaymentSlip);
        } else {
            if (refundResult.isTerminalBusy()) {
                logInfo("Terminal is busy.");
                callback.onTerminalBusy();
            } else if (!resolveRefundThroughPlatform()) {
                if (isPaymentMature()) {
                    callback.onCanceled(null);
                } else {
                    callback.onPending(null);
                }
            }
        }
    }

    /**
     * && binds tighter than ||, so this reads as (pending and pending longer than 10 minutes) or
     * created more than 10 minutes ago or at least 2 repeated NOT_FOUNDs. Example: a payment that
     * is not pending, created 11 minutes ago, is mature; one created 5 minutes ago with a counter
     * of 2 is also mature.
     */
    public boolean isPaymentMature() {
        Date now = new Date();
        return payment.isPending() && DateUtils.getMinutesDiff(payment.getPendingFromTimestamp(), now) > MATURITY_AGE_MINUTES
                || DateUtils.getMinutesDiff(payment.getTimestamp(), now) > MATURITY_AGE_MINUTES ||
                consecutiveNotFoundResponseCount >= MAX_CONSECUTIVE_NOT_FOUND_RESPONSES;
    }

    /**
     * The invoice's workstation and user win; the payment's own are used only for a payment
     * without an invoice.
     */
    private void initiateThreadLocalGlobals(Session session, Payment payment) {
        Globals threadLocalGlobals = Globals.getThreadLocalInstance();
        threadLocalGlobals.setSession(session, false);
        if (payment.getInvoice() != null) {
            threadLocalGlobals.setWorkstation(payment.getInvoice().getWorkstation());
            threadLocalGlobals.setUser(payment.getInvoice().getUser());
        } else {
            logInfo("Payment with electronic payment id (" + payment.getElectronicPaymentId() + ") has no invoice.");
            threadLocalGlobals.setWorkstation(payment.getWorkstation());
            threadLocalGlobals.setUser(payment.getUser());
        }
    }

    /**
     * The outer operation supplies a session and the inner one wraps the work in a transaction.
     * The payment is reloaded into that session, so its save and callback.onSuccess, which gets
     * the same session, run together.
     */
    private void handleOnSuccess(final PaymentResult paymentResult) {
        new SessionSafeOperation<Void>() {
            @Override
            protected Void performOperation(Session session) {
                return new TransactionSafeOperation<Void>() {
                    @Override
                    protected Void performOperation(Session session) {
                        payment = HibernateUtils.loadInSession(session, payment);
                        // The authorized amount from the terminal or the platform becomes both the
                        // paid and the received amount, whatever amount was requested.
                        Money authorizedAmount = new Money(paymentResult.getAuthorizedAmount());
                        payment.setMoneyPaidInOrderCurrency(authorizedAmount);
                        payment.setMoneyReceivedOrPaid(authorizedAmount);
                        payment.save(session);
                        callback.onSuccess(null, paymentResult.getPoiTransactionId(), new AdyenSlipConverter()
                                .toSlip(paymentResult), session);
                        return null;
                    }
                }.execute(session);
            }
        }.execute(null);
    }


    /**
     * Example output: "FAILURE " followed by the error text, or "OK " with a trailing space.
     */
    private String getStatusText(AbstractResult transactionResult) {
        return transactionResult.getStatus() + " " +
                (transactionResult.getStatus().equals(Status.FAILURE) ?
                        transactionResult.getErrorCondition().getText() : "");
    }

    @Override
    public long getInvoiceId() {
        return payment.getInvoice().getId();
    }

    @Override
    public Invoice getInvoice() {
        return payment.getInvoice();
    }

    /**
     * Always refuses cancellation.
     */
    @Override
    public boolean cancel() {
        return false;
    }

    @Override
    public boolean isResolved() {
        return resolved;
    }

    @Override
    public void setResolved() {
        resolved = true;
    }

    @Override
    public void printSlip(ElectronicPaymentSlip electronicPaymentSlip) {
    }

    @Override
    public Payment getPayment() {
        return payment;
    }

    /**
     * Refund mode depends only on whether a payment to reverse was given to the constructor.
     */
    private boolean isRefundTask() {
        return paymentToVoid != null;
    }

    /**
     * Gives the earliest time for the next run, based on how many runs have happened so far.
     */
    public Date getNextExecutionMinTimestamp() {
        return new NextExecutionMinTimestampCalculator().calculate(executionCount);
    }

    private void logInfo(String message) {
        logInfo(message, null);
    }

    /**
     * The transaction id is optional; the one-argument overload passes null.
     */
    private void logInfo(String message, String transactionId) {
        LOG.info(logMessageBuilder.build(message, transactionId));
    }

    private void logError(String message) {
        LOG.error(logMessageBuilder.build(message));
    }

    private void logError(String message, Exception e) {
        LOG.error(logMessageBuilder.build(message), e);
    }

    /**
     * Equality and hashCode look only at the payment, so two tasks for the same payment are equal
     * even if they use different terminals or one is a refund.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdyenTerminalTransactionCheckTask that = (AdyenTerminalTransactionCheckTask) o;
        return payment.equals(that.payment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(payment);
    }

    public String getTerminalId() {
        return terminal.getTerminalId();
    }

    /**
     * During the first 60 runs it returns the creation time, so there is no delay. For runs 61 to
     * 240 it adds 30 minutes plus 5 per run beyond 60. Past 240, the second-stage term keeps
     * growing and 30 minutes per run beyond 240 is added. Example: run 100 gives 30+200=230
     * minutes after creation; run 250 gives 30+950+300=1280.
     */
    private class NextExecutionMinTimestampCalculator {

        public static final int STAGE_ONE_COUNT = 60;
        public static final int STAGE_TWO_COUNT = 240;

        Date calculate(int executionCount) {
            if (executionCount <= STAGE_ONE_COUNT) {
                return createdTimestamp;
            }
            if (executionCount <= STAGE_TWO_COUNT) {
                return DateUtils.addMinutes(createdTimestamp, getFirstStageDelayMinutes() + getSecondStageDelayMinutes(executionCount));
            }
            return DateUtils.addMinutes(createdTimestamp, getFirstStageDelayMinutes() +
                    getSecondStageDelayMinutes(executionCount) + getLastStageDelayMinutes(executionCount));
        }

        private int getLastStageDelayMinutes(int executionCount) {
            int inLastStageCount = executionCount - STAGE_TWO_COUNT;
            return inLastStageCount * 30;
        }

        private int getSecondStageDelayMinutes(int executionCount) {
            int inStageTwoCount = executionCount - STAGE_ONE_COUNT;
            return inStageTwoCount * 5;
        }

        private int getFirstStageDelayMinutes() {
            return 30;
        }
    }

    public static void main(String[] args) {

    }
}
