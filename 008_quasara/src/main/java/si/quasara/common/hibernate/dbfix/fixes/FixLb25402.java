/*
 * Run-once database fix that turns workstation settings flag 33 on through
 * HibernateUtils.setWorkstationsSettingsFlag. It uses the connection handed to onPerformFix and
 * runs no other statement.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25402 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25402";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.setWorkstationsSettingsFlag(conn, 33, true);
    }

}
