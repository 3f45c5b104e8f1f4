/*
 * Deletes two payment methods, each looked up by code, but only when no payment references them.
 * getPaymentMethodId returns the id, or 0 when the code is absent, and onPerformFix skips the 0
 * case. deletePaymentMethod counts referencing payments through isPaymentMethodUsedOnPayments,
 * then removes the name rows and finally the method row.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb30957 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-30957";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // The long result is boxed here and unboxed again for the != 0 test. A value of 0 means no
        // row had the code.
        Long bentralPaymentMethodId = getPaymentMethodId(conn, "bentral");
        if (bentralPaymentMethodId != 0) {
            deletePaymentMethod(conn, bentralPaymentMethodId);
        }
        Long bentralAdvancePaymentMethodId = getPaymentMethodId(conn, "bentralAdvance");
        if (bentralAdvancePaymentMethodId != 0) {
            deletePaymentMethod(conn, bentralAdvancePaymentMethodId);
        }
    }

    /**
     * Name rows are deleted before the method row because they refer to it by payment_method_id. A
     * method still used by any payment is kept, together with its names.
     */
    private void deletePaymentMethod(Connection conn, Long methodId) throws SQLException {
        if (!isPaymentMethodUsedOnPayments(conn, methodId)) {
            HibernateUtils.executeUpdate(conn, "DELETE FROM payment_method_names WHERE payment_method_id = " + methodId);
            HibernateUtils.executeUpdate(conn, "DELETE FROM payment_methods WHERE id = " + methodId);
        }
    }

    private boolean isPaymentMethodUsedOnPayments(Connection conn, long methodId) throws SQLException {
        Statement statement = conn.createStatement();
        try {
            ResultSet resultSet = statement.executeQuery("SELECT count(*) FROM payments " +
                    "WHERE payment_method_id = " + methodId);
            try {
                // count(*) always yields exactly one row, so the result of next() is not checked.
                // For example, a count of 0 makes the method return false.
                resultSet.next();
                return resultSet.getLong(1) > 0;
            } finally {
                resultSet.close();
            }
        } finally {
            statement.close();
        }
    }

    private long getPaymentMethodId(Connection conn, String paymentMethodCode) throws SQLException {
        Statement statement = conn.createStatement();
        try {
            ResultSet resultSet = statement.executeQuery("SELECT id FROM payment_methods " +
                    "WHERE code = '" + paymentMethodCode + "'");
            try {
                if (!resultSet.next()) {
                    return 0;
                }
                return resultSet.getLong(1);
            } finally {
                resultSet.close();
            }
        } finally {
            statement.close();
        }
    }

}
