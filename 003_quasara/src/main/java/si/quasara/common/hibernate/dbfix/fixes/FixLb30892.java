/*
 * Sets the display name of two status-unknown card payment methods, each selected by its code, to
 * one shared name, in two separate updates. A missing code changes no rows. FixLb30740 applies the
 * same pattern to the in-transition codes.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb30892 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-30892";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn, "UPDATE payment_methods " +
                "SET name = 'Stanje nejasno - kartica (povezano)' " +
                "WHERE code = 'bankartStatusUnknown'");
        HibernateUtils.executeUpdate(conn, "UPDATE payment_methods " +
                "SET name = 'Stanje nejasno - kartica (povezano)' " +
                "WHERE code = 'adyenStatusUnknown'");
    }

}
