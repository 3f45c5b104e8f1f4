/*
 * Edits one purchase packaging line: a quantity in the parent product's metric, plus the name,
 * barcode and weighing-inventory settings of the packaging's own product type. updateForm copies
 * the line into the widgets, or clears them when there is no line yet. updateData validates the
 * widgets and writes them back, creating a new line with a fresh ProductType when none was loaded.
 * isModified compares the widgets with the stored values. The weighing-inventory sub-form replaces
 * a placeholder panel built by the designer method and is passed the same product type in each of
 * these three steps.
 */
package si.quasara.blagajna.product.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.PurchasePackagingLine;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgQuantityField;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class PurchasePackagingEditForm extends ObjectAbstractEditForm<PurchasePackagingLine>{
    private JPanel mainPanel;
    private MgQuantityField quantityField;
    private JPanel weighingInventoryPlaceHolder;
    private MgTextField nameTextField;
    private MgTextField barcodeTextField;

    /**
     * Metric of the parent product type; it is applied to the quantity field only when a new line
     * is edited, that is when data is null.
     */
    private final Metric parentProductTypeMetric;

    private final WeighingInventoryEditForm weighingInventoryEditForm;

    public PurchasePackagingEditForm(Metric parentProductTypeMetric) {
        super(I18n.i18n("PurchasePackagingEditForm.Title", "Purchase packaging"), true);
        // Must run before add(mainPanel) and the visibility calls below, because it creates
        // mainPanel and every field; they are null until then.
        $$$setupUI$$$();
        add(mainPanel);
        this.parentProductTypeMetric = parentProductTypeMetric;

        // Uses the same default-party flag that validateForm checks, so a hidden name field is
        // never required.
        nameTextField.setVisible(Party.defaultParty().isCanSetPurchasingPackagingName());

        barcodeTextField.setVisible(GlobalSettings.getInstance().isBarcodeOnProductTypeOptionVisible());

        weighingInventoryEditForm = new WeighingInventoryEditForm();
        // The sub-form takes the placeholder's place in the layout. Hiding it when the
        // weighing-inventory module is off does not stop updateForm, updateData and isModified
        // from still calling it.
        MgWidgetUtils.replacePlaceholder(weighingInventoryPlaceHolder, weighingInventoryEditForm);
        weighingInventoryEditForm.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.WEIGHING_INVENTORY));
    }

    @Override
    protected void updateForm(boolean isClone) {
        // A null data means a new line, so the fields are cleared rather than filled.
        barcodeTextField.setText(data == null ? null : data.getProductType().getBarcode());
        nameTextField.setText(data == null ? null : data.getProductType().getName());
        weighingInventoryEditForm.updateForm(data == null ? null : data.getProductType());

        if (data == null) {
            quantityField.setQuantity(null);
            // A new line starts with no quantity but with the parent's metric preset; the early
            // return skips reading from data, which is null.
            quantityField.setMetric(parentProductTypeMetric);
            return;
        }
        quantityField.setQuantity(data.getQuantity());
    }

    @Override
    protected void updateData() {
        // Validation throws FieldValidationException before anything in data changes, so a
        // rejected save leaves the line as it was.
        validateForm();

        if (data == null) {
            // A new line gets a fresh, unsaved ProductType; its quantity is built from the field's
            // value and metric.
            data = new PurchasePackagingLine(new ProductType(), quantityField.getValue(), quantityField.getMetric());
        } else {
            // The modified flag is taken before the quantity, name and barcode are written back,
            // because isModified compares the widgets with data's old values and would see no
            // difference afterwards.
            data.setModified(isModified());
            if (ObjectUtils.isDifferent(quantityField.getQuantity(), data.getQuantity())) {
                data.setQuantity(quantityField.getQuantity());
                // Only a quantity change asks for a new bill-of-material start date;
                // PurchasePackagingForm.updateData later uses this date when it rebuilds the bill
                // of material for a modified line.
                data.setNewBillOfMaterialDate(ProductFormUtils.getNewBillOfMaterialFromDate(this, session));
            }
        }

        ProductType productType = data.getProductType();
        // A blank name never overwrites the stored one, for example when the name field is hidden.
        // The barcode, by contrast, is always written, even when it is empty.
        if (!StringUtils.isEmptyOrNull(nameTextField.getText())) {
            productType.setName(nameTextField.getText());
        }
        productType.setBarcode(barcodeTextField.getText());
        weighingInventoryEditForm.updateData(productType);
    }

    private void validateForm() {
        // compareTo treats every zero as zero regardless of scale, so 0.00 is rejected; equals
        // would accept it. A missing value is rejected too, while negative amounts pass.
        if (quantityField.getValue() == null || quantityField.getValue().compareTo(BigDecimal.ZERO) == 0) {
            throw new FieldValidationException(
                    I18n.i18n("PurchasePackagingEditForm.QuantityNotSet", "Quantity not set!"),
                    quantityField);
        }
        // The name is required only when the default party may set packaging names, which matches
        // the field's visibility.
        if (Party.defaultParty().isCanSetPurchasingPackagingName()
                && StringUtils.isEmptyOrNull(nameTextField.getText())) {
            throw new FieldValidationException(
                    I18n.i18n("PurchasePackagingEditForm.NameNotSet", "Name not set!"),
                    nameTextField);
        }
    }

    @Override
    public boolean isModified() {
        // For a new line, any entered value counts as a change.
        if (data == null) {
            return weighingInventoryEditForm.isModified(null)
                    || quantityField.isEntered()
                    || nameTextField.isEntered()
                    || barcodeTextField.isEntered();
        }
        // For an existing line, each widget is compared with the matching stored value, and the
        // weighing sub-form compares its own fields against the product type.
        return weighingInventoryEditForm.isModified(data.getProductType())
                || ObjectUtils.isDifferent(quantityField.getQuantity(), data.getQuantity())
                || ObjectUtils.isDifferent(nameTextField.getText(), data.getProductType().getName())
                || ObjectUtils.isDifferent(barcodeTextField.getText(), data.getProductType().getBarcode());
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer.
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // The grid has 3 rows and 4 columns. Row 0 holds the quantity and barcode, each with its
        // label. Row 1 holds the name, spanning columns 1 to 3. Row 2 holds the weighing
        // placeholder across all 4 columns.
        mainPanel.setLayout(new GridLayoutManager(3, 4, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Quantity:");
        mgLabel1.setZz_i18n("PurchasePackagingEditForm.QuantityLabel");
        mainPanel.add(mgLabel1,
                new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        quantityField = new MgQuantityField();
        quantityField.setColumns(6);
        // Quantities accept at most 4 decimal places.
        quantityField.setMaxNumberOfFractionDigits(4);
        mainPanel.add(quantityField,
                new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
                        false));
        weighingInventoryPlaceHolder = new JPanel();
        weighingInventoryPlaceHolder.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(weighingInventoryPlaceHolder,
                new GridConstraints(2, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0,
                        false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Name:");
        mgLabel2.setZz_i18n("PurchasePackagingEditForm.NameLabel");
        mainPanel.add(mgLabel2,
                new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameTextField = new MgTextField();
        nameTextField.setColumns(40);
        nameTextField.setRequired(true);
        mainPanel.add(nameTextField,
                new GridConstraints(1, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Barcode:");
        mgLabel3.setZz_i18n("ProductTypeForm.BarcodeLabel");
        mainPanel.add(mgLabel3,
                new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        barcodeTextField = new MgTextField();
        barcodeTextField.setColumns(40);
        barcodeTextField.setRequired(true);
        mainPanel.add(barcodeTextField,
                new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
                        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Links each label to its field, so that activating the label moves focus to that field.
        mgLabel1.setLabelFor(quantityField);
        mgLabel2.setLabelFor(nameTextField);
        mgLabel3.setLabelFor(barcodeTextField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
