/*
 * Request to subscribe or cancel a subscription for a currency on a terminal. The public
 * constructor leaves txnUid null for CommonData to fill.
 */
package si.quasara.mypos.data;

import javax.validation.constraints.NotNull;

public class SubscribeParams extends CommonData {
	private final String currency;
	private final SubscribeAction subscribeAction;

	public SubscribeParams(@NotNull String tid, @NotNull String currency, @NotNull SubscribeAction subscribeAction) {
		this(tid, null, currency, subscribeAction);
	}

	/**
	 * Protected so SubscribeResult can keep the request's existing txnUid.
	 */
	protected SubscribeParams(String tid, String txnUid, String currency, SubscribeAction subscribeAction) {
		super(tid, txnUid);

		this.currency = currency;
		this.subscribeAction = subscribeAction;
	}

	public String getCurrency() {
		return currency;
	}

	public SubscribeAction getSubscribeAction() {
		return subscribeAction;
	}
}
