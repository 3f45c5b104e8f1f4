/*
 * Cancels a payment plugin task by internal transaction id. It looks up the status that the shared
 * status holder keeps for that id and calls cancel on the task stored in it.
 */
package si.quasara.android.actions.paymentplugin;

import java.util.Map;

import si.quasara.android.actions.AndroidServiceAction;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTask;

/* cancel payment transaction */
public class PaymentTransactionCancelAction extends AndroidServiceAction {

    private final Map<String, String> attributes;
    private InternalTransactionId internalTransactionId;

    public PaymentTransactionCancelAction(InternalTransactionId transactionId, Map<String, String> attributes) {
        internalTransactionId = transactionId;
        this.attributes = attributes;
    }

    @Override
    public void execute() {
        // A task is only stored when the entry was first created through the updateStatus overload
        // that takes a task.
        Status status = PaymentStatusHolderImpl.getInstance().getStatus(internalTransactionId);
        PaymentPluginTask task = status.getTask();

        task.cancel();

    }
}
