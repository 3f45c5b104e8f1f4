/*
 * Ensures that a payment method with the code in BON_TRIAL_PAYMENT_METHOD_CODE exists. The code
 * first looks the method up by code. Only when it is absent does the code insert it, add a
 * Slovenian name row for the new id, and copy the new method's in-POS availability from the
 * 'edavkibonmanual' method. The lookup by code means a repeated run adds no second row.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb29742 extends AbstractFix {

    /**
     * The same code string is used by FixLb29791, which later removes this method by that code.
     */
    public static final String BON_TRIAL_PAYMENT_METHOD_CODE = "edavkibontrial";
    public static final String BON_TRIAL_PAYMENT_METHOD_NAME = "Turistični bon (povezano)";

    @Override
    public String getUniqueCode() {
        return "LB-29742";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // The insert takes its id and guid from the database functions get_next_id and
        // get_next_guid. It hands the new id back through RETURNING, so it is run with
        // executeQuery rather than as an update.
        String insertPaymentMethodSql = "INSERT INTO payment_methods (id, guid, version, deleted, available_inpos, code, name, description, " +
                "party_recorded, return_allowed, type, closes_order, charge_by_purchase_price, delayed) VALUES (" +
                "   (SELECT get_next_id('payment_methods_seq'))," +
                "   (SELECT get_next_guid())," +
                "   0," +
                "   false," +
                "   true," +
                "   '" + BON_TRIAL_PAYMENT_METHOD_CODE + "'," +
                "   '" + BON_TRIAL_PAYMENT_METHOD_NAME + "'," +
                "   ''," +
                "   false," +
                "   false," +
                "   'OTHER'," +
                "   false," +
                "   false," +
                "   false" +
                ") RETURNING id";
        ResultSet resultSet = null;
        try {
            resultSet = conn.createStatement().executeQuery("SELECT id FROM payment_methods WHERE code = '" + BON_TRIAL_PAYMENT_METHOD_CODE + "'");
            if (!resultSet.next()) {
                resultSet = conn.createStatement().executeQuery(insertPaymentMethodSql);
                if (resultSet.next()) {
                    // The name row stores the code string, not BON_TRIAL_PAYMENT_METHOD_NAME,
                    // under language 'sl'.
                    HibernateUtils.executeUpdate(conn, "INSERT INTO payment_method_names (language, name, payment_method_id) " +
                            "VALUES ('sl', '" + BON_TRIAL_PAYMENT_METHOD_CODE + "', " + resultSet.getLong(1) + ")");
                    // When no 'edavkibonmanual' row exists, COALESCE sets available_inpos to
                    // false, which overrides the true written by the insert.
                    HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET available_inpos = " +
                            "COALESCE((SELECT available_inpos FROM payment_methods WHERE code = 'edavkibonmanual'), false) " +
                        "WHERE code = '" + BON_TRIAL_PAYMENT_METHOD_CODE + "'");
                }
            }
        } finally {
            resultSet.close();
        }
    }

}
