/*
 * Gives the payment method coded 'epospm' a new name and description. It runs once, under the code
 * returned by getUniqueCode.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb27153 extends AbstractFix {
	
	@Override
	public String getUniqueCode() {
		return "LB-27153";
	}
	
	@Override
	public boolean runOnlyOnce() {
		return true;
	}
	
	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// FixLb27850 writes different values to this same row, so whichever of the two runs later
		// decides the stored name and description.
		HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET name = 'VALÚ Moneta', description = 'VALÚ Moneta elektronsko' WHERE code = 'epospm'");
	}

}
