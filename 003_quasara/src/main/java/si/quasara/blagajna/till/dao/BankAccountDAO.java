/*
 * Runs Hibernate queries about bank accounts on the session it was created with. The DAO is typed
 * on BankStatementSettings, but both queries here read BankAccount and ReceivedInvoice entities.
 */
package si.quasara.blagajna.till.dao;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.till.data.BankStatementSettings;
import si.quasara.common.dao.GenericDAO;

public class BankAccountDAO extends GenericDAO<BankStatementSettings, Long> {

    private BankAccountDAO(Session session) {
        super(BankStatementSettings.class, session);
    }

    /**
     * Builds a new DAO on every call; nothing is cached between calls.
     */
    public static BankAccountDAO getInstance(Session session) {
        return new BankAccountDAO(session);
    }

    public boolean checkIfUsedOnReceivedInvoice(BankAccount bankAccount) {
        Query q = getSession().createQuery("SELECT r FROM ReceivedInvoice r WHERE r.bankAccount=:bankAccount");
        q.setEntity("bankAccount", bankAccount);
        // True when at least one received invoice references the account.
        return q.list().size() > 0;
    }

    // Search is done on the number with non-alphanumeric characters stripped,
    // which cannot use an index on the number field.
    public List<BankAccount> findByNumber(String accountNumber) {
        // Deleted accounts are never matched. The argument is compared as given, so it must
        // already be alphanumeric only: a stored number "AB-12 34" matches "AB1234" but not "AB-12
        // 34".
        Query q = getSession().createQuery("SELECT ba FROM BankAccount ba WHERE ba.deleted = false AND " +
                "REGEXP_REPLACE(ba.number, '[^[:alnum:]]', '', 'g') = :accountNumber");
        q.setString("accountNumber", accountNumber);
        return q.list();
    }
}
