/*
 * Declares one factory method that supplies a new Hibernate Session.
 */
package si.quasara.common.hibernate;

import org.hibernate.Session;

/**
 * Ustvari nov session.
 */
public interface SessionProvider {
	
	Session createSession();

}
