/*
 * Recalculates stored invoice totals by loading every invoice by id and saving it back through
 * Invoice.save(session, true). The work is committed in batches: after each batch the session is
 * closed and a new one opened, which keeps the number of loaded invoices per session bounded.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.io.IOException;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class RecalculateInvoiceTotals extends AbstractDbFix {

    @Override
    public void run(ProgressCallBack progressCallBack) {

        Session session = HibernateUtils.createSession();

        try {
            Query q = session.createQuery("SELECT id FROM Invoice");
            // The id list is read before the first session is replaced; the ids are plain Longs,
            // so they remain usable after that session closes.
            List<Long> invoiceIds = q.list();
            Transaction tx = session.beginTransaction();
            for (int c = 0; c < invoiceIds.size(); c++) {
                Invoice i = (Invoice) session.load(Invoice.class, invoiceIds.get(c));
                i.save(session, true);
                // commit in batches and start with a fresh session
                if (c != 0 && c % 5000 == 0) {
                    System.out.println("Invoice counter = " + c);
                    tx.commit();
                    session.close();
                    session = HibernateUtils.createSession();
                    tx = session.beginTransaction();
                }
            }
            // Commits the final partial batch; with no invoices, this commits an empty
            // transaction.
            tx.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Preračuna bruto in neto vrednosti računov";
    }

    protected String getIndexColumnName() {
        return "line_number";
    }

    public static void main(String[] args) {
        try {
            Application.loadProperties();
            RecalculateInvoiceTotals fixOrderLinesIndex = new RecalculateInvoiceTotals();
            fixOrderLinesIndex.run(null);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Exits the JVM even if non-daemon threads are still running or loading properties failed.
        System.exit(0);
    }
}
