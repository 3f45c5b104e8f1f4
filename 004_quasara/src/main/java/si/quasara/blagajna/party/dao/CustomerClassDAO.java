/*
 * Gives access to CustomerClass through the catalog base DAO; getInstance makes a new DAO bound to
 * the given Hibernate session on each call.
 */
package si.quasara.blagajna.party.dao;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.CustomerClass;
import si.quasara.common.dao.CatalogEntityDAO;

public class CustomerClassDAO extends CatalogEntityDAO<CustomerClass, Long> {

    private CustomerClassDAO(Session session) {

        super(CustomerClass.class, session);
    }

    public static CustomerClassDAO getInstance(Session session) {

        return new CustomerClassDAO(session);
    }
}
