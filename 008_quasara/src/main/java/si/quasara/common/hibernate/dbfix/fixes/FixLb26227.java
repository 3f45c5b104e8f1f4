/*
 * Run-once fix that clears can_be_issued_representation and can_be_issued_dispatch_document on
 * Customer roles whose party also has a deleted User role.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb26227 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-26227";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // party_roles is joined to itself on party_id: u is the deleted User role and c is the
        // Customer role of the same party. Only c's ids are updated, so customers of parties
        // without a deleted user are untouched.
        HibernateUtils.executeUpdate(conn, "UPDATE party_roles SET can_be_issued_representation = false, " +
                "can_be_issued_dispatch_document = false WHERE id IN (" +
                "SELECT c.id FROM party_roles u JOIN party_roles c ON u.party_id = c.party_id AND c.discriminator = 'Customer' " +
                "WHERE u.discriminator = 'User' AND u.deleted = true)");
    }

}
