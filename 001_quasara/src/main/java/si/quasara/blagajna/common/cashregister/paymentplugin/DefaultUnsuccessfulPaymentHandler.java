/*
 * Swaps a plugin payment on an invoice's order for a payment made with another method, inside a
 * single Hibernate transaction and under the system user. handle reloads the invoice into the
 * caller's session and picks the replacement method through determinePaymentMethod and
 * findPreviousPaymentMethod. It then passes the result to alterPaymentMethod, which replaces the
 * plugin payment, clears its pending flag and saves the payment, order and invoice before the
 * commit.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.AmendPaymentEvent;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;

public class DefaultUnsuccessfulPaymentHandler implements UnsuccessfulPaymentHandler {
    private static final Logger LOG = Logger.getLogger(DefaultUnsuccessfulPaymentHandler.class);
    /**
     * Used only to recognise which of the order's payments belongs to this plugin.
     */
    private PaymentPlugin plugin;

    public DefaultUnsuccessfulPaymentHandler(PaymentPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void handle(Session session, Invoice invoice, PaymentMethod defaultPaymentMethod) {
        Transaction tx = session.beginTransaction();
        // Reloading binds the invoice to this session, so its order and events can be read and
        // saved within the transaction just begun.
        Invoice myInvoice = HibernateUtils.loadInSession(session, invoice);
        User user = User.getMgSystemUser(session);
        alterPaymentMethod(session, myInvoice, determinePaymentMethod(myInvoice, defaultPaymentMethod), user);
        tx.commit();
        LOG.info("Payment changed to default payment method. Invoice = " + myInvoice.getNumber());
    }

    /**
     * A method found in the order's amend history takes priority, and the supplied default is
     * returned only when the search yields null.
     */
    private PaymentMethod determinePaymentMethod(Invoice myInvoice, PaymentMethod defaultPaymentMethod) {
        PaymentMethod previousPaymentMethod = findPreviousPaymentMethod(myInvoice);
        return previousPaymentMethod == null ? defaultPaymentMethod : previousPaymentMethod;
    }

    /**
     * The events are sorted by their natural order and then reversed before being scanned.
     */
    private PaymentMethod findPreviousPaymentMethod(Invoice myInvoice) {
        List<OrderEvent> events = new ArrayList<OrderEvent>(myInvoice.getOrder().getEvents());
        Collections.sort(events);
        Collections.reverse(events);
        int amendPaymentEventsCount = 0;
        for (OrderEvent event : events) {
            if (event instanceof AmendPaymentEvent) {
                Payment newPayment = ((AmendPaymentEvent) event).getNewPayment();
                // The first AmendPaymentEvent in the scan is always skipped, even when it has a
                // new payment. Each later one counts, so with A1(X), A2(null), A3(Y) A1 is
                // skipped, A2 is passed over and Y's method is returned.
                if (amendPaymentEventsCount > 0
                        && newPayment != null) {
                    return newPayment.getPaymentMethod();
                }
                amendPaymentEventsCount++;
            }
        }

        return null;
    }

    /**
     * Precondition: the order must hold a payment the plugin recognises, because its paid amount
     * sets the amount of the new payment.
     */
    public void alterPaymentMethod(Session session, Invoice invoice, PaymentMethod paymentMethod, User user) {
        SalesOrder order = (SalesOrder) session.load(SalesOrder.class, invoice.getOrder().getId());
        Payment currentPayment = plugin.findPluginPayment(order.getPayments());
        AcceptedPayment newPayment = order.createPayment(
                paymentMethod,
                currentPayment.getMoneyPaidInOrderCurrency(),
                invoice,
                user
        );
        // The old payment is cleared of pending and saved only after the replacement is in place,
        // and the invoice is saved last.
        order.replacePayment(currentPayment, newPayment, session, true, user);
        currentPayment.setPending(false);
        currentPayment.save(session);
        order.save(session);
        invoice.save(session, true);
    }
}
