/*
 * Shows authorization events in a table whose rows come from a filter form that queries them by
 * time interval. The superclass is given the title, the table's column paths and the filter. The
 * nested filter builds its own panel, then runs an HQL query whenever the filter asks for its
 * list, newest first and limited when a maximum is given. Because createEditForm returns null,
 * there is no form for changing an event.
 */
package si.quasara.blagajna.user.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.user.data.AuthorizationEvent;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.i18n.I18n;

/**
 * Read-only list of the privileges that one user granted to another, in a chosen interval.
 */
public class AuthorisationEventsForm extends JTableAndEditForm<DummyForm<AuthorizationEvent>, AuthorizationEvent> {

    public AuthorisationEventsForm() {
        // Each column is a property path on AuthorizationEvent, such as "user.party.name" for the
        // name of the user's party. The first path carries a "::dateTime" suffix.
        super(I18n.i18n("AuthorisationEventsForm.Title", "Authorisation events"),
                new JSuperTable(AuthorizationEvent.class, Arrays.asList(
                        "timestamp::dateTime",
                        "privilege",
                        "user.party.name",
                        "authorizer.party.name",
                        "authenticationMethod",
                        "workstation.name"
                )),
                new AuthorisationEventFilterForm(),
                false, false, false, false);
    }

    @Override
    protected DummyForm<AuthorizationEvent> createEditForm() {
        // Events cannot be edited, so there is no edit form.
        return null;
    }

    private static class AuthorisationEventFilterForm extends JFilter<AuthorizationEvent> {
        private JPanel mainPanel;
        private JPanel filterButtonsPanel;
        private JDateIntervalTimeHideableChooser dateIntervalChooser;

        AuthorisationEventFilterForm() {
            // MAX_QUERY_RESULTS is given to JFilter as its result limit.
            super(AdvantikModelConstants.MAX_QUERY_RESULTS);
            $$$setupUI$$$();
            add(mainPanel);
            // Runs after the panel is built and added, because filterButtonsPanel exists only once
            // $$$setupUI$$$ has run.
            initFilter(filterButtonsPanel);
        }

        @Override
        protected Collection<? extends AuthorizationEvent> getList(Session session, Integer maxResults) {
            DateTimeInterval interval = dateIntervalChooser.getDateTimeInterval();
            // "WHERE 1=1" lets the interval condition be appended with its leading " AND" as it
            // is. The same interval goes into setQueryParameters below, so the parameters match
            // what the condition wrote.
            Query query = session.createQuery("SELECT e FROM AuthorizationEvent e WHERE 1=1"
                    + DateTimeInterval.Hql.createDateIntervalCondition(" AND", interval, "e.timestamp")
                    + " ORDER BY e.timestamp DESC");
            DateTimeInterval.Hql.setQueryParameters(query, interval);
            // A null limit leaves the query unbounded.
            if (maxResults != null) {
                query.setMaxResults(maxResults);
            }
            return query.list();
        }

        /**
         * @noinspection ALL
         */
        private void $$$setupUI$$$() {
            mainPanel = new JPanel();
            // One row and three columns: the "Interval" label, the interval chooser, and the
            // filter buttons panel, which alone wants to grow into the remaining width.
            mainPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
            final MgLabel mgLabel1 = new MgLabel();
            mgLabel1.setText("Interval");
            mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            dateIntervalChooser = new JDateIntervalTimeHideableChooser();
            mainPanel.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
            filterButtonsPanel = new JPanel();
            filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
            mainPanel.add(filterButtonsPanel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
            mgLabel1.setLabelFor(dateIntervalChooser);
        }
    }
}
