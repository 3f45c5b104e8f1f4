/*
 * Checked exception that the eStoritve client methods use to report failures, with a message and a
 * cause.
 */
package si.quasara.bizbox;

public class BizBoxApiException extends Exception {
    public BizBoxApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public BizBoxApiException(Throwable cause) {
        super(cause);
    }
}
