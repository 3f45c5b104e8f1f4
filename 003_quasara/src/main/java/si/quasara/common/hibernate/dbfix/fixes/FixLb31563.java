/*
 * Does no database work under code LB-31563, yet FixLb31575 asks FixUtils.isFixExecuted about this
 * code, so removing or renaming it changes what FixLb31575 does.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31563 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-31563";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// Prazen fix; njegovo izvedbo preverja FixLb31575.
	}
}
