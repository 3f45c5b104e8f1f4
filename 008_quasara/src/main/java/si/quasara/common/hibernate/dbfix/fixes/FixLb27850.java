/*
 * Gives the payment method coded 'epospm' another name and description, once.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb27850 extends AbstractFix {
	
	
	@Override
	public String getUniqueCode() {
		return "LB-27850";
	}
	
	
	@Override
	public boolean runOnlyOnce() {
		return true;
	}
	
	
	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// FixLb27153 writes other values to the same row, so the stored text depends on which of
		// the two runs later.
		HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET name = 'Valú', description = 'Valú elektronsko' WHERE code = 'epospm'");
	}

}
