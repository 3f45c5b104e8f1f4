package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

/**
 * Runs once under the code LB-23670 and sets global settings flag 37 to whether any User party
 * role has a from_date or to_date set, leaving out usernames starting with 'mg'.
 */
public class FixLb23670 extends AbstractFix {
    @Override
    public String getUniqueCode() {
        return "LB-23670";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.setGlobalSettingsFlag(conn, 37, isRestrictionInUse(conn));
    }

    private boolean isRestrictionInUse(Connection conn) throws SQLException {
        // count(*) always returns exactly one row, so the single rs.next() below always lands on a
        // value; a count of 0 sets the flag to false.
        ResultSet rs = conn.createStatement().executeQuery("SELECT count(*) FROM party_roles WHERE (to_date IS NOT NULL OR from_date IS NOT NULL) AND discriminator = 'User' AND username NOT LIKE 'mg%'");
        try {
            rs.next();
            return rs.getLong(1) > 0;
        }
        finally {
            rs.close();
        }
    }
}
