/*
 * Fallback applied when an electronic payment fails or is never confirmed. Inside one transaction
 * it reloads the invoice, picks a replacement payment method, and swaps the order's plugin payment
 * for a new payment of the same amount under the system user. The replacement is the method set
 * before the latest payment amendment, or the supplied default when no such amendment is found.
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

    private PaymentPlugin plugin;

    public DefaultUnsuccessfulPaymentHandler(PaymentPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void handle(Session session, Invoice invoice, PaymentMethod defaultPaymentMethod) {
        // The commit is reached only if every step before it returns normally.
        Transaction tx = session.beginTransaction();
        Invoice myInvoice = (Invoice) HibernateUtils.loadInSession(session, invoice);
        User user = User.getMgSystemUser(session);
        alterPaymentMethod(session, myInvoice, determinePaymentMethod(myInvoice, defaultPaymentMethod), user);
        tx.commit();
        LOG.info("Payment changed to default payment method. Invoice = " + myInvoice.getNumber());
    }

    private PaymentMethod determinePaymentMethod(Invoice myInvoice, PaymentMethod defaultPaymentMethod) {
        PaymentMethod previousPaymentMethod = findPreviousPaymentMethod(myInvoice);
        return previousPaymentMethod == null ? defaultPaymentMethod : previousPaymentMethod;
    }

    /**
     * Events are sorted by their natural ordering and walked from the end. The first amendment met
     * is skipped, and the first later one with a new payment supplies the method. Example:
     * amendments A1, A2, A3 in sorted order are visited A3, A2, A1, so A2's new payment method is
     * returned, or A1's if A2 has none.
     */
    private PaymentMethod findPreviousPaymentMethod(Invoice myInvoice) {
        List<OrderEvent> events = new ArrayList<OrderEvent>(myInvoice.getOrder().getEvents());
        Collections.sort(events);
        Collections.reverse(events);
        int amendPaymentEventsCount = 0;
        for (OrderEvent event : events) {
            if (event instanceof AmendPaymentEvent) {
                Payment newPayment = ((AmendPaymentEvent) event).getNewPayment();
                if (amendPaymentEventsCount > 0 && newPayment != null) {
                    return newPayment.getPaymentMethod();
                }
                amendPaymentEventsCount++;
            }
        }
        return null;
    }


    /**
     * The order is loaded by ID in this session, and the plugin payment must be among its payments
     * or findPluginPayment throws. Its amount in order currency carries over to the new payment,
     * and the old one is marked not pending. Clearing the invoice's electronic payment ID makes
     * the task runner skip it later.
     */
    public void alterPaymentMethod(Session session, Invoice invoice, PaymentMethod paymentMethod, User user){
        SalesOrder order = (SalesOrder) session.load(SalesOrder.class, invoice.getOrder().getId());
        Payment currentPayment = plugin.findPluginPayment(order.getPayments());
        AcceptedPayment newPayment = order.createPayment(paymentMethod, currentPayment.getMoneyPaidInOrderCurrency(), invoice, user);
        order.replacePayment(currentPayment, newPayment, session, true, user);
        currentPayment.setPending(false);
        currentPayment.save(session);
        order.save(session);
        invoice.setElectronicPaymentId(null);
        invoice.save(session, true);
    }
}
