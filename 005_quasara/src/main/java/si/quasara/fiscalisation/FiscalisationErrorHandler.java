/*
 * Callback through which fiscalisation reports an error message together with its cause.
 */
package si.quasara.fiscalisation;

public interface FiscalisationErrorHandler {

	public void handleError(String message, Throwable cause);
}
