/*
 * Declares how to record and read the state, message, task and transaction data of payment
 * transactions, keyed by internal transaction id.
 */
package si.quasara.android.actions.paymentplugin;

import si.quasara.android.TransactionState;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTask;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;

public interface PaymentStatusHolder {

    Status getStatus(InternalTransactionId identifier);
    void updateStatus(InternalTransactionId identifier, TransactionState status);
    void updateStatus(InternalTransactionId identifier, TransactionState status, String message);
    /**
     * In PaymentStatusHolderImpl, this is the only overload that creates a new entry; the other
     * updateStatus overloads delegate to it with a null task and null data.
     */
    void updateStatus(PaymentPluginTask task, InternalTransactionId identifier, TransactionState transactionState,
                      String message, PaymentTransactionData transactionData);

    String getStatusMessage(InternalTransactionId identifier);
}
