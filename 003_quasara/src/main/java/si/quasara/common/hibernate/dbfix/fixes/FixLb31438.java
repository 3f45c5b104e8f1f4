/*
 * Creates an index on orders.zz_string1 under a fixed name, unless HibernateUtils.indexExists
 * already reports an index of that name. This way a second run does not try to create the index
 * twice.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31438 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-31438";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        String indexName = "orders_wolt_order_id_index";
        if (!HibernateUtils.indexExists(conn, indexName)) {
            HibernateUtils.executeUpdate(conn, "CREATE INDEX " + indexName + " ON orders (zz_string1);");
        }
    }

}
