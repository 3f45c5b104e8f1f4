/*
 * Filters a product's inventory card. getList requires a product and at least one inventory, then
 * asks the ProductType for its inventory card over the chosen interval, grouped by day when the
 * check box is ticked. updateForm lets a caller preset the product, the inventories and a
 * quantity; the quantity is only shown in a label and plays no part in the query. The public
 * getters expose the product, its name, the interval, the shown quantity and how many inventories
 * are selected, and the product and quantity rows can be hidden together.
 */
package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryEventSummary;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductType.ProductTypeInventoryCardGrouping;
import si.quasara.blagajna.product.data.ProductTypeSummary;
import si.quasara.blagajna.product.gui.JProductTypeField;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Filter of a product's inventory card: the product, the inventories, the interval and whether
 * sales of one day are shown as one row.
 */
public class InventoryEntrySummaryFilterForm extends JFilter<InventoryEventSummary> {
    private JPanel mainPanel;
    private JPanel filterButtonsPanel;
    private MgLabel productTypeLabel;
    private JProductTypeField productTypeField;
    private InventoryMultiComboBox inventoryMultiComboBox;
    private JDateIntervalTimeHideableChooser dateIntervalChooser;
    private MgCheckBox groupByDaysCheckBox;
    private MgLabel quantityLabel;
    private MgLabel quantityValueLabel;
    private Quantity quantity;

    public InventoryEntrySummaryFilterForm() {
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel);
    }

    @Override
    protected Collection<? extends InventoryEventSummary> getList(Session session, Integer maxResults) {
        // The product is resolved through the query's session, so the entity belongs to the same
        // session as the inventories loaded below.
        ProductType productType = getProductType(session);
        if (productType == null) {
            throw new UserException(I18n.i18n("InventoryEntrySummaryFilterForm.NoProductType", "Please select a product!"));
        }
        // An empty selection is rejected before any query runs, with its own message, separate
        // from the missing-product check above.
        Set<Inventory> inventories = inventoryMultiComboBox.getSelectedEntities(session);
        if (inventories.isEmpty()) {
            throw new UserException(I18n.i18n("InventoryEntrySummaryFilterForm.NoInventory", "Please select at least one inventory!"));
        }
        // Ticked gives BY_DAYS, unticked gives NONE; the interval comes from the same chooser that
        // getDateInterval exposes.
        return productType.getProductTypeInventoryCard(session, inventories, getDateInterval(),
                groupByDaysCheckBox.isSelected() ? ProductTypeInventoryCardGrouping.BY_DAYS : ProductTypeInventoryCardGrouping.NONE);
    }

    /**
     * Presets the product, the inventories and the quantity shown beside them.
     */
    public void updateForm(Collection<Inventory> inventories, ProductType productType, Quantity quantity) {
        productTypeField.setProductType(productType);
        // A null collection becomes an empty set, which clears any earlier inventory selection.
        inventoryMultiComboBox.setSelectedEntities(inventories == null ? new HashSet<Inventory>() : inventories);
        this.quantity = quantity;
        // The label is refreshed right away; a null quantity shows as an empty string.
        quantityValueLabel.setText(getLocalizedQuantity());
    }

    /**
     * Hides or shows the product label, the product field, the quantity label and its value
     * together; the inventory, interval and grouping controls stay visible.
     */
    public void setProductAndQuantityFieldsVisible(boolean visible) {
        productTypeLabel.setVisible(visible);
        productTypeField.setVisible(visible);
        quantityLabel.setVisible(visible);
        quantityValueLabel.setVisible(visible);
    }

    public ProductType getProductType() {
        // Reads the field without a session, unlike the private overload below, which getList
        // uses.
        return productTypeField.getProductType();
    }

    private ProductType getProductType(Session session) {
        return productTypeField.getProductType(session);
    }

    /**
     * Read from the selected summary, so it also answers before the field has a session, as when
     * the table is first filled while the form is built.
     */
    public String getProductTypeName() {
        // Casts the field's selected item to ProductTypeSummary; no selection gives a null name.
        ProductTypeSummary summary = (ProductTypeSummary) productTypeField.getSelectedItem();
        return summary == null ? null : summary.getName();
    }

    public String getLocalizedQuantity() {
        return quantity == null ? "" : quantity.toLocalizedString();
    }

    public DateTimeInterval getDateInterval() {
        return dateIntervalChooser.getDateTimeInterval();
    }

    public int getSelectedInventoryCount() {
        // Counts the selected ids only, without loading any Inventory entities.
        return inventoryMultiComboBox.getSelectedIds().size();
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two rows of six columns; the filter buttons panel in column 5 spans both rows.
        mainPanel.setLayout(new GridLayoutManager(2, 6, new Insets(0, 0, 0, 0), -1, -1));
        productTypeLabel = new MgLabel();
        productTypeLabel.setText("Product:");
        productTypeLabel.setZz_i18n("InventoryEntrySummaryFilterForm.ProductTypeLabel");
        mainPanel.add(productTypeLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productTypeField = new JProductTypeField();
        mainPanel.add(productTypeField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(200, -1), null, 0, false));
        quantityLabel = new MgLabel();
        quantityLabel.setText("Quantity:");
        quantityLabel.setZz_i18n("InventoryEntrySummaryFilterForm.QuantityLabel");
        mainPanel.add(quantityLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        quantityValueLabel = new MgLabel();
        mainPanel.add(quantityValueLabel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        inventoryMultiComboBox = new InventoryMultiComboBox();
        mainPanel.add(inventoryMultiComboBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalTimeHideableChooser();
        mainPanel.add(dateIntervalChooser, new GridConstraints(1, 2, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        groupByDaysCheckBox = new MgCheckBox();
        groupByDaysCheckBox.setText("Group sales by days");
        groupByDaysCheckBox.setZz_i18n("InventoryEntrySummaryFilterForm.GroupByDays");
        mainPanel.add(groupByDaysCheckBox, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 5, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        productTypeLabel.setLabelFor(productTypeField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
