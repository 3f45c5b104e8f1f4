package si.quasara.blagajna.till.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.gui.EntityMultiComboBox;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.till.data.event.InternalBalanceEvent;
import si.quasara.blagajna.till.data.event.UserAssignmentEvent;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.user.UserComboBox;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgLabel;

public class TillEventsByUserFilterForm extends JFilter<TillEventsByUserForm.TillEventSummary> {
    private UserComboBox userComboBox;
    private JDateIntervalChooser dateIntervalChooser;
    private EntityMultiComboBox<PaymentMethod> paymentMethodsMultiComboBox;
    private JPanel mainPanel;
    private JPanel filterButtonsPanel;

    public TillEventsByUserFilterForm() {
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel);

        paymentMethodsMultiComboBox.setEntityClass(PaymentMethod.class);
    }

    @Override
    public Collection<? extends TillEventsByUserForm.TillEventSummary> getList(Session session,
                                                                               Integer maxResults) {
        Set<PaymentMethod> paymentMethods = paymentMethodsMultiComboBox.getSelectedEntities(session);

        List<TillEventsByUserForm.TillEventSummary> summaries = new ArrayList<TillEventsByUserForm.TillEventSummary>();
        DateTimeInterval dateInterval = dateIntervalChooser.getDateTimeInterval();
        if (paymentMethods == null || paymentMethods.isEmpty()) {
            selectUserAssignmentEvents(session, summaries, dateInterval);
        }
        selectInternalBalanceEvents(session, paymentMethods, summaries, dateInterval);

        Collections.sort(summaries, new Comparator<TillEventsByUserForm.TillEventSummary>() {
            @Override
            public int compare(TillEventsByUserForm.TillEventSummary o1, TillEventsByUserForm.TillEventSummary o2) {
                return o1.getTimestamp().compareTo(o2.getTimestamp());
            }
        });
        return summaries;
    }

    private void selectInternalBalanceEvents(Session session,
                                             Set<PaymentMethod> paymentMethods,
                                             List<TillEventsByUserForm.TillEventSummary> summaries,
                                             DateTimeInterval dateInterval) {
        Query q = session.createQuery(
                // @formatter:off
                "SELECT ibe\n" +
                        "FROM InternalBalanceEvent ibe " +
                        "WHERE 1=1 " +
                        // @formatter:on
                        (paymentMethods != null && !paymentMethods.isEmpty() ?
                                // @formatter:off
                "AND ibe.paymentMethod IN (:paymentMethods) " :
                // @formatter:on
                                "") + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "timestamp") +
                        // @formatter:off
                (userComboBox.getUser() != null ? "AND ibe.user = :user " : "")
                // @formatter:on
        );
        if (paymentMethods != null && !paymentMethods.isEmpty()) {
            q.setParameterList("paymentMethods", paymentMethods);
        }
        setUserParameter(q);
        DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
        for (Object o : q.list()) {
            InternalBalanceEvent ibe = (InternalBalanceEvent) o;
            summaries.add(new TillEventsByUserForm.TillEventSummary(ibe));
        }
    }

    private void selectUserAssignmentEvents(Session session, List<TillEventsByUserForm.TillEventSummary> summaries, DateTimeInterval dateInterval) {
        Query q = session.createQuery(
                // @formatter:off
                "SELECT uae \n" +
                        "FROM UserAssignmentEvent uae JOIN FETCH uae.user au " +
                        "WHERE 1=1 " +
                        // @formatter:on
                        DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "timestamp") +
                        // @formatter:off
                (userComboBox.getUser() != null ? " AND au = :user" : "")
                // @formatter:on
        );
        setUserParameter(q);
        DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
        for (Object o : q.list()) {
            UserAssignmentEvent event = (UserAssignmentEvent) o;
            summaries.add(new TillEventsByUserForm.TillEventSummary(event));
        }
    }

    private void setUserParameter(Query q) {
        if (userComboBox.getUser() != null) {
            q.setParameter("user", userComboBox.getUser());
        }
    }

    public User getUser() {
        return userComboBox.getUser();
    }

    public DateTimeInterval getDateTimeInterval() {
        return dateIntervalChooser.getDateTimeInterval();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("User:");
        mgLabel1.setZz_i18n("TillEventsByUserFilterForm.UserLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        userComboBox = new UserComboBox();
        mainPanel.add(userComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Date interval:");
        mgLabel2.setZz_i18n("TillEventsByUserFilterForm.DateIntervalLabel");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Payment method:");
        mgLabel3.setZz_i18n("TillEventsByUserFilterForm.PaymentMethodLabel");
        mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_SOUTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        paymentMethodsMultiComboBox = new EntityMultiComboBox<PaymentMethod>();
        mainPanel.add(paymentMethodsMultiComboBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel2.setLabelFor(dateIntervalChooser);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
