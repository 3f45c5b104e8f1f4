package si.quasara.blagajna.product.dao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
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
		// The flags are ORed. For example, (true, false) returns every product metric plus every
		// metric that is not a service metric.
		criteria.add(Restrictions.disjunction()
				.add(Restrictions.eq("isProductMetric", isProductMetric))
				.add(Restrictions.eq("isServiceMetric", isServiceMetric)));
		return criteria.list();
	}
}
