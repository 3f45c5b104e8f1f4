/*
 * Runs once under the code LB-23683 and grants ORDER_THERM_PAPER to the role returned by
 * findDirektorRoleId.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb23683 extends AbstractFix {
    @Override
    public String getUniqueCode() {
        return "LB-23683";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        Long direktorRoleId = HibernateUtils.findDirektorRoleId(conn);

        // A null id means no such role was found and nothing happens; the privilege check means
        // the grant is never added twice.
        if (direktorRoleId != null && !HibernateUtils.hasRolePrivilege(conn, direktorRoleId, Privilege.ORDER_THERM_PAPER.getId())) {
            HibernateUtils.addPrivilegeToRole(conn, Privilege.ORDER_THERM_PAPER.getId(), direktorRoleId);
        }
    }
}
