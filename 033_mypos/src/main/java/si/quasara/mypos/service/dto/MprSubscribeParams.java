/*
 * Request values carrying a currency and an action code, signed in that order after the common
 * values; a null currency is signed as "null".
 */
package si.quasara.mypos.service.dto;

public class MprSubscribeParams extends MprCommonParams {
	private final String currency;
	private final Integer action;

	public MprSubscribeParams(String tid, String txnUid, String currency, int action) {
		super(tid, txnUid);
		this.currency = currency;
		this.action = action;
		sign(currency, action);
	}

	public String getCurrency() {
		return currency;
	}

	public Integer getAction() {
		return action;
	}
}
