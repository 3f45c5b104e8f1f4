/*
 * Lists metrics in an editable table and guards two operations that touch product types. Deleting
 * is refused while any product type still references the metric. A Join row action folds several
 * selected metrics into the lead-selected one inside a single Hibernate transaction, then drops
 * the merged ones from the table.
 */
package si.quasara.blagajna.product.gui;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.common.UserException;
import si.quasara.common.data.Deletable;
import si.quasara.common.hibernate.HibernateUtils;

public class MetricsForm extends JTableAndEditForm<MetricForm, Metric> {

  public MetricsForm() {
    super(I18n.i18n("MetricsForm.Title", "Metrics"), new JSuperTable(getTableColumnProviders()));
    updateTable(MetricDAO.getInstance(getListSession()).findAll());
    getSuperTable().addRowAction(new JoinMetricsAction());
  }

  @Override
  protected MetricForm createEditForm() {
    return new MetricForm();
  }

  /**
   * These providers have no separate id argument; each one maps a header to a property path on
   * Metric.
   */
  private static List<? extends TableColumnProvider> getTableColumnProviders() {
    return Arrays.asList(
      new PropertyPathTableColumnProvider(I18n.i18n("MetricsForm.Code", "Code"), String.class, "code"),
      new PropertyPathTableColumnProvider(I18n.i18n("MetricsForm.Name", "Name"), String.class, "name"),
      new PropertyPathTableColumnProvider(I18n.i18n("MetricsForm.Description", "Description"), String.class, "description")
    );
  }

  @Override
  protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
    // A short-lived session is used only for the usage check and is closed in finally before the
    // inherited delete runs.
    Session session = HibernateUtils.createSession();
    try {
      Query q = session.createQuery("SELECT count(pt.id) FROM ProductType pt WHERE pt.metric=:metric");
      q.setEntity("metric", (Metric) deletable);
      // The count query returns a Long. Any count above zero shows an error and stops the delete,
      // so the superclass is never called for a metric that is still in use.
      if ((Long) q.uniqueResult() > 0) {
        UserExceptionDialog.showError(this, I18n.i18n("MetricsForm.Dialog.CantDelete", "This metric can't be deleted. It is used on product type."));
        return false;
      }
    } finally {
      session.close();
    }
    // The superclass performs the actual delete only when no product type uses the metric.
    return super.performDelete(deletable, isHardDelete);
  }

  private class JoinMetricsAction extends SuperTableAction {
    public JoinMetricsAction() {
      super(ActionGroup.EDIT,
        I18n.actionI18n("MetricsForm.JoinAction", "Join", "", "Join two or more metrics"),
        true, false, true);
    }

    @Override
    public void performAction(ActionEvent e) {
      // The UserException stops the action when fewer than two rows are selected, since a join
      // needs at least one source and one target.
      if (getSuperTable().getSelectedRowCount() < 2) {
        throw new UserException(I18n.i18n("MetricsForm.PleaseSelectAtLeastTwoMetrics", "Please select at least two metrics."));
      }
      Session session = HibernateUtils.createSession();
      try {
        List<Metric> metricsToDelete = HibernateUtils.loadInSession(session, (List<Metric>) getSuperTable().getSelectedObjects());
        // The lead (focused) selected row is the metric that survives. It is removed from the list
        // so that it is not merged into itself.
        Metric metricToKeep = HibernateUtils.loadInSession(session, (Metric) getSuperTable().getLeadSelectedObject());
        metricsToDelete.remove(metricToKeep);
        // All merges run in one transaction and are committed together. If one throws, the session
        // is closed without a commit and the table is left unchanged.
        Transaction tx = session.beginTransaction();
        for (Metric metricToDelete : metricsToDelete) {
          metricToDelete.mergeInto(metricToKeep, session);
        }
        tx.commit();
        // The table model is updated only after a successful commit.
        getSuperTable().getSuperTableModel().removeElements(metricsToDelete);
      } finally {
        session.close();
      }
    }
  }
}
