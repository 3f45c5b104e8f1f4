/*
 * Rebuilds the invoice-to-order-line links of non-cancelled invoices that are missing links for
 * lines of the invoiced orders or of their member orders. It first collects the affected invoices
 * into a list, then handles each one in turn. For each invoice it removes the existing links,
 * marks the invoiced sales orders as GROUP, and inserts new links with line numbers counted from
 * 0. Everything runs in one transaction. Any exception, including the one raised when no sales
 * order is updated, stops the run before the commit, and the session is closed in finally.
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
    public static final Logger LOG = Logger.getLogger(DbFix.class);

    @Override
    public void run(ProgressCallBack progressCallBack) {
        progressCallBack.updateProgress(null, "Iščem račune z napako...");
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            // The first branch lists, for each non-cancelled invoice, the order lines of the
            // invoiced order and of orders whose group order was invoiced. EXCEPT removes pairs
            // that are already linked in invoice_order_lines. Any invoice with at least one pair
            // left is returned once, because of DISTINCT.
            Query q = session.createSQLQuery("" +
                    "SELECT DISTINCT invoice_id, number FROM (" +
                    "SELECT i.id AS invoice_id, i.number, ol.id AS order_line_id\n" +
                    "FROM order_lines ol\n" +
                    "JOIN orders o ON o.id = ol.order_id \n" +
                    "LEFT JOIN orders go ON go.id = o.group_order_id\n" +
                    "JOIN order_events ie ON ie.discriminator='InvoiceEvent' AND (ie.order_id = go.id OR ie.order_id = o.id)\n" +
                    "JOIN invoices i ON i.id = ie.invoice_id\n" +
                    "WHERE i.cancelled = FALSE\n" +
                    "\n\n" +
                    "EXCEPT\n" +
                    "\n" +
                    "SELECT i.id AS invoice_id, i.number, iol.order_line_id\n" +
                    "FROM invoices i \n" +
                    "JOIN invoice_order_lines iol ON iol.invoice_id = i.id\n" +
                    "WHERE i.cancelled = FALSE\n" +
                    ") AS x")
                    .addScalar("invoice_id", Hibernate.LONG)
                    .addScalar("number", Hibernate.STRING);

            // All affected invoices are read into memory before any change is made, so the deletes
            // and inserts below cannot change the rows being iterated.
            List<InvoiceIdAndNumber> invoices = new ArrayList<InvoiceIdAndNumber>();
            for (Object row_ : q.list()) {
                Object[] row = (Object[]) row_;
                long id = ((Number) row[0]).longValue();
                String number = (String) row[1];
                invoices.add(new InvoiceIdAndNumber(id, number));
            }

            int i = 0;
            for (InvoiceIdAndNumber invoice : invoices) {
                LOG.info("Fixing hotel group invoice " + invoice.getId() + " (" + invoice.getNumber() + ")");
                // The percentage is taken before the invoice is processed, so with 4 invoices the
                // updates read 0, 25, 50 and 75. With no invoices the loop body never runs, so the
                // division never happens.
                progressCallBack.updateProgress(i*100/invoices.size(), "Popravljam račun " + invoice.getNumber());

                // The old links are removed first, so the inserts below make up the complete new
                // set of lines for this invoice.
                session.createSQLQuery("DELETE FROM invoice_order_lines WHERE invoice_id = " + invoice.getId()).executeUpdate();
                int rowsUpdated = session.createSQLQuery("UPDATE sales_orders SET sales_order_type='GROUP' WHERE id IN (SELECT ie.order_id FROM order_events ie WHERE discriminator = 'InvoiceEvent' AND invoice_id = " + invoice.getId() + ")")
                        .executeUpdate();
                // If no sales order is linked to the invoice by an invoice event, the exception
                // aborts the whole run, and invoices handled earlier are not committed.
                if (rowsUpdated == 0) {
                    throw new RuntimeException("Did not update sales_order for invoice with id " + invoice.getId());
                }
                // Lines of the invoiced order itself get the constant date 1800-1-1, so they sort
                // first. Lines of member orders get their earliest dispatch event time, or
                // 1900-1-1 if they have none, and GROUP BY folds several dispatch events into that
                // minimum. Ties are ordered by line_number.
                String sqlOrderLines = "SELECT invoice_id, order_line_id\n" +
                        "FROM (\n" +
                        "SELECT i.id AS invoice_id, ol.line_number, ol.id AS order_line_id, CAST('1800-1-1' AS date) AS dispatch_timestamp\n" +
                        "FROM invoices i\n" +
                        "JOIN order_events ie ON ie.discriminator='InvoiceEvent' AND ie.invoice_id = i.id\n" +
                        "JOIN orders o ON o.id = ie.order_id\n" +
                        "JOIN order_lines ol ON ol.order_id = o.id\n" +
                        "\n" +
                        "UNION ALL\n" +
                        "\n" +
                        "SELECT i.id AS invoice_id, ol.line_number, ol.id AS order_line_id, coalesce(min(de.timestamp), '1900-1-1') AS dispatch_timestamp\n" +
                        "FROM invoices i\n" +
                        "JOIN order_events ie ON ie.discriminator='InvoiceEvent' AND ie.invoice_id = i.id\n" +
                        "JOIN orders o ON o.group_order_id = ie.order_id\n" +
                        "JOIN order_lines ol ON ol.order_id = o.id\n" +
                        "LEFT JOIN order_events de ON de.discriminator='DispatchEvent' AND de.order_id = o.id\n" +
                        "GROUP BY i.id, ol.line_number, ol.id\n" +
                        "\n\n" +
                        ") AS x\n" +
                        "WHERE x.invoice_id = " + invoice.getId() + " ORDER BY dispatch_timestamp, line_number";
                SQLQuery orderLineQuery = session.createSQLQuery(sqlOrderLines)
                        .addScalar("invoice_id", Hibernate.LONG)
                        .addScalar("order_line_id", Hibernate.LONG);

                // The new line numbers follow the sorted query order, starting at 0. For example,
                // three lines get 0, 1 and 2, whatever their original line_number values were.
                int lineNumber = 0;
                for (Object row_ : orderLineQuery.list()) {
                    Object[] row = (Object[]) row_;
                    long invoiceId = ((Number) row[0]).longValue();
                    long orderLineId = ((Number) row[1]).longValue();
                    session.createSQLQuery("INSERT INTO invoice_order_lines (invoice_id, order_line_id, line_number) VALUES (:invoiceId, :orderLineId, :lineNumber)")
                            .setParameter("invoiceId", invoiceId)
                            .setParameter("orderLineId", orderLineId)
                            .setParameter("lineNumber", lineNumber)
                            .executeUpdate();
                    lineNumber++;
                }
                i++;
            }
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
     * Holds the id and number of one affected invoice, as read by the first query.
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
