package si.quasara.common.dbfreader;

/**
 * A DBF file could not be opened, read or decoded.
 */
public class DBFException extends Exception {

    public DBFException(String message) {
        super(message);
    }

    public DBFException(Throwable cause) {
        super(cause);
    }

    public DBFException(String message, Throwable cause) {
        super(message, cause);
    }
}
