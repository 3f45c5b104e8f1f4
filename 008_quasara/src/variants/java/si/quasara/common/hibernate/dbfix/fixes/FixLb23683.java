/*
 * Once per database, grants the ORDER_THERM_PAPER privilege to the role that
 * HibernateUtils.findDirektorRoleId returns.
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
        // Nothing happens when no such role is found (null id) or when the role already holds the
        // privilege, so this fix never adds the grant a second time.
        if (direktorRoleId != null && !hasDirektorPrivilege(conn, direktorRoleId)) {
            HibernateUtils.addPrivilegeToRole(conn,
                    Privilege.ORDER_THERM_PAPER.getId(),
                    direktorRoleId
            );
        }
    }

    /**
     * Asks HibernateUtils.hasRolePrivilege whether the given role already has ORDER_THERM_PAPER.
     */
    private boolean hasDirektorPrivilege(Connection conn, Long direktorRoleId) throws SQLException {
        return HibernateUtils.hasRolePrivilege(conn, direktorRoleId, Privilege.ORDER_THERM_PAPER.getId());
    }

}
