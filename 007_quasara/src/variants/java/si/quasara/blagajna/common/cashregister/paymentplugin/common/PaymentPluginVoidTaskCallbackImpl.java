/*
 * Handles the callbacks from a payment plugin while it voids a payment, and passes each one on to
 * the UI handler. Failure and cancel callbacks first use the plugin and the shared session to
 * switch the plugin payment back to the default payment method. A transaction start first saves
 * the provider's transaction data onto the transition payment.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.order.data.Payment;

public class PaymentPluginVoidTaskCallbackImpl implements PaymentPluginTaskCallback {

	private TransitionalPaymentPlugin plugin;
	/**
	 * This is the payment that is reset on failure or cancel. It differs from the
	 * transitionPayment that some callbacks receive.
	 */
	private Payment pluginPayment;
	private Session session;
	private PaymentPluginTaskCallbackImpl.UiHandler uiHandler;

	public PaymentPluginVoidTaskCallbackImpl(TransitionalPaymentPlugin plugin, Payment pluginPayment, Session session, PaymentPluginTaskCallbackImpl.UiHandler uiHandler) {
		this.plugin = plugin;
		this.pluginPayment = pluginPayment;
		this.session = session;
		this.uiHandler = uiHandler;
	}

	@Override
	public void onTransactionVoidStarted(PaymentTransactionData transactionData, Payment transitionPayment) {
		uiHandler.onTransactionVoidStarted(transactionData);
	}

	@Override
	public void onTransactionStarted(PaymentTransactionData transactionData, Payment transitionPayment) {
		// The data is saved on the callback's transition payment, not on pluginPayment, before the
		// UI is told.
		plugin.saveTransactionDataToPayment(session, transitionPayment, transactionData);
		uiHandler.onTransactionStarted(transactionData);
	}

	@Override
	public void onTransactionStartFailure(Throwable t) {
		// Only the message is passed on. Throwable.getMessage can be null, and a null is passed to
		// the UI as it is.
		onFailure(t.getMessage());
	}

	@Override
	public void onTransactionStatusUnknown(String message) {
		onFailure(message);
	}

	@Override
	public void onPending(String statusMessage) {
		uiHandler.onPendingMessage(statusMessage);
	}

	@Override
	public void onCanceled(String message) {
		plugin.changeToDefaultPaymentMethod(pluginPayment, session);
		uiHandler.onCanceled(message);
	}

	@Override
	public void onSuccess(String message, String providersPaymentId) {
		// The success and voided callbacks leave the payment as it is and only notify the UI.
		uiHandler.onSuccess(message);
	}

	@Override
	public void onVoided(String message, String providersPaymentId) {
		uiHandler.onTransactionVoided(message);
	}

	/**
	 * Five callbacks end here, so every failure resets the payment method before the UI is told
	 * about the failure.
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
