package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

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
        Long direktorRoleId = findDirektorRoleId(conn);

        // Nothing happens when no DIREKTOR role exists. The privilege is added only if missing, so
        // no duplicate role_privileges row is created.
        if (direktorRoleId != null && !hasDirektorPrivilege(conn, direktorRoleId)) {
            HibernateUtils.addPrivilegeToRole(conn, Privilege.ORDER_THERM_PAPER.getId(), direktorRoleId);
        }
    }

    private boolean hasDirektorPrivilege(Connection conn, Long direktorRoleId) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("SELECT count(*) FROM role_privileges WHERE role_id = " + direktorRoleId + " AND privilege_id = " + Privilege.ORDER_THERM_PAPER.getId());
        try {
            rs.next();
            return rs.getLong(1) > 0;
        }
        finally {
            rs.getStatement().close();
        }
    }

    /**
     * The match ignores case. If several roles match, the last row read wins, and with no ORDER BY
     * that row is not fixed.
     */
    private Long findDirektorRoleId(Connection conn) throws SQLException {
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("SELECT id FROM roles  WHERE upper(name) = 'DIREKTOR'");
            Long drirektorRoleId = null;
            while (rs.next()) {
                drirektorRoleId = rs.getLong(1);
            }

            rs.close();
            return drirektorRoleId;
        }
        finally {
            stmt.close();
        }
    }
}
