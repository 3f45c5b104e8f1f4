/*
 * Runs once under the code LB-21877: applies an inventory SQL script, then builds the combined
 * inventory events view through HibernateUtils.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb21877 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-21877";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // The script runs before the view is created, so the view is built against whatever the
        // script leaves in place.
        HibernateUtils.executeSqlFile(conn, "/sql/inventory/inventory_orders_view_fix_LB-21877.sql");
        HibernateUtils.createInventoryEventsCombinedView(conn);
    }
}
