/*
 * Looks up a transaction's status in the shared holder and asks its plugin task to print the
 * stored electronic slip. Any failure is wrapped in a UserException that names the internal id.
 */
package si.quasara.android.actions.paymentplugin;

import java.io.IOException;
import java.util.Map;

import si.quasara.android.actions.AndroidServiceAction;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTask;
import si.quasara.common.UserException;

/**
 * Prints payment slip for given payment plugin and transaction ID
 **/
public class PrintSlipAction extends AndroidServiceAction {
    private final Map<String, String> attributes;
    private InternalTransactionId internalTransactionId;

    public PrintSlipAction(InternalTransactionId internalTransactionId,
                           Map<String, String> attributes) {
        this.internalTransactionId = internalTransactionId;
        this.attributes = attributes;
    }

    @Override
    public void execute() throws IOException {
        try {
            Status status = PaymentStatusHolderImpl.getInstance().getStatus(internalTransactionId);
            // Status does not override equals, so this is an identity check against the UNKNOWN
            // constant; an unknown id prints nothing and returns normally.
            if (!status.equals(Status.UNKNOWN)) {
                PaymentPluginTask task = status.getTask();
                task.printSlip(status.getElectronicPaymentSlip());
            }
        } catch (Exception e) {
            throw new UserException(e, "Error printing slip for transaction with internal id " + internalTransactionId);
        }
    }
}
