/*
 * Maps three work_log_entries types onto other types and deletes entries of two further types. For
 * example, a 'PRIVATE_OUT' entry becomes 'CLOCK_OUT' and a 'BACK_FROM_PRIVATE_OUT' entry becomes
 * 'CLOCK_IN'. 'PRIVATE_CLOCK_OUT' and 'PRIVATE_CLOCK_IN' entries are removed rather than
 * converted. The statements touch disjoint type values, so their order does not change the result.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31147 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-31147";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn, "UPDATE work_log_entries SET type='CLOCK_OUT' WHERE type='PRIVATE_OUT'");
        HibernateUtils.executeUpdate(conn, "UPDATE work_log_entries SET type='CLOCK_IN' WHERE type='BACK_FROM_PRIVATE_OUT'");
        HibernateUtils.executeUpdate(conn, "UPDATE work_log_entries SET type='BUSINESS_OUT' WHERE type='BUSINESS_TRIP_OUT'");
        HibernateUtils.executeUpdate(conn, "DELETE FROM work_log_entries WHERE type='PRIVATE_CLOCK_OUT' OR type='PRIVATE_CLOCK_IN'");
    }

}
