/*
 * Runs the SQL script at /sql/inventory/inventory_revisions_triggers_fix_LB-27368.sql on the given
 * connection through HibernateUtils.executeSqlFile, once. The database changes it makes are
 * defined entirely by that script's content.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb27368 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-27368";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		HibernateUtils.executeSqlFile(conn, "/sql/inventory/inventory_revisions_triggers_fix_LB-27368.sql");
	}

}
