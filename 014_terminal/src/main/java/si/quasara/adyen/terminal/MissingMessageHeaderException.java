/*
 * Checked exception built from a SaleToPOIResponse, whose string form becomes the message.
 */
package si.quasara.adyen.terminal;

import com.adyen.model.nexo.SaleToPOIResponse;

public class MissingMessageHeaderException extends Exception {

	public MissingMessageHeaderException(SaleToPOIResponse saleToPOIResponse) {
		super("SaleToPOIResponse: " + saleToPOIResponse);
	}

}
