/*
 * Lists every metric in an editable table and adds a Join row action that merges several selected
 * metrics into one. The constructor builds the code, name and description columns and fills the
 * table through the base form's list session. Join loads the selection into a fresh Hibernate
 * session, merges all but the lead-selected metric into it inside one transaction, then drops the
 * merged rows from the table.
 */
package si.quasara.blagajna.product.gui;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

public class MetricsForm extends JTableAndEditForm<MetricForm, Metric> {
    public MetricsForm() {
        // The column list comes from a static method because it is needed as an argument to the
        // super call, before the instance exists.
        super(I18n.i18n("MetricsForm.Title", "Metrics"), new JSuperTable<Metric>(getTableColumnProviders()));
        updateTable(MetricDAO.getInstance(getListSession()).findAll());
        getSuperTable().addRowAction(new JoinMetricsAction());
    }

    protected MetricForm createEditForm() {
        return new MetricForm();
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("MetricsForm.Code", "Code"), String.class, "code"),
                new PropertyPathTableColumnProvider(I18n.i18n("MetricsForm.Name", "Name"), String.class, "name"),
                new PropertyPathTableColumnProvider(I18n.i18n("MetricsForm.Description", "Description"),
                                                    String.class, "description"));
    }

    private class JoinMetricsAction extends SuperTableAction {
        public JoinMetricsAction() {
            super(ActionGroup.EDIT, I18n.actionI18n("MetricsForm.JoinAction", "Join", "",
                                                    "Join two or more metrics"), true, false, true);
        }

        public void performAction(ActionEvent e) {
            // With fewer than two rows selected the action stops with a user-facing message before
            // any session is opened.
            if (getSuperTable().getSelectedRowCount() < 2) {
                throw new UserException(I18n.i18n("MetricsForm.PleaseSelectAtLeastTwoMetrics",
                                                  "Please select at least two metrics."));
            }
            Session session = HibernateUtils.createSession();
            try {
                List<Metric> metricsToDelete = HibernateUtils.loadInSession(session, getSuperTable().getSelectedObjects());
                Metric metricToKeep = HibernateUtils.loadInSession(session, getSuperTable().getLeadSelectedObject());
                // Both loads use the same session, so the lead object matches its entry in the
                // list and is removed; selecting A, B, C with B as lead leaves A and C to merge
                // into B.
                metricsToDelete.remove(metricToKeep);
                Transaction tx = session.beginTransaction();
                for (Metric metricToDelete: metricsToDelete) {
                    metricToDelete.mergeInto(metricToKeep, session);
                }
                tx.commit();
                // Rows leave the table only after the commit succeeds, so a failing merge leaves
                // the table unchanged.
                getSuperTable().getSuperTableModel().removeElements(metricsToDelete);
            } finally {
                session.close();
            }
        }
    }
}
