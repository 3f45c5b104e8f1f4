package si.quasara.blagajna.product.dao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.common.data.Metric;
import si.quasara.common.dao.CatalogEntityDAO;

public class MetricDAO extends CatalogEntityDAO<Metric, Long> {

	private MetricDAO(final Session session) {
		super(Metric.class, session);
	}


	public static MetricDAO getInstance(final Session session) {
		return new MetricDAO(session);
	}


	/**
	 * Find metrics by flags (one or both).
	 * 
	 * @param isProductMetric
	 * @param isServiceMetric
	 * @return A list of found metrics.
	 */
	public List<Metric> findByType(final boolean isProductMetric, final boolean isServiceMetric) {
		final Criteria criteria = createCriteria();
		// The flags are ORed. For example, (true, false) returns every product metric, and
		// (true, true) returns every metric that is a product or a service metric.
		final Disjunction disjunction = Restrictions.disjunction();
		if (isProductMetric) {
			disjunction.add(Restrictions.eq("isProductMetric", true));
		}
		if (isServiceMetric) {
			disjunction.add(Restrictions.eq("isServiceMetric", true));
		}
		criteria.add(disjunction);
		return criteria.list();
	}
}
