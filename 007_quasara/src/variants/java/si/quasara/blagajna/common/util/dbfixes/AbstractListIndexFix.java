/*
 * Renumbers a list-index column so that the children of each parent carry consecutive positions 0,
 * 1, 2 and so on, in their existing order. Subclasses name the child table in the public schema,
 * the parent column and the index column. run opens a session and a transaction, passes the
 * session's JDBC connection to fixIndexes and commits, wrapping any SQLException in an unchecked
 * exception.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class AbstractListIndexFix extends AbstractDbFix {

    protected abstract String getTableName();

    protected abstract String getParentColumnName();

    protected abstract String getIndexColumnName();

    @Override
    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                fixIndexes(session.connection(), getTableName(), getParentColumnName(), getIndexColumnName());
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
            tx.commit();
        } finally {
            session.close();
        }
    }

    protected void fixIndexes(Connection conn, String childTable, String parentColumn, String indexColumn)
            throws SQLException {
        // Ordering by parent, then current index, then id keeps the old order and breaks ties
        // between equal indexes by id; the updatable result set writes changed rows back in place.
        PreparedStatement pst = conn.prepareStatement("SELECT " + parentColumn + ", id, " + indexColumn
                + " FROM public." + childTable + " WHERE " + parentColumn + " IS NOT NULL ORDER BY " + parentColumn
                + ", " + indexColumn + ", id", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        try {
            ResultSet rs = pst.executeQuery();
            // Starting at -1 makes the first row open a new group, provided no parent id is -1;
            // rows with a null parent are never read.
            long parentId = -1;
            int pos = 0;
            while (rs.next()) {
                if (rs.getLong(1) != parentId) {
                    parentId = rs.getLong(1);
                    pos = 0;
                }
                int idxVal = rs.getInt(3);
                // Only rows whose index differs are written. Example: one parent with indexes 0,
                // 2, 2, 5 ends with 0, 1, 2, 3, and only the second and fourth rows are updated.
                if (idxVal != pos) {
                    rs.updateInt(3, pos);
                    rs.updateRow();
                }
                pos++;
            }
            rs.close();
        } finally {
            pst.close();
        }
    }
}
