/*
 * Rebuilds the inventory_events table, either completely or only from a given timestamp onward. It
 * first deletes the affected rows, then reinserts them from four source views with triggers
 * disabled, and finally calls a database function for each product type and inventory group to
 * recompute values. The three-argument recreateInventory runs inside the caller's transaction and
 * leaves the commit to the caller. The two-argument form owns its session and transaction, and it
 * alone vacuums afterwards. Progress goes 0, 1, 4, 8, 10, 40, then rises from 40 to 100, or jumps
 * from 1 straight to 100 when inventory is not calculated.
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

/**
 * Deletes inventory events, rebuilds them from the per-source views, then recalculates inventory
 * value. A null date means a full rebuild from the epoch.
 */
public class FullInventoryRestore extends AbstractDbFix {

    public static final Logger LOG = Logger.getLogger(FullInventoryRestore.class);
    /**
     * The shared formatter is used only to build the date literal in recalculateInventoryValue. It
     * uses the JVM's default zone, so in a UTC+1 zone the epoch becomes 1970-01-01 01:00:00.000.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Because this is false, the single bulk insert from order_inventory_events_view at the end of
     * insertInventoryEventsFromView always runs.
     */
    private static final boolean INSERT_ORDER_INVENTORY_EVENTS_SEPARATELY_PER_PRODUCT = false;

    @Override
    public void run(ProgressCallBack progressCallBack) {
        // A null date selects TRUNCATE plus an epoch lower bound, and the null callback is swapped
        // for a dummy further down.
        recreateInventory(null, progressCallBack);
    }

    /**
     * VACUUM runs only after the commit, because PostgreSQL refuses VACUUM inside a transaction
     * block.
     */
    public void recreateInventory(Date date, ProgressCallBack progressCallBack) {
        // The session is closed in the finally block even when the rebuild or the commit throws.
        // Either failure also skips the VACUUM.
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            recreateInventory(date, progressCallBack, session);
            tx.commit();

            // The VACUUM reuses the connection of the same session, after the transaction has
            // ended.
            performVacuumFullAnalyzeOnInventoryEvents(session);
        } finally {
            session.close();
        }
    }

    /**
     * SET without LOCAL keeps these memory settings for the rest of the session. Events are always
     * deleted, but they are rebuilt only when inventory is calculated. With NOT_CALCULATED the
     * table is left emptied.
     */
    public void recreateInventory(Date date, ProgressCallBack progressCallBack, Session session) {
        // These statements run in the caller's session before any deletion, so they cover every
        // later query on that session.
        session.createSQLQuery("SET work_mem='256MB'").executeUpdate();
        session.createSQLQuery("SET maintenance_work_mem='256MB'").executeUpdate();
        session.createSQLQuery("SET temp_buffers='512MB'").executeUpdate();

        // Replacing null here lets every helper call updateProgress without checking.
        if (progressCallBack == null) progressCallBack = new DummyProgressCallBack();
        setProgressToZero(progressCallBack);

        // Deletion uses the same timestamp bound as the view inserts, so rows at or after the date
        // are removed before they are reinserted and are not duplicated.
        deleteAllInventoryEvents(date, progressCallBack, session);

        // The mode is read through the same session, after the delete has already run.
        if (InventoryUtils.getCurrentInventoryMode(session) != InventoryMode.NOT_CALCULATED) {

            rebuildInventoryEvents(date, progressCallBack, session);

            // This step runs after the inserts because its pair query selects priced events with
            // timestamp at or after the date.
            rebuildAccountingInventoryEvents(date, progressCallBack, session);
        }

        progressCallBack.updateProgress(100);
    }

    private void rebuildInventoryEvents(Date date, ProgressCallBack progressCallBack, Session session) {
        // ALTER TABLE is transactional in PostgreSQL, so if the insert fails, rolling back also
        // restores the triggers.
        session.createSQLQuery("ALTER TABLE inventory_events DISABLE TRIGGER ALL").executeUpdate();
        insertInventoryEventsFromView(date, progressCallBack, session);
        session.createSQLQuery("ALTER TABLE inventory_events ENABLE TRIGGER ALL").executeUpdate();
    }

    private void rebuildAccountingInventoryEvents(Date date, ProgressCallBack progressCallBack, Session session) {
        List<Pair<Long, Long>> list = getAllProductTypeInventoryGroupCombinations(date, session);
        recalculateInventoryValue(date, progressCallBack, list, session);
    }

    private void setProgressToZero(ProgressCallBack progressCallBack) {
        progressCallBack.updateProgress(0);
    }

    private void performVacuumFullAnalyzeOnInventoryEvents(Session session) {
        // This is the JDBC connection underlying the Hibernate session, so autocommit changes
        // affect that session.
        Connection conn = session.connection();
        try {
            boolean previousAutoCommit = conn.getAutoCommit();
            // The previous autocommit setting is restored only when VACUUM succeeds.
            conn.setAutoCommit(true);
            Statement statement = conn.createStatement();
            try {
                statement.execute("VACUUM FULL ANALYZE inventory_events");
            } finally {
                statement.close();
            }
            conn.setAutoCommit(previousAutoCommit);
        } catch (SQLException e) {
            // SQL failures are rethrown as the unchecked HibernateException, which the caller's
            // finally block lets propagate after closing the session.
            throw new HibernateException(e);
        }
    }

    private void recalculateInventoryValue(Date date, ProgressCallBack progressCallBack,
                                           List<Pair<Long, Long>> list, Session session) {
        // A null date falls back to the epoch, the same default used by the other helpers.
        if (date == null) date = new Date(0L);
        // With an empty list the loop never runs, so the division by list.size() never sees zero.
        int i = 0;
        for (Pair<Long, Long> pair : list) {
            Long productTypeId = pair.getFirst();
            Long inventoryGroupId = pair.getSecond();
            LOG.info("recalculating inventory value for productType: " + productTypeId + ", inventoryGroup: " + inventoryGroupId);
            try {
                Connection conn = session.connection();
                // The function is called for its side effects; the fetched row is never used. The
                // date is formatted in the JVM's local time zone.
                String sql = "SELECT ''||recalculate_inventory_value(" + productTypeId + "," + inventoryGroupId + ",'" + DATE_FORMAT.format(date) + "')";
                Statement statement = conn.createStatement();
                try {
                    ResultSet resultSet = statement.executeQuery(sql);
                    resultSet.next();
                } finally {
                    statement.close();
                }
            } catch (SQLException e) {
                // The first failure aborts the remaining pairs. The work done for earlier pairs
                // stays uncommitted in the surrounding transaction.
                throw new RuntimeException(e);
            }

            i++;
            // Fills 40-100, for example 60 after the first of three pairs.
            progressCallBack.updateProgress(40 + 60 * i / list.size());
        }
    }

    private List<Pair<Long, Long>> getAllProductTypeInventoryGroupCombinations(Date date, Session session) {
        if (date == null) date = new Date(0L);
        // Per organization unit, pairs are (product type, inventory group), and the group may be
        // null through the left join. Otherwise every group is null. Only priced events from the
        // date on are used.
        if (GlobalSettings.getInstance().isInventoryValueCalculatedPerOrganizationUnit()) {
            Query query = session.createQuery(
                    "SELECT DISTINCT ie.productType.id, ig.id FROM InventoryEventTable ie"
                            + " JOIN ie.inventory i LEFT JOIN i.group ig"
                            + " WHERE ie.actualPrice.amount IS NOT NULL AND timestamp >= :date"
            );
            query.setParameter("date", date);
            List<Pair<Long, Long>> list = new LinkedList<Pair<Long, Long>>();
            // Each row holds the product type id in row[1-1] position zero and the group id in
            // position one, and the group id is null when the left join finds no group.
            for (Object[] row : (List<Object[]>)query.list()) {
                Object groupId = row[1];
                list.add(new Pair<Long, Long>((Long) row[0], (Long) groupId));
            }
            return list;
        } else {
            Query query = session.createQuery(
                    "SELECT DISTINCT ie.productType.id FROM InventoryEventTable ie WHERE ie.actualPrice.amount IS NOT NULL AND timestamp >= :date"
            );
            query.setParameter("date", date);
            List<Pair<Long, Long>> list = new LinkedList<Pair<Long, Long>>();
            // The single-column query yields Long values directly, and each one is paired with a
            // null group.
            for (Long productTypeId : (List<Long>)query.list()) list.add(new Pair<Long, Long>(productTypeId, null));
            return list;
        }
    }

    private void insertInventoryEventsFromView(Date date, ProgressCallBack progressCallBack, Session session) {
        if (date == null) date = new Date(0L);
        // SELECT * requires each view's column order to match inventory_events exactly.
        SQLQuery sqlQuery = session.createSQLQuery("INSERT INTO inventory_events SELECT * FROM inventory_revision_inventory_events_view WHERE timestamp >= :date");
        sqlQuery.setParameter("date", date);
        sqlQuery.executeUpdate();
        // Each view insert advances progress by a fixed step: 4, 8 and 10. The order view takes
        // the range up to 40.
        progressCallBack.updateProgress(4);
        SQLQuery sqlQuery1 = session.createSQLQuery("INSERT INTO inventory_events SELECT * FROM inventory_transfer_inventory_events_view WHERE timestamp >= :date");
        sqlQuery1.setParameter("date", date);
        sqlQuery1.executeUpdate();
        progressCallBack.updateProgress(8);
        SQLQuery sqlQuery2 = session.createSQLQuery("INSERT INTO inventory_events SELECT * FROM work_order_inventory_events_view WHERE timestamp >= :date");
        sqlQuery2.setParameter("date", date);
        sqlQuery2.executeUpdate();
        progressCallBack.updateProgress(10);

        // Only the order-view insert is conditional. The other three views are always copied.
        if (!INSERT_ORDER_INVENTORY_EVENTS_SEPARATELY_PER_PRODUCT) {
            SQLQuery sqlQuery3 = session.createSQLQuery("INSERT INTO inventory_events SELECT * FROM order_inventory_events_view WHERE timestamp >= :date");
            sqlQuery3.setParameter("date", date);
            sqlQuery3.executeUpdate();
        }
        // Progress reaches 40 even when the order insert is skipped.
        progressCallBack.updateProgress(40);
    }

    private void deleteAllInventoryEvents(Date date, ProgressCallBack progressCallBack, Session session) {
        if (date == null) {
            // TRUNCATE fires no row-level delete triggers, so they are disabled only for the dated
            // DELETE.
            SQLQuery sqlQuery = session.createSQLQuery("TRUNCATE inventory_events");
            sqlQuery.executeUpdate();
        } else {
            // The triggers are disabled and re-enabled inside the current transaction, so rows
            // deleted here fire no delete triggers.
            session.createSQLQuery("ALTER TABLE inventory_events DISABLE TRIGGER ALL").executeUpdate();
            SQLQuery sqlQuery = session.createSQLQuery("DELETE FROM inventory_events WHERE timestamp >= :date");
            sqlQuery.setParameter("date", date);
            sqlQuery.executeUpdate();
            session.createSQLQuery("ALTER TABLE inventory_events ENABLE TRIGGER ALL").executeUpdate();
        }
        // Progress reaches 1 on both paths.
        progressCallBack.updateProgress(1);
    }

    public static void main(String[] args) {
        try {
            // The properties are loaded before run opens a session. An IOException from loading is
            // rethrown unchecked, and run gets a null callback, so progress goes to the dummy.
            Application.loadProperties();
            FullInventoryRestore ri = new FullInventoryRestore();
            ri.run(null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getDescription() {
        // A fixed label describing this fix, returned as is.
        return "Popolno rekreiranje zaloge";
    }
}
