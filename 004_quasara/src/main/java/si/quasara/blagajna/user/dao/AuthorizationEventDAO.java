/*
 * Gives Hibernate access to AuthorizationEvent entities through GenericDAO, bound to the Session
 * passed in; getInstance builds a fresh DAO per call.
 */
package si.quasara.blagajna.user.dao;

import org.hibernate.Session;

import si.quasara.blagajna.user.data.AuthorizationEvent;
import si.quasara.common.dao.GenericDAO;

public class AuthorizationEventDAO extends GenericDAO<AuthorizationEvent, Long> {

	private AuthorizationEventDAO(Session session) {
		super(AuthorizationEvent.class, session);
	}

	public static AuthorizationEventDAO getInstance(Session session) {
		return new AuthorizationEventDAO(session);
	}

}
