/*
 * Turns task events into payment updates through the plugin and then notifies the UI handler. The
 * transition payment moves to the plugin's payment method on success or void, and back to the
 * default method on cancel or any failure. When the outcome is unknown, it moves to a
 * status-unknown method instead. Every plugin call receives the session, which is null when the
 * three-argument constructor is used.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.order.data.Payment;

public class PaymentPluginTaskCallbackImpl implements PaymentPluginTaskCallback {

	private TransitionalPaymentPlugin plugin;

	private Payment transitionPayment;
	private Session session;
	private UiHandler uiHandler;

	public PaymentPluginTaskCallbackImpl(TransitionalPaymentPlugin plugin, Payment transitionPayment, UiHandler uiHandler) {
		// No session is given, so null reaches every plugin call.
		this(plugin, transitionPayment, null, uiHandler);
	}

	public PaymentPluginTaskCallbackImpl(TransitionalPaymentPlugin plugin, Payment transitionPayment, Session session, UiHandler uiHandler) {
		this.plugin = plugin;
		this.transitionPayment = transitionPayment;
		this.session = session;
		this.uiHandler = uiHandler;
	}

	@Override
	public void onTransactionVoidStarted(PaymentTransactionData data, Payment payment) {
		uiHandler.onTransactionVoidStarted(data);
	}

	@Override
	public void onTransactionStarted(PaymentTransactionData data, Payment payment) {
		// The data is saved to the payment passed with the event, not to the transition payment,
		// and this happens before the UI learns of the start.
		plugin.saveTransactionDataToPayment(session, payment, data);
		uiHandler.onTransactionStarted(data);
	}

	@Override
	public void onTransactionStartFailure(Throwable ex) {
		// Only the exception's message is kept, and it follows the same path as other failures.
		onFailure(ex.getMessage());
	}

	@Override
	public void onTransactionStatusUnknown(String message) {
		// Unlike other failures, an unknown status does not revert to the default payment method.
		plugin.changeToStatusUnknownPaymentMethod(transitionPayment, session);
		uiHandler.onFailure(message);
	}

	@Override
	public void onPending(String message) {
		uiHandler.onPendingMessage(message);
	}

	@Override
	public void onCanceled(String message) {
		plugin.changeToDefaultPaymentMethod(transitionPayment, session);
		uiHandler.onCanceled(message);
	}

	@Override
	public void onSuccess(String message, String providersPaymentId) {
		plugin.updateToPluginPaymentMethod(session, transitionPayment, providersPaymentId);
		uiHandler.onSuccess(message);
	}

	@Override
	public void onVoided(String message, String providersPaymentId) {
		plugin.updateToPluginPaymentMethod(session, transitionPayment, providersPaymentId);
		uiHandler.onTransactionVoided(message);
	}

	/**
	 * Shared failure path: the transition payment reverts to the default method, then the UI
	 * receives the message.
	 */
	private void onFailure(String message) {
		plugin.changeToDefaultPaymentMethod(transitionPayment, session);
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

	/**
	 * Receives each outcome after the plugin has already updated the payment.
	 */
	public interface UiHandler {

		void onFailure(String message);

		void onSuccess(String message);

		void onPendingMessage(String message);

		void onTransactionStarted(PaymentTransactionData transactionData);

		void onTransactionVoidStarted(PaymentTransactionData transactionData);

		void onTransactionVoided(String message);

		void onCanceled(String message);

	}

	/**
	 * Handler that does nothing, for callers with nothing to show.
	 */
	public static class DummyUiHandler implements UiHandler {

		@Override
		public void onFailure(String message) {
		}

		@Override
		public void onSuccess(String message) {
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

	}

}
