package si.quasara.fiscalisation;

/**
 * Simply ignores errors encountered in the fiscalisation process.
 */
public class DummyFiscalisationErrorHandler implements FiscalisationErrorHandler {

	/**
	 * Does nothing. Simply ignores errors encountered in the fiscalisation
	 * process.
	 * 
	 * @see si.quasara.fiscalisation.FiscalisationErrorHandler#handleError(java.lang.String,
	 *      java.lang.Throwable)
	 */
	@Override
	public void handleError(String message, Throwable cause) {
		// dummy impl
	}
}
