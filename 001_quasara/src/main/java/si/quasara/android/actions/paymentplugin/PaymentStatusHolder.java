/*
 * Declares how the state of each running payment transaction is recorded and read, keyed by
 * internal transaction id. State and message can be updated on their own. The longer updateStatus
 * overloads also pass the plugin task, the transaction data and an electronic slip.
 */
package si.quasara.android.actions.paymentplugin;

import si.quasara.android.TransactionState;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTask;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;

/**
 * Interface for holding the statuses of all running transactions.
 */
public interface PaymentStatusHolder {
    Status getStatus(InternalTransactionId transactionId);

    void updateStatus(InternalTransactionId transactionId, TransactionState transactionState);

    void updateStatus(InternalTransactionId transactionId, TransactionState transactionState, String message);

    void updateStatus(PaymentPluginTask task,
                      InternalTransactionId transactionId,
                      TransactionState transactionState,
                      String message,
                      PaymentTransactionData data);

    void updateStatus(PaymentPluginTask task,
                      InternalTransactionId transactionId,
                      TransactionState transactionState,
                      String message,
                      PaymentTransactionData data,
                      ElectronicPaymentSlip electronicPaymentSlip);

    /**
     * Returns only the message text of the status, for callers that need nothing else.
     */
    String getStatusMessage(InternalTransactionId transactionId);
}
