/*
 * Request body that asks for the status of one payment by its id.
 */
package si.quasara.gocrypto.dto;

public class PaymentStatusRequest {
	private String paymentId;

	public PaymentStatusRequest(String paymentId) {
		this.paymentId = paymentId;
	}

	public String getPaymentId() {
		return paymentId;
	}
}
