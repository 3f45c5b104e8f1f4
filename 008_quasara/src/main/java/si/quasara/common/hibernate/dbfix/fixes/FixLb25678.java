/*
 * Run-once fix that sets workstation flag 36 to true for workstations whose organization unit is
 * not of business type RESTAURANT.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25678 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25678";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // Because of the join, a workstation whose organization unit has no settings row is left
        // alone. A NULL business type fails the <> test, so it is skipped too. The flag is only
        // set, never cleared.
        HibernateUtils.executeUpdate(conn, "UPDATE workstations " +
                "SET flags[36] = true " +
                "WHERE id IN (" +
                "SELECT w.id FROM workstations w " +
                "JOIN organization_unit_settings os ON w.organization_unit_id = os.organization_unit_id " +
                "WHERE os.organization_unit_business_type <> 'RESTAURANT')");
    }

}
