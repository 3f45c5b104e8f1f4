/*
 * A database fix that fills in missing list-index values for order lines, using plain JDBC on the
 * Hibernate session's connection inside one transaction. Each order's null-index rows get
 * consecutive numbers, continuing after the highest index that order already has.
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

public class FixNullIndexColumn extends AbstractDbFix {
    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();

        try {
            Transaction tx = session.beginTransaction();

            try {
                // SQLException is wrapped so that it leaves `run`. In that case commit is skipped,
                // and the session still closes in finally.
                fix(session.connection(), "order_lines", "line_number", "order_id");
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }

            tx.commit();
        } finally {
            session.close();
        }
    }

    /**
     * Returns a Slovenian description quoting the HibernateException "null index column for
     * collection" for `Order.orderLines`.
     */
    public String getDescription() {
        return "Odpravi napako \"AbstractListWrapper.toArray(): HibernateException: null index column for collection: si.quasara.blagajna.order.data.Order.orderLines\"";
    }

    public static void fix(Connection conn, String tableName, String indexColumnName, String referencedIdColumnName) throws SQLException {
        Map<Long, Long> map = new HashMap<Long, Long>();

        // Each selected row carries its parent id, its null index, the highest non-null index
        // under that parent, and the row id. The result set is updatable so the index can be
        // written back in place. There is no ORDER BY, so the numbering follows whatever order the
        // database returns.
        PreparedStatement stat = conn.prepareStatement("SELECT "
                + referencedIdColumnName + ", "
                + indexColumnName + ", "
                + "(SELECT max(" + indexColumnName + ") FROM " + tableName + " t"
                + " WHERE t." + referencedIdColumnName + "=" + tableName + "." + referencedIdColumnName + "),"
                + " id"
                + " FROM " + tableName
                + " WHERE " + indexColumnName + " IS NULL"
                + " AND " + referencedIdColumnName + " IS NOT NULL",
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

        try {
        ResultSet rset = stat.executeQuery();

        while(rset.next()) {

            long referencedId = rset.getLong(1);
            // The map holds the last index assigned per parent. The subquery's maximum is
            // therefore read only for a parent's first null row.
            Long index = map.get(referencedId);

            if (index == null) {
                index = rset.getLong(3);
                // A parent with no indexed rows has a null max, which becomes -1 so numbering
                // starts at 0. For example, a parent whose max is 2 and which has two null rows
                // gets 3 and 4, while a parent with three null rows and no max gets 0, 1 and 2.
                if (rset.wasNull()) {
                    index = Long.valueOf(-1);
                }
            }

            index = index + 1;
            map.put(referencedId, index);

            rset.updateLong(2, index);
            rset.updateRow();
        }
        } finally {
            stat.close();
        }
    }
}
