/*
 * Hibernate data access for reservation types, adding a lookup that lists the types belonging to
 * one organization unit.
 */
package si.quasara.blagajna.inventory.dao;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

import si.quasara.blagajna.inventory.data.ReservationType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.dao.GenericDAO;

public class ReservationTypeDAO extends GenericDAO<ReservationType, Long> {
    public static final Logger LOG = Logger.getLogger(ReservationTypeDAO.class);   
    
    private ReservationTypeDAO(Session session) {
        super(ReservationType.class, session);
    }
    
    public static ReservationTypeDAO getInstance(Session session) {
        return new ReservationTypeDAO(session);
    }

    /**
     * Despite its name, this returns only the reservation types whose organizationUnit equals the
     * given party, with no explicit ordering.
     */
    public List<ReservationType> findAll(Party organizationUnit) {
        return createCriteria().add(Expression.eq("organizationUnit", organizationUnit)).list();
    }

}
