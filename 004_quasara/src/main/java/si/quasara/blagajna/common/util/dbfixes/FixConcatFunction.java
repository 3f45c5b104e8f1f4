/*
 * Ensures a PostgreSQL aggregate named aggr_concat exists, with concat_func as its state function
 * and text state starting empty. run wraps the shared static step in its own Hibernate session and
 * transaction. That step first checks the catalogs and only issues CREATE AGGREGATE when no
 * aggregate of that name is found, so repeated runs change nothing.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Doda funkcijo 'concat', ki se izgubi pri obnovi na verziji baze Postgres 8.1.
 */
public class FixConcatFunction extends AbstractDbFix {

    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            // concat_func must already exist; otherwise CREATE AGGREGATE raises an SQLException,
            // which becomes a RuntimeException, and the transaction is not committed.
            createAggrConcatFunction(session.connection());
            tx.commit();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        } finally {
            session.close();
        }
    }

    /**
     * A caller that passes its own connection keeps control of the transaction; nothing is
     * committed here.
     */
    public static void createAggrConcatFunction(Connection conn) throws SQLException {
        if (!aggregateExists(conn)) {
            HibernateUtils.executeUpdate(conn,
                    "CREATE AGGREGATE aggr_concat (\n" +
                    "    sfunc = concat_func,\n" +
                    "    basetype = text,\n" +
                    "    stype = text,\n" +
                    "    initcond = ''\n" +
                    ");"
                );
        }
    }

    private static boolean aggregateExists(Connection conn) throws SQLException {
        Statement stat = conn.createStatement();
        try {
            ResultSet rs = stat.executeQuery(
                    "SELECT 1 FROM pg_aggregate " +
                    "JOIN pg_proc ON pg_proc.oid = aggfnoid " +
                    "WHERE proname = 'aggr_concat'");
            return rs.next();
        } finally {
            stat.close();
        }
    }

    public String getDescription() {
        return "Doda funkcijo 'concat', ki se izgubi pri obnovi na verziji baze Postgres 8.1.";
    }
}
