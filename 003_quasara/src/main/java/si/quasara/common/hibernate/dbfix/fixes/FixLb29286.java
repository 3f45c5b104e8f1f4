/*
 * Drops the invoice-number and advance-payment-document-number uniqueness triggers, then runs
 * /sql/invoice_numbers_check_triggers.sql on the same connection, as a step under code LB-29286
 * that returns true from runOnlyOnce.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb29286 extends AbstractFix {

    @Override
    public String getUniqueCode() {
        return "LB-29286";
    }

    @Override
    public boolean runOnlyOnce() {
        return true;
    }

    @Override
    protected void onPerformFix(Connection conn) throws SQLException, IOException {
        // IF EXISTS lets both drops succeed on a database that lacks the triggers, so the script
        // below starts with neither trigger in place.
        HibernateUtils.executeUpdate(conn, "DROP TRIGGER IF EXISTS check_advanced_payment_document_number_uniqueness_trigger ON advance_payment_documents");
        HibernateUtils.executeUpdate(conn, "DROP TRIGGER IF EXISTS check_invoice_number_uniqueness_trigger ON invoices");
        HibernateUtils.executeSqlFile(conn, "/sql/invoice_numbers_check_triggers.sql");
    }

}
