/*
 * Runs once under the code LB-23698 and applies the bundled inventory script for that code through
 * HibernateUtils.executeSqlFile, with no check of the current schema beforehand.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb23698 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-23698";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeSqlFile(conn, "/sql/inventory/inventory_orders_view_fix_LB-23698.sql");
    }
}
