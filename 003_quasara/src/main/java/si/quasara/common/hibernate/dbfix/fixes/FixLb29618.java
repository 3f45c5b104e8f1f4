/*
 * Sets zz_bool2 to true on every order with status 'OPEN' whose service point has zz_bool1 true,
 * as a step under code LB-29618 that returns true from runOnlyOnce.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb29618 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-29618";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // Orders outside that set keep their current zz_bool2; nothing is reset to false.
        String sql = "UPDATE orders SET zz_bool2 = true"
                + " WHERE id IN (SELECT o.id FROM orders o JOIN service_points sp ON sp.id = o.service_point_id"
                + " WHERE o.status='OPEN' AND sp.zz_bool1 = true)";

        HibernateUtils.executeUpdate(conn, sql);
    }
}
