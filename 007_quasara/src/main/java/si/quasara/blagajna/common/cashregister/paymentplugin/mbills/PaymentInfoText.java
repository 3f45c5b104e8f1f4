/*
 * Builds the text that records an mBills transaction id on an invoice; the void text puts a
 * Slovenian voided marker in front of the same payment text.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

public class PaymentInfoText {
	private String transactionId;

	public PaymentInfoText(String transactionId){
		this.transactionId = transactionId;
	}

	public String createVoidInfoText() {
		return "STORNIRANO - " + createPaymentInfoText();
	}

	public String createPaymentInfoText() {
		return "mBills transaction id: " + transactionId;
	}
}
