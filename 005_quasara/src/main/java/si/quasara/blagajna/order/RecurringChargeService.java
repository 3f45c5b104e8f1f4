/*
 * Runs every recurring charge whose target order is initializing or open, in one session and one
 * transaction that is committed after all charges have run. Each charge receives the session to do
 * its own work. The session is closed even when a charge throws, and the commit is then not
 * reached.
 */
package si.quasara.blagajna.order;

import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.RecurringCharge;
import si.quasara.common.hibernate.HibernateUtils;

public class RecurringChargeService {

    public void run() {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            List<RecurringCharge> list = session.createQuery("SELECT rc FROM RecurringCharge rc JOIN rc.targetOrder o"
                    + " WHERE o.status IN (:openStatuses)")
                    .setParameterList("openStatuses", Arrays.asList(OrderStatus.INITIALIZING, OrderStatus.OPEN))
                    .list();
            for (RecurringCharge recurringCharge : list) {
                recurringCharge.runAsNecessarySinceLastRun(session);
            }
            tx.commit();
        } finally {
            session.close();
        }
    }

}
