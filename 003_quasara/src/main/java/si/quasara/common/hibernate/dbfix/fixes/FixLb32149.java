/*
 * Runs the SQL script at /sql/LB-32149.sql through HibernateUtils.executeSqlFile; every database
 * change comes from that script.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb32149 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-32149";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		HibernateUtils.executeSqlFile(conn, "/sql/LB-32149.sql");
	}
}
