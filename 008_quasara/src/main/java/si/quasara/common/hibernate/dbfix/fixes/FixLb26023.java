/*
 * Run-once fix that sets global settings flag 53 to whether the party_relationships table has any
 * rows.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb26023 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-26023";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // COUNT(id) skips rows whose id is NULL, so only rows with an id can make the flag true.
        // An empty table gives false.
        HibernateUtils.executeUpdate(conn, "UPDATE global_settings SET flags[53] = (" +
                "SELECT COUNT(id) FROM party_relationships" +
                ") > 0");
    }

}
