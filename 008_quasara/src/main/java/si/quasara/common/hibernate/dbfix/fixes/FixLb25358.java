/*
 * Database fix that sets global settings flag 43 to false through
 * HibernateUtils.setGlobalSettingsFlag. It reports itself as run-once and does all its work in
 * onPerformFix on the connection it is given.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25358 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25358";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.setGlobalSettingsFlag(conn, 43, false);
    }

}
