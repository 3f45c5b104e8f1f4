/*
 * Checked exception whose message is the given text, passed through unchanged.
 */
package si.quasara.adyen.terminal;

public class TerminalApiException extends Exception {

	public TerminalApiException(String struktura) {
		super(struktura);
	}
}
