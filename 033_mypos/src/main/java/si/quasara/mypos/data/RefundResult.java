package si.quasara.mypos.data;

import java.math.BigDecimal;

/**
 * Refund outcome that keeps the request's tid, txnUid and amount and adds the returned status.
 */
public class RefundResult extends RefundParams {
	private final ResultStatusMessage resultStatusMessage;
	
	public RefundResult(String tid, String txnUid, BigDecimal amount, ResultStatusMessage resultStatusMessage) {
		super(tid, txnUid, amount);

		this.resultStatusMessage = resultStatusMessage;
	}

	public ResultStatusMessage getResultStatusMessage() {
		return resultStatusMessage;
	}
}
