/*
 * Unchecked argument error with a fixed message, raised when no API key is supplied.
 */
package si.quasara.ordering.wolt.exception;

public class MissingWoltApiKeyException extends IllegalArgumentException {

    public MissingWoltApiKeyException() {
        super("You must provide Wolt API key!");
    }

}
