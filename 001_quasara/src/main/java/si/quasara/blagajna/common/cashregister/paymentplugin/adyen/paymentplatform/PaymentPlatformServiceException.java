/*
 * Checked exception carrying a payment platform failure as its cause.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform;

public class PaymentPlatformServiceException extends Exception {

	public PaymentPlatformServiceException(Throwable cause) {
		super(cause);
	}
}
