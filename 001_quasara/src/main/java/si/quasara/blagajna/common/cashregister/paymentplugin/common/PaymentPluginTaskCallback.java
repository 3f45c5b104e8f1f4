/*
 * Lists the events a payment-plugin task reports while a terminal transaction runs: sale and void
 * starts, terminal timeout, busy and offline states, pending updates, cancellation, final
 * outcomes, exceptions and dialog updates. Each implementation decides how an event changes stored
 * payment data and what the UI shows.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.Payment;

public interface PaymentPluginTaskCallback {

    public void onTransactionVoidStarted(PaymentTransactionData data, Payment payment);
    public void onTransactionStarted(PaymentTransactionData transactionData, Payment payment);
    public void onTransactionStartFailure(Throwable e);
    public void onTransactionStatusUnknown(String message);

    public void onTerminalTimeout(String message);
    public void onTerminalBusy();
    public void onTerminalOffline();

    public void onPending(String message);
    public void onCanceled(String message);

    /**
     * Reports a transaction that ended without payment, along with any slip the terminal produced
     * for it.
     */
    public void onUnsuccess(String message, ElectronicPaymentSlip paymentSlip);
    public void onSuccess(String message, String providersPaymentId, ElectronicPaymentSlip slip);

    public void onVoided(String message, String providersPaymentId, ElectronicPaymentSlip slip);

    public void onException(String message);
    public void onCancellationException(String message);

    public void updateDialogMessage(String message);
    public void resetUiTimer();

    public void onTransactionFailedOnService(String message);

    public PaymentTerminal reloadTerminalInSession(PaymentTerminal terminal);
}
