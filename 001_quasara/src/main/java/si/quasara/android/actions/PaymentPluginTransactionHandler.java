/*
 * Starts a payment transaction through a transitional payment plugin for an Android request and
 * reports the results through a shared attributes map. The plugin returns an internal transaction
 * id and its plugin type. For Adyen, the current workstation's first payment terminal decides how
 * long the cancel button stays disabled.
 */
package si.quasara.android.actions;

import java.util.Iterator;
import java.util.Map;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentPluginType;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.AdyenPlugin;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;

public class PaymentPluginTransactionHandler {

    private TransitionalPaymentPlugin paymentPlugin;

    public PaymentPluginTransactionHandler(TransitionalPaymentPlugin paymentPlugin) {
        this.paymentPlugin = paymentPlugin;
    }

    /**
     * Fills three keys: the transaction id as text, the plugin type's enum name, and the timeout
     * in seconds. The timeout is "0" for any plugin type other than ADYEN.
     */
    public void handle(Payment pluginTransitionalPayment, Invoice invoice, Map<String, String> attributes, boolean isAlterPayment) {
        InternalTransactionId internalTransactionId = paymentPlugin.handleAndroidTransactionAction(invoice, pluginTransitionalPayment, isAlterPayment);
        attributes.put("internalTransactionId", internalTransactionId.toString());
        PaymentPluginType pluginType = paymentPlugin.getAndroidPluginType();
        attributes.put("pluginType", pluginType.name());
        attributes.put("cancelButtonDisabledTimeout", String.valueOf(pluginType == PaymentPluginType.ADYEN ? AdyenPlugin.getCancelButtonDisabledTimeoutSeconds(getTerminalId()) : 0));
    }

    /**
     * Returns the terminal id of the first payment terminal the current workstation's collection
     * yields, or null when the workstation has none.
     */
    private String getTerminalId() {
        Workstation workstation = Workstation.currentWorkstation();
        Iterator iterator = workstation.getPaymentTerminals().iterator();

        if (iterator.hasNext()) {
            PaymentTerminal paymentTerminal = (PaymentTerminal) iterator.next();
            return paymentTerminal.getTerminalId();
        }
        return null;
    }
}
