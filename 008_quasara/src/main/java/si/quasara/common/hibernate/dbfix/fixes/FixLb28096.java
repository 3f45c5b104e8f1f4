/*
 * Runs the SQL script at /sql/add_has_valid_dispatch_document_method_fix_lb_28096.sql on the given
 * connection through HibernateUtils.executeSqlFile, once. Its effect is whatever that script
 * contains.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb28096 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-28096";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		HibernateUtils.executeSqlFile(conn, "/sql/add_has_valid_dispatch_document_method_fix_lb_28096.sql");
	}

}
