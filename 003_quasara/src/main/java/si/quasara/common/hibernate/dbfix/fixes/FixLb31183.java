/*
 * Sets has_moneta to false for 'User' rows of party_roles where it is NULL. runOnlyOnce returns
 * false here, and the IS NULL condition means a repeat run only changes rows that have become NULL
 * since the last run.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31183 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-31183";
    }

    @Override
    public boolean runOnlyOnce() {
        return false;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn, "UPDATE party_roles SET has_moneta = false WHERE discriminator = 'User' AND has_moneta IS NULL");
    }

}
