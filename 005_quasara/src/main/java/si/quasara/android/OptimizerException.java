/*
 * Unchecked wrapper that AndroidServiceImpl throws from its request checks and catches to return
 * an optimizer error response.
 */
package si.quasara.android;

public class OptimizerException extends RuntimeException {

    public OptimizerException(Throwable cause) {
        super(cause);
    }
}
