/*
 * Checked exception that validate throws when a signature does not match or cannot be computed.
 */
package si.quasara.slorder.ecr;

public class InvalidHmacException extends Exception {

    public InvalidHmacException() {
    }
    
    public InvalidHmacException(String msg) {
        super(msg);
    }

    public InvalidHmacException(Throwable ex) {
        super(ex);
    }

}
