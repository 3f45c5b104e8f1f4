/*
 * Pulls every inventory revision timestamp whose time of day is exactly 23:59:59.999 back by 0.099
 * seconds, once.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb27427 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-27427";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		// Worked example: 23:59:59.999 minus 0.099 s gives 23:59:59.900 on the same date. Only the
		// time part is compared, so a row at 23:59:59.998 on any day is left alone.
		HibernateUtils.executeUpdate(conn, "UPDATE inventory_revisions SET timestamp = timestamp - INTERVAL '00.099 seconds' WHERE CAST(timestamp AS time) = CAST('23:59:59.999' AS time)");
	}


}
