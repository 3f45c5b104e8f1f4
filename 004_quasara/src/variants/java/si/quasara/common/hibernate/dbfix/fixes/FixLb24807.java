/*
 * Once-only database fix that makes sure an undeleted payment method flagged by zz_bool2 exists
 * for 'Naročilnica'. It first flags every row already named Naročilnica and then counts the
 * undeleted flagged rows. Only when none exist does it insert a new payment method with code NAR,
 * type OTHER and the flag set, followed by its name row for language 'sl'.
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
        // Rows are flagged whether or not they are deleted, but the count below ignores deleted
        // ones, so a match that exists only as a deleted row still leads to an insert.
        HibernateUtils.executeUpdate(conn, "UPDATE payment_methods SET zz_bool2 = true WHERE name='Naročilnica'");
        Statement stmt = conn.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("SELECT count(*) FROM payment_methods pm WHERE zz_bool2 = TRUE AND deleted = FALSE");
            // count(*) always returns one row, so next() is not checked.
            rs.next();
            if (rs.getLong(1) == 0) {
                // The id and guid come from the database functions get_next_id and get_next_guid,
                // and the VALUES entries must stay in the same order as the column list.
                HibernateUtils.executeUpdate(conn, "INSERT INTO payment_methods (id, guid, version, deleted, available_inpos, code, description, name, party_recorded, return_allowed, type, closes_order, zz_bool2) VALUES " +
                        "(   (SELECT get_next_id('payment_methods_seq')),    " +
                        "(SELECT get_next_guid()),    " +
                        "0,   " +
                        "false,    " +
                        "true,    " +
                        "'NAR',    " +
                        "'',    " +
                        "'Naročilnica',    " +
                        "true,    " +
                        "false,    " +
                        "'OTHER',    " +
                        "false,    " +
                        "true)");
                // Selects by the flag on undeleted rows, so only the newly inserted row gets an 'sl'
                // name row.
                HibernateUtils.executeUpdate(conn, "INSERT INTO payment_method_names (language, name, payment_method_id) SELECT 'sl', 'Naročilnica', pm.id FROM payment_methods pm WHERE pm.zz_bool2 = true AND pm.deleted = false");
            }
        } finally {
            // Closing the statement also closes rs.
            stmt.close();
        }
    }
}
