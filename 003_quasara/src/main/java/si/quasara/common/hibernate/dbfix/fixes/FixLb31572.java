/*
 * Declares a run-once step under code LB-31572 whose onPerformFix body is empty, so performing it
 * changes nothing through the given connection.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31572 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-31572";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
	}
}
