/*
 * Checked error for failing to reach or talk to the fiscal service.
 */
package si.quasara.fiscalisation.cro;

public class TransportException extends Exception {

	public TransportException(String message) {
		super(message);
	}

	public TransportException(String message, Throwable cause) {
		super(message, cause);
	}
}
