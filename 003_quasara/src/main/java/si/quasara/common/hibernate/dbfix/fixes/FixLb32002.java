/*
 * Passes flag number 123 and the value false to HibernateUtils.setAllOrgUnitSettingsFlag, which
 * does all the work through the connection.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb32002 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-32002";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		HibernateUtils.setAllOrgUnitSettingsFlag(conn, 123, false);
	}
}
