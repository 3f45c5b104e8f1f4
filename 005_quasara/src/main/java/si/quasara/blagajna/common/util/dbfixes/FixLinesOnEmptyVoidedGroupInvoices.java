/*
 * Attaches order lines that belong to no invoice to the uncancelled invoice of their own order,
 * when that invoice has no lines at all. Each line's line_number is copied into
 * invoice_line_number. The whole change is a single native UPDATE in one transaction, with only a
 * status text shown as progress.
 */
package si.quasara.blagajna.common.util.dbfixes;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.database.DbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class FixLinesOnEmptyVoidedGroupInvoices extends AbstractDbFix {

    public final static Logger LOG = Logger.getLogger(DbFix.class);

    @Override
    public void run(ProgressCallBack progressCallBack) {
        // Sends just a status message, with no percentage, before the update starts.
        progressCallBack.updateProgress(null, "Iščem račune z napako...");
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();

            session.createSQLQuery("" +
                "UPDATE order_lines ol SET invoice_line_number = line_number, invoice_id = (\n" +
                "   SELECT DISTINCT i.id \n" +
                "   FROM invoices i \n" +
                "   WHERE i.order_id = ol.order_id\n" +
                "    AND i.cancelled = FALSE\n" +
                "    AND NOT exists (SELECT 1 FROM order_lines ol4 WHERE ol4.invoice_id = i.id))\n" +
                "WHERE invoice_id IS NULL \n" +
                "AND id IN (SELECT ol2.id\n" +
                "   FROM invoices i2 \n" +
                "   JOIN orders o ON o.id = i2.order_id\n" +
                "   JOIN order_lines ol2 ON ol2.order_id = o.id\n" +
                "   WHERE i2.cancelled = FALSE" +
                "    AND NOT exists (SELECT 1 FROM order_lines ol3 WHERE ol3.invoice_id = i2.id))").executeUpdate();

            tx.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Popravi stornirane .";
    }

    @Override
    public boolean isProgressTextVisible() {
        return true;
    }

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
