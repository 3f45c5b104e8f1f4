/*
 * Checked exception that HmacUtils.validate throws on a mismatch, wrapping any signing failure as
 * its cause.
 */
package si.quasara.cloud.inventory.revision.ecr;

public class InvalidHmacException extends Exception {

    public InvalidHmacException() {
    }

    public InvalidHmacException(String message) {
        super(message);
    }

    public InvalidHmacException(Throwable cause) {
        super(cause);
    }
}
