/*
 * Deletes every advantik_modules row whose advantik_module_id is 'NABIS'; a repeated run finds no
 * such rows and deletes nothing.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31958 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-31958";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// modul NABIS zavrzemo
		HibernateUtils.executeUpdate(conn, "DELETE FROM advantik_modules WHERE advantik_module_id = 'NABIS'");
	}
}
