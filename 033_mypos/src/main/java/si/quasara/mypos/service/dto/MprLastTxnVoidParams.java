/*
 * Request values for voiding a transaction by uid and amount, signed over the common values, then
 * the uid to void, then the two-decimal amount text.
 */
package si.quasara.mypos.service.dto;

import java.math.BigDecimal;

public class MprLastTxnVoidParams extends MprCommonParams {
	private final String txnUidToVoid;
	private final String stringAmount;

	public MprLastTxnVoidParams(String tid, String txnUid, String txnUidToVoid, BigDecimal amount) {
		super(tid, txnUid);
		this.txnUidToVoid = txnUidToVoid;
		this.stringAmount = toStringAmount(amount);
		sign(txnUidToVoid, stringAmount);
	}

	public String getTxnUidToVoid() {
		return txnUidToVoid;
	}

	public String getStringAmount() {
		return stringAmount;
	}
}
