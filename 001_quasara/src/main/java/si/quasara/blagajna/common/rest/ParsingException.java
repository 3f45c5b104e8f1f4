/*
 * Checked exception wrapping the cause of a failed request-body deserialization.
 */
package si.quasara.blagajna.common.rest;

public class ParsingException extends Exception {
    
    public ParsingException(Throwable cause) {
        super(cause);
    }

}
