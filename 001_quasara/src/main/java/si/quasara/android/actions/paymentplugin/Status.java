/*
 * Holds the mutable state of one payment transaction as the status holder sees it: the plugin
 * task, its current state and message, the transaction data and an optional electronic slip. Its
 * creation time is fixed at construction and drives the holder's age-based cleanup. isFinal defers
 * to the transaction state. Data is write-once: once set, it can only be set again to an equal
 * value.
 */
package si.quasara.android.actions.paymentplugin;

import java.util.Date;

import si.quasara.android.TransactionState;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTask;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.common.util.DateUtils;

/**
 * Data Transfer Object for communication between activities and running tasks.
 */
public class Status {

    /**
     * Represents the unknown status. It is the initial status when status for transactionId is still unknown to the holder.
     */
    public static final Status UNKNOWN = new Status(null, TransactionState.UNKNOWN, "", PaymentTransactionData.DUMMY);

    /**
     * Set when the object is built, not when it turns final, so getAgeInMinutes measures total
     * lifetime.
     */
    private Date createdTimestamp = new Date();

    private PaymentPluginTask task;
    private TransactionState transactionState;
    private PaymentTransactionData data;
    private String message;
    private ElectronicPaymentSlip electronicPaymentSlip;

    public Status(PaymentPluginTask task, TransactionState transactionState, String message, PaymentTransactionData data) {
        this.task = task;
        this.transactionState = transactionState;
        this.message = message;
        this.data = data;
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
        // Null is refused outright. With existing data, an equal value is accepted as a no-op and
        // a different one throws, so the data stays fixed after it is first set.
        if (data == null) {
            throw new IllegalStateException("Can not set NULL as data!");
        }
        if (this.data != null) {
            if (!this.data.equals(data)) {
                throw new IllegalStateException("Data can not be altered!");
            }
        } else {
            this.data = data;
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ElectronicPaymentSlip getElectronicPaymentSlip() {
        return electronicPaymentSlip;
    }

    public void setElectronicPaymentSlip(ElectronicPaymentSlip electronicPaymentSlip) {
        this.electronicPaymentSlip = electronicPaymentSlip;
    }

    public boolean isFinal() {
        return transactionState.isFinal();
    }

    /**
     * Compares the creation time with the current time through DateUtils.getMinutesDiff on each
     * call.
     */
    public long getAgeInMinutes() {
        return DateUtils.getMinutesDiff(createdTimestamp, new Date());
    }
}
