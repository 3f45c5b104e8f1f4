/*
 * Creates an index on advance_payment_document_order_lines (orderline_id) when no index named
 * advance_payment_document_order_lines_line_idx exists yet, as a step under code LB-29583 that
 * returns true from runOnlyOnce.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb29583 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-29583";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // Checking the name first keeps a second run from failing on a duplicate index.
        if (!HibernateUtils.indexExists(conn, "advance_payment_document_order_lines_line_idx")) {
            HibernateUtils.executeUpdate(conn,
                "CREATE INDEX advance_payment_document_order_lines_line_idx ON advance_payment_document_order_lines (orderline_id)"
            );
        }
    }
}
