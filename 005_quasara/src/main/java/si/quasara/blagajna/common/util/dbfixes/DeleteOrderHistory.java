/*
 * Bulk-deletes all stored order amend events and then the cancel, close and open lifecycle events,
 * one entity type at a time, through a stateless session that is closed once the loops end or
 * fail. Each type gets its own transaction, so types deleted before a failure stay deleted. A main
 * method loads application properties and runs the fix without a progress callback.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.StatelessSession;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.order.data.event.AmendCommentEvent;
import si.quasara.blagajna.order.data.event.AmendDescriptionEvent;
import si.quasara.blagajna.order.data.event.AmendOrderLineEvent;
import si.quasara.blagajna.order.data.event.AmendPartySummaryEvent;
import si.quasara.blagajna.order.data.event.AmendPaymentEvent;
import si.quasara.blagajna.order.data.event.AmendSalesChannelEvent;
import si.quasara.blagajna.order.data.event.AmendTermsAndConditionsEvent;
import si.quasara.blagajna.order.data.event.CancelEvent;
import si.quasara.blagajna.order.data.event.CloseEvent;
import si.quasara.blagajna.order.data.event.OpenEvent;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class DeleteOrderHistory extends AbstractDbFix {
    public static final Logger LOG = Logger.getLogger(DeleteOrderHistory.class);

    @Override
    public void run(ProgressCallBack progressCallBack) {
        StatelessSession session = HibernateUtils.createStatelessSession();
        try {
            Class[] amendEventClasses = new Class[] {
                    AmendPaymentEvent.class,
                    AmendSalesChannelEvent.class,
                    AmendDescriptionEvent.class,
                    AmendOrderLineEvent.class,
                    AmendTermsAndConditionsEvent.class,
                    AmendCommentEvent.class,
                    AmendPartySummaryEvent.class
            };
            for (Class eventClass : amendEventClasses) {
                deleteEvents(session, eventClass);
            }
            // Lifecycle events are removed only after all amend types, and within each array the
            // listed order is the deletion order.
            Class[] lifecycleEventClasses = new Class[] {
                    CancelEvent.class,
                    CloseEvent.class,
                    OpenEvent.class,
            };
            for (Class eventClass : lifecycleEventClasses) {
                deleteEvents(session, eventClass);
            }
        } finally {
            session.close();
        }
    }

    private void deleteEvents(StatelessSession session, Class eventClass) {
        org.hibernate.Transaction tx = session.beginTransaction();
        int deleted = 0;
        // The HQL entity name is the class's simple name, so each event type must be mapped under
        // that name; a bulk delete runs in the database without loading the rows or applying
        // cascades.
        Query query = session.createQuery("DELETE FROM "+eventClass.getSimpleName());
        // An exception from executeUpdate or commit propagates out of run, so the remaining event
        // types are not processed; run's finally still closes the session.
        deleted = query.executeUpdate();
        tx.commit();
        LOG.info(deleted + " " + eventClass.getSimpleName() + " deleted ");
    }

    @Override
    public String getDescription() {
        return "Zbriše dogodke, ki se ne bi shranjevali če bi imeli ugasnjeno beleženje zgodovine.";
    }

    public static void main(String[] args) {
        try {
            Application.loadProperties();
            DeleteOrderHistory deleteOrderHistory = new DeleteOrderHistory();
            // The progress callback is passed as null, and run never reads it.
            deleteOrderHistory.run(null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
