/*
 * Provides the filter panel for the payments list and turns its settings into one HQL query that
 * returns PaymentsSummary rows. getList reads the selected payment methods and the date interval
 * or organization units from the two widgets. It builds the query string with a clause for each
 * filter that is set, then binds the parameters of exactly those clauses before listing. Accepted
 * payments are left-joined to their invoice, order, payment method and the order's parties, and
 * rows of cancelled orders are excluded.
 */
package si.quasara.blagajna.sale.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;
import java.util.Collection;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.gui.EntityMultiComboBox;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.order.gui.selectors.JDateIntervalAndOrgUnitField;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgLabel;

public class PaymentsFilterForm extends JFilter<PaymentsSummary> {
    private JPanel mainPanel;
    private JPanel filterButtonsPanel;
    private JDateIntervalAndOrgUnitField dateTimeIntervalChooser;
    private EntityMultiComboBox<PaymentMethod> paymentMethodsMultiComboBox;

    /**
     * $$$setupUI$$$ has to run first: it creates mainPanel, filterButtonsPanel and both widgets,
     * which the next three calls use.
     */
    public PaymentsFilterForm() {
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel);
        paymentMethodsMultiComboBox.setEntityClass(PaymentMethod.class);
    }

    @Override
    protected Collection<? extends PaymentsSummary> getList(Session session, Integer maxResults) {
        // Loads the chosen methods through the given session; null or an empty set means no
        // payment method restriction, and then the IN clause and its parameter are both left out.
        Set<PaymentMethod> paymentMethods = paymentMethodsMultiComboBox.getSelectedEntities(session);
        DateTimeInterval dateTimeInterval = dateTimeIntervalChooser.getDateInterval();
        // The eleven selected values are passed by position to the PaymentsSummary constructor, so
        // adding or reordering a column means changing that constructor too; the column comment
        // above the string gives each index.
        Query query = session.createQuery(
                //0                 1             2                  3                          4                 5                  6                 7                     8                  9                       10
                "SELECT new si.quasara.blagajna.sale.gui.PaymentsSummary(p.timestamp, p.moneyReceivedOrPaid, pm.name, pu.name , i.number, i.id, o.salesOrderNumber, o.id, sa.name, oi.name, ou.name)" +
                        " FROM AcceptedPayment p  " +
                        " LEFT JOIN p.invoice i  " +
                        " LEFT JOIN p.order o  " +
                        " LEFT JOIN p.paymentMethod pm  " +
                        " LEFT JOIN o.salesAgent sa " +
                        " LEFT JOIN o.purchaser pu  " +
                        " LEFT JOIN o.orderInitiator oi " +
                        " LEFT JOIN o.vendorParty ou  " +
                        " WHERE o.status != 'CANCELLED' " +
                        DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "p.timestamp") + " " +
                        (paymentMethods != null && !paymentMethods.isEmpty() ? "AND pm IN (:paymentMethods)" : "") + " " +
                        (dateTimeIntervalChooser.isByOrganizationUnitRadioButtonSelected() ? "AND ou IN (:orgUnits)" : "") +
                        "GROUP BY ou.name, p.id, p.timestamp, p.moneyReceivedOrPaid, p.paymentMethod.name, o.purchaser.name, i.number ,i.id, o.salesOrderNumber, o.id, sa.name, oi.name " +
                        "ORDER BY ou.name, p.timestamp"
        );

        // Each parameter is bound under the same check that added its clause to the string,
        // because a named parameter has to appear in the HQL to be set.
        if (dateTimeIntervalChooser.isByOrganizationUnitRadioButtonSelected()) {
            query.setParameterList("orgUnits", dateTimeIntervalChooser.getSelectedOrganizationUnits());
        }
        if (paymentMethods != null && !paymentMethods.isEmpty()) {
            query.setParameterList("paymentMethods", paymentMethods);
        }
        // Binds the values of whatever createDateIntervalCondition put into the query for the same
        // interval.
        DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
        return query.list();
    }

    public DateTimeInterval getDateTimeInterval() {
        return dateTimeIntervalChooser.getDateInterval();
    }

    private void createUIComponents() {
    }

    // Builds the form layout: filter buttons, payment method selector and date/org unit chooser.
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two rows by four columns: row 0 holds the date/org unit chooser across columns 0 and 1,
        // the filter buttons in column 2 and a spacer in column 3; row 1 holds the payment methods
        // label and combo box.
        mainPanel.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 2, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
        paymentMethodsMultiComboBox = new EntityMultiComboBox<>();
        mainPanel.add(paymentMethodsMultiComboBox, new GridConstraints(1, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
        MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Payment methods:");
        mgLabel1.setZz_i18n("PaymentsFilterForm.PaymentMethods");
        mainPanel.add(mgLabel1, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(0, 3, 1, 1, 0, 1, 4, 1, null, null, null, 0, false));
        dateTimeIntervalChooser = new JDateIntervalAndOrgUnitField();
        mainPanel.add(dateTimeIntervalChooser.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 2, 0, 0, 3, 3, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
