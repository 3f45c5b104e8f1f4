/*
 * Cancel outcome that keeps the request's tid and both uids through the protected parent
 * constructor, and adds the returned status.
 */
package si.quasara.mypos.data;

public class CancelResult extends CancelParams {
	private final ResultStatusMessage resultStatusMessage;
	
	public CancelResult(String tid, String txnUid, String txnUidToCancel, ResultStatusMessage resultStatusMessage) {
		super(tid, txnUid, txnUidToCancel);

		this.resultStatusMessage = resultStatusMessage;
	}

	public ResultStatusMessage getResultStatusMessage() {
		return resultStatusMessage;
	}
}
