/*
 * Runs once under the code LB-23625 and passes the same pair of privilege ids,
 * TRANSFER_ORDER_TO_ROOM then ISSUE_DISPATCH_DOCUMENT, to two HibernateUtils helpers: one for
 * users, one for roles.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb23625 extends AbstractFix {
    @Override
    public String getUniqueCode() {
        return "LB-23625";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        HibernateUtils.addPrivilegeToUsersWithPrivilege(conn,
                Privilege.TRANSFER_ORDER_TO_ROOM.getId(),
                Privilege.ISSUE_DISPATCH_DOCUMENT.getId());
        // The role call repeats the user call's argument order, so privileges granted through
        // roles get the same treatment as those on users.
        HibernateUtils.addPrivilegeToRolesWithPrivilege(conn,
                Privilege.TRANSFER_ORDER_TO_ROOM.getId(),
                Privilege.ISSUE_DISPATCH_DOCUMENT.getId());
    }
}
