/*
 * Produces numeric GUIDs by reusing the identifier generator Hibernate holds for the Guid entity.
 * The constructor looks the generator up once with a short-lived session. Each call then runs it
 * against a LazySessionImplementor, which opens a session only if the generator uses one and
 * closes it afterwards.
 */
package si.quasara.blagajna.common.dao;

import org.hibernate.id.IdentifierGenerator;

import si.quasara.blagajna.common.data.Guid;
import si.quasara.common.data.GuidGenerator;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.MgSession;

public class HibernateGuidGenerator implements GuidGenerator {

    /**
     * A placeholder entity, passed only so Hibernate can resolve the Guid persister.
     */
    private static final Guid DUMMY_GUID = new Guid();
    private IdentifierGenerator identifierGenerator;

    public HibernateGuidGenerator() {
        identifierGenerator = getIdentifierGenerator();
    }

    public long generateNewGuid() {
        LazySessionImplementor lazySession = new LazySessionImplementor();
        try {
            // The cast requires the Guid identifier generator to produce Long values.
            return (Long) identifierGenerator.generate(lazySession, DUMMY_GUID);
        } finally {
            lazySession.close();
        }
    }

    private IdentifierGenerator getIdentifierGenerator() {
        MgSession session = (MgSession) HibernateUtils.createSession();
        try {
            return session.getSessionImplementor().getEntityPersister(null, DUMMY_GUID).getIdentifierGenerator();
        } finally {
            session.close();
        }
    }

}
