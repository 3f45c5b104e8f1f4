/*
 * Checked throwable reporting that the order with the given ID is gone.
 */
package si.quasara.blagajna.common.cashregister.wolt;

public class WoltOrderGoneException extends Throwable {

    public WoltOrderGoneException(String orderId) {
        super("Wolt order with ID " + orderId + " is gone");
    }
}
