/*
 * Callback given a Hibernate Session; TransactionUtils runs it inside a transaction.
 */
package si.quasara.common.util;

import org.hibernate.Session;

public interface TransactionRunnable {
    public void run(Session session);
}
