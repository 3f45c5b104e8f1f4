/*
 * Moves the EposPlugin choice out of the external invoicing plugin column and into organization
 * unit settings flag 108, once per database.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25222 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25222";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn,
                "UPDATE organization_unit_settings SET flags[108] = (external_invoicing_plugin_class_name = 'EposPlugin')");
        // This must run after the flag update. Clearing the class name first would leave no row
        // matching 'EposPlugin', and no flag would be set true.
        HibernateUtils.executeUpdate(conn,
                "UPDATE organization_unit_settings SET external_invoicing_plugin_class_name = null WHERE external_invoicing_plugin_class_name = 'EposPlugin'");
    }

}
