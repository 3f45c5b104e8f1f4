/*
 * Checked throwable reporting that the API call for the given order ID failed.
 */
package si.quasara.blagajna.common.cashregister.wolt;

public class WoltOrderApiClientException extends Throwable {

    public WoltOrderApiClientException(String orderId) {
        super("Api exception when retrieving Wolt order with ID " + orderId);
    }
}
