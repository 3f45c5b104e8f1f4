/*
 * Loads service areas, sorted by sortOrder through the addOrder hook, for one unit, several units,
 * or all. Its non-deleted search for a single unit fetches areas and their service points in one
 * joined HQL query, then regroups the flat rows into areas whose point lists are rebuilt in
 * list-index order. A null unit skips the join and the regrouping.
 */
package si.quasara.blagajna.sale.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.hibernate.Criteria;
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

    /**
     * A null unit returns every area, deleted ones included; otherwise only that unit's areas.
     */
    public List<ServiceArea> findAll(Party organizationUnit) {
        if (organizationUnit == null)
            return createOrderedCriteria()
                    .list();
        else
            return createOrderedCriteria()
                    .add(Restrictions.eq("organizationUnit", organizationUnit))
                    .list();
    }

    public List<ServiceArea> findNotDeleted(Party organizationUnit) {
        if (organizationUnit == null)
            return createOrderedCriteria()
                    .add(Restrictions.eq("deleted", false))
                    .list();
        // The left join keeps areas that have no service points, giving rows whose second element
        // is null; index(sp) orders points by their list position.
        org.hibernate.Query query = getSession()
                .createQuery("SELECT sa, sp FROM ServiceArea sa LEFT JOIN sa.servicePoints sp WHERE sa.organizationUnit = :orgUnit AND sa.deleted = false ORDER BY sa.sortOrder, index(sp) ")
                .setParameter("orgUnit", organizationUnit);
        // Repeated rows of one area collapse into one element; the returned order follows the
        // TreeSet's ordering of ServiceArea, not the query's ORDER BY.
        Set<ServiceArea> serviceAreas = new TreeSet<ServiceArea>();
        for (Object[] row : (List<Object[]>) query.list()) {
            ServiceArea serviceArea = (ServiceArea) row[0];
            ServicePoint servicePoint = (ServicePoint) row[1];
            boolean added = serviceAreas.add(serviceArea);
            // The first row of an area replaces its service point collection with an empty list,
            // so only points from this query are gathered. For example, rows (A, p0) and (A, p1)
            // give A the list [p0, p1].
            if (added) {
                ReflectionUtils.setFieldValue(serviceArea, "servicePoints", new ArrayList<ServicePoint>());
                serviceArea.setServicePoints(new ArrayList<ServicePoint>());
            }
            // A null point from an area without points is skipped, leaving that area an empty
            // list.
            if (servicePoint != null)
                ((List<ServicePoint>) ReflectionUtils.getFieldValue(serviceArea, "servicePoints")).add(servicePoint);
        }
        return new ArrayList<ServiceArea>(serviceAreas);
    }

    /**
     * Matches areas whose unit is any member of the given collection.
     */
    public List<ServiceArea> findAll(Collection<Party> organizationUnits) {
        return createOrderedCriteria()
                .add(Restrictions.in("organizationUnit", organizationUnits))
                .list();
    }

    /**
     * Supplies the ascending sortOrder ordering that the finders in this class rely on.
     */
    @Override
    protected Criteria addOrder(Criteria criteria) {
        return criteria.addOrder(Order.asc("sortOrder"));
    }
}
