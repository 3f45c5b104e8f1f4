/*
 * Deletes order lines that belong to an invoice but have no order, then calls
 * delete_orphaned_orderlines(). Everything runs in a single transaction, so either all of it
 * commits or none of it does.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class PazlotFix extends AbstractDbFix {

    @Override
    public void run(ProgressCallBack progressCallBack) {

        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();

            // Rows in voided_invoice_order_lines and order_events that reference the affected
            // lines, through any of the three order_events line columns, are removed before the
            // lines themselves, so nothing is left pointing at a deleted line.
            session.createSQLQuery("DELETE FROM voided_invoice_order_lines WHERE order_line_id IN (SELECT id FROM order_lines WHERE order_id IS NULL AND invoice_id IS NOT NULL)").executeUpdate();

            session.createSQLQuery("DELETE FROM order_events WHERE original_line_id IN (SELECT id FROM order_lines WHERE order_id IS NULL AND invoice_id IS NOT NULL)").executeUpdate();
            session.createSQLQuery("DELETE FROM order_events WHERE new_line_id IN (SELECT id FROM order_lines WHERE order_id IS NULL AND invoice_id IS NOT NULL)").executeUpdate();
            session.createSQLQuery("DELETE FROM order_events WHERE order_line_id IN (SELECT id FROM order_lines WHERE order_id IS NULL AND invoice_id IS NOT NULL)").executeUpdate();

            session.createSQLQuery("DELETE FROM order_lines WHERE order_id IS NULL AND invoice_id IS NOT NULL").executeUpdate();

            // The stored function runs over the session's JDBC connection, inside the same
            // transaction. A SQLException is rethrown unchecked.
            Statement stmt = session.connection().createStatement();
            try {
                stmt.execute("SELECT delete_orphaned_orderlines()");
            } finally {
                stmt.close();
            }

            tx.commit();
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Fix for Micropos Sample client";
    }
}
