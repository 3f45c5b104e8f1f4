/*
 * Rebuilds the inventory_events table and its accounting values, either completely (when no cutoff
 * is given) or only for events at or after a cutoff timestamp. The session-owning overload opens a
 * transaction, runs the rebuild in the caller-session overload, commits, and only then vacuums the
 * table. The rebuild raises PostgreSQL memory settings and deletes the affected events. Unless the
 * inventory mode is NOT_CALCULATED, it then re-inserts events from four source views with triggers
 * disabled and calls recalculate_inventory_value for each product type and inventory group pair.
 * Progress is reported as 0, 1, 4, 8, 10 and 40, then climbs from 40 to 100 across the pairs.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.util.InventoryMode;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.common.DummyProgressCallBack;
import si.quasara.common.Pair;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class FullInventoryRestore extends AbstractDbFix {

    public static final Logger LOG = Logger.getLogger(FullInventoryRestore.class);
    /**
     * Turns the cutoff into a millisecond-precision timestamp literal, in the JVM's default time
     * zone, for the SQL text built in recalculateInventoryValue.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static final boolean INSERT_ORDER_INVENTORY_EVENTS_SEPARATELY_PER_PRODUCT = false;

    @Override
    public void run(ProgressCallBack progressCallBack) {
        // A null cutoff means a full rebuild: the table is truncated, and every later filter uses
        // the epoch as its lower bound.
        recreateInventory(null, progressCallBack);
    }

    /**
     * Owns its session. The commit must come before the vacuum, because PostgreSQL refuses VACUUM
     * inside a transaction block. If the rebuild throws, the session is closed without a commit.
     */
    public void recreateInventory(Date since, ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            recreateInventory(since, progressCallBack, session);
            tx.commit();
            performVacuumFullAnalyzeOnInventoryEvents(session);
        } finally {
            session.close();
        }
    }

    /**
     * Expects the caller's session to already have an open transaction; this overload never
     * commits. The SET values stay on the session's connection after the method returns.
     */
    public void recreateInventory(Date since, ProgressCallBack progressCallBack, Session session) {

        // setup postgres
        session.createSQLQuery("SET work_mem='256MB'").executeUpdate();
        session.createSQLQuery("SET maintenance_work_mem='256MB'").executeUpdate(); // for VACUUM FULL and rebuilding index
        session.createSQLQuery("SET temp_buffers='512MB'").executeUpdate();

        if (progressCallBack == null) progressCallBack = new DummyProgressCallBack();
        setProgressToZero(progressCallBack);

        // delete inventory events
        deleteAllInventoryEvents(since, progressCallBack, session);

        // In NOT_CALCULATED mode, events are deleted but not rebuilt, so progress jumps straight
        // from 1 to 100.
        if (InventoryUtils.getCurrentInventoryMode(session) != InventoryMode.NOT_CALCULATED) {

            // rebuild inventory events table
            rebuildInventoryEvents(since, progressCallBack, session);

            // rebuild accounting value of inventory events
            rebuildAccountingInventoryEvents(since, progressCallBack, session);
        }

        progressCallBack.updateProgress(100);
    }

    /**
     * With triggers off, the bulk insert does not run per-row trigger logic; accounting values are
     * instead recomputed explicitly in rebuildAccountingInventoryEvents.
     */
    private void rebuildInventoryEvents(Date since, ProgressCallBack progressCallBack, Session session) {

        // disable triggers on inventory events table
        session.createSQLQuery("ALTER TABLE inventory_events DISABLE TRIGGER ALL").executeUpdate();

        // 40 % progress is after this step
        insertInventoryEventsFromView(since, progressCallBack, session);

        // enable triggers on inventory events table
        session.createSQLQuery("ALTER TABLE inventory_events ENABLE TRIGGER ALL").executeUpdate();
    }

    private void rebuildAccountingInventoryEvents(Date since, ProgressCallBack progressCallBack, Session session) {
        // The pairs are read after the rebuild, so they come from the freshly inserted events.
        List<Pair<Long, Long>> productTypeIdInventoryGroupPairs = getAllProductTypeInventoryGroupCombinations(since, session);
        recalculateInventoryValue(since, progressCallBack, productTypeIdInventoryGroupPairs, session);
    }

    private void setProgressToZero(ProgressCallBack progressCallBack) {
        progressCallBack.updateProgress(0);
    }

    /**
     * Switches the connection to autocommit because VACUUM cannot run in a transaction, then
     * restores the previous mode. A SQLException is rethrown as a HibernateException.
     */
    private void performVacuumFullAnalyzeOnInventoryEvents(Session session) {

        Connection conn = session.connection();
        try {
            boolean previousAutoCommit = conn.getAutoCommit();
            conn.setAutoCommit(true);
            Statement s = conn.createStatement();
            try {
                s.execute("VACUUM FULL ANALYZE inventory_events");
            } finally {
                s.close();
            }
            conn.setAutoCommit(previousAutoCommit);
        } catch (SQLException ex) {
            throw new HibernateException(ex);
        }
    }

    /**
     * Calls the stored function once per pair, using the same cutoff (epoch if null) as the insert
     * step.
     */
    private void recalculateInventoryValue(Date since, ProgressCallBack progressCallBack, List<Pair<Long, Long>> productTypeIdInventoryGroupPairs, Session session) {

        if (since == null) {
            since = new Date(0);
        }

        int counter = 0;
        for (Pair<Long, Long> productTypeIdInventoryGroupPair : productTypeIdInventoryGroupPairs) {

            Long productTypeId = productTypeIdInventoryGroupPair.getFirst();
            Long inventoryGroupId = productTypeIdInventoryGroupPair.getSecond();
            LOG.info("recalculating inventory value for productType: " + productTypeId + ", inventoryGroup: " + inventoryGroupId);

            try {
                Connection conn = session.connection();
                // Concatenating the result to '' makes the SELECT return text whatever the
                // function returns. A null group id becomes the SQL literal null, which is always
                // the case when values are not calculated per organization unit.
                String sql = "SELECT ''||recalculate_inventory_value(" + productTypeId + "," + inventoryGroupId + ",'" + DATE_FORMAT.format(since) + "')";
                Statement s = conn.createStatement();
                try {
                    ResultSet rs = s.executeQuery(sql);
                    // Fetching the single row makes sure the function call has executed.
                    rs.next();
                } finally {
                    s.close();
                }
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }

            counter++;
            // this step covers the last 60% of progress (from 40 to 100)
            progressCallBack.updateProgress(40 + 60 * counter / productTypeIdInventoryGroupPairs.size());
        }
    }

    /**
     * Returns each distinct product type, with its inventory group when values are tracked per
     * organization unit, for events that have a price amount and fall at or after the cutoff.
     */
    private List<Pair<Long, Long>> getAllProductTypeInventoryGroupCombinations(Date since, Session session) {

        if (since == null) {
            since = new Date(0);
        }

        // load unique pairs of productTypeIds and eventual inventory group ids
        if (GlobalSettings.getInstance().isInventoryValueCalculatedPerOrganizationUnit()) {
            // The LEFT JOIN keeps inventories that have no group; their pair gets a null group id.
            Query q = session.createQuery("SELECT DISTINCT ie.productType.id, ig.id "
                    + "FROM InventoryEventTable ie JOIN ie.inventory i LEFT JOIN i.group ig WHERE ie.actualPrice.amount IS NOT NULL AND timestamp >= :since");
            q.setParameter("since", since);
            List<Pair<Long, Long>> list = new LinkedList<>();
            for (Object[] parameters : (List<Object[]>) q.list()) {
                Object groupId = parameters[1];
                list.add(new Pair<Long, Long>((Long) parameters[0], (Long) groupId));
            }
            return list;
        } else {
            Query q = session.createQuery("SELECT DISTINCT ie.productType.id "
                    + "FROM InventoryEventTable ie WHERE ie.actualPrice.amount IS NOT NULL AND timestamp >= :since");
            q.setParameter("since", since);
            List<Pair<Long, Long>> list = new LinkedList<>();
            for (Long productTypeId : (List<Long>) q.list()) {
                // Without per-unit valuation the second element is always null.
                list.add(new Pair(productTypeId, null));
            }
            return list;
        }
    }

    /**
     * SELECT * inserts by position, so each view must list its columns in the same order and with
     * the same types as inventory_events. The filter matches the delete step's filter, so the
     * deleted time range is exactly the range that gets re-inserted.
     */
    private void insertInventoryEventsFromView(Date since, ProgressCallBack progressCallBack, Session session) {

        if (since == null) {
            since = new Date(0);
        }

        // inventory revision events
        SQLQuery q = session.createSQLQuery("INSERT INTO inventory_events SELECT * FROM inventory_revision_inventory_events_view WHERE timestamp >= :since");
        q.setParameter("since", since);
        q.executeUpdate();
        progressCallBack.updateProgress(4);

        // transfer events
        q = session.createSQLQuery("INSERT INTO inventory_events SELECT * FROM inventory_transfer_inventory_events_view WHERE timestamp >= :since");
        q.setParameter("since", since);
        q.executeUpdate();
        progressCallBack.updateProgress(8);

        // work order
        q = session.createSQLQuery("INSERT INTO inventory_events SELECT * FROM work_order_inventory_events_view WHERE timestamp >= :since");
        q.setParameter("since", since);
        q.executeUpdate();
        progressCallBack.updateProgress(10);

        // orders
        q = session.createSQLQuery("INSERT INTO inventory_events SELECT * FROM order_inventory_events_view WHERE timestamp >= :since");
        q.setParameter("since", since);
        q.executeUpdate();
        progressCallBack.updateProgress(40);
    }

    /**
     * A full rebuild uses TRUNCATE. A partial rebuild deletes only rows at or after the cutoff,
     * with triggers disabled for the duration of the delete.
     */
    private void deleteAllInventoryEvents(Date since, ProgressCallBack progressCallBack, Session session) {
        SQLQuery deleteEvents;
        if (since == null) {
            deleteEvents = session.createSQLQuery("TRUNCATE inventory_events");
            deleteEvents.executeUpdate();
        } else {
            // disable triggers on inventory events table
            session.createSQLQuery("ALTER TABLE inventory_events DISABLE TRIGGER ALL").executeUpdate();
            // delete inventory events
            deleteEvents = session.createSQLQuery("DELETE FROM inventory_events WHERE timestamp >= :since");
            deleteEvents.setParameter("since", since);
            deleteEvents.executeUpdate();
            // enable triggers on inventory events table
            session.createSQLQuery("ALTER TABLE inventory_events ENABLE TRIGGER ALL").executeUpdate();
        }
        progressCallBack.updateProgress(1);
    }

    /**
     * Loads application properties and runs a full rebuild with no progress callback.
     */
    public static void main(String[] args) {
        try {
            Application.loadProperties();
            FullInventoryRestore ri = new FullInventoryRestore();
            ri.run(null);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String getDescription() {
        return "Popolno rekreiranje zaloge";
    }
}
