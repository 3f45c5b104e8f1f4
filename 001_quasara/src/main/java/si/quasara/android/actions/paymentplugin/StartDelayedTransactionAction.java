/*
 * Hands an internal transaction id to the plugin's delayed-task executor so that a transaction
 * waiting on an outside step can proceed. Only ADYEN is handled, and any other plugin type ends in
 * a UserException naming that type.
 */
package si.quasara.android.actions.paymentplugin;

import java.util.Map;

import si.quasara.android.actions.AndroidServiceAction;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.AdyenDelayedTaskExecutor;
import si.quasara.common.UserException;

/**
 * Starts a transaction that is delayed/waiting for something to happen in order to be able to finish
 * <p>
 * Supported plugins:
 * <ul>
 * <li>{@link PaymentPluginType#ADYEN}</li>
 * </ul>
 */
public class StartDelayedTransactionAction extends AndroidServiceAction {
    private final Map<String, String> attributes;
    private PaymentPluginType paymentPluginType;
    private InternalTransactionId internalTransactionId;

    public StartDelayedTransactionAction(Map<String, String> attributes, PaymentPluginType paymentPluginType, InternalTransactionId internalTransactionId) {
        this.paymentPluginType = paymentPluginType;
        this.internalTransactionId = internalTransactionId;
        this.attributes = attributes;
    }

    @Override
    public void execute() {
        switch (paymentPluginType) {
            case ADYEN:
                // Execution is delegated entirely to the Adyen executor singleton; the attributes
                // map is not written here, so the response carries no result fields.
                AdyenDelayedTaskExecutor.getInstance().executeTask(internalTransactionId);
                break;
            default:
                throw new UserException("Delayed task execution not implemented for payment plugin type " + paymentPluginType);
        }
    }

}
