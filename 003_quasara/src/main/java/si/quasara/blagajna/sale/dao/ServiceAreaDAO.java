/*
 * Loads ServiceArea catalog entries, optionally limited to one organization unit or a collection
 * of them, with Criteria sorted by ascending sortOrder through the addOrder override.
 * findNotDeleted for a unit fetches areas together with their service points in a single joined
 * HQL query. It then rebuilds each area's servicePoints list from the returned rows.
 */
package si.quasara.blagajna.sale.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.dao.CatalogEntityDAO;
import si.quasara.common.util.ReflectionUtils;

public class ServiceAreaDAO extends CatalogEntityDAO<ServiceArea, Long> {
	public ServiceAreaDAO(Session currentSession) {
		super(ServiceArea.class, currentSession);
	}

	public static ServiceAreaDAO getInstance(Session session) {
		return new ServiceAreaDAO(session);
	}

	@SuppressWarnings("unchecked")
	public List<ServiceArea> findAll(Party organizationUnit) {
		if (organizationUnit == null) {
			return createOrderedCriteria().list();
		}
		return createOrderedCriteria()
				.add(Restrictions.eq("organizationUnit", organizationUnit))
				.list();
	}

	@SuppressWarnings("unchecked")
	public List<ServiceArea> findNotDeleted(Party organizationUnit) {
		if (organizationUnit == null) {
			return createOrderedCriteria()
				.add(Restrictions.eq("deleted", false))
				.list();
		}
		// The outer join keeps areas without service points, with an empty list. Rows come ordered
		// by sortOrder and then list index, so points are appended in their list order.
		final Query query = getSession().createQuery(
				"SELECT sa, sp "
				+ "FROM ServiceArea sa LEFT JOIN sa.servicePoints sp "
				+ "WHERE sa.organizationUnit = :orgUnit AND sa.deleted = false "
				+ "ORDER BY sa.sortOrder, index(sp) ")
			.setParameter("orgUnit", organizationUnit);
		// One row arrives per service point, so an area can repeat. The TreeSet, which uses
		// ServiceArea's own ordering, keeps one instance of each area, and the returned list
		// follows that ordering.
		final Set<ServiceArea> serviceAreas = new TreeSet<ServiceArea>();

		for (final Object[] row : (List<Object[]>)query.list()) {
			final ServiceArea serviceArea = (ServiceArea)row[0];
			final ServicePoint servicePoint = (ServicePoint)row[1];

			// add returns true only for an area's first row, so its servicePoints field is
			// replaced with an empty list once, before any point is appended to it.
			if (serviceAreas.add(serviceArea)) {
				ReflectionUtils.setFieldValue(serviceArea, "servicePoints", new ArrayList<ServicePoint>());
				serviceArea.setServicePoints(new ArrayList<ServicePoint>());
			}
			// A null point comes from the outer join for an area that has no service points.
			if (servicePoint != null) {
				((List<ServicePoint>) ReflectionUtils.getFieldValue(serviceArea, "servicePoints")).add(servicePoint);
			}
		}

		return new ArrayList<ServiceArea>(serviceAreas);
	}

	public ServiceArea findByCode(String code, Party organizationUnit) {
		final Query query = getSession().createQuery(
				"SELECT sa "
				+ "FROM ServiceArea sa "
				+ "WHERE sa.code = :code AND sa.organizationUnit = :orgUnit AND sa.deleted = false")
				.setParameter("code", code).setParameter("orgUnit", organizationUnit);

		// A limit of one keeps uniqueResult from throwing when several non-deleted areas in the
		// unit share the code. The result is null when none match.
		query.setMaxResults(1);
		return (ServiceArea)query.uniqueResult();
	}

	@SuppressWarnings("unchecked")
	public List<ServiceArea> findAll(Collection<Party> organizationUnits) {
		return createOrderedCriteria()
				.add(Restrictions.in("organizationUnit", organizationUnits)).list();
	}

	@Override
	protected Criteria addOrder(Criteria criteria) {
		return criteria.addOrder(Order.asc("sortOrder"));
	}
}
