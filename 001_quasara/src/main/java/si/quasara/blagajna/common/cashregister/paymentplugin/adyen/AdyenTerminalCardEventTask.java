/*
 * Runs one card payment on a payment terminal through the Adyen terminal API on a worker thread,
 * then reports the outcome through the callback. Each pass opens its own Hibernate session and
 * binds it, the starting workstation and the starting user to the thread-local Globals. It then
 * obtains a service ID, sends a Payment and turns the PaymentResult or exception into exactly one
 * callback outcome. If an API error calls for an IP lookup and the address gets fixed, run()
 * repeats the pass once with the reloaded terminal and the same transaction data. cancel() can be
 * called from another thread, and stopFurtherProcessing makes the running pass drop a late
 * response.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import com.adyen.service.exception.ApiException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.adyen.terminal.AdyenApi;
import si.quasara.adyen.terminal.AdyenApiException;
import si.quasara.adyen.terminal.Status;
import si.quasara.adyen.terminal.common.network.DeviceLookup;
import si.quasara.adyen.terminal.common.network.NotFoundException;
import si.quasara.adyen.terminal.transaction.AdditionalResponse;
import si.quasara.adyen.terminal.transaction.ErrorCondition;
import si.quasara.adyen.terminal.transaction.Payment;
import si.quasara.adyen.terminal.transaction.PaymentResult;
import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginCardEventTaskCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.print.PosTerminalSlipPrinter;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.PaymentTerminalIntegrationType;
import si.quasara.blagajna.common.workstation.data.SlipPrintOption;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class AdyenTerminalCardEventTask implements Runnable {

    private static final Logger LOG = Logger.getLogger(AdyenTerminalCardEventTask.class);

    private Card card;
    private CardEvent cardEvent;
    private PaymentPluginCardEventTaskCallback callback;
    private PaymentTerminal terminal;
    private final Workstation startedOnWorkstation;
    private final User startedByUser;
    private PaymentTransactionData transactionData;
    /**
     * Volatile because cancel() may set it from another thread while runInternal is blocked in
     * processPayment. Once it is true, results and errors are no longer passed to the callback.
     */
    private volatile boolean stopFurtherProcessing = false;
    /**
     * Becomes true as soon as processPayment returns. A generic exception after that point is then
     * not reported as a start failure.
     */
    private boolean terminalResponded = false;
    /**
     * Set only in the IP-lookup branch after the address was fixed. run() checks it to decide on
     * the single extra pass, and the second pass checks it to avoid looking up again.
     */
    private boolean reRunRequired = false;

    /**
     * User and workstation are captured on the creating thread, because runInternal runs elsewhere
     * and has to put them into that thread's Globals.
     */
    public AdyenTerminalCardEventTask(Card card, CardEvent cardEvent, PaymentPluginCardEventTaskCallback callback, PaymentTerminal terminal) {
        this.card = card;
        this.cardEvent = cardEvent;
        this.callback = callback;
        this.terminal = terminal;
        startedByUser = User.currentUser();
        startedOnWorkstation = Workstation.currentWorkstation();
    }

    /**
     * The finally block runs runInternal at most once more. In the second pass reRunRequired is
     * already true, so an IP-lookup error there is reported rather than fixed again, and no third
     * pass can happen.
     */
    @Override
    public void run() {
        try {
            runInternal();
        }
        finally {
            if (reRunRequired) {
                logInfo("Re running payment task...");
                runInternal();
            }
        }
    }

    private void runInternal() {
        Session session4Globals = HibernateUtils.createSession();
        try {
            initiateThreadLocalGlobals(session4Globals);

            // On the second pass the terminal is replaced by the callback's reloaded copy, which
            // carries the fixed address.
            if (reRunRequired) {
                terminal = callback.reloadTerminalInSession(terminal);
            }

            AdyenApi api = new AdyenTerminalApi(terminal);

            // Transaction data is built only once, so a rerun reuses the same service ID as the
            // first attempt.
            if (transactionData == null) {
                transactionData = getPaymentTransactionData(api);
            }

            logInfo("Initializing Adyen payment.", transactionData.getTransactionId());
            callback.onTransactionStarted(transactionData, null);

            // The reference sent with the payment is the prepaid card ID, and the slip flag
            // follows the terminal's slip print option.
            Payment adyenPayment = new Payment(cardEvent.getMonetaryChange().getAmount(),
                                               cardEvent.getMonetaryChange().getCurrency().getCode(),
                                               false, isSlipPrintedByEcr(), createReference());
            PaymentResult paymentResult = api.processPayment(transactionData.getTransactionId(), adyenPayment);
            String message = "Adyen payment finished with status: " + paymentResult.getStatus() + getAdditionalDescription(paymentResult);
            logInfo(message, paymentResult.getPoiTransactionId());
            terminalResponded = true;
            // If cancel() has failed meanwhile, the task returns here without any callback,
            // because the caller has already been told the state is unknown.
            if (stopFurtherProcessing) {
                logInfo("Response processing omitted due to stopFurtherProcessing flag.", paymentResult.getPoiTransactionId());
                return;
            }
            ElectronicPaymentSlip electronicPaymentSlip = new AdyenSlipConverter().toSlip(paymentResult);
            // On OK the stored transaction ID is replaced by the POI transaction ID. A printing
            // failure is only logged, and onSuccess still runs in finally.
            if (paymentResult.getStatus().equals(Status.OK)) {
                Money authorizedAmount = new Money(paymentResult.getAuthorizedAmount());
                String providersTransactionId = paymentResult.getPoiTransactionId();
                transactionData.setTransactionId(providersTransactionId);
                try {
                    printSlipIfNecessary(electronicPaymentSlip);
                } catch (Exception e) {
                    logError("Error while printing slip", e);
                } finally {
                    callback.onSuccess("Plačilo je bilo uspešno izvedeno.", providersTransactionId, electronicPaymentSlip);
                }
            }
            else {
                // The checks run in this order: busy, then offline, then terminal ID mismatch, and
                // only then the error condition.
                if (paymentResult.isTerminalBusy()) {
                    callback.onTerminalBusy();
                }
                else if (paymentResult.isTerminalOffline()) {
                    logInfo("Terminal can not reach Adyen server. (gateway timeout)");
                    callback.onTerminalOffline();
                }
                else if (paymentResult.isTerminalIdMissMatch()) {
                    handleTerminalIdMissMatch("Vpisani ID terminala je napačen.\n\n" + paymentResult.getAdditionalResponseObject().getMessage());
                }
                else {
                    switch (paymentResult.getErrorCondition()) {
                        case ABORTED:
                            callback.onCanceled("Plačilo je bilo preklicano.");
                            break;
                        case CANCEL:
                            callback.onCanceled("Plačilo je bilo prekinjeno na terminalu.");
                            break;
                        case REFUSAL:
                            // The refused slip is given the requested amount. Print errors are not
                            // caught here: after onUnsuccess they reach the generic catch, where
                            // terminalResponded is already true, so they only set
                            // stopFurtherProcessing.
                            electronicPaymentSlip.setTransactionAmount(cardEvent.getMonetaryChange().getAmount());
                            try {
                                printSlipIfNecessary(electronicPaymentSlip);
                            } finally {
                                callback.onUnsuccess("Plačilo je bilo zavrnjeno.", electronicPaymentSlip);
                            }
                            break;
                        default:
                            logInfo("Terminal additional response raw message: " + paymentResult.getRawAdditionalResponse(), paymentResult.getPoiTransactionId());
                            callback.onCanceled("Plačilo ni uspelo.");
                            break;
                    }
                }
            }
        }
        catch (AdyenApiException e) {
            if (stopFurtherProcessing) {
                return;
            }
            logError("Adyen API error. ", e);
            final Throwable cause = e.getCause();
            // The order matters. A disabled lookup or an already-rerun task reports an error.
            // Otherwise the user sees a pending message while the address is fixed. On success the
            // method just returns, and run()'s finally starts the second pass.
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
                    return;
                }
                logInfo("Actual timeout while connecting to terminal occurred ...");
                handleInitializationError(getExceptionMessage(e));
            }
            else {
                // A read timeout means the payment may still be running, so it is reported as a
                // terminal timeout instead of a start failure.
                if (cause instanceof SocketTimeoutException) {
                    logInfo("Terminal did not deliver response in read timeout. Enqueuing check task ...");
                    callback.onTerminalTimeout("Terminal se ne odziva.\n" +
                                       "Preverite ali je prižgan in povezan na omrežje.\n" +
                                       "Stanje plačila se bo preverilo samodejno v ozadju.");
                }
                else if (cause instanceof ApiException) {
                    // HTTP 401 from the API gets a message about the security key settings, not
                    // the raw exception text.
                    if (((ApiException) cause).getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        handleInitializationError("Dostop do POS terminala je zavrnjen.\n" +
                                                  "V Orodja-Blagajne in pisarne preverite, če sta security key identifier\n" +
                                                  "in security key passphrase pravilno vpisana.");
                    }
                    else {
                        handleInitializationError(getExceptionMessage(e));
                    }
                }
                else {
                    handleInitializationError(getExceptionMessage(e));
                }
            }
        }
        catch (Exception e) {
            LOG.error("Unexpected error.", e);
            if (stopFurtherProcessing) {
                return;
            }
            // Before any response, a failure is a start failure. After a response it only stops
            // further reporting, since an outcome callback may already have run.
            if (!terminalResponded) {
                handleInitializationError("Napaka pri povezavi s POS terminalom.");
            } else {
                stopFurtherProcessing = true;
            }
        }
        finally {
            session4Globals.close();
        }
    }

    private String createReference() {
        return cardEvent.getPrepaidCard().getCardId();
    }

    /**
     * Falls back to a fixed connection-error text when the exception message is null or empty.
     */
    private String getExceptionMessage(AdyenApiException e) {
        return StringUtils.isEmptyOrNull(e.getMessage()) ? "Napaka pri povezavi s POS terminalom." : e.getMessage();
    }

    /**
     * Only a FAILURE status adds text. For example, REFUSAL with an additional response yields a
     * space, the condition text, a space and the refusal reason. Any other status yields an empty
     * string.
     */
    private String getAdditionalDescription(PaymentResult paymentResult) {
        if (paymentResult.getStatus().equals(Status.FAILURE)) {
            return " " + paymentResult.getErrorCondition().getText() +
                   getAdditionalResponseMessage(paymentResult.getErrorCondition(), paymentResult.getAdditionalResponseObject());
        }
        return "";
    }

    private String getAdditionalResponseMessage(ErrorCondition errorCondition, AdditionalResponse additionalResponse) {
        if (additionalResponse == null) {
            return "";
        }
        if (errorCondition.equals(ErrorCondition.REFUSAL)) {
            return " " + additionalResponse.getRefusalReason();
        }
        return " " + additionalResponse.getMessage();
    }

    /**
     * Looks up the MAC currently at the configured IP. If the lookup fails or the MAC equals the
     * stored one, the payment is cancelled with the message. If the MAC differs, the method throws
     * an AdyenApiException with a ConnectException cause, which runInternal's AdyenApiException
     * handler then processes.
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
        } else {
            throw new AdyenApiException(message, new ConnectException());
        }
    }

    private void printSlipIfNecessary(ElectronicPaymentSlip electronicPaymentSlip) {
        if (isSlipPrintedByEcr()) {
            printSlip(electronicPaymentSlip);
        }
    }

    /**
     * Any exception from the address handler counts as not fixed, which leads to the error path in
     * runInternal.
     */
    private boolean tryToFixTerminalIpAddress() {
        try {
            return new DynamicAddressHandler().fixAddressIfNecessary(terminal);
        }
        catch (Exception e) {
            return false;
        }
    }

    private void initiateThreadLocalGlobals(Session session) {
        Globals threadLocalGlobals = Globals.getThreadLocalInstance();
        threadLocalGlobals.setSession(session, false);
        threadLocalGlobals.setWorkstation(startedOnWorkstation);
        threadLocalGlobals.setUser(startedByUser);
    }

    /**
     * Does nothing once stopFurtherProcessing is set, so a failed cancel is not followed by a
     * start-failure message.
     */
    private void handleInitializationError(String message) {
        if (stopFurtherProcessing) {
            return;
        }
        callback.onTransactionStartFailure(new Throwable(message));
    }

    public void printSlip(ElectronicPaymentSlip electronicPaymentSlip) {
        PosTerminalSlipPrinter slipPrinter = new PosTerminalSlipPrinter();
        slipPrinter.printAfterReceiptIssued(electronicPaymentSlip);
    }

    /**
     * The service ID comes from the API. The timeout and the slip flag are taken from this class's
     * own methods.
     */
    private PaymentTransactionData getPaymentTransactionData(AdyenApi api) {
        String transactionId = api.getNewServiceId();
        return new PaymentTransactionData(transactionId,
                                          null,
                                          cardEvent.getMonetaryChange(),
                                          terminal.getTerminalId(),
                                          true,
                                          getTimeoutSeconds(),
                                          isSlipPrintedByEcr(),
                                          false);
    }

    /**
     * Returns true and updates the dialog when the terminal accepts the cancel. On an API error it
     * sets stopFurtherProcessing, so the running pass stops reporting, and tells the user that the
     * status is unknown and will be checked in the background.
     */
    public boolean cancel() {
        try {
            new AdyenTerminalApi(terminal).cancelInProgressPayment(transactionData.getTransactionId());
            callback.updateDialogMessage("Transakcija preklicana.");
            return true;
        }
        catch (AdyenApiException e) {
            logError("Adyen API transaction error while canceling transaction in progress.", e);
            stopFurtherProcessing = true;
            callback.onPending("Preklic transakcije na POS terminal ni bil uspešen.\n" +
                               "Stanje plačila je trenutno neznano.\n" +
                               "To okno boste lahko zaprli, program pa bo v ozadju\n" +
                               "preverjal stanje transakcije.");
            return false;
        }
    }

    /**
     * 420 seconds, that is 7 minutes. It is protected so that a subclass can supply another value.
     */
    protected int getTimeoutSeconds() {
        return 420;
    }

    /**
     * A null terminal is treated as not printed by the register.
     */
    private boolean isSlipPrintedByEcr() {
        if (terminal == null) {
            return false;
        }
        return terminal.getSlipPrintOption().equals(SlipPrintOption.BY_ECR);
    }

    private void logInfo(String message) {
        logInfo(message, null);
    }

    private void logInfo(String message, String transactionId) {
        LOG.info(buildLogMessage(message, transactionId));
    }

    private void logError(String message, Exception e) {
        LOG.error(buildLogMessage(message, null), e);
    }

    /**
     * Output format is the trimmed message, then " @ CardEvent ID: <id>, Terminal: <terminalId>",
     * then "(IP: <ip>)" for LOCAL or "(CLOUD API)" for any other integration type. ", Transaction
     * ID: <id>" is added only when the ID is non-empty.
     */
    @NotNull
    private String buildLogMessage(String message, String transactionId) {
        return message.trim() + " @ CardEvent ID: " + cardEvent.getId() +
               ", Terminal: " + terminal.getTerminalId() + " " + (terminal.getIntegrationType() == PaymentTerminalIntegrationType.LOCAL
                                                                  ? "(IP: " + terminal.getIp() + ")"
                                                                  : "(CLOUD API)") +
               (StringUtils.isEmptyOrNull(transactionId) ? "" : ", Transaction ID: " + transactionId);
    }

}
