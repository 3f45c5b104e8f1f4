/*
 * Renames two in-transition card payment methods, each found by its code, to the same display
 * name. Two separate updates run, one per code, and a code with no row leaves the table unchanged.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb30740 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-30740";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn, "UPDATE payment_methods " +
                "SET name = 'V izvajanju - kartica (povezano)' " +
                "WHERE code = 'bankartInTransition'");
        // The second code gets the identical name, so both methods show the same label.
        HibernateUtils.executeUpdate(conn, "UPDATE payment_methods " +
                "SET name = 'V izvajanju - kartica (povezano)' " +
                "WHERE code = 'adyenInTransition'");
    }

}
