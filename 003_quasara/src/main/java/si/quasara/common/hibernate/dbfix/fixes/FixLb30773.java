/*
 * Runs one SQL statement built by SchemaHelper.addPrivilegeToAllRolesSql for privilege 13530 on
 * the given connection. The statement text comes from SchemaHelper, so that helper decides what is
 * inserted and whether existing grants are skipped.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.common.util.schema.SchemaHelper;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb30773 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-30773";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.executeUpdate(conn, SchemaHelper.addPrivilegeToAllRolesSql(13530));
    }

}
