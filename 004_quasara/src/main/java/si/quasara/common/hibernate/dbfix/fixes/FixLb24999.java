/*
 * Once-only database fix LB-24999 that removes the additional global setting stored under the key
 * MicroPos.COUNTER_CHECKSUM.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb24999 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-24999";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // When the key is absent, the DELETE matches no rows and completes without error.
        HibernateUtils.executeUpdate(conn, "DELETE FROM global_settings_additional_properties WHERE key = 'MicroPos.COUNTER_CHECKSUM'");
    }
}
