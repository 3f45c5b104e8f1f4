/*
 * Copies the current status of one payment transaction, as strings, into the attributes map given
 * to the constructor. The status comes from the shared status holder. The transactionState and
 * message keys are always written. The token, start timestamp, gross total, timeout, cancellable
 * and print flags are added only when real transaction data is present.
 */
package si.quasara.android.actions.paymentplugin;

import java.util.Map;

import si.quasara.android.actions.AndroidServiceAction;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;

public class PaymentTransactionStatusAction extends AndroidServiceAction {

    private final Map<String, String> attributes;
    private InternalTransactionId internalTransactionId;

    public PaymentTransactionStatusAction(InternalTransactionId transactionId, Map<String, String> attributes) {
        internalTransactionId = transactionId;
        this.attributes = attributes;
    }



    @Override
    public void execute() {
        // Unknown ids yield Status.UNKNOWN, whose data is DUMMY, so only state UNKNOWN and an
        // empty message get written.
        Status status = PaymentStatusHolderImpl.getInstance().getStatus(internalTransactionId);

        attributes.put("transactionState", status.getTransactionState().name());
        attributes.put("message", status.getMessage());

        PaymentTransactionData data = status.getData();
        // Both null data and the DUMMY data object, compared by reference, skip the detailed keys.
        if (data != null && data != PaymentTransactionData.DUMMY) {
            attributes.put("tokenValue", data.getTokenValue());
            attributes.put("transactionTimestamp", String.valueOf(data.getTransactionStartTimestamp().getTime()));
            attributes.put("grossTotal", String.valueOf(data.getAmount().getAmount()));

            attributes.put("timeoutSeconds", String.valueOf(data.getTimeoutSeconds()));
            attributes.put("cancellable", String.valueOf(data.isCancellable()));
            attributes.put("shouldPrintSlip", String.valueOf(data.isShouldPrintSlip()));
            attributes.put("shouldPrintToken", String.valueOf(data.isShouldPrintToken()));
        }
    }
}
