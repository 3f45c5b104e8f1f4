/*
 * Provides the panel for a product type's inventory-by-weighing settings: a checkbox, packaging
 * weight, add-on name and add-on weight. The checkbox turns the other controls on and off.
 * updateForm loads a ProductType into the widgets and into a working copy of its packaging-weight
 * measurements. The measurement history dialog can replace that copy and the packaging weight.
 * updateData writes both back to the product, and isModified compares the widgets with it.
 */
package si.quasara.blagajna.product.gui;

import static si.quasara.blagajna.product.data.MeasurementType.PACKAGING_WEIGHT;
import static si.quasara.common.util.ObjectUtils.isDifferent;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.product.data.Measurement;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class WeighingInventoryEditForm extends JPanel
{
    private MgCheckBox isWeighedAtInventoryCheckBox;
    private MgTextField addOnNameField;
    private MgDecimalField addOnWeightField;
    private MgDecimalField packagingWeightField;
    private MgButton packagingWeightMeasurementHistoryButton;
    private JPanel mainPanel;

    /**
     * Holds the working copy of packaging-weight measurements. updateForm and an OK in the history
     * dialog replace it, and updateData syncs it into the product, so the product's own collection
     * stays unchanged until then.
     */
    private Set<Measurement> packagingWeightMeasurements;


    //
    // Lifecycle
    //

    public WeighingInventoryEditForm() {
        // Must run first because it creates every widget field that the listener setup below
        // dereferences.
        $$$setupUI$$$();
        add(mainPanel);
        initPackagingFileds();
    }


    private void initPackagingFileds() {
        // Visibility is decided once, at construction, from the global setting; later changes to
        // the setting do not affect an existing panel.
        packagingWeightMeasurementHistoryButton.setVisible(GlobalSettings.getInstance().isKeepMeasurementHistory());

        packagingWeightMeasurementHistoryButton.addActionListener(new ActionListener() {
            @Override public void actionPerformed(ActionEvent e) {
                final MeasurementHistoryForm measurementHistoryForm = new MeasurementHistoryForm(
                    packagingWeightMeasurements, PACKAGING_WEIGHT);
                final MgDialog dialog =
                    new MgDialog(WeighingInventoryEditForm.this,
                        I18n.i18n("MeasurementHistoryForm.Title", "Measurement history"),
                        true, measurementHistoryForm);
                measurementHistoryForm.addActionListener(new ActionListener() {
                    @Override public void actionPerformed(ActionEvent e) {
                        // Only the "OK" command takes over the dialog's results; any other command
                        // closes the dialog without changing the form.
                        if ("OK".equals(e.getActionCommand())) {
                            BigDecimal value = measurementHistoryForm.getAverageMeasurement();
                            // An average of zero leaves the packaging weight field as it was, but
                            // the measurement set is still replaced below.
                            if (!value.equals(BigDecimal.ZERO))
                                packagingWeightField.setValue(value);
                            packagingWeightMeasurements = measurementHistoryForm.getMeasurements();
                        }
                        // Runs for every action from the history form, so the dialog is closed
                        // whether or not it was confirmed.
                        dialog.dispose();
                    }
                });
                dialog.pack();
                dialog.setVisible(true);
            }
        });

        isWeighedAtInventoryCheckBox.addItemListener(new ItemListener() {
            @Override public void itemStateChanged(ItemEvent e) {
                setPackagingFields();
            }
        });
        // The item listener reacts only to later changes, so this call aligns the enabled state
        // with the checkbox's initial value.
        setPackagingFields();
    }


    private void setPackagingFields() {
        // When the checkbox is clear, the weight fields, the name field and the history button are
        // all disabled together.
        boolean enabled = isWeighedAtInventoryCheckBox.isSelected();
        packagingWeightField.setEnabled(enabled);
        addOnNameField.setEnabled(enabled);
        addOnWeightField.setEnabled(enabled);
        packagingWeightMeasurementHistoryButton.setEnabled(enabled);
    }


    //
    // Data methods
    //

    public void updateForm(ProductType data) {
        MgWidgetUtils.resetComponentModes(this);
        if (data == null) {
            MgWidgetUtils.resetComponent(this);
            // Starts with an empty set rather than null, so the history dialog and updateData
            // always have a set to work with.
            packagingWeightMeasurements = new HashSet<Measurement>();
        } else
            packagingWeightMeasurements = new HashSet<Measurement>(data.getMeasurements(PACKAGING_WEIGHT));

        isWeighedAtInventoryCheckBox.setSelected(data == null ? false : data.isInventoryByWeighing());
        packagingWeightField.setValue(data == null ? null : data.getPackagingWeight());
        addOnNameField.setText(data == null ? null : data.getAddOnName());
        addOnWeightField.setValue(data == null ? null : data.getAddOnWeight());
    }


    /**
     * data must not be null. All four widget values are written whatever the checkbox state, so
     * values in disabled fields are stored too.
     */
    public void updateData(ProductType data) {
        data.setInventoryByWeighing(isWeighedAtInventoryCheckBox.isSelected());
        data.setPackagingWeight(packagingWeightField.getValue());
        data.setAddOnName(addOnNameField.getText());
        data.setAddOnWeight(addOnWeightField.getValue());

        // delete the packaging weight measurements that are no longer in the collection.
        for (Iterator<Measurement> it = data.getMeasurements().iterator(); it.hasNext(); ) {
            Measurement measurement = it.next();
            if (measurement.getType() == PACKAGING_WEIGHT && !packagingWeightMeasurements.contains(measurement)) {
                it.remove();
                measurement.delete(data.getSession());
            }
        }
        // Every measurement in the working copy is added and linked back to data, including those
        // already present. Example: product holds packaging A and B plus another-type C, and the
        // working set is B and D; A is removed and deleted, C stays, and B and D are added and
        // linked.
        for (Measurement measurement : packagingWeightMeasurements) {
            data.getMeasurements().add(measurement);
            measurement.setProductType(data);
        }
    }


    public boolean isModified(ProductType data) {
        // With no product, the form counts as modified if any of the four widgets has had input
        // entered.
        if (data == null)
            return isWeighedAtInventoryCheckBox.isEntered() || packagingWeightField.isEntered() ||
                addOnWeightField.isEntered() || addOnNameField.isEntered();
        else {
            // The negated conjunction means "some field differs". Example: checkbox matches, but
            // packaging weight is 120 against a stored 100, so the result is true. Only these four
            // values are compared, not the measurement set.
            return !(!isDifferent(isWeighedAtInventoryCheckBox.isSelected(), data.isInventoryByWeighing()) &&
                !isDifferent(packagingWeightField.getValue(), data.getPackagingWeight()) &&
                !isDifferent(addOnWeightField.getValue(), data.getAddOnWeight()) &&
                !isDifferent(addOnNameField.getText(), data.getAddOnName()));
        }
    }
    /**
     * Builds the layout. mainPanel is a 1x2 grid with the checkbox in column 0 and a 2x5 grid in
     * column 1. Row 0 holds packaging weight, "g" and the history button. Row 1 holds add-on
     * weight, "g", and the add-on name label and field.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 5, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Add-on name:");
        mgLabel1.setZz_i18n("ProductsEditForm.AddOnNameLabel");
        panel1.add(mgLabel1, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        addOnNameField = new MgTextField();
        addOnNameField.setColumns(6);
        panel1.add(addOnNameField, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Add-on weight:");
        mgLabel2.setZz_i18n("ProductsEditForm.AddOnWeightLabel");
        panel1.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Packaging weight:");
        mgLabel3.setZz_i18n("ProductsEditForm.PackagingWeightLabel");
        panel1.add(mgLabel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        addOnWeightField = new MgDecimalField();
        addOnWeightField.setColumns(6);
        panel1.add(addOnWeightField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        packagingWeightField = new MgDecimalField();
        packagingWeightField.setColumns(6);
        panel1.add(packagingWeightField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("g");
        panel1.add(mgLabel4, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("g");
        panel1.add(mgLabel5, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        packagingWeightMeasurementHistoryButton = new MgButton();
        packagingWeightMeasurementHistoryButton.setText("Measurement history");
        packagingWeightMeasurementHistoryButton.setZz_i18n("ProductTypesForm.MeasurementHistoryButton");
        panel1.add(packagingWeightMeasurementHistoryButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        isWeighedAtInventoryCheckBox = new MgCheckBox();
        isWeighedAtInventoryCheckBox.setText("Is weighted at inventory");
        isWeighedAtInventoryCheckBox.setZz_i18n("ProductsEditForm.IsWeightedCheckBoxLabel");
        mainPanel.add(isWeighedAtInventoryCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // Both caption labels and the "g" unit labels are tied to their fields, so each decimal
        // field has two labels pointing at it.
        mgLabel1.setLabelFor(addOnNameField);
        mgLabel2.setLabelFor(addOnWeightField);
        mgLabel3.setLabelFor(packagingWeightField);
        mgLabel4.setLabelFor(addOnWeightField);
        mgLabel5.setLabelFor(packagingWeightField);
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() { return mainPanel; }
}
