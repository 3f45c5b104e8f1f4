/*
 * Turns 'LEAVE_BY_HOURS' work-log entries into plain 'LEAVE' entries and deletes all 'HOLIDAY'
 * entries. The two statements touch different type values, so either order gives the same rows.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31172 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-31172";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn, "UPDATE work_log_entries SET type='LEAVE' WHERE type='LEAVE_BY_HOURS'");
        HibernateUtils.executeUpdate(conn, "DELETE FROM work_log_entries WHERE type='HOLIDAY'");
    }

}
