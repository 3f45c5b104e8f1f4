/*
 * Run-once fix that deletes four rows from advantik_modules by module id. It then strips one
 * privilege id from all roles and all users.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.common.util.schema.SchemaHelper;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25759 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25759";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    /**
     * Each DELETE matches an exact id, so an id with no row deletes nothing and the fix still
     * completes.
     */
    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // Remove Advantik module
        HibernateUtils.executeUpdate(conn, "DELETE FROM advantik_modules WHERE advantik_module_id = 'ORDER_VARIANTS'");

        // Remove Advantik module
        HibernateUtils.executeUpdate(conn, "DELETE FROM advantik_modules WHERE advantik_module_id = 'EXPORT_GASTRODAT_INVOICES'");

        // Remove Advantik module
        HibernateUtils.executeUpdate(conn, "DELETE FROM advantik_modules WHERE advantik_module_id = 'GUEST_PRESENCES'");

        // Remove Advantik module
        HibernateUtils.executeUpdate(conn, "DELETE FROM advantik_modules WHERE advantik_module_id = 'EXPORT_GSTOCK'");

        // The SQL text comes from SchemaHelper. The same privilege id goes to both the role
        // variant and the user variant, so neither kind of grant keeps it.
        HibernateUtils.executeUpdate(conn, SchemaHelper.removePrivilegeFromAllRolesSql(1411122));
        HibernateUtils.executeUpdate(conn, SchemaHelper.removePrivilegeFromAllUsersSql(1411122));
    }

}
