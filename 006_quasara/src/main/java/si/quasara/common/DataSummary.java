/*
 * Declares loading a data object through a Hibernate Session, reporting its class, and accepting
 * new data.
 */
package si.quasara.common;

import org.hibernate.Session;

public interface DataSummary<OBJECT> {

    OBJECT getDataObject(Session session);

    Class<OBJECT> getDataClass();

    void update(OBJECT newData);
}
