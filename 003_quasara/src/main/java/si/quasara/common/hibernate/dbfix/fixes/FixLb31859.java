/*
 * Grants the JOIN_OPEN_ORDERS privilege to roles that already hold the POS privilege, passing the
 * granted id first and the required id second.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31859 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-31859";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		HibernateUtils.addPrivilegeToRolesWithPrivilege(conn, Privilege.JOIN_OPEN_ORDERS.getId(), Privilege.POS.getId());
	}
}
