package si.quasara.blagajna.sale.dao;

import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.dao.CatalogEntityDAO;

public class ServicePointDAO extends CatalogEntityDAO<ServicePoint, Long> {
	
	/**
	 * Matched by exact name through findByName.
	 */
	public static final String VENDING_MACHINE_SERVICE_POINT = "Šankomat";
	
	public ServicePointDAO(Session currentSession) {
		super(ServicePoint.class, currentSession);
	}
	
	public static ServicePointDAO getInstance(Session session) {
		return new ServicePointDAO(session);
	}

	/**
	 * Looks up through the session argument, not this DAO's own session. Returns the first match
	 * if several share the name, and null if none does.
	 */
	public ServicePoint getVendingMachineServicePoint(Session session) {
		List<ServicePoint> servicePoints = ServicePointDAO.getInstance(session).findByName(ServicePointDAO.VENDING_MACHINE_SERVICE_POINT);
		return servicePoints.isEmpty() ? null : servicePoints.get(0);
	}
}
