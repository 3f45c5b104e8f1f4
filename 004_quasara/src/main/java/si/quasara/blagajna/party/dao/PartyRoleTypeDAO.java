/*
 * Lists party role types not marked deleted, optionally dropping hardcoded role types whose kind
 * is in an exclusion list. Both filters run in memory over the full list loaded by the base DAO's
 * findAll.
 */
package si.quasara.blagajna.party.dao;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.PartyRoleType;
import si.quasara.common.dao.NamedEntityDAO;

public class PartyRoleTypeDAO extends NamedEntityDAO<PartyRoleType, Long> {

    private PartyRoleTypeDAO(Session session) {

        super(PartyRoleType.class, session);
    }

    public static PartyRoleTypeDAO getInstance(Session session) {

        return new PartyRoleTypeDAO(session);
    }

    public List<PartyRoleType> findAllNotDeleted() {
        List<PartyRoleType> roleTypes = new ArrayList<PartyRoleType>();
        // Every role type is loaded, and deleted ones are skipped here rather than in the query.
        for (PartyRoleType roleType :  super.findAll()) {
            if (!roleType.isDeleted()) {
                roleTypes.add(roleType);
            }
        }
        return roleTypes;
    }

    /**
     * Like findAllNotDeleted, without the hardcoded role types of the given kinds.
     */
    public List<PartyRoleType> findFilteredNotDeleted(List<HardcodedPartyRoleType.HardcodedPartyRoleTypeType> excludedTypes) {
        List<PartyRoleType> roleTypes = findAllNotDeleted();
        // Removal goes through the iterator to avoid a ConcurrentModificationException, and the
        // list is a new ArrayList from findAllNotDeleted. Only HardcodedPartyRoleType instances
        // can be dropped; an empty excludedTypes keeps every entry.
        for (Iterator<PartyRoleType> it = roleTypes.iterator(); it.hasNext(); ) {
            PartyRoleType roleType = it.next();
            if (roleType instanceof HardcodedPartyRoleType
                    && excludedTypes.contains(((HardcodedPartyRoleType) roleType).getType())) {
                it.remove();
            }
        }
        return roleTypes;
    }
}
