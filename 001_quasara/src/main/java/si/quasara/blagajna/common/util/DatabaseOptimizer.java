/*
 * Database maintenance operations that shrink or strip historic data: they delete or blank order,
 * user-assignment, balance, work-log, inventory, representation and card records, mostly limited
 * to a DateTimeInterval. Every public method opens its own Hibernate session, reports progress
 * through the DatabaseOptimizerStatusCallback, and closes the session in a finally block. Most
 * work runs as bulk HQL DELETE or UPDATE statements whose interval condition is built by
 * DateTimeInterval.Hql and then bound on the same query. Several purges suspend triggers with
 * native ALTER TABLE statements when the affected table is large, and re-enable them before
 * committing. Inventory and card purges run in per-item transactions and collapse old history into
 * fresh prices or one summary card event.
 */
package si.quasara.blagajna.common.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardEvent;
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
     * More events than this will trigger disabling of all associated database
     * triggers when optimizing.
     */
    private static final int MAX_EVENT_COUNT_TO_OPTIMIZE_WITHOUT_DISABLED_TRIGGERS = 3000;

    /**
     * Deletes open and close order events.
     *
     * This has significant effect on database size.
     *
     * @param statusCallback
     * @param dateTimeInterval
     */
    public static void optimizeOpenCloseEvents(DatabaseOptimizerStatusCallback statusCallback, DateTimeInterval dateTimeInterval) {
        // The transaction covers the whole private overload, so the trigger toggles and both
        // deletes commit together; if anything throws, the commit is skipped and the session is
        // still closed.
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
     * Deletes open and close order events.
     *
     * This has significant effect on database size.
     *
     * @param statusCallback
     * @param dateTimeInterval
     * @param session
     */
    private static void optimizeOpenCloseEvents(DatabaseOptimizerStatusCallback statusCallback, DateTimeInterval dateTimeInterval, Session session) {
        // The counts are over all open and close events, not just the interval, so the trigger
        // decision depends on table totals. For example, 2000 open plus 1500 close events gives
        // 3500, above 3000, so triggers are disabled even if the interval holds few rows.
        Long openEventCount = (Long)session.createQuery("SELECT count(oe) FROM OpenEvent oe").uniqueResult();
        Long closeEventCount = (Long)session.createQuery("SELECT count(ce) FROM CloseEvent ce").uniqueResult();
        long totalEventCount = openEventCount + closeEventCount;
        // With no events at all, the method returns before logging or calling the status callback.
        if (totalEventCount == 0)
            return;

        LOG.info("Optimizing open close events. Started by user " + User.currentUser().getUsername());

        boolean disableTriggers = totalEventCount > MAX_EVENT_COUNT_TO_OPTIMIZE_WITHOUT_DISABLED_TRIGGERS;
        if (disableTriggers) {
            LOG.info("Disabling order events triggers");
            // The native statement runs inside the open transaction, so the matching ENABLE below
            // must run in that same transaction before commit.
            session.createSQLQuery("ALTER TABLE order_events DISABLE TRIGGER ALL").executeUpdate();
        }

        statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.OpenOrderEventOptimizationStatus", "Optimizing open order events..."));
        // delete in a batch
        Query openEventsQuery = session.createQuery("DELETE FROM OpenEvent " + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "timestamp"));
        // Binds the interval values used by the condition just appended; it must be given the same
        // interval that built the query text.
        DateTimeInterval.Hql.setQueryParameters(openEventsQuery, dateTimeInterval);
        // A bulk HQL delete goes straight to the database without loading entities, so per-entity
        // delete logic and the session cache are bypassed; the returned row count is ignored.
        openEventsQuery.executeUpdate();

        statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.CloseOrderEventOptimizationStatus", "Optimizing close order events..."));
        // delete in a batch
        Query closeEventsQuery = session.createQuery("DELETE FROM CloseEvent " + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "timestamp"));
        DateTimeInterval.Hql.setQueryParameters(closeEventsQuery, dateTimeInterval);
        closeEventsQuery.executeUpdate();

        if (disableTriggers) {
            LOG.info("Enabling order events triggers");
            session.createSQLQuery("ALTER TABLE order_events ENABLE TRIGGER ALL").executeUpdate();
        }
    }

    /**
     * Optimizes user and till assignment and internal balance events. All events in the given interval are removed, except
     * the active user assignment events.
     *
     * @param statusUpdater
     * @param dateTimeInterval
     */
    public static void optimizeUsersTills(DatabaseOptimizerStatusCallback statusUpdater, DateTimeInterval dateTimeInterval) {
        // Logs before any session exists, even when there is nothing to delete.
        LOG.info("Optimizing users tills. Started by user " + User.currentUser().getUsername());

        Session session = HibernateUtils.createSession();
        try {
            session.beginTransaction();

            statusUpdater.updateStatus(I18n.i18n("OptimizeDatabaseForm.UserAssignmentEventOptimizationStatus", "Optimizing user assignment events..."));
            // These IDs are excluded from the delete below, so active assignment events survive
            // even if they fall inside the interval.
            Set<Long> activeEvents = TillUtils.selectActiveUserAssignmentEventIds(session);

            // The "WHERE 1=1" base lets both optional filters be appended with AND. With active
            // IDs {5, 9} the text becomes "... WHERE 1=1 AND uae.id NOT IN (:activeEvents) AND
            // <interval>". With no active IDs the NOT IN part is dropped, because an empty IN list
            // is not valid.
            Query userAssignmentEventsQuery = session.createQuery("DELETE FROM UserAssignmentEvent uae WHERE 1=1 " +
                    (activeEvents.isEmpty() ? "" : "AND uae.id NOT IN (:activeEvents) ") +
                    DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "timestamp"));
            // The list parameter is bound only when its clause was appended; Hibernate rejects
            // binding a named parameter the query does not contain.
            if (!activeEvents.isEmpty())
                userAssignmentEventsQuery.setParameterList("activeEvents", activeEvents);
            DateTimeInterval.Hql.setQueryParameters(userAssignmentEventsQuery, dateTimeInterval);
            userAssignmentEventsQuery.executeUpdate();

            statusUpdater.updateStatus(I18n.i18n("OptimizeDatabaseForm.InternalBalanceEventOptimizationStatus", "Optimizing internal balance events..."));
            // delete in a batch
            Query internalBalanceEventsQuery = session.createQuery("DELETE FROM InternalBalanceEvent " + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "timestamp"));
            // Internal balance events have no exclusions: every one in the interval is deleted, in
            // the same transaction as the assignment delete.
            DateTimeInterval.Hql.setQueryParameters(internalBalanceEventsQuery, dateTimeInterval);
            internalBalanceEventsQuery.executeUpdate();

            session.getTransaction().commit();
        } finally {
            session.close();
        }
    }

    /**
     * Optimizes amend comment events, method deletes events in the specified interval.
     *
     * @param statusCallback
     * @param dateTimeInterval
     */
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

    /**
     * Optimizes amend comment events, method deletes events in the specified interval.
     *
     * @param statusCallback
     * @param dateTimeInterval
     * @param session
     */
    private static void optimizeAmendCommentEvents(DatabaseOptimizerStatusCallback statusCallback, DateTimeInterval dateTimeInterval, Session session) {
        // Counts the whole AmendCommentEvent table, ignoring the interval; an empty table ends the
        // method with no log line or status update.
        Long eventCount = (Long)session.createQuery("SELECT count(ace) FROM AmendCommentEvent ace").uniqueResult();
        if (eventCount == 0)
            return;

        LOG.info("Optimizing amend comment events. Started by user " + User.currentUser().getUsername());

        // Triggers are suspended only on a node that is neither replication master nor slave, and
        // only above the threshold. A standalone node with 3001 events disables them; one with
        // exactly 3000 does not, since the comparison is strict.
        boolean disableTriggers = !ReplicationUtils.isReplicationMaster()
                && !ReplicationUtils.isReplicationSlave()
                && eventCount > MAX_EVENT_COUNT_TO_OPTIMIZE_WITHOUT_DISABLED_TRIGGERS;
        if (disableTriggers) {
            LOG.info("Disabling order events triggers");
            session.createSQLQuery("ALTER TABLE order_events DISABLE TRIGGER ALL").executeUpdate();
        }

        statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.AmendCommentEventOptimizationStatus", "Optimizing amend comment events..."));
        // delete in a batch
        Query query = session.createQuery("DELETE FROM AmendCommentEvent " + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "timestamp"));
        DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
        query.executeUpdate();

        if (disableTriggers) {
            LOG.info("Enabling order events triggers");
            session.createSQLQuery("ALTER TABLE order_events ENABLE TRIGGER ALL").executeUpdate();
        }
    }

    /**
     * Optimizes amend order line events. Method deletes events in the specified interval.
     *
     * @param statusCallback
     * @param dateTimeInterval
     */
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

    /**
     * Optimizes amend order line events. Method deletes events in the specified interval.
     *
     * @param statusCallback
     * @param dateTimeInterval
     * @param session
     */
    private static void optimizeAmendOrderLineEvents(DatabaseOptimizerStatusCallback statusCallback, DateTimeInterval dateTimeInterval, Session session) {
        // Counts the whole AmendOrderLineEvent table regardless of the interval; zero rows ends
        // the method before any logging or status update.
        Long eventCount = (Long)session.createQuery("SELECT count(aole) FROM AmendOrderLineEvent aole").uniqueResult();
        if (eventCount == 0)
            return;

        LOG.info("Optimizing amend order line events. Started by user " + User.currentUser().getUsername());

        // Same rule as for amend comment events: a replication master or slave never has triggers
        // suspended, whatever the count.
        boolean disableTriggers = !ReplicationUtils.isReplicationMaster()
                && !ReplicationUtils.isReplicationSlave()
                && eventCount > MAX_EVENT_COUNT_TO_OPTIMIZE_WITHOUT_DISABLED_TRIGGERS;

        if (disableTriggers) {
            LOG.info("Disabling order events triggers");
            session.createSQLQuery("ALTER TABLE order_events DISABLE TRIGGER ALL").executeUpdate();
        }
        statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.AmendOrderLineEventsOptimizationStatus", "Optimizing amend order line events..."));
        // delete in a batch
        Query query = session.createQuery("DELETE FROM AmendOrderLineEvent " + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "timestamp"));
        DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
        query.executeUpdate();
        if (disableTriggers) {
            LOG.info("Enabling order events triggers");
            session.createSQLQuery("ALTER TABLE order_events ENABLE TRIGGER ALL").executeUpdate();
        }
    }

    /**
     * Optimizes work log events.
     *
     * @param statusUpdater
     * @param dateTimeInterval
     */
    public static void optimizeWorkLogEvents(DatabaseOptimizerStatusCallback statusUpdater, DateTimeInterval dateTimeInterval) {
        // The interval is matched against the "date" property here, not "timestamp" as in the
        // order-event purges.
        LOG.info("Optimizing work log events. Started by user " + User.currentUser().getUsername());

        Session session = HibernateUtils.createSession();
        try {
            session.beginTransaction();

            statusUpdater.updateStatus(I18n.i18n("OptimizeDatabaseForm.WorkLogEventOptimizationStatus", "Optimizing work log events..."));
            // Events are deleted before intervals, and both deletes commit together at the end.
            Query workLogEventsQuery = session.createQuery("DELETE FROM WorkLogEvent " + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "date"));
            DateTimeInterval.Hql.setQueryParameters(workLogEventsQuery, dateTimeInterval);
            workLogEventsQuery.executeUpdate();

            statusUpdater.updateStatus(I18n.i18n("OptimizeDatabaseForm.WorkLogIntervalOptimizationStatus", "Optimizing work log intervals..."));
            // Every WorkLogInterval in the interval is removed, with no exclusions.
            Query workLogIntervalsQuery = session.createQuery("DELETE FROM WorkLogInterval " + DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "date"));
            DateTimeInterval.Hql.setQueryParameters(workLogIntervalsQuery, dateTimeInterval);
            workLogIntervalsQuery.executeUpdate();

            session.getTransaction().commit();
        } finally {
            session.close();
        }
    }

    /**
     * Optimizes work log events by removing last modification info (timestamp, modified by user).
     *
     * @param statusCallback
     * @param dateTimeInterval
     */
    public static void removeWorkLogModificationData(DatabaseOptimizerStatusCallback statusCallback, DateTimeInterval dateTimeInterval) {
        LOG.info("Optimizing work log modification data. Started by user " + User.currentUser().getUsername());
        Session session = HibernateUtils.createSession();
        try {
            session.beginTransaction();
            statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.WorkLogEventModificationDataStatus",
                    "Removing modification data from work log events..."));
            // Rows are kept; only the last-modified timestamp and user are set to null for work
            // log events whose date lies in the interval.
            Query eventsQuery = session.createQuery("UPDATE WorkLogEvent e set lastModifiedTimestamp = null, lastModifiedBy = null " +
                    DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "date"));
            DateTimeInterval.Hql.setQueryParameters(eventsQuery, dateTimeInterval);
            eventsQuery.executeUpdate();

            statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.WorkLogIntervalModificationDataStatus",
                    "Removing modification data from work log intervals..."));
            // Applies the same clearing to work log intervals; both updates commit in one
            // transaction.
            Query intervalsQuery = session.createQuery("UPDATE WorkLogInterval i set lastModifiedTimestamp = null, lastModifiedBy = null " +
                    DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "date"));
            DateTimeInterval.Hql.setQueryParameters(intervalsQuery, dateTimeInterval);
            intervalsQuery.executeUpdate();

            session.getTransaction().commit();
        } finally {
            session.close();
        }
    }

    /**
     * Deletes inventory events.
     *
     * @param statusCallback
     * @return true if database triggers were disabled while optimizing the last processed inventory
     */
    public static boolean wipeInventoryEvents(DatabaseOptimizerStatusCallback statusCallback) {
        // For each inventory with a closed revision, refreshes prices on the revisions kept from
        // the last closed one, deletes older revisions, and deletes old InventoryEventTable rows.
        LOG.info("Optimizing Inventory events. Started by user " + User.currentUser().getUsername());

        // Overwritten for each inventory that has a closed revision, so the result reflects only
        // the last such inventory. If inventory A needs 40 deletions and B needs 5, the method
        // returns false.
        boolean shouldDisableTriggers = false;
        // One session serves every inventory, but each inventory commits separately, so
        // inventories already processed stay committed if a later one fails.
        Session session = HibernateUtils.createSession();
        try {
            statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.InventoryEventsOptimizationStatus", "Optimizing inventory events..."));
            for (Inventory inventory : InventoryDAO.getInstance(session).findAll()) {
                InventoryRevisionDAO inventoryRevisionDAO = InventoryRevisionDAO.getInstance(session);
                InventoryRevision lastClosedInventoryRevision = inventoryRevisionDAO.findLastClosed(inventory);
                // An inventory with no closed revision has no cut-off point and is skipped
                // untouched; it also leaves shouldDisableTriggers unchanged.
                if (lastClosedInventoryRevision == null)
                    continue;

                LOG.info("Optimizing Inventory events for inventory " + inventory.getName());
                statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.InventoryEventsOptimizationInventory",
                        "Optimizing inventory events for inventory {0}", new Object[]{inventory.getName()}));

                Date timestamp = lastClosedInventoryRevision.getTimestamp();
                // The cut-off is one minute before the last closed revision. A revision closed at
                // 10:30 gives 10:29, so only revisions and events strictly before 10:29 are
                // eligible for deletion.
                Date wipeToTimestamp = DateUtils.addMinutes(timestamp, -1);

                // Revisions returned here are protected from deletion below regardless of their
                // timestamp.
                List<InventoryRevision> inventoryRevisionsToKeep = inventoryRevisionDAO.find(inventory, timestamp);
                // This helper commits its own transactions, so it runs before this inventory's
                // deletion transaction is opened.
                updatePurchasePricesAndQuantities(session, inventoryRevisionsToKeep); // update purchase prices and quantities

                Transaction tx = session.beginTransaction();
                Set<Long> revisionIdsToKeep = new HashSet<Long>();
                for (InventoryRevision inventoryRevision : inventoryRevisionsToKeep) {
                    revisionIdsToKeep.add(inventoryRevision.getId());
                }

                // The counting pass repeats the exact deletion test used below so the "(n/total)"
                // progress matches; the two conditions must stay identical.
                List<InventoryRevision> inventoryRevisions = inventoryRevisionDAO.find(inventory);
                int revisionsToDeleteCount = 0;

                for (InventoryRevision inventoryRevision : inventoryRevisions) {
                    if (!revisionIdsToKeep.contains(inventoryRevision.getId())
                            && inventoryRevision.getTimestamp().before(wipeToTimestamp))
                        revisionsToDeleteCount++;
                }

                // Disable triggers when number of inventory revisions to delete is larger than 30.
                shouldDisableTriggers = revisionsToDeleteCount > 30;
                // The finally block re-enables triggers even when a delete throws. Recalculation
                // runs only when triggers were off, after the deletes that ran without them.
                try {
                    if (shouldDisableTriggers) {
                        session.createSQLQuery("ALTER TABLE inventory_revision_prices DISABLE TRIGGER ALL").executeUpdate();
                        session.createSQLQuery("ALTER TABLE inventory_revision_entries DISABLE TRIGGER ALL").executeUpdate();
                    }
                    // Starts at 1 so three deletions show "(1/3)", "(2/3)", "(3/3)".
                    int counter = 1;
                    for (InventoryRevision inventoryRevision : inventoryRevisions) {
                        if (!revisionIdsToKeep.contains(inventoryRevision.getId())
                                && inventoryRevision.getTimestamp().before(wipeToTimestamp)) {
                            statusCallback.updateStatus("(" + counter + "/" + revisionsToDeleteCount + ") " + I18n.i18n("OptimizeDatabaseForm.InventoryEventsOptimizationInventory",
                                    "Optimizing inventory events for inventory {0}", new Object[]{inventory.getName()}));
                            // Revisions are deleted one entity at a time through their own delete
                            // method, not by a bulk statement, so their delete logic runs.
                            inventoryRevision.delete(session);
                            counter++;
                        }
                    }
                    // Removes this inventory's InventoryEventTable rows strictly older than the
                    // cut-off; it runs even when no revision qualified for deletion.
                    session.createQuery("DELETE FROM InventoryEventTable WHERE inventory = :inventory AND timestamp < :toTimestamp")
                            .setParameter("inventory", inventory)
                            .setParameter("toTimestamp", wipeToTimestamp)
                            .executeUpdate();
                } finally {
                    if (shouldDisableTriggers) {
                        session.createSQLQuery("ALTER TABLE inventory_revision_prices ENABLE TRIGGER ALL").executeUpdate();
                        session.createSQLQuery("ALTER TABLE inventory_revision_entries ENABLE TRIGGER ALL").executeUpdate();
                        InventoryUtils.recalculateInventory(session);
                    }
                }

                // Each inventory's deletions and trigger toggles commit here before the next
                // inventory starts.
                tx.commit();
            }
        } finally {
            session.close();
        }

        return shouldDisableTriggers;
    }

    /**
     * Deletes bank account data from received invoices.
     *
     * @param statusCallback
     * @param dateTimeInterval
     */
    public static void wipeBankAccountDataFromReceivedInvoices(DatabaseOptimizerStatusCallback statusCallback, DateTimeInterval dateTimeInterval) {
        // Logs before opening the session, even if no invoice matches.
        LOG.info("Optimizing Bank account data on Received invoices. Started by user " + User.currentUser().getUsername());
        Session session = HibernateUtils.createSession();
        Transaction tx;
        try {
            tx = session.beginTransaction();
            statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.BankAccountsOptimizationStatus", "Optimizing bank accounts..."));
            // The interval is matched against documentTimestamp; invoices are kept and only their
            // bankAccount reference is cleared.
            Query eventsQuery = session.createQuery("UPDATE ReceivedInvoice r set bankAccount = null " +
                    DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateTimeInterval, "documentTimestamp"));
            DateTimeInterval.Hql.setQueryParameters(eventsQuery, dateTimeInterval);
            eventsQuery.executeUpdate();
            tx.commit();
        } finally {
            session.close();
        }
    }

    /**
     * Each revision goes through three committed steps: reopen, replace prices, then close again.
     * The session is flushed after every commit.
     */
    private static void updatePurchasePricesAndQuantities(Session session, List<InventoryRevision> revisions) {
        for (InventoryRevision revision : revisions) {
            // The close type is read before reopening so the revision can be closed again with the
            // same type.
            InventoryRevisionCloseType closeType = revision.getCloseType();
            Transaction tx = session.beginTransaction();
            revision.reopen(session);
            revision.save(session);
            tx.commit();
            session.flush();

            tx = session.beginTransaction();
            // Defers checking of deferrable constraints until this transaction commits, so the
            // price rewrite can pass through intermediate states; the setting does not outlast the
            // transaction.
            session.createSQLQuery("SET CONSTRAINTS ALL DEFERRED").executeUpdate();
            Date timestamp = revision.getTimestamp();
            // Takes each product type's unit value at the revision's own timestamp. A null or zero
            // value is skipped, so an existing price for that product stays as it was.
            for (ProductType productType : ProductTypeDAO.getInstance(session).findAll()) {
                Money unitValue = productType.getUnitValue(timestamp);
                if (unitValue != null && unitValue.compareTo(Money.ZERO) != 0) {
                    revision.getPrices().put(productType, unitValue);
                }
            }
            revision.save(session);
            tx.commit();
            session.flush();

            tx = session.beginTransaction();
            // Closing with the saved type restores the revision's original close state after the
            // price update.
            revision.close(session, closeType);
            tx.commit();
            session.flush();
        }
    }

    /**
     * Deletes only representation data.
     *
     * @param statusCallback
     * @param dateTimeInterval
     */
    public static void compressRepresentationData(DatabaseOptimizerStatusCallback statusCallback, DateTimeInterval dateTimeInterval) {
        Session session = HibernateUtils.createSession();
        try {
            statusCallback.updateStatus(I18n.i18n("OptimizeDatabaseForm.RepresentationOptimizationStatus", "Optimizing representation data..."));
            // Selects representation orders created in the interval; the query is built before the
            // transaction begins but runs inside it.
            Query query = session.createQuery("FROM SalesOrder so WHERE so.salesOrderType = :type " +
                    DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "so.createdTimestamp"));
            query.setParameter("type", SalesOrderType.REPRESENTATION);
            DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
            Transaction tx = session.beginTransaction();
            List<SalesOrder> representations = query.list();
            for (SalesOrder representation : representations) {
                // Each order is deleted as an entity, and inventory is recalculated once after all
                // deletions, in the same transaction.
                representation.delete(session);
            }
            InventoryUtils.recalculateInventory(session);
            tx.commit();
        } finally {
            session.close();
        }
    }

    /**
     * Replaces each card's CardEvents before the cut-off date with a single pseudo CardEvent with the same total.
     * This is needed to prevent performance degradation when Card has many CardEvents.
     *
     * @param statusCallback
     * @param dateTimeInterval
     */
    public static void wipeCardEvents(DatabaseOptimizerStatusCallback statusCallback, DateTimeInterval dateTimeInterval) {
        LOG.info("Optimizing card events");

        // Only the interval's to-date is used; the from-date is ignored. A to-date on day D gives
        // a cut-off at the end of day D-1, so all card events before that moment are folded.
        Date dateTo = DateUtils.getEndOfTheDay(DateUtils.getPreviousDay(dateTimeInterval.getToDate())); // only delete events up to the end of the day before the period upper bound

        Session session = HibernateUtils.createSession();
        try {
            // Every card is loaded up front, and each card is processed and committed in its own
            // transaction.
            Query query = session.createQuery("FROM Card");
            List<Card> cards = query.list();

            for (Card card : cards) {
                Transaction tx = session.beginTransaction();
                Query eventsQuery = session.createQuery("FROM CardEvent ce WHERE ce.card = :card AND ce.timestamp < :dateTo");
                eventsQuery.setParameter("card", card);
                eventsQuery.setParameter("dateTo", dateTo);
                List<CardEvent> events = eventsQuery.list();
                if (!events.isEmpty()) {
                    // Sums the monetary changes of the events being removed. For example, +50, -20
                    // and -10 yield one summary event of +20.
                    Money sum = new Money(BigDecimal.ZERO);
                    for (CardEvent event : events) {
                        sum = sum.add(event.getMonetaryChange());
                    }
                    // A zero total creates no summary event; the old events are simply deleted.
                    if (!sum.isZero()) {
                        CardEvent sumCardEvent = new CardEvent(card, sum);
                        // The summary is stamped exactly at the cut-off. Because the delete below
                        // uses a strict "<", the new event survives, and a rerun with the same
                        // cut-off does not fold it again.
                        sumCardEvent.setTimestamp(dateTo);
                        sumCardEvent.save(session);
                    }
                    // delete all events older than specified date
                    Query deleteEventsQuery = session.createQuery("DELETE FROM CardEvent ce WHERE ce.card = :card AND ce.timestamp < :dateTo");
                    deleteEventsQuery.setParameter("card", card);
                    deleteEventsQuery.setParameter("dateTo", dateTo);
                    deleteEventsQuery.executeUpdate();
                }
                // Cards with no old events still open and commit an empty transaction.
                tx.commit();
            }
        } finally {
            session.close();
        }
    }
}
