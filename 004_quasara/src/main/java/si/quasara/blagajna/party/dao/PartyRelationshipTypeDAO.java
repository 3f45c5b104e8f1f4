/*
 * Gives access to PartyRelationshipType records through the named-entity base DAO; each
 * getInstance call wraps the given session in a new DAO and keeps no shared state.
 */
package si.quasara.blagajna.party.dao;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.PartyRelationshipType;
import si.quasara.common.dao.NamedEntityDAO;

public class PartyRelationshipTypeDAO extends NamedEntityDAO<PartyRelationshipType, Long> {

    private PartyRelationshipTypeDAO(Session session) {
        
        super(PartyRelationshipType.class, session);
    }
    
    public static PartyRelationshipTypeDAO getInstance(Session session) {
        
        return new PartyRelationshipTypeDAO(session);
    }
}
