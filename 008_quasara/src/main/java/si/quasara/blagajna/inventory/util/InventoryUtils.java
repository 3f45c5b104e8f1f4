/*
 * Finds out how inventory is kept current by checking which database triggers exist, and then
 * either switches triggers off or defers a full recalculation to commit time. The mode check runs
 * on the raw JDBC connection behind a Hibernate session. In per-document mode, disabling registers
 * a before-commit action on the session. That action flushes, logs any pending recalculations from
 * a temporary table and then calls the recalculate_inventory database function. The class also
 * counts inventories and computes an end-of-day revision timestamp.
 */
package si.quasara.blagajna.inventory.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;

import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.MgSession;
import si.quasara.common.util.DateUtils;

public class InventoryUtils {

    public static final Logger LOG = Logger.getLogger(InventoryUtils.class);

    /**
     * Opens its own session and closes it in finally, so callers without a session can still ask
     * for the mode.
     */
    public static InventoryMode getCurrentInventoryMode() {
        Session session = HibernateUtils.createSession();

        try {
            return getCurrentInventoryMode(session);
        } finally {
            session.close();
        }
    }

    public static InventoryMode getCurrentInventoryMode(Session session) {
        return getCurrentInventoryMode(session.connection());
    }

    /**
     * Without the order-lines trigger the result is NOT_CALCULATED whatever else exists; with it,
     * the sales-interval trigger chooses PER_SALES_INTERVAL over PER_DOCUMENT. SQL errors are
     * rethrown unchecked.
     */
    public static InventoryMode getCurrentInventoryMode(Connection conn) {
        try {
            if (HibernateUtils.triggerExists(conn, "order_lines_inventory_trigger", "order_lines")) {
                if (HibernateUtils.triggerExists(conn, "sales_intervals_inventory_refresh_after_trigger", "sales_intervals")) {
                    return InventoryMode.PER_SALES_INTERVAL;
                } else {
                    return InventoryMode.PER_DOCUMENT;
                }
            } else {
                return InventoryMode.NOT_CALCULATED;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public static void disableInventoryTriggers(Session session) {
        switch (getCurrentInventoryMode(session)) {
            case NOT_CALCULATED:
                // ni kaj
                return;
            case PER_SALES_INTERVAL:
                disableInventoryTriggersReally(session);
                break;
            // Triggers are left on in this mode; the session must be an MgSession or the cast
            // throws ClassCastException, and recalculation then runs once just before commit.
            case PER_DOCUMENT:
                ((MgSession) session).addBeforeCommitAction(new MgSession.BeforeCommitAction() {
                    @Override
                    public void beforeCommit(Session session) {
                        recalculateInventory(session);
                    }
                });
                break;
        }
    }

    /**
     * Runs the disable step as a database function on the session's connection; the statement is
     * closed even if execution fails, and SQL errors surface as HibernateException.
     */
    public static void disableInventoryTriggersReally(Session session) {
        LOG.info("Disabling inventory triggers");
        try {
            Statement statement = session.connection().createStatement();
            try {
                statement.execute("SELECT disable_inventory_triggers()");
            } finally {
                statement.close();
            }
        } catch (SQLException e) {
            throw new HibernateException(e);
        }
    }

    public static boolean areInventoryTriggersDisabled(Session session) {
        // Reads the first column of the first returned row; the cast requires the database
        // function to return a boolean.
        return (Boolean) session.createSQLQuery("SELECT inventory_triggers_disabled()").list().get(0);
    }

    public static void recalculateInventory(Session session) {
        LOG.info("Flushing session before recalculating inventory");
        try {
            // Flushing first makes pending Hibernate changes visible to the database function that
            // recalculates.
            session.flush();
            logRequiredInventoryRecalculations(session);
            Statement statement = session.connection().createStatement();
            try {
                statement.execute("SELECT recalculate_inventory()");

                // Messages raised by the function arrive as a chain of SQL warnings, and each one
                // is logged in order.
                SQLWarning warning = statement.getWarnings();
                while(warning != null) {
                    LOG.info("Inventory recalculated: " + warning.getMessage());
                    warning = warning.getNextWarning();
                }
            } finally {
                statement.close();
            }

            LOG.info("Inventory recalculation finished.");
        } catch (SQLException e) {
            throw new HibernateException(e);
        }
    }

    /**
     * Only logs and changes no data; it flushes again so it can also be called on its own.
     */
    public static void logRequiredInventoryRecalculations(Session session) {
        session.flush();
        LOG.info("Performing delayed inventory recalculation");

        // The temporary table exists only on connections that created it, so its absence is
        // treated the same as an empty table.
        if (HibernateUtils.tempTableExists(session.connection(), "tmp_required_inventory_recalculations")) {
            List<Object[]> list = session.createSQLQuery("SELECT * FROM tmp_required_inventory_recalculations").list();
            if (list.isEmpty()) {
                LOG.info("There are no required inventory recalculations.");
            } else {
                LOG.info("Required inventory recalculations:");
            }
            for (Object[] row : list) {
                // Prints the first four columns of each row, so every row must have at least four
                // columns.
                LOG.info(row[0] + ", " + row[1] + ", " + row[2] + ", " + row[3]);
            }
        } else {
            LOG.info("There are no required inventory recalculations.");
        }
    }

    public static boolean hasMultipleInventories() {
        Session session = HibernateUtils.createSession();
        try {
            // True only when more than one inventory exists; zero or one gives false.
            return InventoryDAO.getInstance(session).countAll() > 1;
        } finally {
            session.close();
        }
    }

    /**
     * Returns 100 ms before the start of the next day; with the calendar truncated to midnight,
     * any time on a day becomes 23:59:59.900 of that same day. Null input gives null.
     */
    public static synchronized Date getInventoryRevisionTime(Date date) {
        if (date == null) {
            return null;
        }

        Calendar calendar = DateUtils.getCalendar(date);
        DateUtils.truncToDate(calendar);
        calendar.add(Calendar.DATE, 1);
        calendar.add(Calendar.MILLISECOND, -100);
        return calendar.getTime();
    }
}
