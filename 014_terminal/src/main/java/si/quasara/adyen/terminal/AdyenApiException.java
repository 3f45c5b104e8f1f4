package si.quasara.adyen.terminal;

import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Checked wrapper for every failure of an AdyenApi call; the original exception is kept as the
 * cause.
 */
public class AdyenApiException extends Exception {

	public AdyenApiException(Throwable cause) {
		super(cause);
	}

	public AdyenApiException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * True when the terminal could not be reached at its address (a socket failure or timeout
	 * anywhere in the cause chain), so looking the terminal up by its MAC address may help.
	 */
	public boolean shouldTriggerIpLookup() {
		for (Throwable cause = getCause(); cause != null; cause = cause.getCause()) {
			if (cause instanceof SocketException || cause instanceof SocketTimeoutException) {
				return true;
			}
		}
		return false;
	}
}
