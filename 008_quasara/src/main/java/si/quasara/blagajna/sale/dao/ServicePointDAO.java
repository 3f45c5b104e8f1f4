/*
 * Looks up service points through Hibernate in three ways: by a fixed name for the vending
 * machine, by code within one organization unit's service areas, and by whether they hold a
 * Slorder draft. The draft query returns ServicePointDraftEntry rows, and findSlorderDrafts turns
 * them into PosOrderTableEntry rows for the current organization unit. Each query runs in the
 * Session the DAO was built with, and getInstance only wraps a new DAO around a session.
 */
package si.quasara.blagajna.sale.dao;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.sale.data.ServicePointDraftEntry;
import si.quasara.common.dao.CatalogEntityDAO;

public class ServicePointDAO extends CatalogEntityDAO<ServicePoint, Long> {
	
	/**
	 * Exact name that getVendingMachineServicePoint passes to findByName.
	 */
	public static final String VENDING_MACHINE_SERVICE_POINT = "Šankomat";
	
	public ServicePointDAO(Session currentSession) {
		super(ServicePoint.class, currentSession);
	}
	
	public static ServicePointDAO getInstance(Session session) {
		return new ServicePointDAO(session);
	}

	/**
	 * Ignores this instance's session and queries through a new DAO on the given one. It returns
	 * the first match, or null when none exists; if several points share the name, the list order
	 * decides which one is returned.
	 */
	public ServicePoint getVendingMachineServicePoint(Session session) {
		List<ServicePoint> servicePoints = ServicePointDAO.getInstance(session).findByName(ServicePointDAO.VENDING_MACHINE_SERVICE_POINT);
		return servicePoints.isEmpty() ? null : servicePoints.get(0);
	}

	/**
	 * The undeleted service point with the code in one of the unit's areas, or null.
	 */
	public ServicePoint findByCode(String code, Party organizationUnit) {
		// The join can yield the same code from more than one area of the unit, so
		// setMaxResults(1) keeps uniqueResult from throwing on several rows. A missing code gives
		// null.
		return (ServicePoint) getSession().createQuery("SELECT sp FROM ServiceArea sea JOIN sea.servicePoints sp "
				+ "WHERE sea.organizationUnit = :organizationUnit AND sp.code = :code AND sp.deleted = false")
				.setParameter("organizationUnit", organizationUnit).setParameter("code", code)
				.setMaxResults(1).uniqueResult();
	}

	/**
	 * The service points of the unit's areas that hold a Slorder draft, with their positions.
	 */
	@SuppressWarnings("unchecked")
	public List<ServicePointDraftEntry> listAllWithSlorderDraft(Party organizationUnit) {
		// Each row holds, in order, the service point, its list position within the area's
		// servicePoints collection (index), the area name, the area id and the area sort order.
		// The casts below depend on that order. A non-null zzString1 is the test for holding a
		// draft.
		List<Object[]> rows = getSession().createQuery("SELECT sp, index(sp), sea.name, sea.id, sea.sortOrder "
				+ "FROM ServiceArea sea JOIN sea.servicePoints sp "
				+ "WHERE sea.organizationUnit = :organizationUnit AND sp.deleted = false AND sp.zzString1 IS NOT NULL")
				.setParameter("organizationUnit", organizationUnit).list();
		List<ServicePointDraftEntry> entries = new ArrayList<ServicePointDraftEntry>();
		for (Object[] row : rows) {
			entries.add(new ServicePointDraftEntry((ServicePoint) row[0], (Integer) row[1], (String) row[2],
					(Long) row[3], (Integer) row[4]));
		}
		return entries;
	}

	/**
	 * One draft row a service point of the current organization unit that holds a Slorder draft.
	 */
	public List<PosOrderTableEntry> findSlorderDrafts() {
		List<PosOrderTableEntry> drafts = new ArrayList<PosOrderTableEntry>();
		for (ServicePointDraftEntry draftEntry : listAllWithSlorderDraft(Party.currentOrganizationUnit())) {
			ServicePoint servicePoint = draftEntry.getServicePoint();
			// Uses the service point's id as the entry's id, the creation time of the point's
			// Slorder draft and the area name.
			PosOrderTableEntry entry = new PosOrderTableEntry(DocumentType.SALES_ORDER_DRAFT, servicePoint.getId(),
					null, 0l, null, null, null, servicePoint.getSlorderDraft().getCreatedTimestamp(), null, false, false,
					draftEntry.getServiceAreaName(), null);
			entry.addServicePoint(servicePoint.getName(), servicePoint.getId());
			// Sorting goes by the area's sort order, then the point's position in the area, then
			// the area id as tie-breaker.
			entry.setSortOrder(draftEntry.getServiceAreaSortOrder(), draftEntry.getServicePointSortOrder(),
					draftEntry.getServiceAreaId());
			drafts.add(entry);
		}
		return drafts;
	}
}
