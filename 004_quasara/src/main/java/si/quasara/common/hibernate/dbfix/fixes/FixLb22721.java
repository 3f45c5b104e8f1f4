/*
 * Runs once under the code LB-22721 and adds an index on orders.replaced_by_order_id named
 * orders_replaced_by_order_id_index, skipping the CREATE when an index by that name already
 * exists.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb22721 extends AbstractFix {
    @Override
    public String getUniqueCode() {
        return "LB-22721";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // Only the name is checked, so an existing index with this name but other columns counts
        // as present.
        if (!HibernateUtils.indexExists(conn, "orders_replaced_by_order_id_index")) {
            HibernateUtils.executeUpdate(conn, "CREATE INDEX orders_replaced_by_order_id_index ON orders (replaced_by_order_id);");
        }
    }
}
