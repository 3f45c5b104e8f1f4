package si.quasara.importexport;

/**
 * A row of an imported file that cannot be converted; the message names the row and the cause.
 */
public class ImportValidationException extends Exception {

    public ImportValidationException(String message) {
        super(message);
    }

    public ImportValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
