/*
 * Closes an invoice by sending its lines as revenue items followed by payment items; the header
 * values come from the invoice and no guest is attached.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;

@SuppressWarnings("WeakerAccess")
public class CloseInvoice extends Close {

    private Invoice invoice;
    private SalesOrder order;

    /**
     * Both arguments are kept as given and are only read later, when the request XML is built.
     */
    CloseInvoice(@NotNull Invoice invoice, @NotNull SalesOrder order) {
        this.invoice = invoice;
        this.order = order;
    }

    @Override
    Date getCreationTimestamp() {
        return invoice.getTimestamp();
    }

    @Override
    String getDocumentNumber() {
        return invoice.getNumber().getFullNumber();
    }

    @Override
    String getItems() {
        // Payments are read from the invoice's own order, while getOrder returns the order passed
        // to the constructor.
        return getRevenueItems(invoice.getOrderLines()) + getPaymentItems(invoice.getOrder().getPayments());
    }

    @Override
    ProtelReservation getGuest() {
        return null;
    }

    @Override
    Order getOrder() {
        return order;
    }
}
