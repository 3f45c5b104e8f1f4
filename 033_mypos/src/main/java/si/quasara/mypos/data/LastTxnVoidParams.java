/*
 * Request to void an earlier transaction, naming it by txnUidToVoid and giving an amount. A null
 * txnUid from the public constructor makes CommonData generate one.
 */
package si.quasara.mypos.data;

import java.math.BigDecimal;

import javax.validation.constraints.NotNull;

public class LastTxnVoidParams extends CommonData {
	private final String txnUidToVoid;
	private final BigDecimal amount;
	
	public LastTxnVoidParams(@NotNull String tid, @NotNull String txnUidToVoid, @NotNull BigDecimal amount) {
		this(tid, null, txnUidToVoid, amount);
	}

	/**
	 * Protected; LastTxnVoidResult uses it to keep an existing txnUid.
	 */
	protected LastTxnVoidParams(String tid, String txnUid, String txnUidToVoid, BigDecimal amount) {
		super(tid, txnUid);

		this.txnUidToVoid = txnUidToVoid;
		this.amount = amount;
	}

	public String getTxnUidToVoid() {
		return txnUidToVoid;
	}

	public BigDecimal getAmount() {
		return amount;
	}
}
