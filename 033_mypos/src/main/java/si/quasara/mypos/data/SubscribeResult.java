/*
 * Subscription outcome that keeps the request fields and adds a code string, which is stored as
 * given.
 */
package si.quasara.mypos.data;

public class SubscribeResult extends SubscribeParams {
	private final String code;

	public SubscribeResult(String tid, String txnUid, String currency, SubscribeAction subscribeAction, String code) {
		super(tid, txnUid, currency, subscribeAction);

		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
