/*
 * Checked exception. The cause-only constructor uses the cause's getMessage rather than the
 * cause's toString as its message.
 */
package si.quasara.fiscalisation.slo;

public class UserShowingException extends Exception {

	public UserShowingException(String message) {
		super(message);
	}

	public UserShowingException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public UserShowingException(String message, Throwable cause) {
		super(message, cause);
	}
}
