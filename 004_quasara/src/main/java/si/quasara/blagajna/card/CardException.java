/*
 * A user-facing error for card operations. Its constructors pass an internal message, a localized
 * message and a cause through to UserException.
 */
package si.quasara.blagajna.card;

import si.quasara.common.UserException;

public class CardException extends UserException {

	public CardException() {
	}

	public CardException(String localizedMessage) {
		super(localizedMessage);
	}

	public CardException(Throwable cause) {
		super(cause);
	}

	public CardException(Throwable cause, String localizedMessage) {
		super(cause, localizedMessage);
	}

	public CardException(String message, String localizedMessage) {
		super(message, localizedMessage);
	}

	public CardException(String message, Throwable cause, String localizedMessage) {
		super(message, cause, localizedMessage);
	}

}
