/*
 * A lazily created singleton keeps one Status per internal transaction id in a synchronized map.
 * The full updateStatus overload creates an entry with its task on the first call. After that it
 * only changes the state and message, and adds data once. The shorter overloads require that entry
 * to exist already. Reads fall back to Status.UNKNOWN or a fixed message for unknown ids, and the
 * DUMMY id is never stored.
 */
package si.quasara.android.actions.paymentplugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import si.quasara.android.TransactionState;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTask;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;

public class PaymentStatusHolderImpl implements PaymentStatusHolder {

    private static PaymentStatusHolderImpl instance;
    private Map<InternalTransactionId, Status> statuses;

    private PaymentStatusHolderImpl() {
        statuses = Collections.synchronizedMap(new HashMap<>());
    }

    public static synchronized PaymentStatusHolderImpl getInstance() {
        if (instance == null)
            instance = new PaymentStatusHolderImpl();
        return instance;
    }


    @Override
    public Status getStatus(InternalTransactionId identifier) {
        // Unrecorded ids return the shared UNKNOWN instance rather than null.
        if (statuses.containsKey(identifier))
            return statuses.get(identifier);
        return Status.UNKNOWN;
    }

    @Override
    public void updateStatus(InternalTransactionId identifier, TransactionState status) {
        updateStatus(identifier, status, "");
    }

    @Override
    public void updateStatus(InternalTransactionId identifier, TransactionState status, String message) {
        // An entry must already exist, so the overload with a task has to run first for each id.
        // DUMMY, compared by reference, is exempt and is then ignored further down.
        if (!statuses.containsKey(identifier) && identifier != InternalTransactionId.DUMMY)
            throw new IllegalStateException("Call updateStatus() with task parameter first!");
        updateStatus(null, identifier, status, message, null);
    }

    @Override
    public void updateStatus(PaymentPluginTask task, InternalTransactionId identifier, TransactionState status,
                             String message, PaymentTransactionData paymentTransactionData) {
        // DUMMY ids are dropped here, so getStatus for them returns UNKNOWN.
        if (identifier == InternalTransactionId.DUMMY)
            return ;
        if (!statuses.containsKey(identifier))
            statuses.put(identifier, new Status(task, status, message, paymentTransactionData));
        else {
            // On update, the task from the first call is kept and the state and message are
            // overwritten. Data is passed on only when non-null, and Status accepts it only if
            // none was set before.
            Status stat = statuses.get(identifier);
            stat.setTransactionState(status);
            stat.setMessage(message);
            if (paymentTransactionData != null)
                stat.setData(paymentTransactionData);
        }
    }

    @Override
    public String getStatusMessage(InternalTransactionId identifier) {
        if (statuses.containsKey(identifier))
            return statuses.get(identifier).getMessage();
        // Fixed text for ids that were never recorded, matching the UNKNOWN fallback of getStatus.
        return "Unknown status";
    }

}
