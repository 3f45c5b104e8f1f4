/*
 * Reads Metric catalog entries through a caller-supplied session. It offers a lookup by
 * product/service flags, a lookup of the "EUR" entry by code, and findAll with an option to leave
 * out deleted entries.
 */
package si.quasara.blagajna.product.dao;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.common.data.Metric;
import si.quasara.common.dao.CatalogEntityDAO;

public class MetricDAO extends CatalogEntityDAO<Metric, Long> {

	private MetricDAO(Session session) {
		super(Metric.class, session);
	}

	public static MetricDAO getInstance(Session session) {
		return new MetricDAO(session);
	}

	public List<Metric> findByType(boolean isProductMetric, boolean isServiceMetric) {
		// The two conditions are ORed, so findByType(true, false) returns metrics that are product
		// metrics or are not service metrics.
		return createCriteria().add(Restrictions.disjunction().add(Restrictions.eq("isProductMetric", isProductMetric)).add(Restrictions.eq("isServiceMetric", isServiceMetric)))
				.list();
	}

	public Metric findEur() {
		return findByCode("EUR");
	}

	public List<Metric> findAll(boolean includeDeleted) {
		if (includeDeleted) {
			return findAll();
		}
		// With includeDeleted false, only rows whose deleted flag is false are returned.
		return createCriteria().add(Expression.eq("deleted", false)).list();
	}
}
