/*
 * For every organization_unit_settings row, copies flags element 140 into element 160 and element
 * 157 into element 159.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb32145 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-32145";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// Neither copy reads an element the other writes, so the two statements give the same
		// result in either order.
		HibernateUtils.executeUpdate(conn, "UPDATE organization_unit_settings SET flags[160] = flags[140]");

		HibernateUtils.executeUpdate(conn, "UPDATE organization_unit_settings SET flags[159] = flags[157]");
	}
}
