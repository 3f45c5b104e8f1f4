/*
 * Raised when the fiscal service rejects a request or its answer cannot be used.
 */
package si.quasara.fiscalisation.cro;

public class FiscalServiceException extends Exception {

	public FiscalServiceException(String message) {
		super(message);
	}

	public FiscalServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
