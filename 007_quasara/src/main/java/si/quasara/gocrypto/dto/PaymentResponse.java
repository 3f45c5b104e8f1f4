/*
 * Answer to starting a payment: the payment id used by later status requests, the data for a QR
 * code and the amount. Unknown JSON properties are ignored, so extra fields do not break parsing.
 */
package si.quasara.gocrypto.dto;

import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentResponse {
	private String paymentId;
	private String qrData;
	private BigDecimal amount;

	public String getPaymentId() {
		return paymentId;
	}

	public void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	public String getQrData() {
		return qrData;
	}

	public void setQrData(String qrData) {
		this.qrData = qrData;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}
}
