/*
 * Checked exception declared by PaymentTerminalProvider's lookup of a terminal by id.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

public class TerminalNotFoundException extends Exception {

    public TerminalNotFoundException(String message) {
        super(message);
    }
}
