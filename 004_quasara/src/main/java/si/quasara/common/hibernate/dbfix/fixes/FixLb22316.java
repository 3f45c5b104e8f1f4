/*
 * Runs once under the code LB-22316 and adds a two-column index on order_lines named
 * order_lines_inventory_created_timestamp_index, skipping the CREATE when an index by that name
 * already exists.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb22316 extends AbstractFix {
    @Override
    public String getUniqueCode() {
        return "LB-22316";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        if (!HibernateUtils.indexExists(conn, "order_lines_inventory_created_timestamp_index")) {
            // Column order is inventory_id then created_timestamp, so lookups by inventory_id,
            // alone or with a timestamp condition, can use it.
            HibernateUtils.executeUpdate(conn, "CREATE INDEX order_lines_inventory_created_timestamp_index ON order_lines (inventory_id, created_timestamp);");
        }
    }
}
