/*
 * A sale's answer: the status fields plus the payment token number, which
 * QrCodeService.getQrCodeText turns into QR code text.
 */
package si.quasara.mbills.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SaleResponse extends StatusResponse {
	private int paymentTokenNumber;

	public int getPaymentTokenNumber() {
		return paymentTokenNumber;
	}

	public void setPaymentTokenNumber(int paymentTokenNumber) {
		this.paymentTokenNumber = paymentTokenNumber;
	}
}
