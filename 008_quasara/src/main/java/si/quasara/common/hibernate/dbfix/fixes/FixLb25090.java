/*
 * Runs the bundled script inventory_order_lines_refresh_fix_LB-25090.sql against the connection
 * once, under code LB-25090; the actual database changes are in that script.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25090 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25090";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeSqlFile(conn, "/sql/inventory/inventory_order_lines_refresh_fix_LB-25090.sql");
    }

}
