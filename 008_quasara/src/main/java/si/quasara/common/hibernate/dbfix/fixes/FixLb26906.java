/*
 * Run-once fix that, for every party with zz_bool1 true, sets zz_bool1 to false and clears
 * vat_number.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb26906 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-26906";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // The WHERE clause selects rows by the old zz_bool1 value. Afterwards no row matches, so a
        // second run changes nothing.
        HibernateUtils.executeUpdate(conn, "UPDATE parties SET zz_bool1 = false, vat_number = null WHERE zz_bool1 = true");
    }

}
