/*
 * Moves payment_methods.value_amount from 3.86 to 4.02 for rows holding exactly 3.86, the value
 * FixLb30794 wrote in place of 3.50. A row still at 3.50 is not changed by this statement.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31408 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-31408";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET value_amount = 4.02 WHERE value_amount = 3.86");
    }

}
