/*
 * ValidationException with no localized message, only an optional cause.
 */
package si.quasara.common;

public class AbortActionException extends ValidationException {

    public AbortActionException() {
    }

    public AbortActionException(Throwable cause) {
        super(cause);
    }
}
