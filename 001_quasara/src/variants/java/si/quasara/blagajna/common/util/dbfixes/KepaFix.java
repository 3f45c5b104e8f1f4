/*
 * Loads, in one Hibernate session, the invoices joined to fiscalisation events of type
 * TECHNICAL_STORNATION, and passes each one to the fiscalisation manager's decorateInvoice before
 * saving it. Each invoice gets its own transaction, so invoices handled before a failure stay
 * committed. The session is closed in every case.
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
            Query query = session.createQuery("SELECT i FROM FiscalisationEvent fe JOIN fe.invoice i WHERE fe.type = 'TECHNICAL_STORNATION'");
            FiscalisationManager manager = FiscalisationManagerFactory.getInstance();
            List<Invoice> invoices = query.list();
            for (Invoice invoice : invoices) {
                Transaction transaction = session.beginTransaction();
                manager.decorateInvoice(invoice, new FiscalisationErrorHandler() {
                    @Override
                    public void handleError(String message, Throwable cause) {
                        // Any fiscalisation error throws a UserException that wraps the cause,
                        // which stops the loop and leaves later invoices unprocessed.
                        throw new UserException(cause);
                    }
                });
                invoice.save(session, true);
                transaction.commit();
            }
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Restavracija Lipa fix";
    }
}
