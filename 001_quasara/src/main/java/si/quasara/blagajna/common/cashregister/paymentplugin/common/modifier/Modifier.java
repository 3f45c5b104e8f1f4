/*
 * Contract for one way of resolving a pending payment: execute changes the payment using the
 * session and the invoice it belongs to.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;

public interface Modifier {

    void execute(Session session, Invoice invoice, Payment payment);
}
