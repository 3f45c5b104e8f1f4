/*
 * Filters the physical inventories (inventory revisions) with an optional inventory, an "only
 * open" flag and a date interval. getList builds an HQL query from whichever conditions are set,
 * binds only the parameters those conditions use, and wraps each resulting revision in an
 * InventoryRevisionSummary, newest first. The constructor must run the layout setup before it
 * touches any field, because the setup creates all the components. The filter buttons go into a
 * panel that the setup reserves.
 */
package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryRevision;
import si.quasara.blagajna.inventory.data.InventoryRevisionSummary;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Filter of physical inventories (inventory revisions) by date interval, inventory and whether
 * they are still open.
 */
public class PhysicalInventoriesFilterForm extends JFilter<InventoryRevisionSummary> {
    /**
     * All five component fields are created in $$$setupUI$$$, so they are null until it has run.
     */
    private JPanel mainPanel;
    private JPanel filterButtonsPanel;
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    private InventoryComboBox inventoryComboBox;
    private MgCheckBox onlyOpenCheckBox;

    public PhysicalInventoriesFilterForm() {
        // Passes the application's cap on query results to JFilter.
        super(AdvantikModelConstants.MAX_QUERY_RESULTS);
        // Must come first, because the next lines use components that this call creates.
        $$$setupUI$$$();
        // Choosing the empty option makes getInventory return null, and getList then drops the
        // inventory condition.
        inventoryComboBox.setNullOptionEnabled(true);
        add(mainPanel);
        // The filter buttons are placed in the panel reserved for them in the last grid column.
        initFilter(filterButtonsPanel);
    }

    @Override
    protected Collection<? extends InventoryRevisionSummary> getList(Session session, Integer maxResults) {
        DateTimeInterval interval = dateIntervalChooser.getDateTimeInterval();
        Inventory inventory = inventoryComboBox.getInventory();
        // "WHERE 1=1" lets every optional condition below start with AND whether or not an earlier
        // one was added. For example, with an inventory chosen and "only open" checked, the query
        // reads "WHERE 1=1 AND ir.inventory = :inventory AND ir.closed = false" followed by the
        // date condition and the ordering.
        String hql = "SELECT ir FROM InventoryRevision ir WHERE 1=1 ";
        if (inventory != null) {
            hql += "AND ir.inventory = :inventory ";
        }
        if (onlyOpenCheckBox.isSelected()) {
            hql += "AND ir.closed = false ";
        }
        // Adds the date condition on ir.timestamp with an " AND" prefix. setQueryParameters binds
        // its parameters for the same interval after the query is created.
        hql += DateTimeInterval.Hql.createDateIntervalCondition(" AND", interval, "ir.timestamp");
        // Newest revisions first, so a result limit keeps the most recent ones.
        hql += " ORDER BY ir.timestamp DESC";
        Query query = session.createQuery(hql);
        // Bound only when the :inventory placeholder was added above, so the parameter always
        // matches the HQL text.
        if (inventory != null) {
            query.setParameter("inventory", inventory);
        }
        DateTimeInterval.Hql.setQueryParameters(query, interval);
        // A null maxResults leaves the result count unlimited.
        if (maxResults != null) {
            query.setMaxResults(maxResults);
        }
        List<InventoryRevisionSummary> summaries = new ArrayList<InventoryRevisionSummary>();
        // The HQL selects only InventoryRevision, so each element is cast to that type and wrapped
        // in a summary.
        for (InventoryRevision revision : (List<InventoryRevision>) query.list()) {
            summaries.add(new InventoryRevisionSummary(revision));
        }
        return summaries;
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // One row of six columns: interval label, date chooser, inventory label, inventory combo
        // box, "only open" box and the button panel.
        mainPanel.setLayout(new GridLayoutManager(1, 6, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Interval");
        mgLabel1.setZz_i18n("PhysicalInventoriesFilterForm.IntervalLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Inventory:");
        mgLabel2.setZz_i18n("PhysicalInventoriesFilterForm.InventoryLabel");
        mainPanel.add(mgLabel2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inventoryComboBox = new InventoryComboBox();
        // The combo box may grow horizontally, while the labels and the chooser stay at their
        // fixed size.
        mainPanel.add(inventoryComboBox, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        onlyOpenCheckBox = new MgCheckBox();
        onlyOpenCheckBox.setText("Only open");
        onlyOpenCheckBox.setZz_i18n("PhysicalInventoriesFilterForm.OnlyOpen");
        mainPanel.add(onlyOpenCheckBox, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        // The button panel takes the remaining width and may shrink in both directions.
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        // Ties each label to the component it names.
        mgLabel1.setLabelFor(dateIntervalChooser);
        mgLabel2.setLabelFor(inventoryComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
