/*
 * Checked exception for fiscalisation failures, with constructors for a message, a cause, or both,
 * handed straight to Exception.
 */
package si.quasara.fiscalisation.aut;

public class FiscalisationException extends Exception {

    public FiscalisationException(String message) {
        super(message);
    }

    public FiscalisationException(String message, Throwable cause) {
        super(message, cause);
    }

    public FiscalisationException(Throwable cause) {
        super(cause);
    }
}
