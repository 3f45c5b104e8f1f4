/*
 * Turns print_invoice_comment off on every party_roles row; with no WHERE clause, rows already
 * false are rewritten too.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb32129 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-32129";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		HibernateUtils.executeUpdate(conn, "UPDATE party_roles SET print_invoice_comment = FALSE");
	}
}
