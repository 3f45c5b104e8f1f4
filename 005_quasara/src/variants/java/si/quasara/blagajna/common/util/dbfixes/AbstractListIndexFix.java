/*
 * Renumbers a child table's list-index column so that each parent's rows run 0, 1, 2 and so on,
 * with no gaps or duplicates. Subclasses supply the table and column names. run hands the
 * session's JDBC connection to fixIndexes and commits, wrapping any SQLException in a
 * RuntimeException.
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

/**
 * Fixes list indexes
 */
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
	
	protected void fixIndexes(Connection conn, String childTable, String parentColumn, String indexColumn) throws SQLException {
		// Identifiers cannot be bound as parameters, so the names are concatenated. Ordering by
		// parent, then old index, then id keeps the existing order, and id breaks ties between
		// duplicate indexes.
		String sql = "SELECT "+parentColumn+", id, "+indexColumn+" "+
				"FROM public."+childTable+" "+
				"WHERE "+parentColumn+" IS NOT NULL "+
				"ORDER BY "+parentColumn+", "+indexColumn+", id";
		// An updatable result set lets updateRow write each corrected index straight back to its
		// row.
		PreparedStatement pst = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
		try {
			ResultSet rs = pst.executeQuery();
			// The first row resets pos to 0 unless its parent id is -1.
			long parentId = -1;
			int pos = 0;
			while (rs.next()) {
				if (rs.getLong(1) != parentId) {
					parentId = rs.getLong(1);
					pos = 0;
				}
				// Only rows whose index differs are written. For example, parent 7 with rows id
				// 10, 11, 12 at indexes 0, 2, 2 updates only id 11, to 1.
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
