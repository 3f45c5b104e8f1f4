/*
 * Loads the mismatched accepted payments as managed entities in one ordinary session and
 * transaction and changes them in place. No explicit save is made: the session writes the new
 * returned amounts when the transaction commits, so all rows succeed or none are written.
 */
package si.quasara.blagajna.common.util.dbfixes;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.database.DbFix;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Recomputes the returned money of {@link AcceptedPayment}s whose received amount minus returned amount does not
 * match the amount paid in the order currency. When nothing was overpaid, the returned money is cleared.
 */
public class FixAcceptedPaymentMoneyReturned extends AbstractDbFix {
    public static final Logger LOG = Logger.getLogger(DbFix.class);
    @Override
    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            org.hibernate.Transaction tx = session.beginTransaction();
            Query q = session.createQuery("FROM AcceptedPayment ape\n" +
                    "WHERE ape.moneyReturned IS NOT NULL AND ape.moneyReceivedOrPaid.currency = ape.moneyReturned.currency AND\n" +
                    "ape.moneyPaidInOrderCurrency.currency = ape.moneyReceivedOrPaid.currency AND\n" +
                    "round(ape.moneyReceivedOrPaid.amount - ape.moneyReturned.amount, 2) <> round(ape.moneyPaidInOrderCurrency.amount, 2)");
            int done = 0;
            // The whole result list is loaded at once; a running count is logged at warn level
            // every 50 payments.
            for (Object o : q.list()) {
                AcceptedPayment acceptedPayment = (AcceptedPayment) o;
                done++;
                if (done % 50 == 0) {
                    LOG.warn(done + " done");
                }
                // Example: received 20.00, paid 17.50 and returned 3.00 give 17.00, not 17.50, so
                // the row is selected and returned becomes 2.50. When received is equal to or
                // below paid, the returned money is cleared.
                if (acceptedPayment.getMoneyReceivedOrPaid().compareTo(acceptedPayment.getMoneyPaidInOrderCurrency()) > 0) {
                    acceptedPayment.setMoneyReturned(acceptedPayment.getMoneyReceivedOrPaid().subtract(
                            acceptedPayment.getMoneyPaidInOrderCurrency()));
                } else {
                    acceptedPayment.setMoneyReturned(null);
                }
            }
            // Changes reach the database only here; a failure before this point skips the commit,
            // and the finally block closes the session.
            tx.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Popravi vračila plačil, kjer se ne ujemajo z zneskom plačil";
    }
}
