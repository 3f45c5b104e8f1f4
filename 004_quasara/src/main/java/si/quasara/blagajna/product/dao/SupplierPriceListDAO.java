/*
 * DAO for supplier price lists that works through one Hibernate session, and getInstance builds a
 * new instance on each call. findValidByOrgUnit adds the date filter and the organization-unit
 * filter only for non-null arguments, so passing both as null returns every price list.
 */
package si.quasara.blagajna.product.dao;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.common.dao.GenericDAO;

public class SupplierPriceListDAO extends GenericDAO<SupplierPriceList, Long> {

	private SupplierPriceListDAO(final Session session) {
		super(SupplierPriceList.class, session);
	}


	public static SupplierPriceListDAO getInstance(final Session session) {
		return new SupplierPriceListDAO(session);
	}


	@SuppressWarnings("unchecked")
	public List<SupplierPriceList> findValidByOrgUnit(final Party organizationUnit, final Date date) {
		// The leading 1=1 lets each optional condition start with AND, whichever of them are
		// present.
		final Query q = getSession().createQuery("FROM SupplierPriceList pl " +
				"WHERE 1=1 " +
				(date != null ? "AND pl.validityInterval.fromDate <= :date AND pl.validityInterval.toDate >= :date " : "") +
				(organizationUnit != null ? "AND :orgUnit IN elements(pl.organizationUnits) " : "") + "");
		// setDate binds a date-only value, and both bounds are inclusive, so a list is found on
		// its first and last day.
		if (date != null) q.setDate("date", date);
		// Binds the unit as an entity and matches it against the price list's organizationUnits
		// collection.
		if (organizationUnit != null) q.setEntity("orgUnit", organizationUnit);
		
		return q.list();
	}

}
