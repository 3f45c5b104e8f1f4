/*
 * Runs once under the code LB-21697 and applies an inventory SQL script, but only when the
 * database has no view named inventory_events_combined_view.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb21697 extends AbstractFix {
    @Override
    public String getUniqueCode() {
        return "LB-21697";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // Only the presence of the view is checked, so the script is skipped when the view already
        // exists, whatever the view's definition.
        if (!HibernateUtils.viewExists(conn, "inventory_events_combined_view")) {
            HibernateUtils.executeSqlFile(conn, "/sql/inventory/inventory_orders_view_fix_LB-21697.sql");
        }
    }
}
