/*
 * Payment plugin task that can be marked as resolved.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

public interface ResolvablePaymentPluginTask extends PaymentPluginTask {

	boolean isResolved();

	void setResolved();
}
