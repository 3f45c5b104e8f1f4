/*
 * Unchecked wrapper for signing and key store failures, keeping message and cause.
 */
package si.quasara.blagajna.eslog.signature;

public class SigningException extends RuntimeException {

	public SigningException(String message, Throwable cause) {
		super(message, cause);
	}
}
