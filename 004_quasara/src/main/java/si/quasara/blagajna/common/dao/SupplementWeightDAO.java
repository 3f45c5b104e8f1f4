/*
 * Provides NamedAndDescribedEntityDAO access to SupplementWeight entities over a Hibernate session
 * that the caller supplies, with no extra queries.
 */
package si.quasara.blagajna.common.dao;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.SupplementWeight;
import si.quasara.common.dao.NamedAndDescribedEntityDAO;

public class SupplementWeightDAO extends NamedAndDescribedEntityDAO<SupplementWeight, Long> {

    private SupplementWeightDAO(Session session) {
        super(SupplementWeight.class, session);
    }

    /**
     * Returns a fresh DAO on each call, bound to the given session.
     */
    public static SupplementWeightDAO getInstance(Session session) {
        return new SupplementWeightDAO(session);
    }



}
