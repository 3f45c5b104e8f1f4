/*
 * Gives three payment methods, each matched by its exact code, a new name and description, once.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb28321 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-28321";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// Each update matches a single exact code. A code absent from payment_methods changes
		// nothing and raises no error.
		HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET name = 'Kartica (povezano)', description = 'Bančna kartica s povezavo z terminalom' WHERE code = 'bankart'");
		// In this update and the next, the name holds the card wording plus a state suffix. The
		// description uses the label that the first update set as the 'bankart' name.
		HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET name = 'Bančna kartica - v izvajanju', description = 'Kartica (povezano) - v izvajanju' WHERE code = 'bankartInTransition'");
		HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET name = 'Bančna kartica - stanje nejasno', description = 'Kartica (povezano) - stanje nejasno' WHERE code = 'bankartStatusUnknown'");
	}

}
