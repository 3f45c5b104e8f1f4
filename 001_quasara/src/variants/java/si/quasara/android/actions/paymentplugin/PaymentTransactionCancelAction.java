/*
 * Asks the plugin task stored for a transaction to cancel it and returns the task's boolean result
 * to the client under the successfully key.
 */
package si.quasara.android.actions.paymentplugin;

import java.util.Map;

import si.quasara.android.actions.AndroidServiceAction;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTask;

public class PaymentTransactionCancelAction extends AndroidServiceAction {

    private final Map<String, String> attributes;
    private InternalTransactionId internalTransactionId;

    public PaymentTransactionCancelAction(InternalTransactionId internalTransactionId, Map<String, String> attributes) {
        this.internalTransactionId = internalTransactionId;
        this.attributes = attributes;
    }

    @Override
    public void execute() {
        Status status = PaymentStatusHolderImpl.getInstance().getStatus(internalTransactionId);
        PaymentPluginTask task = status.getTask();
        boolean successfully = task.cancel();
        // The result is sent as the text true or false.
        attributes.put("successfully", String.valueOf(successfully));
    }
}
