/*
 * Runs four statements built by SchemaHelper.addPrivilegeToRolesWithPrivilegeSql. Each passes one
 * of 131261 to 131264 as the first argument and 13126 as the second. The SQL text and its effect
 * come from SchemaHelper.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.common.util.schema.SchemaHelper;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb31085 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-31085";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // Each call is a separate executeUpdate, so the four statements run one after another on
        // the same connection.
        HibernateUtils.executeUpdate(conn, SchemaHelper.addPrivilegeToRolesWithPrivilegeSql(131261, 13126));
        HibernateUtils.executeUpdate(conn, SchemaHelper.addPrivilegeToRolesWithPrivilegeSql(131262, 13126));
        HibernateUtils.executeUpdate(conn, SchemaHelper.addPrivilegeToRolesWithPrivilegeSql(131263, 13126));
        HibernateUtils.executeUpdate(conn, SchemaHelper.addPrivilegeToRolesWithPrivilegeSql(131264, 13126));
    }

}
