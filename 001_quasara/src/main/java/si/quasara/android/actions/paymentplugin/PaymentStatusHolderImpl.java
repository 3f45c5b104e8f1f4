/*
 * Keeps one process-wide map from internal transaction id to Status. Running payment tasks write
 * it through updateStatus, and service actions read it through getStatus and getStatusMessage. An
 * id's first update must use an overload that takes the task, because the short overloads reject
 * ids not yet stored. Later updates change that same Status object in place. A single-thread
 * scheduler, started when the singleton is built, sweeps out old finished entries every hour.
 */
package si.quasara.android.actions.paymentplugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import si.quasara.android.TransactionState;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTask;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;

/**
 * Holder for the communication between activities and running tasks.
 */
public class PaymentStatusHolderImpl implements PaymentStatusHolder {

    private static PaymentStatusHolderImpl instance;
    /**
     * Synchronized wrapper for concurrent task and request threads; iterating it still needs a
     * lock on the map itself.
     */
    private Map<InternalTransactionId, Status> statuses = Collections.synchronizedMap(new HashMap<InternalTransactionId, Status>());

    private PaymentStatusHolderImpl() {
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        // The sweep first runs 60 minutes after construction and then every 60 minutes.
        executorService.scheduleAtFixedRate(new PaymentStatusGarbageCollector(), 60L, 60L, TimeUnit.MINUTES);
    }

    public static synchronized PaymentStatusHolderImpl getInstance() {
        if (instance == null) {
            instance = new PaymentStatusHolderImpl();
        }
        return instance;
    }

    @Override
    public Status getStatus(InternalTransactionId identifier) {
        if (statuses.containsKey(identifier)) {
            return statuses.get(identifier);
        }
        // Unknown ids get the shared UNKNOWN constant instead of null.
        return Status.UNKNOWN;
    }

    @Override
    public void updateStatus(InternalTransactionId identifier, TransactionState status) {
        updateStatus(identifier, status, "");
    }

    @Override
    public void updateStatus(InternalTransactionId identifier, TransactionState status, String message) {
        // Stops the short overloads from creating an entry without a task; DUMMY passes here and
        // is then ignored by the full overload.
        if (!statuses.containsKey(identifier) && identifier != InternalTransactionId.DUMMY) {
            throw new IllegalStateException("Call updateStatus() with task parameter first!");
        }
        updateStatus(null, identifier, status, message, null);
    }

    @Override
    public void updateStatus(PaymentPluginTask task,
                             InternalTransactionId identifier,
                             TransactionState transactionState,
                             String message,
                             PaymentTransactionData data) {
        updateStatus(task, identifier, transactionState, message, data, null);
    }

    @Override
    public void updateStatus(PaymentPluginTask task,
                             InternalTransactionId identifier,
                             TransactionState transactionState,
                             String message,
                             PaymentTransactionData data,
                             ElectronicPaymentSlip electronicPaymentSlip) {
        // DUMMY ids are never stored, so updates for them are silent no-ops.
        if (identifier == InternalTransactionId.DUMMY) {
            return;
        }
        if (!statuses.containsKey(identifier)) {
            // it is the first time the method was called for the transactionId
            Status status = new Status(task, transactionState, message, data);
            status.setElectronicPaymentSlip(electronicPaymentSlip);
            statuses.put(identifier, status);
        } else {
            Status status = statuses.get(identifier);
            status.setTransactionState(transactionState);
            status.setMessage(message);
            // Skipped when null because Status.setData throws on null and on data that differs
            // from what is already stored.
            if (data != null) {
                status.setData(data);
            }
            // Set even when null, so an update without a slip clears one stored earlier.
            status.setElectronicPaymentSlip(electronicPaymentSlip);
        }
    }

    @Override
    public String getStatusMessage(InternalTransactionId identifier) {
        if (statuses.containsKey(identifier)) {
            return statuses.get(identifier).getMessage();
        }
        return "Unknown status";
    }


    private class PaymentStatusGarbageCollector implements Runnable {

        private static final long COLLECT_AFTER_MINUTES = 60L;

        @Override
        public void run() {
            synchronized (statuses) {
                Iterator<InternalTransactionId> iterator = statuses.keySet().iterator();
                while (iterator.hasNext()) {
                    InternalTransactionId internalTransactionId = iterator.next();
                    Status status = statuses.get(internalTransactionId);
                    // Age counts from Status creation and must exceed 60 minutes, so a final entry
                    // exactly 60 minutes old waits for the next sweep.
                    if (status.isFinal() && status.getAgeInMinutes() > COLLECT_AFTER_MINUTES) {
                        iterator.remove();
                    }
                }
            }
        }
    }

}
