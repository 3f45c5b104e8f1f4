/*
 * Sets element 64 of the flags array in every global_settings row to whether that row has an
 * 'ORDERMAN' entry in advantik_modules. The correlated subquery matches on global_settings_id =
 * global_settings.id, so each row gets true or false from its own modules only, never NULL.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31091 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-31091";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn, "UPDATE global_settings " +
                "SET flags[64] = EXISTS " +
                    "(SELECT 1 FROM advantik_modules " +
                    "WHERE advantik_module_id = 'ORDERMAN' AND global_settings_id = global_settings.id)");
    }

}
