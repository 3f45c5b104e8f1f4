/*
 * Moves the guid_seq sequence past the guids already stored. The static step finds every ordinary
 * table that has a guid column, takes the largest MAX(guid) among them, and calls setval on
 * guid_seq with a value derived from it. run only supplies the session and transaction.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Pravilno nastavi sequenco za guide
 */
public class FixGuidSequence extends AbstractDbFix {

    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                fixGuidSequence(session.connection());
                tx.commit();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        } finally {
            session.close();
        }
    }

    public static void fixGuidSequence(Connection conn) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery(
                "SELECT relname FROM pg_attribute " +
                "JOIN pg_class ON pg_attribute.attrelid = pg_class.oid " +
                "WHERE attname='guid'" +
                " AND pg_class.relkind = 'r' ORDER BY relname");
        long maxGuid = 0;
        while (rs.next()) {
            String tableName = rs.getString(1);
            ResultSet rsMaxGuid = conn.createStatement().executeQuery("SELECT MAX(guid) FROM " + tableName);
            // An empty table yields SQL NULL, which getLong reads as 0, so it never raises
            // maxGuid; with no such tables maxGuid stays 0 and the sequence is set to 1.
            if (rsMaxGuid.next() && rsMaxGuid.getLong(1) > maxGuid) {
                maxGuid = rsMaxGuid.getLong(1);
            }
            rsMaxGuid.close();
        }
        rs.close();

        // Example: maxGuid 123456789 gives 123456789/100/1000 = 1234, plus 1 = 1235; with
        // is_called true the next nextval returns 1236.
        conn.createStatement().execute("SELECT pg_catalog.setval('guid_seq', " +
                ((maxGuid / 100 / 1000) + 1) + ", true)");
    }

    public String getDescription() {
        return "Pravilno nastavi sequenco za guide";
    }
}
