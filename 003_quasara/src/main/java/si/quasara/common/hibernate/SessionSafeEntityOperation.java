/*
 * Runs an entity-based operation through SessionSafeOperation, starting from the entity's own
 * session. When that session is missing or closed, a new session is used and the entity is
 * reloaded into it before the subclass's performOperation receives it.
 */
package si.quasara.common.hibernate;

import org.hibernate.Session;

import si.quasara.common.data.Entity;

public abstract class SessionSafeEntityOperation<RESULT, ENTITY extends Entity> {

	public RESULT execute(final ENTITY entity) {
		return new SessionSafeOperation<RESULT>() {
			@Override
			protected RESULT performOperation(Session session) {
				ENTITY myEntity = hasOwnSession() ? HibernateUtils.loadInSession(session, entity) : entity;
				return SessionSafeEntityOperation.this.performOperation(session, myEntity);
			}
		}.execute(entity.getSession());
	}

	protected abstract RESULT performOperation(Session session, ENTITY myEntity);
}
