/*
 * Applies a Modifier's change to a task's payment inside a session and a nested transaction, then
 * saves the payment. It broadcasts a pending-status event for the related order when one can be
 * found, then marks the task resolved. The payment is first passed through
 * HibernateUtils.loadInSession, and that result is what the modifier changes and saves.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.common;

import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.paymentplugin.common.modifier.Modifier;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.SessionSafeOperation;
import si.quasara.common.hibernate.TransactionSafeOperation;

public class PaymentStatusResolver {

    public void resolve(final ResolvablePaymentPluginTask task, final Modifier modifier) {
        resolve(task, modifier, null);
    }

    public void resolve(final ResolvablePaymentPluginTask task, final Modifier modifier, Session session) {

        new SessionSafeOperation<Void>(){
            @Override
            protected Void performOperation(Session session) {

                // From here on, the modifier and save work on this loaded instance, not on the
                // task's own payment object.
                final Payment payment = HibernateUtils.loadInSession(session, task.getPayment());

                return new TransactionSafeOperation<Void>(){
                    @Override
                    protected Void performOperation(Session session) {
                        // The invoice is taken from the task as is; only the payment goes through
                        // loadInSession.
                        Invoice invoice = task.getInvoice();
                        // The order id is looked up before the modifier runs, so it reflects the
                        // payment's order as it was before the change.
                        Long orderId = tryToObtainOrderId(session);

                        modifier.execute(session, invoice, payment);

                        payment.save(session);

                        if (orderId != null) {
                            BroadcastingSystem.getInstance().sendEvent(session, BroadcastEventType.PAYMENT_PENDING_STATUS_CHANGED, orderId);
                        }

                        return null;
                    }

                    // Takes the order from the payment if it has one; otherwise it loads the
                    // invoice by the task's invoice id and uses that invoice's order. Any
                    // exception here, or a missing invoice, yields null, which only skips the
                    // broadcast.
                    private Long tryToObtainOrderId(Session session) {
                        try {
                            if (payment.getOrder() == null) {
                                Invoice invoice = InvoiceDAO.getInstance(session).findById(task.getInvoiceId(), false);
                                if (invoice != null) {
                                    return invoice.getOrder().getId();
                                } else {
                                    return null;
                                }
                            } else {
                                return payment.getOrder().getId();
                            }

                        } catch (Exception ex) {
                            return null;
                        }
                    }
                }.execute(session);
            }

        }.execute(session);

        // setResolved is reached only after both operations have returned.
        task.setResolved();
    }

}
