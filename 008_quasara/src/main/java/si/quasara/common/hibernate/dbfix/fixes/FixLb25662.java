/*
 * Run-once fix that passes the ids of two Privilege constants to two HibernateUtils helpers, one
 * for users and one for roles.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25662 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25662";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // Both calls pass the same ids in the same order, VIEW_OPEN_ORDERS_AMOUNT_COLUMN first and
        // VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS second, so users and roles are treated alike. Keep
        // the two calls in step when changing either.
        HibernateUtils.addPrivilegeToUsersWithPrivilege(conn, Privilege.VIEW_OPEN_ORDERS_AMOUNT_COLUMN.getId(), Privilege.VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS.getId());
        HibernateUtils.addPrivilegeToRolesWithPrivilege(conn, Privilege.VIEW_OPEN_ORDERS_AMOUNT_COLUMN.getId(), Privilege.VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS.getId());
    }

}
