/*
 * Handles terminal events while a payment that used the plugin's method is being voided. Unlike
 * the sale callback, success and void completion only notify the UI and change no payment data.
 * Cancellation, unsuccessful results, unknown status and failures move the payment back to the
 * default method. A terminal timeout does nothing at all.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.Payment;

public class PaymentPluginVoidTaskCallbackImpl extends AbstractPaymentPluginTaskCallback {

    private TransitionalPaymentPlugin plugin;
    private Payment pluginPayment;
    private PaymentPluginTaskCallbackImpl.UiHandler uiHandler;

    public PaymentPluginVoidTaskCallbackImpl(TransitionalPaymentPlugin plugin, Payment pluginPayment, Session session, PaymentPluginTaskCallbackImpl.UiHandler uiHandler) {
        super(session);
        this.plugin = plugin;
        this.pluginPayment = pluginPayment;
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

    /**
     * Here an unknown status counts as a failure and reverts the payment, unlike the sale
     * callback, which assigns the status-unknown method.
     */
    @Override
    public void onTransactionStatusUnknown(String message) {
        onFailure(message);
    }

    /**
     * Left empty: a timeout during a void changes neither the payment nor the UI.
     */
    @Override
    public void onTerminalTimeout(String message) {

    }

    /**
     * Busy and offline call the UI directly rather than onCanceled, so the payment's method is
     * left as it was.
     */
    @Override
    public void onTerminalBusy() {
        uiHandler.onCanceled("Terminal je trenutno zaseden z izvajanjem druge transakcije.");
    }

    @Override
    public void onTerminalOffline() {
        uiHandler.onCanceled("Terminal nima povezave z internetom.");
    }

    @Override
    public void onPending(String message) {
        uiHandler.onPendingMessage(message);
    }

    @Override
    public void onCanceled(String message) {
        plugin.changeToDefaultPaymentMethod(pluginPayment, session);
        uiHandler.onCanceled(message);
    }

    @Override
    public void onUnsuccess(String message, ElectronicPaymentSlip paymentSlip) {
        // The terminal's slip is passed on, and the UI reports the result as a cancel.
        plugin.changeToDefaultPaymentMethod(pluginPayment, session, paymentSlip);
        uiHandler.onCanceled(message);
    }

    @Override
    public void onSuccess(String message, String providersPaymentId, ElectronicPaymentSlip slip) {
        // A zero delay is passed for closing the dialog, instead of the plugin's delay.
        uiHandler.onSuccess(message, 0);
    }

    @Override
    public void onVoided(String message, String providersPaymentId, ElectronicPaymentSlip slip) {
        uiHandler.onTransactionVoided(message);
    }

    /**
     * This is the path for start failures, unknown status, exceptions, cancellation exceptions and
     * service-side failures.
     */
    private void onFailure(String message) {
        plugin.changeToDefaultPaymentMethod(pluginPayment, session);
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
    public void onTransactionFailedOnService(String message) {
        onFailure(message);
    }
}
