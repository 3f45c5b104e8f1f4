/*
 * A once-only database fix registered under the code LB-24880, together with four private checks
 * that each ask whether any rows of one kind exist: quotations, advance payment documents,
 * internal-consumption orders and consumption orders. Each check runs a count query on a plain
 * statement, reads the single result row and reports true when the count is above zero, closing
 * the result set in a finally block.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb24880 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-24880";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
    }

    private boolean isAnyQuotationIssued(Connection conn) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("SELECT count(*) FROM quotations");
        try {
            // A count(*) without GROUP BY always yields exactly one row, so the result of next()
            // is not checked.
            rs.next();
            return rs.getLong(1) > 0;
        } finally {
            rs.close();
        }
    }

    private boolean isAnyAdvancePaymentDocumentIssued(Connection conn) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("SELECT count(*) FROM advance_payment_documents");
        try {
            rs.next();
            return rs.getLong(1) > 0;
        } finally {
            rs.close();
        }
    }

    private boolean isAnyInternalConsumptionIssued(Connection conn) throws SQLException {
        // Only orders whose sales_order_type is exactly INTERNAL_CONSUMPTION are counted, and
        // CONSUMPTION orders are counted separately below, so neither check includes the other.
        ResultSet rs = conn.createStatement().executeQuery("SELECT count(*) FROM orders WHERE sales_order_type='INTERNAL_CONSUMPTION'");
        try {
            rs.next();
            return rs.getLong(1) > 0;
        } finally {
            rs.close();
        }
    }

    private boolean isAnyConsumptionIssued(Connection conn) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("SELECT count(*) FROM orders WHERE sales_order_type='CONSUMPTION'");
        try {
            rs.next();
            return rs.getLong(1) > 0;
        } finally {
            rs.close();
        }
    }
}
