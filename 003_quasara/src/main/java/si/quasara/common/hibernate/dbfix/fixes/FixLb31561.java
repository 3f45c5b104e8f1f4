/*
 * Adds a descending b-tree index on order_lines.created_timestamp, creating it only when no index
 * of that name exists yet.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31561 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-315561";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// The check goes by name alone, so an existing index with this name but different columns
		// also causes the CREATE to be skipped.
		if(!HibernateUtils.indexExists(conn, "order_lines_created_timestamp_index")) {
			HibernateUtils.executeUpdate(conn, "CREATE INDEX order_lines_created_timestamp_index \n"
					+ "  ON order_lines \n"
					+ "  USING btree \n"
					+ "  (created_timestamp DESC);");
		}
	}
}
