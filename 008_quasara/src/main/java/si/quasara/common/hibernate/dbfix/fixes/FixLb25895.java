/*
 * Run-once fix that sets global settings flag 49 to whether any order references an inventory
 * revision.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25895 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25895";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // COUNT is never NULL, so the comparison always stores a definite boolean. No order with
        // inventory_revision_id set gives false, and one or more gives true.
        HibernateUtils.executeUpdate(conn, "UPDATE global_settings SET flags[49] = " +
                "(SELECT COUNT(id) FROM orders WHERE inventory_revision_id IS NOT NULL) > 0");
    }

}
