/*
 * Run-once database fix that rewrites one element of the flags array on organization_unit_settings
 * from another element of the same array.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25412 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25412";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    /**
     * There is no WHERE clause, so every row is updated from its own flag 71 value rather than
     * from one shared value.
     */
    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // Copy flag 71 into flag 110
        HibernateUtils.executeUpdate(conn, "UPDATE organization_unit_settings SET flags[110] = flags[71]");
    }

}
