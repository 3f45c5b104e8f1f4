/*
 * Signals text a DateIntervalFormat rejects, carrying either a message or the wrapped parse
 * failure.
 */
package si.quasara.common.data;

import si.quasara.common.ValidationException;

public class DateIntervalFormatException extends ValidationException {

	public DateIntervalFormatException(String message) {
		super(message);
	}

	public DateIntervalFormatException(Throwable cause) {
		super(cause);
	}

}
