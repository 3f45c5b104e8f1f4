/*
 * Unchecked exception with the four usual RuntimeException constructors, so callers need not
 * declare it.
 */
package si.quasara.common.data;

public class BiDirInconsistencyException extends RuntimeException {

    public BiDirInconsistencyException() {
    }

    public BiDirInconsistencyException(String message) {
        super(message);
    }

    public BiDirInconsistencyException(String message, Throwable cause) {
        super(message, cause);
    }

    public BiDirInconsistencyException(Throwable cause) {
        super(cause);
    }
}
