/*
 * Supplies party role types from the database. A static lookup finds a hardcoded role type by its
 * enum value, and creates and commits it when absent; each call uses its own short-lived session.
 * A singleton instance also caches one role type loaded by a fixed id.
 */
package si.quasara.blagajna.party;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Expression;

import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.PartyRoleType;
import si.quasara.common.hibernate.HibernateUtils;

public class PartyRoleTypeManager {
    
    private static final PartyRoleTypeManager instance = new PartyRoleTypeManager();
    
    /**
     * Database id of the role type loaded by getQuasaraStrankaPartyRoleType.
     */
    public static final long QUASARA_STRANKA_PARTY_ROLE_TYPE_ID = 40_000;
    
    /**
     * Filled on the first lookup that finds a row; it stays null, and is retried on the next call,
     * while that id is missing.
     */
    private PartyRoleType quasaraStrankaPartyRoleType;
    
    public static PartyRoleTypeManager getInstance() {
        return instance;
    }
    
    /**
     * The result comes from a session closed in finally, so it is detached. If saving a new type
     * throws HibernateException, the transaction is rolled back and the exception rethrown.
     */
    public static PartyRoleType getPartyRoleType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType type) {
        
        Session session = HibernateUtils.createSession();
        try {
            PartyRoleType partyRoleType = (PartyRoleType) session.createCriteria(HardcodedPartyRoleType.class)
                    .add(Expression.eq("type", type)).uniqueResult();
            if (partyRoleType == null) {
                partyRoleType = new HardcodedPartyRoleType(type.toLocalizedString(), type);
                Transaction tx = session.beginTransaction();
                try {
                    session.save(partyRoleType);
                    tx.commit();
                } catch (HibernateException ex) {
                    tx.rollback();
                    throw ex;
                }
            }
            return partyRoleType;
        } finally {
            session.close();
        }
    }

    public PartyRoleType getQuasaraStrankaPartyRoleType() {
        
        if (quasaraStrankaPartyRoleType == null) {
            Session session = HibernateUtils.createSession();
            try {
                quasaraStrankaPartyRoleType = (PartyRoleType)session.get(PartyRoleType.class, QUASARA_STRANKA_PARTY_ROLE_TYPE_ID);
            } finally {
                session.close();
            }
        }
        return quasaraStrankaPartyRoleType;
    }
}
