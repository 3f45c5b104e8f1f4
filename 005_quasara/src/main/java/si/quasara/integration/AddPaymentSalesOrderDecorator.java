package si.quasara.integration;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;

/**
 * Adds payment to an order; each implementation decides whether the invoice is used.
 */
public interface AddPaymentSalesOrderDecorator {
    /**
     * Runs before the invoice is issued; checks here stop the issue by throwing.
     */
    default void performBeforeInvoiceIssued() {
    }

    void addPayment(SalesOrder order, Invoice invoice);
}
