/*
 * Request values for a refund of an amount; the two-decimal amount text is what gets signed after
 * the common values.
 */
package si.quasara.mypos.service.dto;

import java.math.BigDecimal;

public class MprRefundParams extends MprCommonParams {
	private final String stringAmount;

	public MprRefundParams(String tid, String txnUid, BigDecimal amount) {
		super(tid, txnUid);
		this.stringAmount = toStringAmount(amount);
		sign(stringAmount);
	}

	public String getStringAmount() {
		return stringAmount;
	}
}
