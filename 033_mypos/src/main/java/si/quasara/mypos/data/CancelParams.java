/*
 * Request to cancel a transaction on a terminal, naming it by txnUidToCancel. The public
 * constructor passes a null txnUid, so CommonData generates a fresh one.
 */
package si.quasara.mypos.data;

import javax.validation.constraints.NotNull;

public class CancelParams extends CommonData {
	private final String txnUidToCancel;
	
	public CancelParams(@NotNull String tid, @NotNull String txnUidToCancel) {
		this(tid, null, txnUidToCancel);
	}

	protected CancelParams(String tid, String txnUid, String txnUidToCancel) {
		super(tid, txnUid);

		this.txnUidToCancel = txnUidToCancel;
	}

	public String getTxnUidToCancel() {
		return txnUidToCancel;
	}
}
