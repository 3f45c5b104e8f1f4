/*
 * Clears global settings flag 42 a single time, under code LB-25168, through
 * HibernateUtils.setGlobalSettingsFlag.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25168 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25168";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // Disable flag in global settings
        HibernateUtils.setGlobalSettingsFlag(conn, 42, false);
    }

}
