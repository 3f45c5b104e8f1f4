/*
 * Persisted, soft-deletable catalog entity for the unit a quantity is measured in. It carries
 * flags for product, service and piece use, plus checks on the code for particular units. Metrics
 * sort by name and then by id. mergeInto folds one metric into another: bulk HQL updates repoint
 * ProductType and the quantity components of order, meal-plan and meal-planner lines to the kept
 * metric. Only after that is the merged metric saved, flushed and deleted in the caller's session.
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
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

/**
 * This class represents the unit a quantity is based on, i.e. pieces, minutes, centimeters, etc.
 * Metric's are used in ProductType.
 */
@Entity
@Proxy(lazy = false)
@Table(appliesTo = "metrics", indexes = {@Index(name="metrics_code_index", columnNames = {"code"})})
public class Metric extends SoftDeletableCatalogEntity implements Localized, Comparable<Metric> {

    // Produced by the generator named mggenerator and stored as a 4-byte integer column.
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    @Basic
    private boolean isProductMetric;
    @Basic
    private boolean isServiceMetric;
    // Boxed, so a row with no value loads null; isPieceMetric reads null as false.
    @Basic
    private Boolean pieceMetric;

    public Metric() {
    }

    public Metric(String code, String name, String description) {
        // Sets both the product and the service flag to true; pieceMetric stays null.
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

    public int compareTo(Metric o) {
        final int firstCompare = getName().compareTo(o.getName());
        if (firstCompare != 0) {
            return firstCompare;
        } else {
            // When names are equal the id difference decides, e.g. ids 7 and 3 give 4, so two
            // metrics with the same name sort by id.
            return (int) (getId() - o.getId());
        }
    }

    public void mergeInto(Metric metricToKeep, Session session) {
        new MetricJoiner(this, metricToKeep, session).join();
    }

    public Long getId() {
        return id;
    }

    public boolean isPieceMetric() {
        return ObjectUtils.coalesce(pieceMetric, false);
    }

    public void setPieceMetric(boolean pieceMetric) {
        this.pieceMetric = pieceMetric;
    }


    public void setId(Long id) {
        this.id = id;
    }

    public boolean isGram() {
        // Unlike the other code checks this one is case-sensitive: "G" is not a gram, while "KG"
        // does count as kg. A null code is compared as empty and matches nothing.
        return StringUtils.emptyIfNull(code).equals("g");

    }

    public boolean isKg() {
        return StringUtils.emptyIfNull(code).equalsIgnoreCase("kg");
    }

    public boolean isLit() {
        return StringUtils.emptyIfNull(code).equalsIgnoreCase("lit") || StringUtils.emptyIfNull(code).equalsIgnoreCase("l");
    }

    public boolean isEUR() {
        return StringUtils.emptyIfNull(code).equalsIgnoreCase("eur");
    }

    public boolean isKOS() {
        // Also true for any metric flagged as a piece metric, whatever its code.
        return StringUtils.emptyIfNull(code).equalsIgnoreCase("kos") || isPieceMetric();
    }

    public boolean isX() {
        return StringUtils.emptyIfNull(code).equalsIgnoreCase("x");
    }

    public boolean isStoritev() {
        return StringUtils.emptyIfNull(code).equalsIgnoreCase("storitev");
    }


    // Holds both metrics and the caller's session for a single merge; it neither opens nor commits
    // a transaction.
    private static class MetricJoiner {

        private final Metric metricToDelete;
        private final Metric metricToKeep;
        private final Session session;

        public MetricJoiner(Metric metricToDelete, Metric metricToKeep, Session session) {
            this.metricToDelete = metricToDelete;
            this.metricToKeep = metricToKeep;
            this.session = session;
        }

        public void join() {
            // References are rewritten before the delete, so no ProductType or line still points
            // at the removed metric. Bulk updates bypass the session cache, so entities already
            // loaded in this session keep their old metric objects.
            replaceMetricInProductTypes(metricToDelete, metricToKeep);
            replaceMetricInQuantities(metricToDelete, metricToKeep);
            deleteMetric(metricToDelete);
        }
        
        private void deleteMetric(Metric metric) {
            // Saved and flushed so that the metric's pending state reaches the database before
            // delete runs in the same session.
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
            replaceMetricInQuantity("OrderLine", "quantity", oldMetric, newMetric);
            replaceMetricInQuantity("MealPlanLine", "quantity", oldMetric, newMetric);
            // The meal-planner component line keeps its metric in the consumed component rather
            // than in quantity.
            replaceMetricInQuantity("MealPlannerComponentLine", "consumed", oldMetric, newMetric);
        }

        private void replaceMetricInQuantity(String entity, String field, Metric oldMetric, Metric newMetric) {
            // The entity and field names are joined into the HQL text. The field names a component
            // that has a metric property, e.g. OrderLine.quantity.metric.
            Query q = session.createQuery("UPDATE " + entity + " SET " + field + ".metric = :new " +
                "WHERE " + field + ".metric = :old");
            q.setEntity("old", oldMetric);
            q.setEntity("new", newMetric);
            q.executeUpdate();
        }
    }


}
