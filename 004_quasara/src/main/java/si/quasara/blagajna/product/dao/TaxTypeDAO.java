/*
 * Looks up tax types through the Hibernate session passed to the factory method, returning only
 * rows not flagged as deleted. Each getInstance call builds a new DAO bound to that session. The
 * criteria hook sorts by percentage, and the selling and purchasing queries also sort by
 * percentage in their HQL.
 */
package si.quasara.blagajna.product.dao;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;

import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.common.dao.CatalogEntityDAO;

public class TaxTypeDAO extends CatalogEntityDAO<TaxType, Long> {

	/**
	 * Private, so instances come only from getInstance.
	 */
	private TaxTypeDAO(Session session) {
		super(TaxType.class, session);
	}

	
	public static TaxTypeDAO getInstance(Session session) {
		return new TaxTypeDAO(session);
	}
	
	@Override
	protected Criteria createCriteria() {
		// Adds an ascending percentage ordering to every criteria the base class creates through
		// this hook.
		return super.createCriteria().addOrder(Order.asc("percentage"));
	}
	
	@Override
	public List<TaxType> findAll() {
		return super.findAll();
	}

	public TaxType findByPercentage(BigDecimal percentage) {
		return findByPercentage(percentage, null);
	}
	
	public TaxType findByPercentage(BigDecimal percentage, TaxTypeGroup group) {
		// The group clause is appended only when a group is given, and the binding below follows
		// the same test; a named parameter bound without a matching clause would make Hibernate
		// reject the query, so both must change together.
		Query q = getSession().createQuery("FROM TaxType tt WHERE tt.deleted = false AND tt.percentage = :percentage" + (group != null ? " AND tt.group = :group" : ""));
		q.setBigDecimal("percentage", percentage);
		if(group != null) {
			q.setParameter("group", group);
		}
		// Returns the first match, in whatever order the database returns it, or null when nothing
		// matches.
		List<TaxType> list = q.list();
		if(list.size() > 0) {
			return list.get(0);
		}
		return null;
	}
	
	
	public List<TaxType> findSelling() {
		return findSelling(null);
	}

	/**
	 * Non-deleted selling taxes, lowest percentage first.
	 */
	public List<TaxType> findSelling(Date expiredBefore) {
		Query q = getSession().createQuery("FROM TaxType tt WHERE tt.deleted = false AND tt.sellingTax = TRUE ORDER BY tt.percentage");
		return q.list();
	}

	public List<TaxType> findPurchasing() {
		return findPurchasing(null);
	}
	
	/**
	 * Non-deleted purchasing taxes, lowest percentage first.
	 */
	public List<TaxType> findPurchasing(Date expiredBefore) {
		Query q = getSession().createQuery("FROM TaxType tt WHERE tt.deleted = false AND tt.purchasingTax = TRUE ORDER BY tt.percentage");
		return q.list();
	}
}
