/*
 * Binds the generic EntityCache to Party entities and hands the given Hibernate session to it.
 */
package si.quasara.blagajna.statistics;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.hibernate.EntityCache;

public class PartyCache extends EntityCache<Party> {

    public PartyCache(Session session) {

        super(session);
    }
}
