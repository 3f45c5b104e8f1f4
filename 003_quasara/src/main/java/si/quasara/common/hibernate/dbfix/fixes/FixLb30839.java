/*
 * Makes the payment method with code 'creditcard' available in the POS by setting available_inpos
 * to true. FixLb30758 is the fix that assigns this code to the row named 'Kartica' when the code
 * is missing.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb30839 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-30839";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET available_inpos = true WHERE code = 'creditcard'");
    }

}
