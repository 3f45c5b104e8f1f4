/*
 * Run-once fix that stores in global settings flag 47 whether any product type has
 * quantity_set_at_sale set to true.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25642 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25642";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // COUNT(...) > 0 always yields a boolean, never NULL. Zero matching product types sets the
        // flag false and one or more sets it true. Rows where the column is NULL are not counted.
        HibernateUtils.executeUpdate(conn, "UPDATE global_settings SET flags[47] = (" +
                "SELECT COUNT(pt.id)" +
                "    FROM product_types pt" +
                "    WHERE pt.quantity_set_at_sale = true" +
                ")  > 0");
    }

}
