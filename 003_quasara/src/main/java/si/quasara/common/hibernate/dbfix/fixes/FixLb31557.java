/*
 * Runs a single SQL script, loaded through HibernateUtils.executeSqlFile from a fixed resource
 * path, on the given connection. The statements live in that file, so the file defines what this
 * fix changes.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31557 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-31557";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeSqlFile(conn, "/sql/inventory/package_type_inventory_entry_product_types_view_fix_LB-31557.sql");
    }

}
