/*
 * Fills in the user on order events that have none, taking the user whose party is the order's
 * sales agent party. All users are first loaded into a map keyed by party id. Then each null-user
 * event of an order with a sales agent is updated from that map, and the changes are written at
 * the single commit. main runs the fix on its own after initialising the application.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.database.DbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class FixOrderEventUsers extends AbstractDbFix {

    public final static Logger LOG = Logger.getLogger(DbFix.class);

    public FixOrderEventUsers() {
    }

    @Override
    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            // If several users share one party, the last one returned by the query overwrites the
            // others in the map.
            Map<Long, User> partyIdsToUsersMap = new HashMap<>();
            for (User user : (List<User>) session.createQuery("FROM User").list()) {
                partyIdsToUsersMap.put(user.getParty().getId(), user);
            }

            // Each row pairs the agent party id with one of the order's events, so row[0] is the
            // map key and row[1] is the entity to change.
            Query q = session.createQuery("SELECT o.salesAgentParty.id, oe"
                + "\nFROM SalesOrder o JOIN o.orderEvents oe"
                + "\nWHERE oe.user IS NULL AND o.salesAgentParty IS NOT NULL");

            List<Object[]> rows = q.list();
            LOG.warn("Order events to process: " + rows.size());
            int done = 0, changed = 0;
            for (Object[] row : rows) {
                done++;
                // A running count is written at warn level every 200 rows, at 200, 400 and so on.
                if (done % 200 == 0) {
                    LOG.warn(done + " done, " + changed + " changed");
                }
                Long partyId = (Long) row[0];
                OrderEvent orderEvent = (OrderEvent) row[1];
                if (partyIdsToUsersMap.get(partyId) != null) {
                    // The change is tracked by the session and flushed at commit; no explicit save
                    // is needed.
                    orderEvent.setUser(partyIdsToUsersMap.get(partyId));
                    changed++;
                } else {
                    // An event whose agent party has no user is detached, so the session stops
                    // tracking it for the rest of the run.
                    session.evict(orderEvent);
                }
            }

            tx.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Nastavi uporabnika na dogodkih naročila, kjer je bil dosedaj null (npr pri vnosu naročil z ordermanom)";
    }

    /**
     * Unlike the index fixes, main also initialises the application and does not call System.exit.
     * It passes a null progress callback, which run does not use.
     */
    public static void main(String[] args) {
        try {
            Application.loadProperties();
            Application.setRunning(true);
            Application.initApplication(null);
            FixOrderEventUsers fixOrderEventUsers = new FixOrderEventUsers();
            fixOrderEventUsers.run(null);
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

}
