/*
 * Re-runs fiscal decoration on every invoice that has a fiscalisation event marked
 * TECHNICAL_STORNATION, then saves it. Each invoice is decorated and saved in its own transaction
 * within one shared session. Any error reported by the fiscalisation manager is rethrown as a
 * UserException, which ends the loop while keeping invoices committed earlier.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManager;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

public class KepaFix extends AbstractDbFix {

    @Override
    public void run(ProgressCallBack progressCallBack) {

        Session session = HibernateUtils.createSession();
        try {
            // Get all invoices with technical stornation events
            Query q = session.createQuery("SELECT i FROM FiscalisationEvent fe JOIN fe.invoice i WHERE fe.zzString1 = 'TECHNICAL_STORNATION'");
            final FiscalisationManager fm = FiscalisationManagerFactory.getInstance();
            List<Invoice> invoices = q.list();
            for (Invoice i : invoices) {

                // Decorate the invoice again and save it
                Transaction tx = session.beginTransaction();
                fm.decorateInvoice(i, new FiscalisationErrorHandler() {
                    @Override
                    public void handleError(String message, Throwable t) {
                        throw new UserException(t);
                    }
                });
                i.save(session, true);
                tx.commit();
            }
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Sample restaurant client fix";
    }
}
