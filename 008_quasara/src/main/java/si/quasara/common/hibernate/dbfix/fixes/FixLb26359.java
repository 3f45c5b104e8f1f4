/*
 * Run-once fix that sets flag 115 to true on every organization_unit_settings row.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb26359 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-26359";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    /**
     * With no WHERE clause, rows that already have the flag set to true are rewritten too. A rerun
     * leaves the same result.
     */
    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn, "UPDATE organization_unit_settings SET flags[115] = true");
    }

}
