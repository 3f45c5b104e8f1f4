/*
 * Void outcome that repeats the request fields through the protected parent constructor and adds
 * the returned status.
 */
package si.quasara.mypos.data;

import java.math.BigDecimal;

public class LastTxnVoidResult extends LastTxnVoidParams {
	private final ResultStatusMessage resultStatusMessage;
	
	public LastTxnVoidResult(String tid, String txnUid, String txnUidToVoid, BigDecimal amount, ResultStatusMessage resultStatusMessage) {
		super(tid, txnUid, txnUidToVoid, amount);

		this.resultStatusMessage = resultStatusMessage;
	}

	public ResultStatusMessage getResultStatusMessage() {
		return resultStatusMessage;
	}
}
