/*
 * Gives the payment method named 'Kartica' the code 'creditcard', but only when no method already
 * has that code, so the code never ends up on two rows. hasCreditCardCode probes with SELECT 1 and
 * closes its result set before the update runs.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb30758 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-30758";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        if (!hasCreditCardCode(conn)) {
            // Every row whose name is exactly 'Kartica' is changed.
            HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET code = 'creditcard' WHERE name = 'Kartica'");
        }
    }

    private boolean hasCreditCardCode(Connection conn) throws SQLException {
        ResultSet resultSet = conn.createStatement().executeQuery("SELECT 1 FROM payment_methods WHERE code = 'creditcard'");
        try {
            return resultSet.next();
        } finally {
            resultSet.close();
        }
    }

}
