package si.quasara.integration;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;

/**
 * Adds payment to an order; each implementation decides whether the invoice is used.
 */
public interface AddPaymentSalesOrderDecorator {
    void addPayment(SalesOrder order, Invoice invoice);
}
