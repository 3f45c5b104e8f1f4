/*
 * Soft-deletable catalog entity stored in the metrics table with an index on code, loaded without
 * a lazy proxy. It flags whether a metric applies to products and to services, renders its name
 * through I18n, and orders by name, then id. A metric can be merged into another: MetricJoiner
 * repoints product types and line quantities at the kept metric with bulk HQL updates, then
 * deletes this one.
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

@Entity
@Table(appliesTo = "metrics",
       indexes = {@Index(name = "metrics_code_index", columnNames = "code")})
@Proxy(lazy = false)
public class Metric
    extends SoftDeletableCatalogEntity
    implements Localized, Comparable<Metric>
{
  @Id @GeneratedValue(generator = "mggenerator")
  @Column(columnDefinition = "int4")
  private Long id;

  @Basic
  private boolean isProductMetric;

  @Basic
  private boolean isServiceMetric;

  public Metric() {
  }

  // Both flags default to true.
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

  // Passes the name as the single argument of the Metric.LocalizedString message.
  public String toLocalizedString() {
    return I18n.i18n("Metric.LocalizedString", "{0}", getName());
  }

  // Orders by name, then by id difference: for equal names with ids 7 and 3 the result is 4. Names
  // and ids must both be non-null.
  public int compareTo(Metric o) {
    int firstCompare = getName().compareTo(o.getName());
    if (firstCompare != 0) {
      return firstCompare;
    }
    return (int) (this.getId() - o.getId());
  }

  // This metric is the one removed; metricToKeep receives all of its references.
  public void mergeInto(Metric metricToKeep, Session session) {
    new MetricJoiner(this, metricToKeep, session).join();
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  private static class MetricJoiner {
    private final Metric metricToDelete;
    private final Metric metricToKeep;
    private final Session session;

    public MetricJoiner(final Metric metricToDelete, final Metric metricToKeep, final Session session) {
      this.metricToDelete = metricToDelete;
      this.metricToKeep = metricToKeep;
      this.session = session;
    }

    /**
     * References are moved before the delete, so no covered row still points at the removed
     * metric.
     */
    public void join() {
      replaceMetricInProductTypes(metricToDelete, metricToKeep);
      replaceMetricInQuantities(metricToDelete, metricToKeep);
      deleteMetric(metricToDelete);
    }

    /**
     * Saving and flushing write pending session changes to the database before the delete runs.
     */
    private void deleteMetric(Metric metric) {
      metric.save(session);
      session.flush();
      metric.delete(session); // This should throw an exception if original metric was not replaced in all entities.
    }

    /**
     * Bulk HQL update that runs directly in the database, so entities already loaded in the
     * session still hold the old metric.
     */
    public void replaceMetricInProductTypes(Metric oldMetric, Metric newMetric) {
      Query q = session.createQuery("UPDATE ProductType SET metric = :new WHERE metric = :old");
      q.setEntity("old", oldMetric);
      q.setEntity("new", newMetric);
      q.executeUpdate();
    }

    /**
     * Each entity keeps its metric under a property path; for MealPlannerComponentLine that path
     * is consumed rather than quantity.
     */
    public void replaceMetricInQuantities(Metric oldMetric, Metric newMetric) {
      replaceMetricInQuantity("OrderLine", "quantity", oldMetric, newMetric);
      replaceMetricInQuantity("InvoiceLine", "quantity", oldMetric, newMetric);
      replaceMetricInQuantity("MealPlanLine", "quantity", oldMetric, newMetric);
      replaceMetricInQuantity("MealPlannerComponentLine", "consumed", oldMetric, newMetric);
    }

    /**
     * Builds, for example, UPDATE OrderLine SET quantity.metric = :new WHERE quantity.metric =
     * :old.
     */
    private void replaceMetricInQuantity(String entity, String field, Metric oldMetric, Metric newMetric) {
      Query q = session.createQuery("UPDATE " + entity + " SET " + field + ".metric = :new WHERE " + field + ".metric = :old");
      q.setEntity("old", oldMetric);
      q.setEntity("new", newMetric);
      q.executeUpdate();
    }
  }
}
