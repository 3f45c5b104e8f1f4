/*
 * Unchecked error for signing problems; callers need not declare it.
 */
package si.quasara.fiscalisation.cro;

public class SigningException extends RuntimeException {

	public SigningException(String message, Throwable cause) {
		super(message, cause);
	}
}
