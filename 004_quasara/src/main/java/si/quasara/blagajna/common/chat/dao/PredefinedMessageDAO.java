/*
 * Provides data access for PredefinedMessage entities over a Hibernate session that the caller
 * supplies; all query behaviour comes from GenericDAO.
 */
package si.quasara.blagajna.common.chat.dao;

import org.hibernate.Session;

import si.quasara.blagajna.common.chat.data.PredefinedMessage;
import si.quasara.common.dao.GenericDAO;

public class PredefinedMessageDAO extends GenericDAO<PredefinedMessage, Long> {

    private PredefinedMessageDAO(Session session) {
        super(PredefinedMessage.class, session);
    }

    /**
     * Each call builds a new DAO bound to the given session, so instances are not shared between
     * sessions.
     */
    public static PredefinedMessageDAO getInstance(Session session) {
        return new PredefinedMessageDAO(session);
    }

}
