/*
 * Request values for a purchase: the amount becomes two-decimal text, and that text, not the
 * BigDecimal, is both signed and sent, so the two always agree.
 */
package si.quasara.mypos.service.dto;

import java.math.BigDecimal;

public class MprPurchaseParams extends MprCommonParams {
	private final String stringAmount;
	private final String referenceNumber;
	private final Integer referenceNumberType;

	public MprPurchaseParams(String tid, String txnUid, BigDecimal amount, String referenceNumber, int referenceNumberType) {
		super(tid, txnUid);
		this.stringAmount = toStringAmount(amount);
		this.referenceNumber = referenceNumber;
		this.referenceNumberType = referenceNumberType;
		// Signed order is amount, reference number, reference type code; a null reference number
		// is signed as the text "null".
		sign(stringAmount, referenceNumber, referenceNumberType);
	}

	public String getStringAmount() {
		return stringAmount;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public Integer getReferenceNumberType() {
		return referenceNumberType;
	}
}
