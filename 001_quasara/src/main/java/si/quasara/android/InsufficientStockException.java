/*
 * Unchecked exception that invoke maps to an INSUFFICIENT_STOCK validation error carrying this
 * message.
 */
package si.quasara.android;

public class InsufficientStockException extends RuntimeException {

    public InsufficientStockException(String message) {
        super(message);
    }
}
