/*
 * Receives status messages during a payment: counting started, pending, cancelled, succeeded or
 * voided.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

public interface StatusCallback {
    void startCounting(String message);

    void pending(String message);

    void cancel(String message);

    void success(String message);

    void voided(String message);
}
