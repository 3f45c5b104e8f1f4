/*
 * Run-once fix that disables the ESLOG Advantik module unless isQuasaraOrDoro finds that the
 * default party's VAT number ends in one of two fixed digit strings.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb26261 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-26261";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // If no default party matches, including when global settings has no default party, the
        // check returns false and the module is disabled.
        if (!isQuasaraOrDoro(conn)) {
            HibernateUtils.disableAdvantikModule(conn, AdvantikModule.ESLOG);
        }
    }

    private boolean isQuasaraOrDoro(Connection conn) throws SQLException {
        // LIKE with a leading % matches any prefix, so only the trailing digits must agree.
        ResultSet rs = conn.createStatement().executeQuery(
                "SELECT p.id FROM global_settings gs JOIN parties p ON p.id = gs.default_party_id " +
                        "WHERE p.vat_number LIKE '%10637346' OR p.vat_number LIKE '%18145183'");

        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

}
