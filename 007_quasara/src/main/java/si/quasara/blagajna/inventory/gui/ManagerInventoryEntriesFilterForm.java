/*
 * Builds the manager's inventory filter panel and turns its inputs into an
 * InventoryEntrySearchData. The top row holds query text, inventories, date and the filter buttons
 * panel. The advanced panel below holds catalog, ownership and three checkboxes, and both panels
 * go to the base class through initFilter. getFilterData opens its own Hibernate session only to
 * resolve the chosen inventories and closes it in every case. getDate first normalises the chosen
 * date and writes it back to the field. The catalog and the deleted-products checkbox are not part
 * of the search data; callers read them through getSelectedCatalog and an item listener.
 */
package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.gui.CatalogComboBox;
import si.quasara.blagajna.product.gui.ProductOwnershipFilterType;
import si.quasara.common.gui.date.JDateTimeChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Filter of the manager's inventory entries: search text, inventories, date, catalog for prices,
 * product ownership and whether empty, critical or deleted products are shown.
 */
public class ManagerInventoryEntriesFilterForm extends InventoryEntriesFilterForm {
    private JPanel mainPanel;
    private JPanel filterButtonsPanel;
    private JPanel advancedPanel;
    private MgTextField queryTextField;
    private InventoryMultiComboBox inventoryMultiComboBox;
    private JDateTimeChooser dateField;
    private CatalogComboBox catalogComboBox;
    private MgEnumComboBox<ProductOwnershipFilterType> ownershipComboBox;
    private MgCheckBox showZeroInventoryCheckBox;
    private MgCheckBox showOnlyBelowCriticalCheckBox;
    private MgCheckBox showDeletedProductsCheckBox;

    public ManagerInventoryEntriesFilterForm() {
        // $$$setupUI$$$ creates every field used below, so it must run first; initFilter then
        // receives the buttons panel and the advanced panel.
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel, advancedPanel);
        // The date defaults to now, with seconds editable, so the filter starts at the current
        // moment.
        dateField.setSecondsEnabled(true);
        dateField.setDate(new Date());
        ownershipComboBox.setEnumClass(ProductOwnershipFilterType.class);
        // ALL is preselected, the same value getFilterData falls back to when nothing is selected.
        ownershipComboBox.setSelectedItem(ProductOwnershipFilterType.ALL);
        // The catalog starts as the organization unit's configured catalog.
        catalogComboBox.setCatalog(OrganizationUnitSettings.getInstance().getCatalog());
    }

    /**
     * Shows only the given inventory, or every inventory for null.
     */
    public void setInventory(Inventory inventory) {
        // An empty set clears the selection; a singleton selects just that one inventory.
        inventoryMultiComboBox.setSelectedEntities(inventory == null ? Collections.<Inventory>emptySet() : Collections.singleton(inventory));
    }

    @Override
    public InventoryEntrySearchData getFilterData() {
        // A fresh session is opened because the combo box needs one to resolve its selected
        // inventories; finally closes it even if building the data throws.
        Session session = HibernateUtils.createSession();
        try {
            Set<Inventory> inventories = inventoryMultiComboBox.getSelectedEntities(session);
            // The arguments are positional: query text, a fixed false, inventories, date, the
            // zero-inventory flag, the below-critical flag, an empty list, ownership, another
            // fixed false and transient stock INCLUDED. This form has no control for the fixed
            // values, and the getDate call here also rewrites the date field.
            return new InventoryEntrySearchData(queryTextField.getText(),
                    false,
                    inventories,
                    getDate(),
                    showZeroInventoryCheckBox.isSelected(),
                    showOnlyBelowCriticalCheckBox.isSelected(),
                    Collections.emptyList(),
                    ownershipComboBox.getSelectedItem() == null ? ProductOwnershipFilterType.ALL : ownershipComboBox.getSelectedItem(),
                    false,
                    TransientStockVisibilityMode.INCLUDED);
        } finally {
            session.close();
        }
    }

    @Override
    public Catalog getSelectedCatalog() {
        // Returns the combo's current catalog, which may differ from the default set in the
        // constructor.
        return catalogComboBox.getCatalog();
    }

    @Override
    public Date getDate() {
        // correctLastDayInMonthTimeIfNeeded, from the base class, may adjust the time; writing the
        // result back keeps the field showing exactly the date used for the search.
        dateField.setDate(correctLastDayInMonthTimeIfNeeded(dateField.getDate()));
        // Reads the value back from the chooser instead of returning the corrected date directly,
        // so the caller gets whatever the field holds after setDate.
        return dateField.getDate();
    }

    @Override
    public void addDeletedProductsCheckboxListener(ItemListener listener) {
        // ItemListener fires on both selecting and deselecting, so listeners see every change of
        // the checkbox.
        showDeletedProductsCheckBox.addItemListener(listener);
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two rows by seven columns: the first row holds six label and input cells plus the
        // buttons panel, and the second row holds the advanced panel across all seven columns.
        mainPanel.setLayout(new GridLayoutManager(2, 7, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel queryLabel = new MgLabel();
        queryLabel.setText("Query");
        // The query label takes its key from OrderFilterForm, while the other labels take theirs
        // from InventoryEntriesFilterForm.
        queryLabel.setZz_i18n("OrderFilterForm.QueryLabel");
        mainPanel.add(queryLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        queryTextField = new MgTextField();
        // The query field grows horizontally from a preferred width of 150.
        mainPanel.add(queryTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel inventoryLabel = new MgLabel();
        inventoryLabel.setText("Inventory:");
        inventoryLabel.setZz_i18n("InventoryEntriesFilterForm.InventoryLabel");
        mainPanel.add(inventoryLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inventoryMultiComboBox = new InventoryMultiComboBox();
        mainPanel.add(inventoryMultiComboBox, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel dateLabel = new MgLabel();
        dateLabel.setText("Date:");
        dateLabel.setZz_i18n("InventoryEntriesFilterForm.DateLabel");
        mainPanel.add(dateLabel, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // The date chooser keeps its preferred size and does not grow with the form.
        dateField = new JDateTimeChooser();
        mainPanel.add(dateField, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        // A one-cell grid that can grow and shrink in both directions.
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        advancedPanel = new JPanel();
        // Three rows by three columns: catalog and ownership with their labels in the first two
        // columns, and the three checkboxes stacked in the third.
        advancedPanel.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
        // Starts at column 0 of the second row and spans all seven columns.
        mainPanel.add(advancedPanel, new GridConstraints(1, 0, 1, 7, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel catalogLabel = new MgLabel();
        catalogLabel.setText("Catalog:");
        catalogLabel.setZz_i18n("InventoryEntriesFilterForm.CatalogLabel");
        advancedPanel.add(catalogLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        catalogComboBox = new CatalogComboBox();
        advancedPanel.add(catalogComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel ownershipLabel = new MgLabel();
        ownershipLabel.setText("Ownership:");
        ownershipLabel.setZz_i18n("InventoryEntriesFilterForm.OwnershipLabel");
        advancedPanel.add(ownershipLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Created without an enum class; the constructor later sets ProductOwnershipFilterType.
        ownershipComboBox = new MgEnumComboBox<ProductOwnershipFilterType>();
        advancedPanel.add(ownershipComboBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showZeroInventoryCheckBox = new MgCheckBox();
        showZeroInventoryCheckBox.setText("Show products with zero inventory");
        showZeroInventoryCheckBox.setZz_i18n("InventoryEntriesFilterForm.ShowZeroInventory");
        advancedPanel.add(showZeroInventoryCheckBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showOnlyBelowCriticalCheckBox = new MgCheckBox();
        showOnlyBelowCriticalCheckBox.setText("Show only products below critical quantity");
        showOnlyBelowCriticalCheckBox.setZz_i18n("InventoryEntriesFilterForm.ShowOnlyBelowCritical");
        advancedPanel.add(showOnlyBelowCriticalCheckBox, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showDeletedProductsCheckBox = new MgCheckBox();
        showDeletedProductsCheckBox.setText("Show deleted products");
        showDeletedProductsCheckBox.setZz_i18n("InventoryEntriesFilterForm.ShowDeletedProducts");
        advancedPanel.add(showDeletedProductsCheckBox, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // The checkboxes need no setLabelFor because each carries its own text.
        queryLabel.setLabelFor(queryTextField);
        inventoryLabel.setLabelFor(inventoryMultiComboBox);
        dateLabel.setLabelFor(dateField);
        catalogLabel.setLabelFor(catalogComboBox);
        ownershipLabel.setLabelFor(ownershipComboBox);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Root panel built by $$$setupUI$$$, exposed to layout tools and callers.
        return mainPanel;
    }
}
