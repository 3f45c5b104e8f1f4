/*
 * Deletes every advantik_modules row whose advantik_module_id is 'TIP_INVOICE', in one statement
 * on the given connection.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb30217 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-30217";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // No other column restricts the delete, so matching rows are removed for every owner.
        HibernateUtils.executeUpdate(conn, "DELETE FROM advantik_modules WHERE advantik_module_id = 'TIP_INVOICE'");
    }

}
