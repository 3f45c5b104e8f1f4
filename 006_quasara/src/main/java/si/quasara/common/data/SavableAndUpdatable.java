/*
 * Persists the implementer through the given Hibernate session; Entity implements this with
 * saveOrUpdate.
 */
package si.quasara.common.data;

import org.hibernate.Session;

public interface SavableAndUpdatable {

    void save(Session session);
}
