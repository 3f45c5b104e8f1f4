/*
 * Runs one card payment, or the void of an earlier payment, on a payment terminal through the
 * Adyen terminal API, and reports the outcome to a callback and to the shared
 * PaymentStatusHolderImpl. run calls runInternal and, if that attempt set reRunRequired (terminal
 * IP fixed) or reRunDueToWrongPin, calls it once more. Each attempt opens a Hibernate session for
 * thread-local globals, builds or reuses the transaction data, sends the request, and maps the
 * result or exception to one status update and one callback. When the outcome cannot be known
 * (timeouts, incomplete answers), a check task is put once on a pending-task queue for background
 * checking. cancel shares state with the processing code through the volatile and atomic flags.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import com.adyen.service.exception.ApiException;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.adyen.terminal.AdyenApi;
import si.quasara.adyen.terminal.AdyenApiException;
import si.quasara.adyen.terminal.MissingMessageHeaderException;
import si.quasara.adyen.terminal.MissingSaleToPOIResponseException;
import si.quasara.adyen.terminal.Status;
import si.quasara.adyen.terminal.TerminalApiException;
import si.quasara.adyen.terminal.common.network.DeviceLookup;
import si.quasara.adyen.terminal.common.network.NotFoundException;
import si.quasara.adyen.terminal.transaction.AdditionalResponse;
import si.quasara.adyen.terminal.transaction.ErrorCondition;
import si.quasara.adyen.terminal.transaction.PaymentResult;
import si.quasara.adyen.terminal.transaction.Refund;
import si.quasara.adyen.terminal.transaction.RefundResult;
import si.quasara.analytics.TraceIdGenerator;
import si.quasara.analytics.adyen.AdyenEventsHandler;
import si.quasara.android.TransactionState;
import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentStatusHolderImpl;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.AbstractPaymentPluginTask;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.LogMessageBuilder;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskExecutor;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.print.PosTerminalSlipPrinter;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.SlipPrintOption;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.statistics.TipCalculations;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

/**
 * A refund is chosen by a non-null paymentToVoid. payment, invoice, callback and
 * transactionIdentifier come from the base task.
 */
public class AdyenTerminalTransactionTask extends AbstractPaymentPluginTask {

    private static final Logger LOG = Logger.getLogger(AdyenTerminalTransactionTask.class);

    /**
     * Prefixes every log line with payment and terminal details, so lines from concurrent tasks
     * can be told apart.
     */
    private final LogMessageBuilder logMessageBuilder;
    /**
     * Built once per task, so both attempts of a rerun report under the same random id.
     */
    private final AdyenEventsHandler adyenEventsHandler;

    /**
     * Not final because a rerun after an IP fix replaces it with a copy reloaded through the
     * callback.
     */
    private PaymentTerminal terminal;
    private final boolean isAndroidTransaction;
    private final Payment paymentToVoid;
    private final Workstation startedOnWorkstation;
    private final User startedByUser;

    /**
     * Built lazily on the first attempt and kept for a rerun, so the same service id is reused.
     * The only exception is a wrong-PIN rerun, which fetches a fresh id.
     */
    private PaymentTransactionData transactionData;

    /**
     * When true, results and exceptions that arrive later are dropped without any callback. It is
     * set by a failed cancel, a store ID mismatch, or an error after the terminal answered.
     */
    private volatile boolean stopFurtherProcessing = false;
    /**
     * Decides in the generic catch whether an error should still be reported as a start failure.
     */
    private boolean terminalResponded = false;
    /**
     * Guards addTransactionToPendingTasksQueue so at most one check task is queued per task
     * instance.
     */
    private AtomicBoolean enqueued = new AtomicBoolean(false);
    /**
     * Also stops a second IP lookup: on the rerun, an IP-triggering error goes straight to an
     * initialization error.
     */
    private boolean reRunRequired = false;
    private boolean reRunDueToWrongPin = false;
    private boolean isTippableInvoice;
    /**
     * Null until just before the payment call. cancel substitutes the current time, so a cancel
     * before that point logs 0 seconds.
     */
    private Date processingStartedTimestamp;
    /**
     * Lets a wrong-PIN result that arrives during cancellation end as a cancellation instead of a
     * retry.
     */
    private volatile boolean cancellationInProgress = false;
    /**
     * Set once the payment call returned or threw an AdyenApiException. A failed cancel queues a
     * check only while this is still false.
     */
    private AtomicBoolean taskApiCallConcluded = new AtomicBoolean(false);


    /**
     * Captures the current user and workstation on the creating thread. initiateThreadLocalGlobals
     * later installs them on the thread that runs the task.
     */
    public AdyenTerminalTransactionTask(Payment payment, Invoice invoice, PaymentPluginTaskCallback callback, PaymentTerminal terminal, InternalTransactionId internalTransactionId,
                                        boolean isAndroidTransaction, Payment paymentToVoid, boolean isTippableInvoice) {
        super(payment, invoice, callback, internalTransactionId);
        this.terminal = terminal;
        this.isAndroidTransaction = isAndroidTransaction;
        this.paymentToVoid = paymentToVoid;
        this.isTippableInvoice = isTippableInvoice;
        this.startedByUser = User.currentUser();
        this.startedOnWorkstation = Workstation.currentWorkstation();
        this.logMessageBuilder = new LogMessageBuilder(payment, terminal);
        // Trace id is derived from the invoice; the second argument is a fresh random UUID per
        // task.
        this.adyenEventsHandler = new AdyenEventsHandler(
                TraceIdGenerator.getInstance().forInvoice(invoice),
                java.util.UUID.randomUUID().toString(),
                terminal,
                getInvoiceNumber(),
                payment);
    }

    /**
     * Allows at most one extra attempt. Flags set by the second runInternal are not checked again,
     * so a second wrong PIN ends the task.
     */
    @Override
    public void run() {
        try {
            runInternal();
        } finally {
            if (reRunRequired) {
                logInfo("Re running payment task...");
                runInternal();
            } else if (reRunDueToWrongPin) {
                logInfo("Re running payment task after wrong PIN entered...");
                runInternal();
            }
        }
    }

    /**
     * Full invoice number; used as the payment reference sent to the terminal and in analytics
     * events.
     */
    private String getInvoiceNumber() {
        return invoice.getNumber().getFullNumber();
    }

    private void runInternal() {
        PaymentStatusHolderImpl statusHolder = PaymentStatusHolderImpl.getInstance();
        // A new session per attempt, closed in the finally at the end of runInternal.
        Session session4Globals = HibernateUtils.createSession();
        try {
            initiateThreadLocalGlobals(session4Globals);
            // Only on an IP-fix rerun: the terminal is reloaded before a new API client is built
            // from it.
            if (reRunRequired) {
                terminal = callback.reloadTerminalInSession(terminal);
            }
            AdyenApi api = new AdyenTerminalApi(terminal);
            // A wrong-PIN retry needs a new service id for the terminal. transactionData already
            // exists here because the first attempt created it.
            if (reRunDueToWrongPin) {
                reRunDueToWrongPin = false;
                transactionData.setTransactionId(api.getNewServiceId());
            }
            // Reuses the payment's electronic payment id when present; otherwise asks the API for
            // a new service id.
            if (transactionData == null) {
                transactionData = getPaymentTransactionData(api);
            }

            // Refunds have their own flow and never reach the payment steps below.
            if (isRefund()) {
                processRefund(statusHolder, api);
                return;
            }
            logInfo("Initializing Adyen payment.", transactionData.getTransactionId());
            // PENDING is stored with the transaction data; cancel later reads the transaction id
            // from this entry.
            statusHolder.updateStatus(this, transactionIdentifier, TransactionState.PENDING, "", transactionData);
            callback.onTransactionStarted(transactionData, payment);
            adyenEventsHandler.paymentStartedOnTerminal();
            // A StoreIdMismatchException from this check is caught below and reported as an
            // initialization error.
            StoreIdCheck.getInstance().check(terminal, api);

            BigDecimal paymentAmount = payment.getMoneyPaidInOrderCurrency().getAmount();
            String paymentCurrency = payment.getMoneyPaidInOrderCurrency().getCurrency().getCode();

            // Amount and currency are in the order currency. The flags tell the terminal whether
            // tipping is offered and whether the register prints the slip.
            si.quasara.adyen.terminal.transaction.Payment adyenPayment = new si.quasara.adyen.terminal.transaction.Payment(paymentAmount, paymentCurrency, isTippingEnabled(), isSlipPrintedByEcr(), getInvoiceNumber());
            processingStartedTimestamp = new Date();
            // Blocks until the terminal answers or the API throws. taskApiCallConcluded is set
            // only after a normal return.
            PaymentResult paymentResult = api.processPayment(transactionData.getTransactionId(), adyenPayment);
            taskApiCallConcluded.set(true);
            adyenEventsHandler.resultReceived(paymentResult);
            logInfo("Payment transaction processing time: " + DateUtils.getSecondsDiff(processingStartedTimestamp, new Date()) + " seconds");
            String message = "Adyen payment finished with status: " + paymentResult.getStatus() + getAdditionalDescription(paymentResult);
            logInfo(message, paymentResult.getPoiTransactionId());
            terminalResponded = true;

            // After a failed cancel, the late result is only logged, and finish() is called
            // without a callback.
            if (stopFurtherProcessing) {
                logInfo("Response processing omitted due to stopFurtherProcessing flag.", paymentResult.getPoiTransactionId());
                finish();
                return;
            }
            ElectronicPaymentSlip electronicPaymentSlip = new AdyenSlipConverter().toSlip(paymentResult);

            // The authorized amount can include a tip and replaces the paid and received amounts.
            // Example: 20.00 requested plus a 2.00 tip gives 22.00. The transaction id becomes the
            // terminal's POI id.
            if (paymentResult.getStatus().equals(Status.OK)) {
                Money authorizedAmount = new Money(paymentResult.getAuthorizedAmount());
                String providersTransactionId = paymentResult.getPoiTransactionId();
                payment.setMoneyPaidInOrderCurrency(authorizedAmount);
                payment.setMoneyReceivedOrPaid(authorizedAmount);
                transactionData.setAmountIncludingTip(authorizedAmount, invoice);
                transactionData.setTransactionId(providersTransactionId);
                statusHolder.updateStatus(this, transactionIdentifier, TransactionState.PAID, "", transactionData, electronicPaymentSlip);
                // A print failure is logged, but onSuccess still runs from the finally, because
                // the return in the catch does not skip it.
                try {
                    printSlipIfNecessary(electronicPaymentSlip);
                }
                catch (Exception e) {
                    logError("Error while printing slip", e);
                    return;
                }
                finally {
                    callback.onSuccess(getSuccessText(authorizedAmount), providersTransactionId, electronicPaymentSlip);
                }
                return;
            } else if (paymentResult.isTerminalBusy()) {
                statusHolder.updateStatus(transactionIdentifier, TransactionState.INITIALIZATIONERROR);
                callback.onTerminalBusy();
                return;
            } else if (paymentResult.isTerminalOffline()) {
                statusHolder.updateStatus(transactionIdentifier, TransactionState.INITIALIZATIONERROR);
                logInfo("Terminal can not reach Adyen server. (gateway timeout)");
                callback.onTerminalOffline();
                return;
            } else if (paymentResult.isTerminalIdMissMatch()) {
                statusHolder.updateStatus(transactionIdentifier, TransactionState.INITIALIZATIONERROR);
                // May throw an AdyenApiException with a ConnectException cause. The catch of this
                // same try then handles it as a connection problem.
                handleTerminalIdMissMatch("Vpisani ID terminala je napačen.\n\n" + paymentResult.getAdditionalResponseObject().getMessage());
                return;
            }
            switch (paymentResult.getErrorCondition()) {
                // Unless a cancel is running, the task asks for a rerun and keeps the dialog open.
                // run's finally then starts the retry with a new service id.
                case WRONG_PIN:
                    if (cancellationInProgress) {
                        statusHolder.updateStatus(transactionIdentifier, TransactionState.CANCELLED);
                        callback.onCanceled("Vpisana je bila napačna PIN koda.");
                        return;
                    }
                    reRunDueToWrongPin = true;
                    callback.updateDialogMessage("Vpisana je bila napačna PIN koda.\n\nProsim poskusite znova.");
                    callback.resetUiTimer();
                    return;
                case ABORTED:
                    statusHolder.updateStatus(transactionIdentifier, TransactionState.CANCELLED);
                    callback.onCanceled("Plačilo je bilo preklicano.");
                    return;
                case CANCEL:
                    statusHolder.updateStatus(transactionIdentifier, TransactionState.CANCELLED);
                    callback.onCanceled("Plačilo je bilo prekinjeno na terminalu.");
                    return;
                // The slip gets the requested amount. onUnsuccess runs even if printing throws;
                // that exception then reaches the generic catch, which only sets
                // stopFurtherProcessing because the terminal had responded.
                case REFUSAL:
                    electronicPaymentSlip.setTransactionAmount(paymentAmount);
                    transactionData.setShouldPrintSlip(isSlipPrintedByEcr());
                    statusHolder.updateStatus(this, transactionIdentifier, TransactionState.CANCELLED, "", transactionData, electronicPaymentSlip);
                    try {
                        printSlipIfNecessary(electronicPaymentSlip);
                    }
                    finally {
                        callback.onUnsuccess("Plačilo je bilo zavrnjeno.", electronicPaymentSlip);
                    }
                    return;
                default:
                    // Any other error condition ends as a cancellation, with the raw additional
                    // response logged for diagnosis.
                    statusHolder.updateStatus(transactionIdentifier, TransactionState.CANCELLED);
                    logInfo("Terminal additional response raw message: " + paymentResult.getRawAdditionalResponse(), paymentResult.getPoiTransactionId());
                    callback.onCanceled("Plačilo ni uspelo.");
                    return;
            }
        } catch (AdyenApiException e) {
            // Marks the call concluded, so a cancel that fails afterwards does not queue a second
            // check.
            taskApiCallConcluded.set(true);
            if (stopFurtherProcessing) return;
            logError("Adyen API error. ", e);
            Throwable cause = e.getCause();
            // Skipped when lookup is disabled or this is already the rerun after a fix. A
            // successful fix returns and relies on run to retry.
            if (e.shouldTriggerIpLookup()) {
                if (terminal.isIpLookupDisabled()) {
                    logInfo("Terminal IP lookup is disabled.");
                    handleInitializationError(getExceptionMessage(e));
                    return;
                }
                if (reRunRequired) {
                    handleInitializationError(getExceptionMessage(e));
                    return;
                }
                callback.onPending("Iščem IP za MAC " + terminal.getMacAddress());
                if (tryToFixTerminalIpAddress()) {
                    reRunRequired = true;
                    logInfo("Terminal IP address fixed. Task set to be run again.");
                    return; // and rerun the task
                } else {
                    logInfo("Actual timeout while connecting to terminal occurred ...");
                    // A refund whose terminal cannot be reached is queued for background checking.
                    // A payment is reported as a start failure.
                    if (isRefund()) {
                        logInfo("Enqueuing check task for refund ...");
                        addTransactionToPendingTasksQueue();
                        callback.onTerminalTimeout("Terminal se ne odziva.\nPreverite ali je prižgan in povezan na omrežje.\n" +
                                "Stanje stornacije plačila se bo preverilo samodejno v ozadju.");
                        return;
                    }
                    handleInitializationError(getExceptionMessage(e));
                    return;
                }
            } else if (cause instanceof SocketTimeoutException) {
                logInfo("Terminal did not deliver response in read timeout. Enqueuing check task ...");
                adyenEventsHandler.terminalTimeout();
                addTransactionToPendingTasksQueue();
                callback.onTerminalTimeout("Terminal se ne odziva.\nPreverite ali je prižgan in povezan na omrežje.\n" +
                        "Stanje plačila se bo preverilo samodejno v ozadju.");
                return;
            } else if (cause instanceof ApiException) {
                // HTTP 401 means rejected credentials; the guidance text is also stored in the
                // status. Other API status codes only queue a check.
                if (((ApiException) cause).getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    handleInitializationError("Dostop do POS terminala je zavrnjen.\n" +
                            "V Orodja-Blagajne in pisarne preverite, če sta security key identifier\n" +
                            "in security key passphrase pravilno vpisana.", true);
                    return;
                }
                addTransactionToPendingTasksQueue();
                return;
            } else if (cause instanceof MissingMessageHeaderException) {
                logError("Missing message header in Adyen response.", e);
                addTransactionToPendingTasksQueue();
                toStatusUnknownPayment();
                return;
            } else if (cause instanceof MissingSaleToPOIResponseException) {
                logError("Missing SaleToPOIResponse in Adyen response.", e);
                addTransactionToPendingTasksQueue();
                toStatusUnknownPayment();
                return;
            } else if (cause instanceof TerminalApiException) {
                String message = cause.getMessage();
                adyenEventsHandler.terminalApiException(message);
                // Messages are matched in URL-encoded form, with plus signs for spaces. Only this
                // websocket failure is reported as a start failure, and no check is queued for it.
                if (message.contains("Failed+to+send+message+to+POI.+There+may+be+a+network+issue+or+it+may+not+have+the+websocket+connected")) {
                    logError("Failed to send message to terminal.", e);
                    handleInitializationError("Napaka pri povezavi s POS terminalom.\n" +
                            "Način plačila se bo nastavil na Gotovina.\n" +
                            "Preverite, če je POS terminal prižgan.\n" +
                            "Če je prižgan, držite gumb na desni in\n" +
                            "izberite Vnovičen zagon.\n" +
                            "Ko se POS terminal prižge, poskusite ponovno.\n" +
                            "Že prej lahko način plačila spremenite\n" +
                            "na drugem POS terminalu, če ga imate.", true);
                    return;
                }
                addTransactionToPendingTasksQueue();
                // Every other terminal API error is queued first. Timeout messages become
                // INITIALIZATIONERROR with the timeout text; anything else is reported as unknown.
                if (message.contains("Timed+out+waiting+for+response+from+POI") || message.contains("Did+not+receive+a+response+from+the+POI")) {
                    logError("Terminal did not deliver response in read timeout. Enqueuing check task ...", e);
                    String timeoutMessage = "Terminal se ne odziva.\nPreverite ali je prižgan in povezan na omrežje.\n" +
                            "Stanje plačila se bo preverilo samodejno v ozadju.";
                    PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.INITIALIZATIONERROR, timeoutMessage);
                    callback.onTerminalTimeout(timeoutMessage);
                } else {
                    logError("Unexpected terminal api exception", e);
                    toStatusUnknownPayment();
                }
                return;
            } else if (cause instanceof SocketException &&
                    (cause.getMessage().contains("Connection reset") || cause.getLocalizedMessage().contains("Connection reset"))) {
                logError("Connection reset occurs while communication with terminal", e);
                adyenEventsHandler.connectionReset();
                addTransactionToPendingTasksQueue();
                toStatusUnknownPayment();
                return;
            }
            // Any other AdyenApiException is a start failure, with the exception message or a
            // generic connection text.
            handleInitializationError(getExceptionMessage(e));
        } catch (StoreIdMismatchException e) {
            // The event is recorded even when processing was already stopped; the stop flag then
            // silences any later exceptions.
            adyenEventsHandler.storeIdMismatch(e.getExpectedStoreId(), e.getTerminalStoreId());
            if (stopFurtherProcessing) return;
            logError(logMessageBuilder.build("Store ID mismatch."), e);
            handleInitializationError(e.getMessage());
            stopFurtherProcessing = true;
        }
        catch (Exception e) {
            if (stopFurtherProcessing) return;
            logError(logMessageBuilder.build("Unknown error during Adyen transaction"), e);
            // Before any terminal answer the error is reported as a connection failure. After one,
            // callbacks have already been made, so only the stop flag is set.
            if (!terminalResponded) {
                handleInitializationError("Napaka pri povezavi s POS terminalom.", true);
                return;
            }
            stopFurtherProcessing = true;
        } finally {
            session4Globals.close();
        }
    }

    /**
     * Reports an unknown outcome. Callers queue the check task first, and that task settles the
     * real state later.
     */
    private void toStatusUnknownPayment() {
        adyenEventsHandler.finishedWithStatusUnknown();
        callback.onTransactionStatusUnknown("Nepopoln odgovor terminala o stanju transakcije.\n" +
                "Stanje plačila se bo preverilo samodejno v ozadju.");
    }

    /**
     * Falls back to a generic connection message when the exception has no message or an empty
     * one.
     */
    private String getExceptionMessage(AdyenApiException e) {
        return StringUtils.isEmptyOrNull(e.getMessage()) ? "Napaka pri povezavi s POS terminalom." : e.getMessage();
    }

    /**
     * Used only for log text. A FAILURE adds the error condition text and, when an additional
     * response exists, a reason; other statuses add nothing.
     */
    private String getAdditionalDescription(PaymentResult paymentResult) {
        if (paymentResult.getStatus().equals(Status.FAILURE)) {
            return " " + paymentResult.getErrorCondition().getText() +
                    getAdditionalResponseMessage(paymentResult.getErrorCondition(), paymentResult.getAdditionalResponseObject());
        }
        return "";
    }

    private String getAdditionalResponseMessage(ErrorCondition errorCondition, AdditionalResponse additionalResponse) {
        if (additionalResponse == null) return "";
        // A refusal logs the refusal reason; other conditions log the additional response message.
        if (errorCondition.equals(ErrorCondition.REFUSAL)) {
            return " " + additionalResponse.getRefusalReason();
        }
        return " " + additionalResponse.getMessage();
    }

    private boolean isRefund() {
        return paymentToVoid != null;
    }

    /**
     * Looks up the MAC address answering at the configured IP. If the lookup fails or the MAC
     * matches, the ID really is wrong and the task is cancelled. If another device answers there,
     * it throws a connection-type error so the IP lookup path can run.
     */
    private void handleTerminalIdMissMatch(String message) throws IOException, NotFoundException, AdyenApiException {
        String actualMacOnTerminalIp;
        try {
            actualMacOnTerminalIp = new DeviceLookup().findMacByIp(InetAddress.getByName(terminal.getIp()));
        } catch (Exception e) {
            logError("MAC lookup on terminal IP failed.", e);
            callback.onCanceled(message);
            return;
        }
        if (terminal.getMacAddress().equalsIgnoreCase(actualMacOnTerminalIp)) {
            callback.onCanceled(message);
            return;
        }
        throw new AdyenApiException(message, new ConnectException());
    }

    /**
     * Voids the original transaction by its electronic payment id. The status goes to PENDING
     * before the store check and the terminal call, so a mismatch exception arrives after
     * onTransactionVoidStarted.
     */
    private void processRefund(PaymentStatusHolderImpl statusHolder, AdyenApi api) throws AdyenApiException, NotFoundException, IOException, StoreIdMismatchException {
        String adyenTransactionIdToVoid = paymentToVoid.getElectronicPaymentId();
        logInfo("Initializing Adyen refund.", adyenTransactionIdToVoid);
        statusHolder.updateStatus(this, transactionIdentifier, TransactionState.PENDING, "", transactionData);
        callback.onTransactionVoidStarted(transactionData, payment);
        StoreIdCheck.getInstance().check(terminal, api);
        adyenEventsHandler.refundStartedOnTerminal(paymentToVoid);
        RefundResult refundResult = api.processRefund(new Refund(adyenTransactionIdToVoid, new Date()));
        adyenEventsHandler.refundResultReceived(refundResult);
        String message = "Adyen refund finished with status: " + refundResult.getStatus() + " "
                + (refundResult.getStatus().equals(Status.FAILURE) ? refundResult.getErrorCondition() : "");
        logInfo(message, transactionData.getTransactionId());
        ElectronicPaymentSlip electronicPaymentSlip = new AdyenRefundSlipConverter().toSlip(refundResult);
        // The void slip may lack a card number; the masked number is then copied from the original
        // payment's slip.
        if (StringUtils.isEmptyOrNull(electronicPaymentSlip.getMaskedCardNumber())) {
            electronicPaymentSlip.setMaskedCardNumber(paymentToVoid.getSlip().getMaskedCardNumber());
        }
        // VOIDED is stored before printing. onVoided runs from the finally even when printing
        // fails.
        if (refundResult.getStatus().equals(Status.OK)) {
            statusHolder.updateStatus(transactionIdentifier, TransactionState.VOIDED);
            try {
                printSlipIfNecessary(electronicPaymentSlip);
            }
            catch (Exception e) {
                logError("Error while printing slip", e);
                return;
            }
            finally {
                callback.onVoided("Plačilo je bilo uspešno stornirano.", adyenTransactionIdToVoid, electronicPaymentSlip);
            }

        } else {
            // Every failed void is stored as CANCELLED first. A busy terminal queues the void for
            // background handling; a wrong ID goes through the same MAC check as payments.
            statusHolder.updateStatus(transactionIdentifier, TransactionState.CANCELLED);

            if (refundResult.isTerminalBusy()) {
                addTransactionToPendingTasksQueue();
                callback.onTerminalTimeout("Terminal je trenutno zaseden z izvajanjem druge transakcije.\n" +
                        "Stornacija plačila se bo izvedla samodejno,\n" +
                        "ko se terminal sprosti.");
            } else if (refundResult.isTerminalIdMissMatch()) {
                handleTerminalIdMissMatch("Vpisani ID terminala je napačen.\n\n" + refundResult.getAdditionalResponseObject().getMessage());
            } else {
                callback.onCanceled("Stornacija ni uspela.");
            }
        }
    }

    /**
     * Slips are never printed for Android transactions, and otherwise only when the transaction
     * data asks for it.
     */
    private void printSlipIfNecessary(ElectronicPaymentSlip electronicPaymentSlip) {
        if (!isAndroidTransaction && transactionData.isShouldPrintSlip()) {
            printSlip(electronicPaymentSlip);
        }
    }

    /**
     * Success text with the tip shown as a rounded percentage and amount, or a no-tip label.
     */
    private String getSuccessText(Money authorizedAmount) {
        StringBuilder text = new StringBuilder("Plačilo je bilo uspešno izvedeno.\n");
        text.append("Napitnina: ");
        if (TipCalculations.hasTip(invoice)) {
            Money tipAmount = TipCalculations.getTipAmount(invoice);
            text.append(getTipPercentage(authorizedAmount).toString()).append(" % (");
            text.append(tipAmount.toLocalizedString()).append(")");
        } else {
            text.append("Brez napitnine");
        }
        return text.toString();
    }

    /**
     * The percentage base is the authorized amount minus the tip. Example: 22.00 authorized with a
     * 2.00 tip gives 2.00 of 20.00, which is 10, before TipCalculations rounds it to a common
     * value.
     */
    private BigDecimal getTipPercentage(Money authorizedAmount) {
        Money tipAmount = TipCalculations.getTipAmount(invoice);
        return TipCalculations.roundTipPercentageToCommonValue(TipCalculations.calculatePercentage(
                tipAmount, authorizedAmount.subtract(tipAmount)));
    }

    /**
     * Any exception during the fix is logged and treated as no fix, so the caller falls back to
     * its timeout handling.
     */
    private boolean tryToFixTerminalIpAddress() {
        try {
            adyenEventsHandler.ipLookupStarted();
            return new DynamicAddressHandler().fixAddressIfNecessary(terminal);
        } catch (Exception e) {
            logError(logMessageBuilder.build("Error while fixing terminal IP address."), e);
            return false;
        }
    }

    /**
     * Gives code running on this thread the session, and the workstation and user captured in the
     * constructor.
     */
    private void initiateThreadLocalGlobals(Session session) {
        Globals threadLocalGlobals = Globals.getThreadLocalInstance();
        threadLocalGlobals.setSession(session, false);
        threadLocalGlobals.setWorkstation(startedOnWorkstation);
        threadLocalGlobals.setUser(startedByUser);
    }

    private void handleInitializationError(String message) {
        handleInitializationError(message, false);
    }

    /**
     * The message always reaches the callback. It is stored in the status holder only when
     * messageToStatus is true, otherwise an empty text is stored. Nothing happens once processing
     * has been stopped.
     */
    private void handleInitializationError(String message, boolean messageToStatus) {
        if (stopFurtherProcessing) return;
        adyenEventsHandler.initializationError();
        PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.INITIALIZATIONERROR, messageToStatus?message:"");
        callback.onTransactionStartFailure(new Throwable(message));
    }

    @Override
    public void printSlip(ElectronicPaymentSlip electronicPaymentSlip) {
        // Prints the terminal slip through the shared slip printer, after the receipt has been
        // issued.
        PosTerminalSlipPrinter slipPrinter = new PosTerminalSlipPrinter();
        slipPrinter.printAfterReceiptIssued(electronicPaymentSlip);
    }

    /**
     * Voids are marked not cancellable. Slip printing requires both the organization-unit setting
     * and a terminal set to print by the register.
     */
    private PaymentTransactionData getPaymentTransactionData(AdyenApi api) {
        String transactionId = StringUtils.isEmptyOrNull(payment.getElectronicPaymentId()) ? api.getNewServiceId() :
                payment.getElectronicPaymentId();
        boolean cancellable = !isRefund();
        return new PaymentTransactionData(transactionId, null, payment.getMoneyPaidInOrderCurrency(),
                terminal.getTerminalId(), cancellable, getTimeoutSeconds(),
                OrganizationUnitSettings.getInstance().isPrintSlip() && isSlipPrintedByEcr(), false);
    }

    @Override
    protected boolean checkForTransactionStatus() {
        return false;
    }

    /**
     * Sets cancellationInProgress first, so a wrong-PIN result arriving during the cancel ends as
     * a cancellation. The cancel request uses the transaction id stored in the status holder by
     * the PENDING update.
     */
    @Override
    public boolean cancel() {
        cancellationInProgress = true;
        super.cancel();
        try {
            si.quasara.android.actions.paymentplugin.Status status = PaymentStatusHolderImpl.getInstance().getStatus(transactionIdentifier);
            logInfo("Cancelling Adyen payment after " + DateUtils.getSecondsDiff(ObjectUtils.coalesce(processingStartedTimestamp, new Date()), new Date()) + " seconds.",
                    status.getData().getTransactionId());
            new AdyenTerminalApi(terminal).cancelInProgressPayment(status.getData().getTransactionId());
            callback.updateDialogMessage("Transakcija preklicana.");
            logInfo("Cancel request sent successfully.");
        } catch (AdyenApiException e) {
            logError("Adyen API transaction error while canceling transaction in progress.", e);
            // If the payment call is still open, a check is queued. Processing is then stopped so
            // the late result is ignored, and the status becomes UNKNOWN.
            if (!taskApiCallConcluded.get()) {
                addTransactionToPendingTasksQueue();
            }
            stopFurtherProcessing = true;
            PaymentStatusHolderImpl.getInstance().updateStatus(transactionIdentifier, TransactionState.UNKNOWN);
            callback.onPending("Preklic transakcije na POS terminal ni bil uspešen.\n" +
                    "Stanje plačila je trenutno neznano.\n" +
                    "To okno boste lahko zaprli, program pa bo v ozadju\n" +
                    "preverjal stanje transakcije.");
            return false;
        }
        return true;
    }

    /**
     * Synchronized and flag-guarded, so the processing thread and cancel cannot both enqueue. The
     * payment is reloaded in a fresh session for the check task. The flag is set in the finally,
     * so a failed put is not retried.
     */
    private synchronized void addTransactionToPendingTasksQueue() {
        if (enqueued.get()) return;
        Session session = HibernateUtils.createSession();
        try {
            AdyenTerminalTransactionCheckTask task = new AdyenTerminalTransactionCheckTask(
                    HibernateUtils.loadInSession(session, payment), paymentToVoid, terminal);
            AdyenPendingTasksQueue.getInstance().put(task);
        } finally {
            session.close();
            enqueued.set(true);
        }
    }

    @Override
    protected PaymentPluginTaskExecutor getTaskExecutor() {
        return AdyenTaskExecutor.getInstance();
    }

    @Override
    protected int getCheckIntervalSeconds() {
        // Check interval of 420 seconds, which is 7 minutes.
        return 420;
    }

    @Override
    protected int getTimeoutSeconds() {
        return AdyenPlugin.TRANSACTION_TIMEOUT;
    }

    private boolean isSlipPrintedByEcr() {
        // Without a terminal the register never prints the slip.
        if (terminal == null) return false;
        return terminal.getSlipPrintOption().equals(SlipPrintOption.BY_ECR);
    }

    private boolean isTippingEnabled() {
        // Tipping needs the tips module, tips allowed on the terminal, a tippable invoice, and a
        // current user who may receive tips.
        return GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS)
                && !terminal.isTipDisabled()
                && isTippableInvoice
                && User.currentUser().mayReceiveTip();
    }

    private void logInfo(String message) {
        logInfo(message, null);
    }

    /**
     * The transaction id may be null and is added to the line by the message builder.
     */
    private void logInfo(String message, String transactionId) {
        LOG.info(logMessageBuilder.build(message, transactionId));
    }

    /**
     * Error lines carry no transaction id, only the payment and terminal context.
     */
    private void logError(String message, Exception e) {
        LOG.error(logMessageBuilder.build(message), e);
    }

}
