/*
 * Persists a unit of measure as a soft-deletable catalog entity, with flags for whether it applies
 * to products, services or both. Metrics sort by name and then by id. `mergeInto` folds one metric
 * into another: it moves every referencing product type and quantity to the kept metric, then
 * deletes the merged one. All of this runs inside the caller's Hibernate session.
 */
package si.quasara.blagajna.common.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Proxy;
import org.hibernate.annotations.Table;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.data.SoftDeletableCatalogEntity;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.StringUtils;

@Entity
@Proxy(lazy = false)
@Table(appliesTo = "metrics",
        indexes = @Index(name = "metrics_code_index", columnNames = {"code"}))
public class Metric extends SoftDeletableCatalogEntity implements Localized, Comparable<Metric> {

    // Generated through the "mggenerator" generator and stored in an int4 column, although the
    // field is a Long.
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    @Basic
    private boolean isProductMetric;

    @Basic
    private boolean isServiceMetric;

    public Metric() {
    }

    // Marks the new metric as usable for both products and services.
    public Metric(String code, String name, String description) {
        this(code, name, description, true, true);
    }

    public Metric(String code, String name, String description, boolean productMetric, boolean serviceMetric) {
        super(code, name, description);
        isProductMetric = productMetric;
        isServiceMetric = serviceMetric;
    }

    public boolean isProductMetric() {
        return isProductMetric;
    }

    public void setProductMetric(boolean productMetric) {
        isProductMetric = productMetric;
    }

    public boolean isServiceMetric() {
        return isServiceMetric;
    }

    public void setServiceMetric(boolean serviceMetric) {
        isServiceMetric = serviceMetric;
    }

    public String toString() {
        return super.toString();
    }

    public String toLocalizedString() {
        return I18n.i18n("Metric.LocalizedString", "{0}", getName());
    }

    // Equal names fall back to the id difference. This requires both ids to be set, since unboxing
    // a null id throws.
    public int compareTo(Metric o) {
        int firstCompare = getName().compareTo(o.getName());

        if (firstCompare != 0) {
            return firstCompare;
        }

        return (int) (getId() - o.getId());
    }

    // This metric is the one removed. `metricToKeep` takes over every reference the bulk updates
    // cover.
    public void mergeInto(Metric metricToKeep, Session session) {
        new MetricJoiner(this, metricToKeep, session).join();
    }

    private static class MetricJoiner {

        private final Metric metricToDelete;
        private final Metric metricToKeep;
        private final Session session;

        public MetricJoiner(Metric metricToDelete, Metric metricToKeep, Session session) {
            this.metricToDelete = metricToDelete;
            this.metricToKeep = metricToKeep;
            this.session = session;
        }

        /**
         * References are moved before the delete, so no updated row still points at the metric
         * being removed. Because these are bulk HQL updates, they bypass entities already loaded
         * in the session.
         */
        public void join() {
            replaceMetricInProductTypes(metricToDelete, metricToKeep);
            replaceMetricInQuantities(metricToDelete, metricToKeep);

            deleteMetric(metricToDelete);
        }

        private void deleteMetric(Metric metric) {
            // Saves and flushes first, so the metric's state is written to the database before the
            // delete call.
            metric.save(session);
            session.flush();
            metric.delete(session);
        }

        public void replaceMetricInProductTypes(Metric oldMetric, Metric newMetric) {
            Query q = session.createQuery("UPDATE ProductType SET metric = :new WHERE metric = :old");
            q.setEntity("old", oldMetric);
            q.setEntity("new", newMetric);
            q.executeUpdate();
        }

        public void replaceMetricInQuantities(Metric oldMetric, Metric newMetric) {
            // Quantities are embedded values. The HQL targets the metric inside each one:
            // `quantity` on order and meal plan lines, and `consumed` on planner component lines.
            replaceMetricInQuantity("OrderLine", "quantity", oldMetric, newMetric);
            replaceMetricInQuantity("MealPlanLine", "quantity", oldMetric, newMetric);
            replaceMetricInQuantity("MealPlannerComponentLine", "consumed", oldMetric, newMetric);
        }

        private void replaceMetricInQuantity(String entity, String field,
                                             Metric oldMetric, Metric newMetric) {
            // Builds the statement from the given names. For example ("OrderLine", "quantity")
            // becomes "UPDATE OrderLine SET quantity.metric = :new WHERE quantity.metric = :old".
            Query q = session.createQuery(
                    "UPDATE " + entity + " SET " + field + ".metric = :new WHERE " + field + ".metric = :old");
            q.setEntity("old", oldMetric);
            q.setEntity("new", newMetric);
            q.executeUpdate();
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // The inherited `code` is compared null-safely, so a null code returns false instead of
    // throwing.
    public boolean isKg() {
        return StringUtils.emptyIfNull(code).equals("kg");
    }
}
