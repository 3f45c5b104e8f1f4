/*
 * Fills NULL list-index values so Hibernate can load the indexed collection again. run applies the
 * generic fix to order_lines, numbering line_number per order_id. fix reads each row with a NULL
 * index and a non-NULL parent id through an updatable result set, computes the next free index for
 * that parent, and writes it back before run commits.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Odpravi napako "AbstractListWrapper.toArray(): HibernateException: null index column for
 * collection: si.quasara.blagajna.order.data.Order.orderLines"
 */
public class FixNullIndexColumn extends AbstractDbFix {

    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                fix(session.connection(), "order_lines", "line_number", "order_id");
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
            tx.commit();
        } finally {
            session.close();
        }
    }

    public String getDescription() {
        return "Odpravi napako \"AbstractListWrapper.toArray(): HibernateException: null index " +
                "column for collection: si.quasara.blagajna.order.data.Order.orderLines\"";
    }

    public static void fix(Connection conn, String tableName, String indexColumnName,
            String referencedIdColumnName) throws SQLException {
        // Maps each parent id to the last index handed out. The max subquery reflects the state
        // before any update, so without this map several NULL rows of one parent would all get the
        // same value.
        Map<Long, Long> map = new HashMap<Long, Long>();
        // Column 4, id, is selected so the updatable result set can locate each row for updateRow.
        // The names are spliced into the SQL text, so they must be plain identifiers.
        PreparedStatement stat = conn.prepareStatement(
                "SELECT " + referencedIdColumnName + ", " +
                indexColumnName +
                ", (" +
                    "SELECT max(" + indexColumnName + ") FROM " + tableName + " t " +
                    "WHERE t." + referencedIdColumnName + "=" + tableName + "." + referencedIdColumnName +
                ")," +
                " id " +
                "FROM " + tableName + " " +
                "WHERE " + indexColumnName + " IS NULL AND " +
                referencedIdColumnName + " IS NOT NULL",
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        try {
        ResultSet rset = stat.executeQuery();
        while (rset.next()) {
            long referencedId = rset.getLong(1);
            Long index = map.get(referencedId);
            if (index == null) {
                // continue after the highest existing index, or start at 0
                index = rset.getLong(3);
                // getLong returns 0 for SQL NULL, so wasNull tells a parent with no indexed rows
                // (-1, then 0) from one whose highest index is 0 (then 1).
                if (rset.wasNull()) {
                    index = -1L;
                }
            }
            // Example: parent 7 has indexes 0 to 2 and two NULL rows, so the max is 2 and those
            // rows get 3 and then 4.
            index++;
            map.put(referencedId, index);
            rset.updateLong(2, index);
            rset.updateRow();
        }
        } finally {
            stat.close();
        }
    }
}
