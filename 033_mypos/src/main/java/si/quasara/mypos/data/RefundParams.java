/*
 * Refund request for an amount on a terminal; the public constructor leaves txnUid null so a UUID
 * is generated.
 */
package si.quasara.mypos.data;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

public class RefundParams extends CommonData {
	private final BigDecimal amount;
	
	public RefundParams(@NotNull String tid, @NotNull BigDecimal amount) {
		this(tid, null, amount);
	}

	protected RefundParams(String tid, String txnUid, BigDecimal amount) {
		super(tid, txnUid);

		this.amount = amount;
	}

	public BigDecimal getAmount() {
		return amount;
	}
}
