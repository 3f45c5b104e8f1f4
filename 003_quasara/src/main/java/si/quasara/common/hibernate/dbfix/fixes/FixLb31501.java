/*
 * Clears org-unit settings flags 109 and 119 through HibernateUtils.setAllOrgUnitSettingsFlag. It
 * then sets available_inpos to false for four payment methods, each matched by its code in its own
 * update. A code with no row changes nothing, and the updates do not depend on each other's order.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31501 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-31501";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.setAllOrgUnitSettingsFlag(conn, 109, false);
        HibernateUtils.setAllOrgUnitSettingsFlag(conn, 119, false);
        HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET available_inpos = false WHERE code = 'mbills'");
        HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET available_inpos = false WHERE code = 'mbillsQuickPos'");
        HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET available_inpos = false WHERE code = 'mbillsInTransition'");
        HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET available_inpos = false WHERE code = 'mbillsStatusUnknown'");
    }

}
