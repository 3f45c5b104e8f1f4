/*
 * Gives VIEW_TRANSIENT_STOCK to holders of VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES through the
 * role-level and then the user-level HibernateUtils helper.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31985 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-31985";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// VIEW_TRANSIENT_STOCK dodamo vsem vlogam in uporabnikom, ki imajo VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES
		
		HibernateUtils.addPrivilegeToRolesWithPrivilege(conn, Privilege.VIEW_TRANSIENT_STOCK.getId(), Privilege.VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES.getId());
		// Both helpers take the granted privilege id first and the required privilege id second,
		// the same order as the role call above.
		HibernateUtils.addPrivilegeToUsersWithPrivilege(conn, Privilege.VIEW_TRANSIENT_STOCK.getId(), Privilege.VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES.getId());
	}
}
