/*
 * Request values for asking a transaction's status; the signature covers the common values and
 * then the uid to check.
 */
package si.quasara.mypos.service.dto;

public class MprGetTxnStatusParams extends MprCommonParams {
	private final String txnUidToCheck;

	public MprGetTxnStatusParams(String tid, String txnUid, String txnUidToCheck) {
		super(tid, txnUid);
		this.txnUidToCheck = txnUidToCheck;
		sign(txnUidToCheck);
	}

	public String getTxnUidToCheck() {
		return txnUidToCheck;
	}
}
