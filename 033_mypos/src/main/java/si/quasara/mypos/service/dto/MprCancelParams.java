/*
 * Request values for cancelling a transaction; the signature covers the common values and then the
 * uid to cancel.
 */
package si.quasara.mypos.service.dto;

public class MprCancelParams extends MprCommonParams {
	private final String txnUidToCancel;

	public MprCancelParams(String tid, String txnUid, String txnUidToCancel) {
		super(tid, txnUid);
		this.txnUidToCancel = txnUidToCancel;
		sign(txnUidToCancel);
	}

	public String getTxnUidToCancel() {
		return txnUidToCancel;
	}
}
