/*
 * Deletes or trims historical rows inside a date interval and reports progress through a status
 * callback before each step. The rows include order open/close events, amendment events, user
 * assignment and internal balance events, work log data, inventory revisions and events, and
 * representation sales orders. Each public method opens its own Hibernate session and closes it in
 * finally. Most methods do all their work in one transaction committed at the end, so an exception
 * leaves that work uncommitted. Large order-event deletes temporarily disable the triggers on the
 * order_events table through native SQL. Inventory wiping instead commits many small transactions
 * per inventory.
 */
package si.quasara.blagajna.common.util;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.ReplicationUtils;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.dao.InventoryRevisionDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionCloseType;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

public class DatabaseOptimizer {

    public static final Logger LOG = Logger.getLogger(DatabaseOptimizer.class);

    /**
     * Compared against whole-table event counts. A count above it, e.g. 3001, disables the
     * order_events triggers during the delete; 3000 or fewer keeps them enabled.
     */
    private static final int MAX_EVENT_COUNT_TO_OPTIMIZE_WITHOUT_DISABLED_TRIGGERS = 3000;

    /**
     * Wraps the session-taking overload in one session and one transaction. If the inner work
     * throws, commit is skipped and the session is closed without committing.
     */
    public static void optimizeOpenCloseEvents(DatabaseOptimizerStatusCallback statusCallback, DateTimeInterval dateTimeInterval) {

        Session session = HibernateUtils.createSession();

        try {

            session.beginTransaction();

            optimizeOpenCloseEvents(statusCallback, dateTimeInterval, session);

            session.getTransaction().commit();
        } finally {
            session.close();
        }

    }

    /**
     * The counts cover every open and close event, not only those in the interval. So the early
     * return and the trigger decision depend on table size, not on how many rows the deletes will
     * remove.
     */
    private static void optimizeOpenCloseEvents(DatabaseOptimizerStatusCallback statusCallback,
            DateTimeInterval dateTimeInterval, Session session) {

        Long openEventCount = (Long) session.createQuery("SELECT count(oe) FROM OpenEvent oe").uniqueResult();
        Long closeEventCount = (Long) session.createQuery("SELECT count(ce) FROM CloseEvent ce").uniqueResult();

        long totalEventCount = openEventCount + closeEventCount;

        // With no events at all, nothing is logged and the status callback is never called.
        if (totalEventCount == 0) {
            return;
        }

        LOG.info("Optimizing open close events. Started by user " + User.currentUser().getUsername());

        // Example: 2000 open plus 1500 close events gives 3500 > 3000, so triggers are disabled.
        // Unlike the amend methods, the replication role is not consulted here.
        boolean disableTriggers = totalEventCount > MAX_EVENT_COUNT_TO_OPTIMIZE_WITHOUT_DISABLED_TRIGGERS;
        if (disableTriggers) {
            // Turn off the triggers while deleting many events.

            LOG.info("Disabling order events triggers");
            // Native SQL issued in the same session and transaction as the HQL deletes that
            // follow.
            session.createSQLQuery("ALTER TABLE order_events DISABLE TRIGGER ALL").executeUpdate();
        }

        statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.OpenOrderEventOptimizationStatus",
                                                                "Optimizing open order events..."));

        // The interval condition is built with a WHERE prefix on the timestamp property.
        // setQueryParameters must then be called on the same query so the condition's parameters
        // are bound before executing.
        Query openEventsQuery = session.createQuery("DELETE FROM OpenEvent "
                + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "timestamp"));

        DateTimeInterval.Hql.setQueryParameters(openEventsQuery, dateTimeInterval);

        openEventsQuery.executeUpdate();

        statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.CloseOrderEventOptimizationStatus",
                                                                "Optimizing close order events..."));


        // Runs after the open-event delete, still inside the same transaction and under the same
        // trigger state.
        Query closeEventsQuery = session.createQuery("DELETE FROM CloseEvent "
                + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "timestamp"));

        DateTimeInterval.Hql.setQueryParameters(closeEventsQuery, dateTimeInterval);

        closeEventsQuery.executeUpdate();

        if (disableTriggers) {
            // Turn on the triggers.
            LOG.info("Enabling order events triggers");
            session.createSQLQuery("ALTER TABLE order_events ENABLE TRIGGER ALL").executeUpdate();
        }
    }

    /**
     * Logs before opening the session, unlike the order-event methods, which log only when events
     * exist.
     */
    public static void optimizeUsersTills(DatabaseOptimizerStatusCallback statusUpdater, DateTimeInterval dateTimeInterval) {

        LOG.info("Optimizing users tills. Started by user " + User.currentUser().getUsername());

        Session session = HibernateUtils.createSession();

        try {

            session.beginTransaction();

            statusUpdater.updateStatus(I18n.i18n("OptimizeDatabaseForm.UserAssignmentEventOptimizationStatus",
                                                                "Optimizing user assignment events..."));

            // IDs of user assignment events still in use, which must survive the delete below.
            Set<Long> activeEvents = TillUtils.selectActiveUserAssignmentEventIds(session);

            // WHERE 1=1 lets both optional conditions start with AND. The NOT IN clause is added
            // only when there are active IDs, matching the conditional setParameterList call that
            // binds them.
            Query userAssignmentEventsQuery = session.createQuery("DELETE FROM UserAssignmentEvent uae WHERE 1=1 "
                    + (activeEvents.isEmpty() ? "" : "AND uae.id NOT IN (:activeEvents) ")
                    + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "timestamp"));
            if (!activeEvents.isEmpty()) {
                userAssignmentEventsQuery.setParameterList("activeEvents", activeEvents);
            }

            DateTimeInterval.Hql.setQueryParameters(userAssignmentEventsQuery, dateTimeInterval);

            userAssignmentEventsQuery.executeUpdate();

            statusUpdater.updateStatus(I18n.i18n("OptimizeDatabaseForm.InternalBalanceEventOptimizationStatus",
                                                                "Optimizing internal balance events..."));

            // Internal balance events are deleted for the whole interval with no exclusion set.
            Query internalBalanceEventsQuery = session.createQuery("DELETE FROM InternalBalanceEvent "
                    + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "timestamp"));

            DateTimeInterval.Hql.setQueryParameters(internalBalanceEventsQuery, dateTimeInterval);

            internalBalanceEventsQuery.executeUpdate();

            // Both deletes commit together, so neither is kept if the second one throws.
            session.getTransaction().commit();

        } finally {
            session.close();
        }

    }

    public static void optimizeAmendCommentEvents(DatabaseOptimizerStatusCallback statusCallback, DateTimeInterval dateTimeInterval) {

        Session session = HibernateUtils.createSession();

        try {

            session.beginTransaction();

            optimizeAmendCommentEvents(statusCallback, dateTimeInterval, session);

            session.getTransaction().commit();
        } finally {
            session.close();
        }
    }

    private static void optimizeAmendCommentEvents(DatabaseOptimizerStatusCallback statusCallback, DateTimeInterval dateTimeInterval, Session session) {

        // Whole-table count; zero returns without logging or reporting status.
        Long eventCount = (Long) session.createQuery("SELECT count(ace) FROM AmendCommentEvent ace").uniqueResult();

        if (eventCount == 0) {
            return;
        }

        LOG.info("Optimizing amend comment events. Started by user " + User.currentUser().getUsername());

        // Triggers are disabled only on a node that is neither replication master nor slave, and
        // only above the threshold. On a replicated node the delete runs with triggers enabled
        // whatever the count.
        boolean disableTriggers = !ReplicationUtils.isReplicationMaster()
                && !ReplicationUtils.isReplicationSlave()
                && eventCount > MAX_EVENT_COUNT_TO_OPTIMIZE_WITHOUT_DISABLED_TRIGGERS;
        if (disableTriggers) {
            // Turn off the triggers while deleting many events.

            LOG.info("Disabling order events triggers");
            session.createSQLQuery("ALTER TABLE order_events DISABLE TRIGGER ALL").executeUpdate();
        }

        statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.AmendCommentEventOptimizationStatus",
                                                                "Optimizing amend comment events..."));

        Query query = session.createQuery("DELETE FROM AmendCommentEvent "
                + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "timestamp"));

        DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);

        query.executeUpdate();

        if (disableTriggers) {
            // Turn on the triggers.
            LOG.info("Enabling order events triggers");
            session.createSQLQuery("ALTER TABLE order_events ENABLE TRIGGER ALL").executeUpdate();
        }
    }

    public static void optimizeAmendOrderLineEvents(DatabaseOptimizerStatusCallback statusCallback, DateTimeInterval dateTimeInterval) {

        Session session = HibernateUtils.createSession();

        try {

            session.beginTransaction();

            optimizeAmendOrderLineEvents(statusCallback, dateTimeInterval, session);

            session.getTransaction().commit();
        } finally {
            session.close();
        }
    }

    private static void optimizeAmendOrderLineEvents(DatabaseOptimizerStatusCallback statusCallback, DateTimeInterval dateTimeInterval, Session session) {

        // Same count, threshold and trigger handling as the amend comment path, applied to amend
        // order line events.
        Long eventCount = (Long) session.createQuery("SELECT count(aole) FROM AmendOrderLineEvent aole").uniqueResult();

        if (eventCount == 0) {
            return;
        }

        LOG.info("Optimizing amend order line events. Started by user " + User.currentUser().getUsername());

        boolean disableTriggers = !ReplicationUtils.isReplicationMaster()
                && !ReplicationUtils.isReplicationSlave()
                && eventCount > MAX_EVENT_COUNT_TO_OPTIMIZE_WITHOUT_DISABLED_TRIGGERS;
        if (disableTriggers) {
            // Turn off the triggers while deleting many events.

            LOG.info("Disabling order events triggers");
            session.createSQLQuery("ALTER TABLE order_events DISABLE TRIGGER ALL").executeUpdate();
        }

        statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.AmendOrderLineEventsOptimizationStatus",
                                                                "Optimizing amend order line events..."));

        Query query = session.createQuery("DELETE FROM AmendOrderLineEvent "
                + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "timestamp"));

        DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);

        query.executeUpdate();

        if (disableTriggers) {
            // Turn on the triggers.
            LOG.info("Enabling order events triggers");
            session.createSQLQuery("ALTER TABLE order_events ENABLE TRIGGER ALL").executeUpdate();
        }
    }

    /**
     * Work log entities are filtered on their date property rather than on timestamp. Events are
     * deleted before intervals, in one transaction.
     */
    public static void optimizeWorkLogEvents(DatabaseOptimizerStatusCallback statusUpdater, DateTimeInterval dateTimeInterval) {

        LOG.info("Optimizing work log events. Started by user " + User.currentUser().getUsername());

        Session session = HibernateUtils.createSession();

        try {

            session.beginTransaction();

            statusUpdater.updateStatus(I18n.i18n("OptimizeDatabaseForm.WorkLogEventOptimizationStatus",
                                                                "Optimizing work log events..."));

            Query workLogEventsQuery = session.createQuery("DELETE FROM WorkLogEvent "
                    + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "date"));

            DateTimeInterval.Hql.setQueryParameters(workLogEventsQuery, dateTimeInterval);

            workLogEventsQuery.executeUpdate();

            statusUpdater.updateStatus(I18n.i18n("OptimizeDatabaseForm.WorkLogIntervalOptimizationStatus",
                                                                "Optimizing work log intervals..."));

            Query workLogIntervalsQuery = session.createQuery("DELETE FROM WorkLogInterval "
                    + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "date"));

            DateTimeInterval.Hql.setQueryParameters(workLogIntervalsQuery, dateTimeInterval);

            workLogIntervalsQuery.executeUpdate();

            session.getTransaction().commit();

        } finally {
            session.close();
        }

    }

    /**
     * Deletes no rows. It nulls the last-modified timestamp and user on work log events and
     * intervals whose date falls in the interval, committing both updates together.
     */
    public static void removeWorkLogModificationData(DatabaseOptimizerStatusCallback statusCallback, DateTimeInterval dateTimeInterval) {

        LOG.info("Optimizing work log modification data. Started by user " + User.currentUser().getUsername());

        Session session = HibernateUtils.createSession();

        try {

            session.beginTransaction();

            statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.WorkLogEventModificationDataStatus",
                                                                "Removing modification data from work log events..."));

            Query eventsQuery = session.createQuery("UPDATE WorkLogEvent e set lastModifiedTimestamp = null, lastModifiedBy = null "
                    + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "date"));

            DateTimeInterval.Hql.setQueryParameters(eventsQuery, dateTimeInterval);

            eventsQuery.executeUpdate();

            statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.WorkLogIntervalModificationDataStatus",
                                                                "Removing modification data from work log intervals..."));

            Query intervalsQuery = session.createQuery("UPDATE WorkLogInterval i set lastModifiedTimestamp = null, lastModifiedBy = null "
                    + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "date"));

            DateTimeInterval.Hql.setQueryParameters(intervalsQuery, dateTimeInterval);

            intervalsQuery.executeUpdate();

            session.getTransaction().commit();

        } finally {
            session.close();
        }

    }

    /**
     * Takes no date interval. For each inventory that has a closed revision, it keeps data from
     * the last closed revision onward. There is no outer transaction: each inventory and each
     * retained revision gets its own transactions, so inventories finished before a failure stay
     * committed.
     */
    public static void wipeInventoryEvents(DatabaseOptimizerStatusCallback statusCallback) {

        LOG.info("Optimizing Inventory events. Started by user " + User.currentUser().getUsername());

        Session session = HibernateUtils.createSession();

        try {

            statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.InventoryEventsOptimizationStatus",
                                                                "Optimizing inventory events..."));

            for (Inventory inventory : InventoryDAO.getInstance(session).findAll()) {

                InventoryRevisionDAO inventoryRevisionDAO = InventoryRevisionDAO.getInstance(session);
                InventoryRevision lastClosedInventoryRevision = inventoryRevisionDAO.findLastClosed(inventory);

                // An inventory with no closed revision is skipped entirely; none of its revisions
                // or events are touched.
                if (lastClosedInventoryRevision != null) {

                    LOG.info("Optimizing Inventory events for inventory " + inventory.getName());

                    statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.InventoryEventsOptimizationInventory",
                                                                        "Optimizing inventory events for inventory {0}",
                                                                        new Object[] { inventory.getName() }));

                    Date timestamp = lastClosedInventoryRevision.getTimestamp();

                    // The cutoff is one minute before the last closed revision's timestamp.
                    // Example: a revision at 10:00 gives a cutoff of 09:59, so revisions and
                    // events strictly before 09:59 are removed.
                    Date wipeToTimestamp = DateUtils.addMinutes(timestamp, -1);

                    // Revisions returned here are kept whatever their timestamp, and they are
                    // repriced and reclosed before any deletion.
                    List<InventoryRevision> inventoryRevisionsToKeep = inventoryRevisionDAO.find(inventory, timestamp);

                    // Update prices and quantities of the revisions that are retained.

                    updatePurchasePricesAndQuantities(session, inventoryRevisionsToKeep);

                    // Begun after repricing, which commits its own transactions. This transaction
                    // covers only the revision deletes and the event delete for this inventory.
                    Transaction tx = session.beginTransaction();

                    // Revisions are matched by id, so the skip works whether or not find
                    // returns the same instances.
                    Set<Long> revisionIdsToKeep = new HashSet<>();
                    for (InventoryRevision inventoryRevision : inventoryRevisionsToKeep) {
                        revisionIdsToKeep.add(inventoryRevision.getId());
                    }

                    // A revision is deleted only if it is not in the keep set and is older than
                    // the cutoff. Revisions at or after the cutoff remain even when they are not
                    // in the keep set.
                    for (InventoryRevision inventoryRevision : inventoryRevisionDAO.find(inventory)) {

                        if (revisionIdsToKeep.contains(inventoryRevision.getId())) {
                            continue;
                        }

                        if (inventoryRevision.getTimestamp().before(wipeToTimestamp)) {

                            inventoryRevision.delete(session);

                        }
                    }

                    // Bulk HQL delete of this inventory's events strictly before the cutoff; it
                    // runs in the same transaction as the revision deletes.
                    session.createQuery("DELETE FROM InventoryEventTable WHERE inventory = :inventory AND timestamp < :toTimestamp")
                        .setParameter("inventory", inventory)
                        .setParameter("toTimestamp", wipeToTimestamp)
                        .executeUpdate();

                    tx.commit();
                }
            }

        } finally {
            session.close();
        }

    }

    /**
     * Each revision goes through three committed, flushed transactions: reopen and save, then fill
     * prices, then close again. The close type is captured before reopening so the original type
     * can be restored.
     */
    private static void updatePurchasePricesAndQuantities(Session session, List<InventoryRevision> revisions) {

        for (InventoryRevision revision : revisions) {

            InventoryRevisionCloseType closeType = revision.getCloseType();

            // Open again, so we can set purchase prices.
            Transaction tx = session.beginTransaction();

            revision.reopen(session);
            revision.save(session);

            tx.commit();

            session.flush();

            tx = session.beginTransaction();

            // Defers constraint checks until this transaction commits, so the price saves below
            // are validated as a whole.
            session.createSQLQuery("SET CONSTRAINTS ALL DEFERRED").executeUpdate();

            Date timestamp = revision.getTimestamp();

            // All product types are loaded again for every revision.
            List<ProductType> productTypes = ProductTypeDAO.getInstance(session).findAll();

            for (ProductType productType : productTypes) {

                // Uses the unit value at the revision's own timestamp. A null or zero value skips
                // the type, leaving any existing price entry for it unchanged.
                Money unitValue = productType.getUnitValue(timestamp);

                if (unitValue == null || unitValue.compareTo(Money.ZERO) == 0) {
                    continue;
                }

                // put replaces any price already stored for this product type.
                revision.getPrices().put(productType, unitValue);
            }

            revision.save(session);

            tx.commit();

            session.flush();

            tx = session.beginTransaction();

            // Close the revision again.
            revision.close(session, closeType);

            tx.commit();

            session.flush();

        }

    }

    /**
     * Deletes representation sales orders created in the interval, then recalculates inventory.
     * Both steps run in one transaction, so the deletions and the recalculation commit together.
     */
    public static void compressRepresentationData(DatabaseOptimizerStatusCallback statusCallback, DateTimeInterval dateTimeInterval) {

        Session session = HibernateUtils.createSession();

        try {

            statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.RepresentationOptimizationStatus",
                                                                "Optimizing representation data..."));

            // The query is built and its parameters bound before the transaction starts; list()
            // runs inside it.
            Query query = session.createQuery("FROM SalesOrder so WHERE so.salesOrderType = :type "
                    + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "so.createdTimestamp"));

            query.setParameter("type", SalesOrderType.REPRESENTATION);
            DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);

            Transaction tx = session.beginTransaction();

            List<SalesOrder> representations = query.list();

            for (SalesOrder representation : representations) {
                representation.delete(session);
            }

            // Runs after the deletions in the same session, so the recalculation reflects the
            // removed orders.
            InventoryUtils.recalculateInventory(session);

            tx.commit();
        } finally {
            session.close();
        }
    }
}
