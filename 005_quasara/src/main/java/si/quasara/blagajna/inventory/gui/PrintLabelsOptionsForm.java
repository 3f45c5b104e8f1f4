/*
 * Panel that collects label print options; callers read them through the getters once the
 * JOkCancel buttons fire. The two-argument constructor builds the grid and fills in defaults: the
 * given price lists with the first one selected, prices with VAT, an offset of 0, and a count
 * equal to totalLabels. The one-argument constructor passes a count of 1 and then hides the offset
 * row, so getOffset stays at 0 there. Both integer getters read an empty field as 0.
 */
package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.renderer.MgListCellRenderer;

/**
 * Options for printing labels: the price list whose prices are printed, gross or net prices, and
 * how many labels are printed after how many skipped positions on the sheet.
 */
public class PrintLabelsOptionsForm extends JPanel {
    private JPanel mainPanel;
    private MgComboBox priceListComboBox;
    private MgCheckBox pricesWithVatCheckBox;
    private MgLabel offsetLabel;
    private MgIntegerField offsetField;
    private MgIntegerField countField;
    private JOkCancel okCancel;

    public PrintLabelsOptionsForm(List<PriceList> priceLists) {
        // Delegation has to be the first statement, so the offset controls are hidden only after
        // the full setup, which is also the point where they exist.
        this(priceLists, 1);
        // Only the controls are hidden; offsetField still holds the 0 set by the other
        // constructor, so getOffset returns 0.
        offsetLabel.setVisible(false);
        offsetField.setVisible(false);
    }

    /**
     * The count starts at totalLabels, all labels once.
     */
    public PrintLabelsOptionsForm(List<PriceList> priceLists, int totalLabels) {
        // Under BorderLayout, mainPanel, which is added without a constraint, goes to the centre
        // and fills this panel.
        super(new BorderLayout());
        $$$setupUI$$$();
        add(mainPanel);
        // priceLists must not be null, because isEmpty is called on it just below; items keep the
        // list's order.
        priceListComboBox.addItems(priceLists);
        priceListComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        // An empty list has no index 0, so no selection is made and getPriceList can return null.
        if (!priceLists.isEmpty()) {
            priceListComboBox.setSelectedIndex(0);
        }
        pricesWithVatCheckBox.setSelected(true);
        offsetField.setValue(0);
        // Example: totalLabels 12 starts the count at 12, while the one-argument constructor
        // starts it at 1.
        countField.setValue(totalLabels);
    }

    public JOkCancel getOkCancel() {
        return okCancel;
    }

    public PriceList getPriceList() {
        // The combo box holds only the PriceLists added in the constructor, so this cast cannot
        // fail; with no selection the result is null.
        return (PriceList) priceListComboBox.getSelectedItem();
    }

    public boolean pricesWithVat() {
        return pricesWithVatCheckBox.isSelected();
    }

    public int getOffset() {
        // An empty field gives 0 here instead of a NullPointerException from unboxing null.
        return offsetField.getValue() == null ? 0 : offsetField.getValue();
    }

    public int getCount() {
        // Same handling as getOffset, so an empty count field is read as 0.
        return countField.getValue() == null ? 0 : countField.getValue();
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Five rows by two columns with a 10-pixel margin on each side; the last row holds the
        // buttons.
        mainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(10, 10, 10, 10), -1, -1));
        final MgLabel priceListLabel = new MgLabel();
        priceListLabel.setText("Price list:");
        priceListLabel.setZz_i18n("PrintLabelsOptionsForm.PriceListLabel");
        mainPanel.add(priceListLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        priceListComboBox = new MgComboBox();
        mainPanel.add(priceListComboBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pricesWithVatCheckBox = new MgCheckBox();
        pricesWithVatCheckBox.setText("Prices with VAT");
        pricesWithVatCheckBox.setZz_i18n("PrintLabelsOptionsForm.PricesWithVat");
        // Placed in column 1 with column 0 left empty, so it lines up under the price list input.
        mainPanel.add(pricesWithVatCheckBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        offsetLabel = new MgLabel();
        offsetLabel.setText("Skip labels:");
        offsetLabel.setZz_i18n("PrintLabelsOptionsForm.OffsetLabel");
        mainPanel.add(offsetLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        offsetField = new MgIntegerField();
        mainPanel.add(offsetField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        final MgLabel countLabel = new MgLabel();
        countLabel.setText("Number of labels:");
        countLabel.setZz_i18n("PrintLabelsOptionsForm.CountLabel");
        mainPanel.add(countLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        countField = new MgIntegerField();
        mainPanel.add(countField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        okCancel = new JOkCancel();
        // Spans both columns and is anchored east, which puts OK and Cancel at the right edge.
        mainPanel.add(okCancel, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        priceListLabel.setLabelFor(priceListComboBox);
        offsetLabel.setLabelFor(offsetField);
        countLabel.setLabelFor(countField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
