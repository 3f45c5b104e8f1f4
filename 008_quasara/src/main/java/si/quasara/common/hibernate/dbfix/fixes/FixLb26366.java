/*
 * Run-once fix that replaces the card plugin MembershipCardPlugin with CustomerCardPlugin in
 * organization_unit_settings.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb26366 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-26366";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        String pluginToSet = "CustomerCardPlugin";
        // Only rows whose card_plugin_class_name is exactly MembershipCardPlugin change. NULL,
        // empty or other plugin names are left as they are.
        HibernateUtils.executeUpdate(conn, "UPDATE organization_unit_settings SET card_plugin_class_name = '" + pluginToSet + "' WHERE card_plugin_class_name = 'MembershipCardPlugin';");
    }

}
