/*
 * Run-once fix that sets global settings flag 48 to whether any catalog product has a non-empty
 * comment.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25655 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25655";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // Under SQL comparison rules a NULL comment makes comments <> '' unknown, so such rows are
        // not counted. Only products with text in comments can turn the flag true.
        HibernateUtils.executeUpdate(conn, "UPDATE global_settings SET flags[48] = " +
                "(SELECT COUNT(id) FROM catalog_products WHERE comments <> '') > 0");
    }

}
