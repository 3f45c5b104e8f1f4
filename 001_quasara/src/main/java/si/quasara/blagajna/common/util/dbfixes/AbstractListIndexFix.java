/*
 * Renumbers a list-position column in a child table so that, within each parent, positions run 0,
 * 1, 2 and so on with no gaps or repeats. Subclasses name the table, the parent column and the
 * index column. run opens a Hibernate session and transaction, passes its JDBC connection to
 * fixIndexes and commits only if fixIndexes returns normally.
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
                // run declares no checked exception, so the SQLException is wrapped; the commit is
                // then skipped and the session is still closed in finally.
                throw new RuntimeException(ex);
            }

            tx.commit();
        } finally {
            session.close();
        }
    }

    protected void fixIndexes(Connection conn, String childTable, String parentColumn, String indexColumn)
            throws SQLException {
        // A null entityId leaves out the extra filter, so every parent in the table is renumbered.
        fixIndexes(conn, childTable, parentColumn, indexColumn, null);
    }

    protected void fixIndexes(Connection conn, String childTable, String parentColumn, String indexColumn,
            Long entityId) throws SQLException {
        // The cursor must be updatable so updateRow can write positions back. Ordering by current
        // index and then id keeps the existing order and breaks ties between duplicate indexes by
        // id. entityId is matched against the parent column.
        PreparedStatement pst = conn.prepareStatement("SELECT " + parentColumn + ", id, " + indexColumn + " FROM public." + childTable +
                " WHERE " + parentColumn + " IS NOT NULL " + (entityId != null ? "AND " + parentColumn + " = " + entityId + " " : "") +
                "ORDER BY " + parentColumn + ", " + indexColumn + ", id" , ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        try {
            ResultSet rs = pst.executeQuery();
            // Any parent id other than -1 opens a new group on the first row, which resets pos to
            // zero.
            long parentId = -1;
            int pos = 0;
            while (rs.next()) {
                if (rs.getLong(1) != parentId) {
                    parentId = rs.getLong(1);
                    pos = 0;
                }

                // Only rows whose stored index differs are written; stored indexes 0, 2, 2, 5
                // under one parent become 0, 1, 2, 3, and the first row is left untouched.
                if (rs.getInt(3) != pos) {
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
