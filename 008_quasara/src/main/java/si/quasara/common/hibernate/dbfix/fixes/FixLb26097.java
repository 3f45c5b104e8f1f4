/*
 * Run-once fix that grants VIEW_WEB_MANAGER_REPORT to the role returned by
 * HibernateUtils.findDirektorRoleId, if such a role exists.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb26097 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-26097";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        Long direktorRoleId = HibernateUtils.findDirektorRoleId(conn);

        // A null id means no role was found, and the fix does nothing. The hasRolePrivilege check
        // keeps an existing grant from being added a second time.
        if (direktorRoleId != null) {
            if (!HibernateUtils.hasRolePrivilege(conn, direktorRoleId, Privilege.VIEW_WEB_MANAGER_REPORT.getId())) {
                HibernateUtils.addPrivilegeToRole(conn, Privilege.VIEW_WEB_MANAGER_REPORT.getId(), direktorRoleId);
            }
        }
    }

}
