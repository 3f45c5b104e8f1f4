/*
 * Checked exception used by the client operations; it wraps the underlying cause, optionally with
 * a message.
 */
package si.quasara.rentlio;

public class RentlioServiceApiException extends Exception {
    public RentlioServiceApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public RentlioServiceApiException(Throwable cause) {
        super(cause);
    }
}
