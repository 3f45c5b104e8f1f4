/*
 * Request to query a transaction's status by txnUidToCheck. The public constructor leaves txnUid
 * null, so CommonData generates a new request uid.
 */
package si.quasara.mypos.data;

import javax.validation.constraints.NotNull;

public class GetTxnStatusParams extends CommonData {
	private final String txnUidToCheck;
	
	public GetTxnStatusParams(@NotNull String tid, @NotNull String txnUidToCheck) {
		this(tid, null, txnUidToCheck);
	}

	/**
	 * Protected so result subclasses can pass through an existing txnUid instead of getting a new
	 * one.
	 */
	protected GetTxnStatusParams(String tid, String txnUid, String txnUidToCheck) {
		super(tid, txnUid);

		this.txnUidToCheck = txnUidToCheck;
	}

	public String getTxnUidToCheck() {
		return txnUidToCheck;
	}
}
