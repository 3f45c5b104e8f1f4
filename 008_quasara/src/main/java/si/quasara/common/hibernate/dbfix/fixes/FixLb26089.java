/*
 * Run-once fix that may delete up to three payment methods, each tied to an organization-unit
 * flag. A method is removed only when no unit has its flag enabled and wasPaymentMethodUsed finds
 * no payment for it. Its names are deleted before the method itself.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb26089 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-26089";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // Each code has its own flag: 113 for mappsy, 109 for mbills and 108 for epospm. If the
        // flag is enabled on any unit, that method is kept.
        if (!HibernateUtils.isFlagEnabledOnAnyOrgUnitSettings(conn, 113)) {
            deletePaymentMethodIfPossible(conn, "mappsy");
        }
        if (!HibernateUtils.isFlagEnabledOnAnyOrgUnitSettings(conn, 109)) {
            deletePaymentMethodIfPossible(conn, "mbills");
        }
        if (!HibernateUtils.isFlagEnabledOnAnyOrgUnitSettings(conn, 108)) {
            deletePaymentMethodIfPossible(conn, "epospm");
        }
    }

    private void deletePaymentMethodIfPossible(Connection conn, String paymentMethodCode) throws SQLException {
        if (!wasPaymentMethodUsed(conn, paymentMethodCode)) {
            // Names are deleted first because their subquery finds the method id by code. If
            // payment_methods were deleted first, that subquery would return nothing and the names
            // would be left behind.
            HibernateUtils.executeUpdate(conn, "DELETE FROM payment_method_names WHERE payment_method_id IN (" +
                    "SELECT id FROM payment_methods WHERE code = '" + paymentMethodCode + "')");
            HibernateUtils.executeUpdate(conn, "DELETE FROM payment_methods WHERE code = '" + paymentMethodCode + "'");
        }
    }

    private boolean wasPaymentMethodUsed(Connection conn, String paymentMethodCode) throws SQLException {
        Statement stat = conn.createStatement();
        try {
            // LIMIT 1 stops at the first matching payment, since only whether one exists matters.
            // Closing the statement in finally also closes its result set.
            ResultSet rs = stat.executeQuery(
                    "SELECT 1 FROM payments p JOIN payment_methods pm ON p.payment_method_id = pm.id WHERE pm.code = '" + paymentMethodCode + "' LIMIT 1");
            return rs.next();
        } finally {
            stat.close();
        }
    }

}
