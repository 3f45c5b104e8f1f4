/*
 * Sets stock_update_timestamp_option to 'BEFORE_MIDNIGHT' on the organization unit settings, once.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb27429 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-27429";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// There is no WHERE clause, so every row is overwritten, including rows that already hold
		// a different option.
		HibernateUtils.executeUpdate(conn, "UPDATE organization_unit_settings SET stock_update_timestamp_option = 'BEFORE_MIDNIGHT'");
	}

}
