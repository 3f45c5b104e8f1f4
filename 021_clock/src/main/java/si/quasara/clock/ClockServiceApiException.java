/*
 * Checked exception that wraps any failure of a Clock service call.
 */
package si.quasara.clock;

public class ClockServiceApiException extends Exception {

	public ClockServiceApiException(String message, Throwable cause) {
		super(message,cause);
	}

	public ClockServiceApiException(Throwable e) {
		super(e);
	}

}
