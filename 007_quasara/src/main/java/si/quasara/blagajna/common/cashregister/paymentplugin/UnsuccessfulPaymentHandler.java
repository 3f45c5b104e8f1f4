/*
 * Handles an invoice whose payment did not succeed, given the Hibernate session, the invoice and a
 * payment method.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.sale.data.PaymentMethod;

public interface UnsuccessfulPaymentHandler {
    void handle(Session session, Invoice invoice, PaymentMethod pendingMethod);
}
