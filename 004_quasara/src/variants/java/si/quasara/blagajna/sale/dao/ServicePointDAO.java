/*
 * Gives Hibernate access to service points through the inherited catalog operations, bound to the
 * session passed to getInstance.
 */
package si.quasara.blagajna.sale.dao;

import org.hibernate.Session;

import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.dao.CatalogEntityDAO;

public class ServicePointDAO extends CatalogEntityDAO<ServicePoint, Long> {

    public ServicePointDAO(Session currentSession) {
        super(ServicePoint.class, currentSession);
    }

    public static ServicePointDAO getInstance(Session session) {
        return new ServicePointDAO(session);
    }
}
