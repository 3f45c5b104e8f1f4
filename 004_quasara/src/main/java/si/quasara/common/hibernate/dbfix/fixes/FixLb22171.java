/*
 * Runs once under the code LB-22171 and applies the script /sql/inventory/LB-22171.sql through
 * HibernateUtils.executeSqlFile, with no check of the current schema first.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb22171 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-22171";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeSqlFile(conn, "/sql/inventory/LB-22171.sql");
    }
}
