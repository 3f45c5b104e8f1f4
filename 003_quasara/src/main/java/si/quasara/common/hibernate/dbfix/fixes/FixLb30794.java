/*
 * Replaces 3.50 with 3.86 in payment_methods.value_amount for every row holding exactly 3.50. Rows
 * with other amounts, including NULL, are untouched. FixLb31408 later moves 3.86 on to 4.02.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb30794 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-30794";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET value_amount = 3.86 WHERE value_amount = 3.50");
    }

}
