/*
 * Rebuilds the invoice_order_lines rows of uncancelled invoices that are missing a row for at
 * least one of their order lines. A first native query finds those invoices. For each one, the fix
 * deletes the invoice's existing rows, marks its invoiced orders as GROUP sales orders, and
 * reinserts one row per order line, numbered from 0 in dispatch order. The lines come from the
 * invoiced orders and from orders whose group order is an invoiced one. All invoices are handled
 * in one transaction that commits only after the last; a thrown exception leaves none of them
 * committed.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.database.DbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class FixLinesOnHotelGroupInvoices extends AbstractDbFix {

    /**
     * Logs under the DbFix class name rather than this class.
     */
    public final static Logger LOG = Logger.getLogger(DbFix.class);

    @Override
    public void run(ProgressCallBack progressCallBack) {
        progressCallBack.updateProgress(null, "Iščem račune z napako...");
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();

            // Find all non-cancelled invoices with order lines that are missing from invoice_order_lines
            Query q = session.createSQLQuery(""
                + "SELECT DISTINCT invoice_id, number FROM"
                + " (SELECT i.id AS invoice_id, i.number, ol.id AS order_line_id\n"
                + "FROM order_lines ol\n"
                + "JOIN orders o ON o.id = ol.order_id \n"
                + "LEFT JOIN orders go ON go.id = o.group_order_id\n"
                + "JOIN order_events ie ON ie.discriminator='InvoiceEvent' AND (ie.order_id = go.id OR ie.order_id = o.id)\n"
                + "JOIN invoices i ON i.id = ie.invoice_id\n"
                + "WHERE i.cancelled = FALSE\n"
                + "\n"
                + "\n"
                + "EXCEPT\n"
                + "\n"
                + "SELECT i.id AS invoice_id, i.number, iol.order_line_id\n"
                + "FROM invoices i \n"
                + "JOIN invoice_order_lines iol ON iol.invoice_id = i.id\n"
                + "WHERE i.cancelled = FALSE\n"
                + ") AS x")
                .addScalar("invoice_id", Hibernate.LONG)
                .addScalar("number", Hibernate.STRING);
            // The query above lists every order line reached through an InvoiceEvent, either on
            // the line's own order or on its group order. EXCEPT removes the invoice and line
            // pairs already in invoice_order_lines, and the outer DISTINCT leaves one row per
            // invoice with a missing line. Extra rows alone don't select an invoice. All results
            // are read here before any row is changed.
            List<InvoiceIdAndNumber> invoices = new ArrayList<>();
            for (Object[] row : (List<Object[]>) q.list()) {
                // The addScalar calls above fix the column types, so row[0] comes back as a Long
                // and row[1] as a String.
                long id = (Long) row[0];
                String number = (String) row[1];
                invoices.add(new InvoiceIdAndNumber(id, number));
            }

            int i = 0;
            for (InvoiceIdAndNumber invoice : invoices) {
                LOG.info("Fixing hotel group invoice " + invoice.getId() + " (" + invoice.getNumber() + ")");
                // Integer percentage of invoices done before this one: with 5 invoices, the third
                // (i = 2) reports 40.
                progressCallBack.updateProgress(i * 100 / invoices.size(), "Popravljam račun " + invoice.getNumber());
                // All existing rows of the invoice are removed first, so the reinserted rows form
                // the complete list numbered from 0 instead of sitting beside the old ones.
                session.createSQLQuery("DELETE FROM invoice_order_lines WHERE invoice_id = " + invoice.getId()).executeUpdate();
                // Mark the invoiced orders as group orders
                int rowsUpdated = session.createSQLQuery("UPDATE sales_orders SET sales_order_type='GROUP' WHERE id IN (SELECT ie.order_id FROM order_events ie WHERE discriminator = 'InvoiceEvent' AND invoice_id = " + invoice.getId() + ")").executeUpdate();
                // An invoice whose InvoiceEvents reach no sales_orders row aborts the whole run,
                // so earlier invoices in this loop are not committed either.
                if(rowsUpdated == 0) {
                    throw new RuntimeException("Did not update sales_order for invoice with id " + invoice.getId());
                }

                // The first branch takes the lines of the orders the InvoiceEvent points at
                // directly, with a fixed date earlier than any used in the second branch, so they
                // sort first. The second branch takes the lines of orders whose group_order_id is
                // the invoiced order. Each of those gets its order's earliest DispatchEvent
                // timestamp, or a fixed later date when it has none. Ties are ordered by
                // line_number. The invoice filter applies to the union as a whole.
                SQLQuery query2 = session.createSQLQuery(""
                    + "SELECT invoice_id, order_line_id\n"
                    + "FROM (\n"
                    + "SELECT i.id AS invoice_id, ol.line_number, ol.id AS order_line_id, CAST('1800-1-1' AS date) AS dispatch_timestamp\n"
                    + "FROM invoices i\n"
                    + "JOIN order_events ie ON ie.discriminator='InvoiceEvent' AND ie.invoice_id = i.id\n"
                    + "JOIN orders o ON o.id = ie.order_id\n"
                    + "JOIN order_lines ol ON ol.order_id = o.id\n"
                    + "\n"
                    + "UNION ALL\n"
                    + "\n"
                    + "SELECT i.id AS invoice_id, ol.line_number, ol.id AS order_line_id, coalesce(min(de.timestamp), '1900-1-1') AS dispatch_timestamp\n"
                    + "FROM invoices i\n"
                    + "JOIN order_events ie ON ie.discriminator='InvoiceEvent' AND ie.invoice_id = i.id\n"
                    + "JOIN orders o ON o.group_order_id = ie.order_id\n"
                    + "JOIN order_lines ol ON ol.order_id = o.id\n"
                    + "LEFT JOIN order_events de ON de.discriminator='DispatchEvent' AND de.order_id = o.id\n"
                    + "GROUP BY i.id, ol.line_number, ol.id\n"
                    + "\n"
                    + "\n"
                    + ") AS x\n"
                    + "WHERE x.invoice_id = " + invoice.getId() + " "
                    + "ORDER BY dispatch_timestamp, line_number")
                .addScalar("invoice_id", Hibernate.LONG)
                .addScalar("order_line_id", Hibernate.LONG);

                int lineNumber = 0;
                for (Object[] row : (List<Object[]>) query2.list()) {
                    long invoiceId = (Long) row[0];
                    long orderLineId = (Long) row[1];
                    session.createSQLQuery("INSERT INTO invoice_order_lines (invoice_id, order_line_id, line_number) VALUES (:invoiceId, :orderLineId, :lineNumber)")
                    .setParameter("invoiceId", invoiceId)
                    .setParameter("orderLineId", orderLineId)
                    .setParameter("lineNumber", lineNumber)
                    .executeUpdate();
                    lineNumber++;
                }
                i++;
            }

            // One commit for every invoice processed above.
            tx.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Popravi vse hotelske račune, kjer je bila kaka dobavnica prenesena na zbirni račun (na sobo).";
    }

    @Override
    public boolean isProgressTextVisible() {
        return true;
    }

    /**
     * Carries an invoice's id, used in the SQL, and its number, used only in the log and the
     * progress text.
     */
    private static class InvoiceIdAndNumber {

        private long id;
        private String number;

        private InvoiceIdAndNumber(long id, String number) {
            this.id = id;
            this.number = number;
        }

        public long getId() {
            return id;
        }

        public String getNumber() {
            return number;
        }

    }

}
