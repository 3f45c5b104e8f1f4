/*
 * Unchecked exception for certificate loading and signing failures, with a message and an optional
 * cause.
 */
package si.quasara.fiscalisation.slo;

public class SigningException extends RuntimeException {

	public SigningException(String message) {
		super(message);
	}

	public SigningException(String message, Throwable cause) {
		super(message, cause);
	}
}
