/*
 * Checked exception for a failed exchange with the fiscal service. The cause-only constructor
 * reuses the cause's message.
 */
package si.quasara.fiscalisation.slo;

public class FiscalServiceException extends Exception {

	public FiscalServiceException(String message) {
		super(message);
	}

	public FiscalServiceException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public FiscalServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
