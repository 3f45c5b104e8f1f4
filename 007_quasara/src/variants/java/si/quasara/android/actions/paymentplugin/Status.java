/*
 * A mutable record of one payment transaction: its plugin task, transaction state, message and
 * transaction data. The state and message may change freely, while the data can be set only while
 * it is still null.
 */
package si.quasara.android.actions.paymentplugin;

import si.quasara.android.TransactionState;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTask;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;

public class Status {

    private PaymentPluginTask task;

    private TransactionState transactionState;
    private PaymentTransactionData data;
    private String message;

    /**
     * The shared fallback for unknown ids has a null task and DUMMY data, so calling setData on it
     * would throw.
     */
    public static final Status UNKNOWN = new Status(null, TransactionState.UNKNOWN, "", PaymentTransactionData.DUMMY);

    public Status(PaymentPluginTask task, TransactionState transactionState, String message,
                  PaymentTransactionData paymentTransactionData) {
        this.task = task;
        this.transactionState = transactionState;
        this.message = message;
        this.data = paymentTransactionData;
    }

    public TransactionState getTransactionState() {
        return transactionState;
    }

    public String getMessage() {
        return message;
    }

    public PaymentTransactionData getData() {
        return data;
    }

    public PaymentPluginTask getTask() {
        return task;
    }

    public void setTransactionState(TransactionState transactionState) {
        this.transactionState = transactionState;
    }

    public void setData(PaymentTransactionData data) {
        // Example: a status created with null data accepts one setData call. A second call, or any
        // call on a status constructed with data, throws IllegalStateException.
        if (this.data != null)
            throw new IllegalStateException("Data can not be altered!");
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
