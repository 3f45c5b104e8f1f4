/*
 * Data access object for BankAccount entities over a given Hibernate session, reached only through
 * getInstance, which returns a fresh instance per call.
 */
package si.quasara.blagajna.till.dao;

import org.hibernate.Session;

import si.quasara.blagajna.till.data.BankAccount;
import si.quasara.common.dao.GenericDAO;

public class BankAccountDAO extends GenericDAO<BankAccount, Long> {

    private BankAccountDAO(Session session) {
        super(BankAccount.class, session);
    }

    public static BankAccountDAO getInstance(Session session) {
        return new BankAccountDAO(session);
    }
}
