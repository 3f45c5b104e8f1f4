/*
 * Checked exception built from a TerminalAPIResponse; the message is the response's string form
 * after a type prefix.
 */
package si.quasara.adyen.terminal;

import com.adyen.model.terminal.TerminalAPIResponse;

public class MissingSaleToPOIResponseException extends Exception {

	public MissingSaleToPOIResponseException(TerminalAPIResponse terminalAPIResponse) {
		super("TerminalAPIResponse: " + terminalAPIResponse);
	}

}
