/*
 * Hands an issued invoice and its transitional payment to the payment plugin. The plugin's
 * internal transaction id and Android plugin type are returned in the response attributes.
 */
package si.quasara.android.actions;

import java.util.Map;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;

public class PaymentPluginTransactionHandler {
	
	private TransitionalPaymentPlugin paymentPlugin;

	public PaymentPluginTransactionHandler(TransitionalPaymentPlugin paymentPlugin) {
		this.paymentPlugin = paymentPlugin;
	}

	public void handle(Payment pluginTransitionalPayment, Invoice invoice, Map<String, String> attributes) {
		InternalTransactionId internalTransactionId = paymentPlugin.handleAndroidTransactionAction(invoice, pluginTransitionalPayment);
		attributes.put("internalTransactionId", internalTransactionId.toString());
		// The plugin type is sent by its enum constant name.
		attributes.put("pluginType", paymentPlugin.getAndroidPluginType().name());
	}

}
