/*
 * Runs performOperation on the given session if it is non-null and open. Otherwise it runs on a
 * newly created session, which is closed afterwards even when the operation throws.
 */
package si.quasara.common.hibernate;

import org.hibernate.Session;

public abstract class SessionSafeOperation<RESULT> {

	private boolean hasActiveSession = false;

	public RESULT execute(Session session) {
		// Recomputed on every execute call, and read by hasOwnSession during the operation.
		hasActiveSession = session != null && session.isOpen();
		if (!hasActiveSession) {
			session = HibernateUtils.createSession();
		}

		try {
			return performOperation(session);

		} finally {
			if (!hasActiveSession) {
				session.close();
			}
		}
	}

	protected boolean hasOwnSession() {
		return !hasActiveSession;
	}

	protected abstract RESULT performOperation(Session session);
}
