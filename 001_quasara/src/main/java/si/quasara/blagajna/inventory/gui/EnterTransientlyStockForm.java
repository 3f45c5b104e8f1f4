/*
 * A panel that asks for a product and a quantity to add to stock, and reports the outcome as
 * action events to listeners added through addActionListener. Choosing a product switches the
 * quantity field to that product's metric. OK checks that both values are present before firing
 * "OK", and Cancel fires "Cancel" with no checks. A listener that receives "OK" can then call
 * getEntry to read the product and quantity.
 */
package si.quasara.blagajna.inventory.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.gui.JProductTypeField;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgQuantityField;

/**
 * Asks for a product and the quantity to add to its stock at the POS. OK fires "OK" once both are
 * entered; Cancel fires "Cancel".
 */
public class EnterTransientlyStockForm extends JPanel {
    private JPanel mainPanel;
    private JProductTypeField productTypeField;
    private MgQuantityField quantityField;
    private MgButton okButton;
    private MgButton cancelButton;

    public EnterTransientlyStockForm() {
        super(new BorderLayout());
        $$$setupUI$$$();
        add(mainPanel);
        productTypeField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Reacts only to the "ProductTypeSelected" command with a non-null product, so
                // clearing the product keeps the last metric.
                if ("ProductTypeSelected".equals(e.getActionCommand()) && productTypeField.getProductType() != null) {
                    quantityField.setMetric(productTypeField.getProductType().getMetric());
                }
            }
        });
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The product is checked before the quantity, so when both are empty only the
                // product error is raised; the exception leaves the listener and no "OK" is fired.
                if (productTypeField.getProductType() == null) {
                    throw new FieldValidationException(I18n.i18n("EnterTransientlyStockForm.ProductNotSelectedException", "Please select a product!"), productTypeField);
                }
                if (quantityField.getQuantity() == null) {
                    throw new FieldValidationException(I18n.i18n("EnterTransientlyStockForm.QuantityEmptyException", "Please enter a value!"), quantityField);
                }
                // Fired only after both checks pass, so a listener acting on "OK" can rely on
                // getEntry holding a non-null product and quantity.
                fireActionPerformed("OK");
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireActionPerformed("Cancel");
            }
        });
    }

    /**
     * Does no checks of its own; called before a valid "OK", it can give a null product or
     * quantity.
     */
    public TransientlyStockEntry getEntry() {
        ProductType productType = productTypeField.getProductType();
        return new TransientlyStockEntry(productType, quantityField.getQuantity());
    }

    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    private void fireActionPerformed(String command) {
        // The source is this panel; listeners are called synchronously, one after another, from
        // inside the button handler.
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(event);
        }
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Three rows of two columns: product, quantity, and a buttons row spanning both columns,
        // anchored east.
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(10, 10, 10, 10), -1, -1));
        final MgLabel productLabel = new MgLabel();
        productLabel.setText("Product:");
        productLabel.setZz_i18n("EnterTransientlyStockForm.ProductLabel");
        mainPanel.add(productLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productTypeField = new JProductTypeField();
        mainPanel.add(productTypeField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(250, -1), null, 0, false));
        final MgLabel quantityLabel = new MgLabel();
        quantityLabel.setText("Quantity:");
        quantityLabel.setZz_i18n("EnterTransientlyStockForm.QuantityLabel");
        mainPanel.add(quantityLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        quantityField = new MgQuantityField();
        mainPanel.add(quantityField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, -1), null, 0, false));
        final JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(buttonsPanel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        okButton = new MgButton();
        // The OK and Cancel captions are set as plain text, while the labels also carry an i18n
        // key.
        okButton.setText("OK");
        buttonsPanel.add(okButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cancelButton = new MgButton();
        cancelButton.setText("Cancel");
        buttonsPanel.add(cancelButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        productLabel.setLabelFor(productTypeField);
        quantityLabel.setLabelFor(quantityField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
