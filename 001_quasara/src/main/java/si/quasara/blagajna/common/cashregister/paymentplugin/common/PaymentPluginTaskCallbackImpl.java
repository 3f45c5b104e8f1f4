/*
 * Applies terminal events for an invoice payment. The plugin first moves the transitional payment
 * to the method matching the outcome, then the UiHandler is notified. Cancellation, unsuccessful
 * results, failures and exceptions revert the payment to the default method. Success and void
 * completion switch it to the plugin's method with the provider's id and slip. An unknown status
 * gives it the plugin's status-unknown method. Cancel, unsuccessful, success and failure paths
 * also print the VAT invoice when the tips module calls for it. The three-argument constructor
 * passes a null session. The nested UiHandler is the UI contract, and DummyUiHandler ignores every
 * call.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.gui.touchscreen.print.SalesDocumentPrintQueue;
import si.quasara.blagajna.order.gui.touchscreen.print.SalesDocumentPrintQueueProvider;

public class PaymentPluginTaskCallbackImpl extends AbstractPaymentPluginTaskCallback {

    private static final Logger LOG = Logger.getLogger(PaymentPluginTaskCallbackImpl.class);

    private TransitionalPaymentPlugin plugin;
    private Payment transitionPayment;
    private Invoice invoice;
    private UiHandler uiHandler;

    public PaymentPluginTaskCallbackImpl(TransitionalPaymentPlugin plugin, Payment transitionPayment, UiHandler uiHandler) {
        this(plugin, transitionPayment, null, uiHandler);
    }

    public PaymentPluginTaskCallbackImpl(TransitionalPaymentPlugin plugin, Payment transitionPayment, Session session, UiHandler uiHandler) {
        super(session);
        this.plugin = plugin;
        this.transitionPayment = transitionPayment;
        // The invoice is read once, here, and printReceiptIfNecessary uses this reference.
        this.invoice = transitionPayment.getInvoice();
        this.uiHandler = uiHandler;
    }

    @Override
    public void onTransactionVoidStarted(PaymentTransactionData data, Payment payment) {
        plugin.saveTransactionDataToPayment(session, payment, data);
        uiHandler.onTransactionVoidStarted(data);
    }

    @Override
    public void onTransactionStarted(PaymentTransactionData transactionData, Payment payment) {
        plugin.saveTransactionDataToPayment(session, payment, transactionData);
        uiHandler.onTransactionStarted(transactionData);
    }

    @Override
    public void onTransactionStartFailure(Throwable e) {
        onFailure(e.getMessage());
    }

    @Override
    public void onTransactionStatusUnknown(String message) {
        // An unknown status neither prints nor reverts to the default method; the UI shows it as a
        // failure.
        plugin.changeToStatusUnknownPaymentMethod(transitionPayment, session);
        uiHandler.onFailure(message);
    }

    /**
     * A timeout changes no payment state and prints nothing.
     */
    @Override
    public void onTerminalTimeout(String message) {
        uiHandler.onFailure(message);
    }

    @Override
    public void onTerminalBusy() {
        onCanceled("Terminal je trenutno zaseden z izvajanjem druge transakcije.");
    }

    @Override
    public void onTerminalOffline() {
        onCanceled("Terminal ni mogel dostopati do strežnika.\nPreverite internetno povezavo in poskusite ponovno.");
    }

    @Override
    public void onPending(String message) {
        uiHandler.onPendingMessage(message);
    }

    @Override
    public void onCanceled(String message) {
        plugin.changeToDefaultPaymentMethod(transitionPayment, session);
        printReceiptIfNecessary();
        uiHandler.onCanceled(message);
    }

    @Override
    public void onUnsuccess(String message, ElectronicPaymentSlip paymentSlip) {
        // This overload also passes the terminal's slip to the plugin. The UI gets onFailure here,
        // whereas the card-event callback reports an unsuccessful result as a cancel.
        plugin.changeToDefaultPaymentMethod(transitionPayment, session, paymentSlip);
        printReceiptIfNecessary();
        uiHandler.onFailure(message);
    }

    @Override
    public void onSuccess(String message, String providersPaymentId, ElectronicPaymentSlip slip) {
        plugin.updateToPluginPaymentMethod(session, transitionPayment, providersPaymentId, slip);
        printReceiptIfNecessary();
        uiHandler.onSuccess(message, plugin.getAutoCloseDelayMilliseconds());
    }

    /**
     * Prints only when all three hold: the TIPS_ON_ORIGINAL_INVOICES module is enabled, the
     * invoice is a VAT invoice, and it is marked to be printed. With the module disabled it
     * returns at once. Print errors are logged, not rethrown, so the UI notification that follows
     * each call still happens.
     */
    private void printReceiptIfNecessary() {
        if (!GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS_ON_ORIGINAL_INVOICES)) {
            return;
        } else  if (invoice.isVatInvoice()) {
            if (invoice.isShouldBePrinted()) {
                try {
                    SalesDocumentPrintQueue printQueue = SalesDocumentPrintQueueProvider.getInstance().getPrintQueue();
                    printQueue.add(invoice, Boolean.FALSE, true);
                    printQueue.processAll(null);
                } catch (Exception ex) {
                    LOG.error("Exception while printing vat invoice " + invoice.getNumber(), ex);
                }
            }
        }
    }

    @Override
    public void onVoided(String message, String providersPaymentId, ElectronicPaymentSlip slip) {
        // Void completion switches the payment with the provider's id and slip like a success, but
        // prints nothing.
        plugin.updateToPluginPaymentMethod(session, transitionPayment, providersPaymentId, slip);
        uiHandler.onTransactionVoided(message);
    }

    /**
     * This is the path for start failures, exceptions, cancellation exceptions and service-side
     * failures. It reverts the payment, prints if needed, and then shows the error.
     */
    private void onFailure(String message) {
        plugin.changeToDefaultPaymentMethod(transitionPayment, session);
        printReceiptIfNecessary();
        uiHandler.onFailure(message);
    }

    @Override
    public void onException(String message) {
        onFailure(message);
    }

    @Override
    public void onCancellationException(String message) {
        onFailure(message);
    }

    @Override
    public void updateDialogMessage(String message) {
        uiHandler.onPendingMessage(message);
    }

    @Override
    public void resetUiTimer() {
        uiHandler.resetTimer();
    }

    @Override
    public void onTransactionFailedOnService(String message) {
        onFailure(message);
    }

    /**
     * These are the UI-side reactions the callbacks drive. onSuccess carries the delay after which
     * the dialog may close.
     */
    public static interface UiHandler {
        public void onFailure(String message);
        public void onSuccess(String message, int closeDelayMilliseconds);
        public void onPendingMessage(String message);

        public void onTransactionStarted(PaymentTransactionData transactionData);
        public void onTransactionVoidStarted(PaymentTransactionData transactionData);
        public void onTransactionVoided(String message);
        public void onCanceled(String message);
        public void resetTimer();
    }

    /**
     * A no-op handler for callers that run a task without any UI.
     */
    public static class DummyUiHandler implements UiHandler {

        @Override
        public void onFailure(String message) {

        }

        @Override
        public void onSuccess(String message, int closeDelayMilliseconds) {

        }

        @Override
        public void onPendingMessage(String message) {

        }

        @Override
        public void onTransactionStarted(PaymentTransactionData transactionData) {

        }

        @Override
        public void onTransactionVoidStarted(PaymentTransactionData transactionData) {

        }

        @Override
        public void onTransactionVoided(String message) {

        }

        @Override
        public void onCanceled(String message) {

        }

        @Override
        public void resetTimer() {

        }
    }


}
