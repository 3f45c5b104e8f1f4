/*
 * Contract for objects that delete themselves through a given Hibernate Session.
 */
package si.quasara.common.data;

import org.hibernate.Session;

public interface Deletable {

   public void delete(Session session);
}
