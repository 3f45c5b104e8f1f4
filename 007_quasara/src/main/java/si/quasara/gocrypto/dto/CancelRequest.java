/*
 * Request body that names the payment to cancel by its numeric id.
 */
package si.quasara.gocrypto.dto;

public class CancelRequest {
	private long paymentId;

	public CancelRequest(long paymentId) {
		this.paymentId = paymentId;
	}

	public long getPaymentId() {
		return paymentId;
	}
}
