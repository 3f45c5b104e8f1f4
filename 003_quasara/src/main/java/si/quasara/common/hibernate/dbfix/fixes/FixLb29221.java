/*
 * Runs the SQL script /sql/LB-29221.sql on the given connection through
 * HibernateUtils.executeSqlFile, as a step that reports the code LB-29221 and returns true from
 * runOnlyOnce.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb29221 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-29221";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeSqlFile(conn, "/sql/LB-29221.sql");
    }
}
