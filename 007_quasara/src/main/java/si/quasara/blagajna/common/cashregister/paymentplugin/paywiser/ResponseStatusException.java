/*
 * Checked exception with a message, thrown when a payment service response reports a status that
 * is not OK.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.paywiser;

public class ResponseStatusException extends Exception {
    public ResponseStatusException(String message) {
        super(message);
    }
}
