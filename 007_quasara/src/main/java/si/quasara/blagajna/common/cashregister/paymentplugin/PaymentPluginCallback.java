/*
 * Receives the outcome of a plugin step: success or error.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

public interface PaymentPluginCallback {
    public void onSuccess();

    public void onError();
}
