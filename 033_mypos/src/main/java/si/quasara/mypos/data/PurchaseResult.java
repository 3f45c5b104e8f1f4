/*
 * Purchase outcome: it repeats the request's amount, reference and uids through the five-argument
 * parent constructor and adds the returned status.
 */
package si.quasara.mypos.data;

import java.math.BigDecimal;

public class PurchaseResult extends PurchaseParams {
	private final ResultStatusMessage resultStatusMessage;
	
	public PurchaseResult(String tid, String txnUid, BigDecimal amount, String referenceNumber, ReferenceNumberType referenceNumberType, ResultStatusMessage resultStatusMessage) {
		super(tid, txnUid, amount, referenceNumber, referenceNumberType);

		this.resultStatusMessage = resultStatusMessage;
	}

	public ResultStatusMessage getResultStatusMessage() {
		return resultStatusMessage;
	}
}
