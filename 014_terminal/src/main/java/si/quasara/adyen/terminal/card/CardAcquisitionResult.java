package si.quasara.adyen.terminal.card;

/**
 * The card presented to the terminal, known by the alias (token) the terminal gave it.
 */
public class CardAcquisitionResult {

	private String alias;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
}
