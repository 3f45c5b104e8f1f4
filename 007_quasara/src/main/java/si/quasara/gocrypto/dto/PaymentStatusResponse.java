/*
 * Status answer for one payment, its id and a PaymentStatus whose isFinal tells whether it can
 * still change. Unknown JSON properties are ignored.
 */
package si.quasara.gocrypto.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentStatusResponse {
	private String paymentId;
	private PaymentStatus status;

	public String getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public PaymentStatus getStatus() {
		return status;
	}

	public void setStatus(PaymentStatus status) {
		this.status = status;
	}
}
