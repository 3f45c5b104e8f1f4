/*
 * Runs once under the code LB-21890 and only asks HibernateUtils to create the combined inventory
 * events view on the given connection, with no existence check here.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb21890 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-21890";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.createInventoryEventsCombinedView(conn);
    }
}
