/*
 * Drops the trigger create_till_balance_from_tills_trigger from the bank_accounts table, once.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb27613 extends AbstractFix {
	
	@Override
	public String getUniqueCode() {
		return "LB-27613";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// The statement has no IF EXISTS, so if the trigger is absent the database raises an
		// error, which leaves onPerformFix as an SQLException.
		HibernateUtils.executeUpdate(conn, "DROP TRIGGER create_till_balance_from_tills_trigger ON bank_accounts");
	}

}
