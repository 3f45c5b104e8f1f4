/*
 * Edits one inventory transfer line, binding a product field to productType and a quantity field
 * to amount. The source inventory appears as a plain label. Choosing a product sets the quantity
 * field's metric from that product. validateForm rejects a missing product or an empty quantity,
 * and the form does not save or commit the line itself.
 */
package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryTransferLine;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.gui.JProductTypeField;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgQuantityField;

/**
 * Edits one line of an inventory transfer: the product and the amount moved out of the source
 * inventory. The line is saved with its transfer.
 */
public class InventoryTransferLineForm extends AutoBindingObjectAbstractEditForm<InventoryTransferLine> {
    private JPanel mainPanel;
    private JProductTypeField productTypeField;
    private MgQuantityField amountField;
    private MgLabel fromInventoryLabel;

    public InventoryTransferLineForm(Inventory fromInventory) {
        super(InventoryTransferLine.class);
        // $$$setupUI$$$ creates mainPanel and every field, so it must run before add, which would
        // otherwise receive null.
        $$$setupUI$$$();
        add(mainPanel);
        setSaveEntityAndCommitTransaction(false);
        // A null source inventory gives an empty label instead of failing on getName.
        fromInventoryLabel.setText(fromInventory == null ? "" : fromInventory.getName());
        productTypeField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only the ProductTypeSelected command is acted on; any other event from the
                // product field is ignored.
                if ("ProductTypeSelected".equals(e.getActionCommand())) {
                    ProductType productType = productTypeField.getProductType();
                    // With no product chosen, the metric is reset to null rather than keeping the
                    // previous product's metric.
                    amountField.setMetric(productType == null ? null : productType.getMetric());
                }
            }
        });
    }

    /**
     * Passes the barcode to the product field, which does the lookup and the selection.
     */
    public void setProductFromBarcode(String barcode) {
        productTypeField.selectProductFromBarcode(barcode);
    }

    /**
     * The checks run in order, so a line missing both the product and the quantity reports only
     * the product. Each FieldValidationException carries the field that failed.
     */
    @Override
    protected void validateForm() {
        if (productTypeField.getProductType() == null) {
            throw new FieldValidationException(I18n.i18n("InventoryTransferLineForm.ProductNotSelectedException", "Please select a product!"), productTypeField);
        }
        if (amountField.getQuantity() == null) {
            throw new FieldValidationException(I18n.i18n("InventoryTransferLineForm.AmountEmptyException", "Please enter a value!"), amountField);
        }
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Three rows by two columns: labels on the left and inputs on the right, for source
        // inventory, product and quantity.
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel fromLabel = new MgLabel();
        fromLabel.setText("From inventory:");
        fromLabel.setZz_i18n("InventoryTransferLineForm.FromInventoryLabel");
        mainPanel.add(fromLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        fromInventoryLabel = new MgLabel();
        mainPanel.add(fromInventoryLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel productLabel = new MgLabel();
        productLabel.setText("Product:");
        productLabel.setZz_i18n("InventoryTransferLineForm.ProductLabel");
        mainPanel.add(productLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productTypeField = new JProductTypeField();
        productTypeField.setBoundProperty("productType");
        // The product field grows horizontally from a preferred width of 250; -1 leaves the height
        // to the component.
        mainPanel.add(productTypeField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(250, -1), null, 0, false));
        final MgLabel amountLabel = new MgLabel();
        amountLabel.setText("Quantity:");
        amountLabel.setZz_i18n("InventoryTransferLineForm.AmountLabel");
        mainPanel.add(amountLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        amountField = new MgQuantityField();
        amountField.setBoundPropertyTypeIsQuantity(false);
        amountField.setBoundProperty("amount");
        // The quantity input has a preferred width of 100 and may grow but is not stretched to
        // fill.
        mainPanel.add(amountField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, -1), null, 0, false));
        // setLabelFor ties each label to its input, for mnemonics and accessibility.
        productLabel.setLabelFor(productTypeField);
        amountLabel.setLabelFor(amountField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Exposes the root panel built by $$$setupUI$$$ to layout tools and callers.
        return mainPanel;
    }
}
