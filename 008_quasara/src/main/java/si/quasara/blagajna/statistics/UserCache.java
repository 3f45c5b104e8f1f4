/*
 * Specialises EntityCache for User entities, passing the Hibernate session to the superclass.
 */
package si.quasara.blagajna.statistics;

import org.hibernate.Session;

import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.EntityCache;

public class UserCache extends EntityCache<User> {

    public UserCache(Session session) {
        super(session);
    }
}
