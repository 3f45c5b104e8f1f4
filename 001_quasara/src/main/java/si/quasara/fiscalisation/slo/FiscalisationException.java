/*
 * Checked exception that FiscalisationHelper throws when an invoice response carries an Error
 * node.
 */
package si.quasara.fiscalisation.slo;

public class FiscalisationException extends Exception {

	public FiscalisationException(String message) {
		super(message);
	}

	public FiscalisationException(Throwable cause) {
		super(cause.getMessage(), cause);
	}

	public FiscalisationException(String message, Throwable cause) {
		super(message, cause);
	}
}
