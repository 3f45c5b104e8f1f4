/*
 * For each payment linked to an invoice but not to an order, records an AmendPaymentEvent on the
 * invoice's order and then unlinks the payment from both. All payments are handled in one
 * transaction.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.event.AmendPaymentEvent;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class FixPaymentsWithInvoiceAndNoOrder extends AbstractDbFix {

    @Override
    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            List<Payment> payments = session.createQuery("SELECT p FROM Payment p WHERE p.order IS NULL AND p.invoice IS NOT NULL").list();
            for (Payment payment : payments) {
                // The event has to be built before setInvoice(null), because the order is reached
                // only through the payment's invoice.
                AmendPaymentEvent event = new AmendPaymentEvent(payment.getInvoice().getOrder(), payment, null);
                payment.setInvoice(null);
                payment.setOrder(null);
                // The event and the changed payment are saved into the same session and written
                // together at the commit.
                event.save(session);
                payment.save(session);
            }
            tx.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Odstrani plačila, ki so vezana na račun, ne pa tudi na naročilo";
    }

}
