/*
 * Lists the ManualDatabaseBackupEvent records whose timestamp falls in the interval picked in the
 * chooser, newest first, as the result list of a JFilter. The constructor builds the panel, adds
 * it, and hands the button panel to initFilter. getList reads the chooser each time it runs, so
 * every query uses the interval shown at that moment.
 */
package si.quasara.blagajna.common.util.dbbackup.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.order.data.event.ManualDatabaseBackupEvent;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Finds the manual database backups made in a date interval, the newest first.
 */
public class DbBackupLogFilterForm extends JFilter<ManualDatabaseBackupEvent> {
    /**
     * Root panel holding a label, the interval chooser and the filter buttons in one row of three
     * cells.
     */
    private JPanel mainPanel;
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    /**
     * Handed to initFilter, which places the filter's buttons in it.
     */
    private JPanel filterButtonsPanel;

    public DbBackupLogFilterForm() {
        // Must run first, because the panels that add and initFilter use are null until this
        // builds them.
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel);
    }

    @Override
    protected Collection<? extends ManualDatabaseBackupEvent> getList(Session session, Integer maxResults) {
        // Read once, so that the condition text and the bound parameters below come from the same
        // interval.
        DateTimeInterval dateInterval = dateIntervalChooser.getDateTimeInterval();
        // The constant "WHERE 1 = 1" gives the helper's condition, joined with "AND", a clause to
        // attach to, so no case is needed for it being the first condition.
        Query query = session.createQuery("FROM ManualDatabaseBackupEvent e WHERE 1 = 1"
                + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "e.timestamp")
                + " ORDER BY e.timestamp DESC");
        // Binds the parameters that the condition text refers to, taken from the same interval
        // object.
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
        // A null limit leaves the query unlimited, so every matching event is returned.
        if (maxResults != null) {
            query.setMaxResults(maxResults);
        }
        return query.list();
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Date interval:");
        mgLabel1.setZz_i18n("DbBackupLogFilterForm.DateIntervalLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        // The button panel sits at the bottom right of the third cell, and its column takes the
        // spare width.
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_SOUTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
