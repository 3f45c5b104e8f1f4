/*
 * Unchecked exception that signals a rejected password, with an optional underlying cause.
 */
package si.quasara.fiscalisation.slo;

public class BadPasswordException extends RuntimeException {

	public BadPasswordException(String message) {
		super(message);
	}

	public BadPasswordException(String message, Throwable cause) {
		super(message, cause);
	}
}
