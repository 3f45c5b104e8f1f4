/*
 * Gives access to stored Metric records for one Hibernate session. It filters metrics by kind and
 * by soft-delete flag, and looks up a few fixed metric codes. Three of those lookups create and
 * save the metric when the code is not found.
 */
package si.quasara.blagajna.product.dao;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.common.data.Metric;
import si.quasara.common.dao.CatalogEntityDAO;

public class MetricDAO extends CatalogEntityDAO<Metric, Long> {
    private MetricDAO(Session session) {
        super(Metric.class, session);
    }
    
    /**
     * Each call builds a new DAO bound to the given session; no instance is shared or cached.
     */
    public static MetricDAO getInstance(Session session) {
        return new MetricDAO(session);
    }
    
    /**
     * Metrics of either kind asked for are returned. For example, (true, false) yields only the
     * product metrics.
     */
    public List<Metric> findByType(boolean isProductMetric, boolean isServiceMetric) {
        // Each flag that is set adds one alternative to the OR, so (true, true) matches metrics
        // flagged as either kind.
        Disjunction disjunction = Restrictions.disjunction();
        if (isProductMetric) {
            disjunction.add(Restrictions.eq("isProductMetric", true));
        }
        if (isServiceMetric) {
            disjunction.add(Restrictions.eq("isServiceMetric", true));
        }
        return createCriteria().add(disjunction).list();
    }
    
    public Metric findEur() {
        // Unlike the three lookups below, this one never creates a missing record and simply
        // returns what findByCode gives.
        return findByCode("EUR");
    }
    
    public Metric findX() {
        return findOrCreateMetric("x");
    }

    public Metric findKG() {
        return findOrCreateMetric("kg");
    }
    
    public Metric findKOS() {
        return findOrCreateMetric("kos");
    }
    
    private Metric findOrCreateMetric(String metricCode) {
        // When the code is missing, a new Metric is built with the code passed as its first two
        // constructor arguments and saved through this DAO's session. A later call in the same
        // session then finds it instead of adding a second one.
        Metric metric = findByCode(metricCode);
        if (metric == null) {
            metric = new Metric(metricCode, metricCode, "");
            metric.save(this.getSession());
        }
        return metric;
    }
    
    public List<Metric> findAll(boolean includeDeleted) {
        // With includeDeleted false, only rows whose deleted flag is false are returned; with
        // true, the inherited unfiltered findAll is used.
        if (includeDeleted) {
            return findAll();
        }
        Criteria criteria = createCriteria().add(Expression.eq("deleted", false));
        return criteria.list();
    }    
}
