/*
 * Resolves a pending payment as not processed. It logs the invoice number together with the old
 * sequence and terminal ids, then clears both ids and ends the pending state. Finally it has the
 * plugin switch the payment to the default payment method.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;

public class NotProcessedModifier implements Modifier {

    private final TransitionalPaymentPlugin plugin;

    public NotProcessedModifier(TransitionalPaymentPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void execute(Session session, Invoice invoice, Payment payment) {
        plugin.getLogger().info("Resolving transaction payment status on invoice " + invoice.getNumber()
                + " as NOT PROCESSED (sequence number: " + payment.getElectronicPaymentId()
                + ", TID: " + payment.getPaymentTerminalId() + ")");

        // The ids are cleared only after the log line has been written, so the log still records
        // the values being dropped.
        payment.setPaymentTerminalId(null);
        payment.setElectronicPaymentId(null);
        payment.setPending(false);
        plugin.changeToDefaultPaymentMethod(payment, session);
    }
}
