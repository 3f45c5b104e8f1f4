/*
 * Reads PartyRelationship rows for one party through a Hibernate session; findAll returns the
 * relationships not marked deleted in which the party stands on either side, as client or as
 * supplier.
 */
package si.quasara.blagajna.party.dao;

import java.util.ArrayList;
import java.util.Collection;

import org.hibernate.Session;
import org.hibernate.criterion.Expression;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRelationship;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.hibernate.HibernateUtils;

public class PartyRelationshipDAO extends GenericDAO<PartyRelationship, Long> {

    private PartyRelationshipDAO(Session session) {

        super(PartyRelationship.class, session);
    }

    public static PartyRelationshipDAO getInstance(Session session) {
        
        return new PartyRelationshipDAO(session);
    }

    @SuppressWarnings("unchecked")
    public Collection<PartyRelationship> findAll(Party party) {

        // A party with no persistent state cannot match any stored relationship, so an empty
        // mutable list is returned without running a query.
        if (HibernateUtils.isPersistent(party)) {
            // The conjunction keeps only rows with deleted false, and the disjunction accepts a
            // match on either clientParty or supplierParty.
            return createCriteria().add(Expression.conjunction()
                                        .add(Expression.eq("deleted", false))
                                        .add(Expression.disjunction()
                                             .add(Expression.eq("clientParty", party))
                                             .add(Expression.eq("supplierParty", party))
                                             )
                                   ).list();
        } else {
            return new ArrayList<PartyRelationship>();
        }
        
    }
}
