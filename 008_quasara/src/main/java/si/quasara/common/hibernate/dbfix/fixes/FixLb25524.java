/*
 * Run-once fix that sets flag 111 on every organization_unit_settings row to whether the database
 * has at most ten active users with a VAT number.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb25524 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-25524";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // The subquery counts User party_roles where both the role and the party are undeleted and
        // vat_number is neither NULL nor empty. COUNT is never NULL, so 10 matches gives true and
        // 11 gives false.
        HibernateUtils.executeUpdate(conn, "UPDATE organization_unit_settings " +
                "SET flags[111] = (" +
                "SELECT COUNT(pr.id)" +
                "    FROM party_roles pr" +
                "    INNER JOIN parties p ON pr.party_id = p.id" +
                "    WHERE pr.discriminator = 'User'" +
                "      AND pr.deleted = false" +
                "      AND p.deleted = false" +
                "      AND p.vat_number IS NOT NULL" +
                "      AND p.vat_number <> ''" +
                ")  <= 10");
    }

}
