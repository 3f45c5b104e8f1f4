/*
 * Shared base for resolutions where the payment outcome cannot be confirmed. A subclass supplies
 * only the status label used in the log line.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;

public abstract class UnknownStatusModifier implements Modifier {

    private String status;
    private TransitionalPaymentPlugin plugin;

    public UnknownStatusModifier(String status, TransitionalPaymentPlugin plugin) {
        this.status = status;
        this.plugin = plugin;
    }

    @Override
    public void execute(Session session, Invoice invoice, Payment payment) {
        plugin.getLogger().info("Resolving transaction payment status on invoice " + invoice.getNumber()
                + " as " + status + " (payment transaction id: " + payment.getElectronicPaymentId()
                + ", TID: " + payment.getPaymentTerminalId() + ")");

        // Unlike NotProcessedModifier, this switches the payment method before clearing the
        // terminal and transaction ids and the pending flag, so the plugin call still sees those
        // ids.
        plugin.changeToStatusUnknownPaymentMethod(payment, session);
        payment.setPaymentTerminalId(null);
        payment.setElectronicPaymentId(null);
        payment.setPending(false);
    }
}
