/*
 * Holds the terminal id and per-request uid that the params and result classes in this package
 * inherit.
 */
package si.quasara.mypos.data;

import java.util.UUID;

abstract class CommonData {
	private final String tid;
	private final String txnUid;

	public CommonData(String tid, String txnUid) {
		this.tid = tid;
		// Null gets a random UUID string; a non-null value, as results pass, is kept unchanged.
		this.txnUid = (txnUid != null) ? txnUid : UUID.randomUUID().toString();
	}

	public String getTid() {
		return tid;
	}

	public String getTxnUid() {
		return txnUid;
	}
}
