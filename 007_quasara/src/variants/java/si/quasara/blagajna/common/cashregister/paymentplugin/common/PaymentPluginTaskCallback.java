/*
 * Events that a payment plugin task reports as a transaction starts, is pending, succeeds, is
 * voided, is cancelled or fails.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import si.quasara.blagajna.order.data.Payment;

public interface PaymentPluginTaskCallback {

	void onTransactionVoidStarted(PaymentTransactionData data, Payment payment);

	void onTransactionStarted(PaymentTransactionData data, Payment payment);

	void onTransactionStartFailure(Throwable ex);

	void onTransactionStatusUnknown(String message);

	void onPending(String message);

	void onCanceled(String message);

	void onSuccess(String message, String reference);

	void onVoided(String message, String reference);

	void onException(String message);

	void onCancellationException(String message);

	void onTransactionFailedOnService(String message);

}
