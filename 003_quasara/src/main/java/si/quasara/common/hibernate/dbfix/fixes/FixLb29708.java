/*
 * Makes sure a payment method with code edavkibonmanual exists, as a step under code LB-29708 that
 * returns true from runOnlyOnce. It looks the code up first; failing that, it renames a method
 * called 'Turistični bon' and gives it the code, and otherwise inserts a new method plus an 'sl'
 * name row for it.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb29708 extends AbstractFix {

    /**
     * Used for the existence check and written as the code on a renamed or inserted method.
     */
    public static final String BON_MANUAL_PAYMENT_METHOD_CODE = "edavkibonmanual";
    public static final int BON_MANUAL_PAYMENT_METHOD_NUMERIC_CODE = 99044;
    private static final String BON_MANUAL_PAYMENT_METHOD_NAME = "Turistični bon (ročno)";

    @Override
    public String getUniqueCode() {
        return "LB-29708";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        StringBuilder sb = new StringBuilder();
        // Built up front but executed only when neither the code nor the old name is found;
        // RETURNING id lets executeQuery hand back the generated id.
        sb.append("INSERT INTO payment_methods (id, guid, version, deleted, available_inpos, code, name, description, party_recorded, return_allowed, type, closes_order, charge_by_purchase_price, delayed) VALUES (")
                .append("   (SELECT get_next_id('payment_methods_seq')),")
                .append("    (SELECT get_next_guid()),")
                .append("    0,")
                .append("   false,")
                .append("    true,")
                .append("    '").append(BON_MANUAL_PAYMENT_METHOD_CODE).append("',")
                .append("    '").append(BON_MANUAL_PAYMENT_METHOD_NAME).append("',")
                .append("    '',")
                .append("    false,")
                .append("    false,")
                .append("    'OTHER',")
                .append("    false,")
                .append("    false,")
                .append("    false")
                .append(" ) RETURNING id");

        ResultSet rs = null;
        Statement stmt = conn.createStatement();

        try {
            // When the code already exists nothing else runs, so a repeated run adds no second
            // method.
            rs = stmt.executeQuery("SELECT id FROM payment_methods WHERE code = '" + BON_MANUAL_PAYMENT_METHOD_CODE + "'");

            if (!rs.next()) {
                rs = stmt.executeQuery("SELECT id FROM payment_methods WHERE name = 'Turistični bon'");

                if (rs.next()) {
                    // Every row with that exact name is renamed and recoded.
                    stmt.executeUpdate("UPDATE payment_methods " +
                            "SET name = '" + BON_MANUAL_PAYMENT_METHOD_NAME + "', code = '" + BON_MANUAL_PAYMENT_METHOD_CODE + "' " +
                            "WHERE name = 'Turistični bon'");
                } else {
                    rs = stmt.executeQuery(sb.toString());

                    if (rs.next()) {
                        // The name row links to the new id read from RETURNING and stores the code
                        // in its name column.
                        HibernateUtils.executeUpdate(conn,
                                "INSERT INTO payment_method_names (language, name, payment_method_id) VALUES ('sl', '" + BON_MANUAL_PAYMENT_METHOD_CODE + "', " + rs.getLong(1) + ")");
                    }
                }
            }
        } finally {
            // Closing the statement also closes whichever result set it last produced.
            stmt.close();
        }
    }
}
