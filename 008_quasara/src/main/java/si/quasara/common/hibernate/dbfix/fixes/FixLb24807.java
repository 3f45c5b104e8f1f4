/*
 * Makes sure one undeleted payment method with zz_bool2 set exists, under the name held in
 * oldName. It first updates zz_bool2 on methods already carrying that name, then counts undeleted
 * methods with zz_bool2 true. Only when that count is zero does it insert a new method with code
 * NAR and a matching 'sl' row in payment_method_names.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb24807 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-24807";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        String oldName = "Naro\u010dilnica";

        HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET zz_bool2 = true AND deleted = false WHERE name='" + oldName + "'");

        Statement stmt = conn.createStatement();
        ResultSet rs = stmt.executeQuery("SELECT count(*) FROM payment_methods pm WHERE zz_bool2 = TRUE AND deleted = FALSE");
        try {
            // count(*) always returns exactly one row, so next() is called without checking its
            // result.
            rs.next();
            if (rs.getLong(1) == 0L) {
                String newName = oldName;
                String code = "NAR";
                // The new row takes its id from get_next_id('payment_methods_seq') and its guid
                // from get_next_guid(), starts at version 0 and not deleted, and has zz_bool2 true
                // so the insert below can find it by that flag alone.
                HibernateUtils.executeUpdate(
                        conn,
                        "INSERT INTO payment_methods " +
                                "(id, guid, version, deleted, available_inpos, code, description, name, party_recorded, " +
                                "return_allowed, type, closes_order, zz_bool2) " +
                                "VALUES (" +
                                "   (SELECT get_next_id('payment_methods_seq'))," +
                                "   (SELECT get_next_guid())," +
                                "   0," +
                                "   false," +
                                "   true," +
                                "   '" + code + "'," +
                                "   ''," +
                                "   '" + newName + "'," +
                                "   true," +
                                "   false," +
                                "   'OTHER'," +
                                "   false," +
                                "   true)"
                );

                // Adds an 'sl' name row for the undeleted method with zz_bool2 set, which is the row
                // just inserted.
                HibernateUtils.executeUpdate(
                        conn,
                        "INSERT INTO payment_method_names (language, name, payment_method_id) " +
                                "SELECT 'sl', '" + newName + "', pm.id FROM payment_methods pm WHERE pm.zz_bool2 = true AND pm.deleted = false"
                );
            }
        } finally {
            // Closed in finally, so the result set and statement are released even when an insert
            // fails.
            rs.close();
            stmt.close();
        }
    }

}
