/*
 * Immutable holder for the token string returned when a transaction starts.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos;

public class TransactionToken {
	private String token;

	public TransactionToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
