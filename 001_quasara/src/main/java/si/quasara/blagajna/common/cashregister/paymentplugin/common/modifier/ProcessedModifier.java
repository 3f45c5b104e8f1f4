/*
 * Resolves a pending payment as processed. It logs the invoice number, then asks the plugin to
 * move the payment to the plugin's own payment method. The provider's payment id and the slip
 * captured at construction are passed along with it.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;

public class ProcessedModifier implements Modifier {

    private TransitionalPaymentPlugin plugin;

    /**
     * The provider id and slip are fixed for each instance, so every resolved payment needs its
     * own ProcessedModifier.
     */
    private final String providersPaymentId;
    private final ElectronicPaymentSlip paymentSlip;

    public ProcessedModifier(TransitionalPaymentPlugin plugin, String providersPaymentId, ElectronicPaymentSlip paymentSlip) {
        this.plugin = plugin;
        this.providersPaymentId = providersPaymentId;
        this.paymentSlip = paymentSlip;
    }

    @Override
    public void execute(Session session, Invoice invoice, Payment payment) {
        plugin.getLogger().info("Resolving transaction payment status on invoice " + invoice.getNumber() + " as PROCESSED.");
        plugin.updateToPluginPaymentMethod(session, payment, providersPaymentId, paymentSlip);
    }
}
