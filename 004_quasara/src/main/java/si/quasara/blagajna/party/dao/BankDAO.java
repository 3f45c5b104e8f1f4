/*
 * Looks up Bank entities through the session passed to getInstance, which builds a new DAO on each
 * call; findBySwift matches one exact swift code.
 */
package si.quasara.blagajna.party.dao;

import org.hibernate.Session;
import org.hibernate.criterion.Expression;

import si.quasara.blagajna.party.data.common.identifier.Bank;
import si.quasara.common.dao.NamedEntityDAO;

/**
 * DAO for {@link Bank}.
 */
public class BankDAO extends NamedEntityDAO<Bank, Long> {

    private BankDAO(Session session) {

        super(Bank.class, session);
    }

    public static BankDAO getInstance(Session session) {

        return new BankDAO(session);
    }

    public Bank findBySwift(String swift) {

        // Returns null when no bank has this code; Hibernate's uniqueResult throws if several do.
        return (Bank) createCriteria().add(Expression.eq("swift", swift)).uniqueResult();
    }
}
