/*
 * Sets available_inpos to true on the payment method whose code is 'prepaid_card'. It runs once,
 * under the code returned by getUniqueCode.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb26998 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-26998";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// Only rows whose code matches exactly are touched. If no row has this code, nothing
		// changes and no error is raised.
		HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET available_inpos = true WHERE code = 'prepaid_card'");
	}

}
