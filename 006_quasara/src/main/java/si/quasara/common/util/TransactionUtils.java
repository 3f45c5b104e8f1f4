/*
 * Runs a TransactionRunnable with a Hibernate Session, joining an already active transaction or
 * else opening one that it commits on success and rolls back on a RuntimeException.
 */
package si.quasara.common.util;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class TransactionUtils {
    private static final Logger LOG = Logger.getLogger(TransactionUtils.class);

    public static void runInsideTransaction(Session session, TransactionRunnable transactionRunnable) {
        // True only when this call began the transaction; otherwise commit and rollback are left
        // to whoever opened it.
        boolean isMyTransaction;
        Transaction tx = session.getTransaction();
        if (tx != null && tx.isActive()) {
            isMyTransaction = false;
        } else {
            tx = session.beginTransaction();
            isMyTransaction = true;
        }
        try {
            transactionRunnable.run(session);
            if (isMyTransaction) {
                tx.commit();
                LOG.debug("Transaction committed successfully!");
            }
        } catch (RuntimeException ex) {
            if (isMyTransaction) {
                tx.rollback();
                LOG.error("Exception occured while runing transactionRunnable. The transaction will be rolled back!");
            }
            // Rethrown after rollback so the caller still sees the failure.
            throw ex;
        }
    }
}
