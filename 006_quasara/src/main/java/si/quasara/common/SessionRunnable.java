/*
 * Unit of work given a Hibernate Session to run against.
 */
package si.quasara.common;

import org.hibernate.Session;

public interface SessionRunnable {

    void run(Session hibernateSession);
}
