/*
 * Called once a void finishes, with whether it was confirmed.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

public interface VoidCallback {
    void performAfterVoid(boolean confirmed);
}
