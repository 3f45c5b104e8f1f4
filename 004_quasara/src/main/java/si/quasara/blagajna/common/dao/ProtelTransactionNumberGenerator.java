/*
 * Draws int transaction numbers from the identifier generator mapped for ProtelTransactionNumber.
 * All instances share one session through static fields: the first constructor call opens it and
 * later instances reuse it.
 */
package si.quasara.blagajna.common.dao;

import org.hibernate.engine.SessionImplementor;
import org.hibernate.id.SequenceHiLoGenerator;

import si.quasara.blagajna.common.data.ProtelTransactionNumber;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.MgSession;

public class ProtelTransactionNumberGenerator extends SequenceHiLoGenerator {

    /**
     * A placeholder entity, passed only so the persister and its generator can be resolved.
     */
    private static final ProtelTransactionNumber DUMMY_TRANSACTION_NUMBER = new ProtelTransactionNumber();
    private static SessionImplementor session;
    private static MgSession mgSession;

    public ProtelTransactionNumberGenerator() {
        if (session == null) {
            mgSession = (MgSession) HibernateUtils.createSession();
            session = mgSession.getSessionImplementor();
            // WARNING: this object is never closed!
        }
    }

    /**
     * Values outside the int range throw an exception instead of wrapping; for example, 2147483648
     * would otherwise become -2147483648 after intValue().
     */
    public int generateNewTransactionNumber() {
        Long newNumber = (Long) session.getEntityPersister(null, DUMMY_TRANSACTION_NUMBER)
                .getIdentifierGenerator().generate(session, DUMMY_TRANSACTION_NUMBER);
        if (newNumber < Integer.MIN_VALUE || newNumber > Integer.MAX_VALUE) {
            throw new RuntimeException("Transaction number reached its max value.");
        }
        return newNumber.intValue();
    }

}
