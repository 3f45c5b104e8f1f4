package si.quasara.fiscalisation.cro;

/**
 * The certificate file could not be opened with the password given.
 */
public class BadPasswordException extends SigningException {

	public BadPasswordException(String message, Throwable cause) {
		super(message, cause);
	}
}
