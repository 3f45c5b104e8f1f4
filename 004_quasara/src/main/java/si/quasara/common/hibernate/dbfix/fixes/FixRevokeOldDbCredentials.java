/*
 * Changes the database admin password only after every non-ANDROID workstation has run this fix.
 * Each run marks its own workstation by setting zz_bool1 in the workstations table. It then counts
 * the non-ANDROID workstations still unmarked, so only the run that leaves none unmarked changes
 * the password.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import si.quasara.blagajna.Mediator;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixRevokeOldDbCredentials extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "RevokeOldDbCredentialsIf";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {

        // mark this workstation; the old credentials are revoked once every non-ANDROID workstation is marked
        PreparedStatement updateWorkstationStatement = conn.prepareStatement("UPDATE workstations SET zz_bool1 = TRUE WHERE code = ?");
        updateWorkstationStatement.setString(1, Mediator.getInstance().getWorkstationCode());
        updateWorkstationStatement.executeUpdate();
        updateWorkstationStatement.close();

        // A NULL zz_bool1 counts as unmarked, just like FALSE, while ANDROID workstations are left
        // out entirely, so they never hold up the change.
        ResultSet rs = conn.createStatement().executeQuery("SELECT count(*) FROM workstations WHERE workstation_type != 'ANDROID' AND (zz_bool1 IS NULL OR zz_bool1 = FALSE)");
        if (rs.next() && rs.getLong(1) == 0) {

            HibernateUtils.executeUpdate(conn, "ALTER USER admin WITH PASSWORD '<DB_PASSWORD>'");
            LOG.info("Old db credentials revoked.");
        }
        // Closing the statement that produced rs also closes rs, per JDBC.
        rs.getStatement().close();
    }
}
