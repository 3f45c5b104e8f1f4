/*
 * Edits one NutritionData object through the auto-binding base form. Each input field names,
 * through setBoundProperty, the data property it is tied to, and the class given to the base says
 * which type those names refer to. The fields sit as label and input pairs in a grid, with kcal as
 * a whole number and the others as decimals. setEditableFieldsEnabled switches all ten inputs on
 * or off together, and the two overrides only pass through to the base.
 */
package si.quasara.blagajna.product.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.AutoBindingObjectAbstractEditForm;
import si.quasara.blagajna.product.data.NutritionData;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * Nutrition values of a product per 100 g. A product with components gets its values from them,
 * so the product type form then disables the fields.
 */
public class NutritionDataForm extends AutoBindingObjectAbstractEditForm<NutritionData> {
    /**
     * All fields are assigned in $$$setupUI$$$, so they stay null until the constructor has called
     * it.
     */
    private JPanel mainPanel;
    /**
     * Energy is held in an integer field, so kcal takes no decimals.
     */
    private MgIntegerField kcalField;
    /**
     * The remaining nine fields take decimals, in grams or milligrams as their labels state.
     */
    private MgDecimalField proteinsField;
    private MgDecimalField lipidsField;
    private MgDecimalField carbohydratesField;
    private MgDecimalField sugarsField;
    private MgDecimalField fibersField;
    private MgDecimalField ashField;
    private MgDecimalField waterField;
    private MgDecimalField vitaminsField;
    private MgDecimalField mineralsField;

    public NutritionDataForm() {
        // The class tells the base which type the bound property names belong to.
        super(NutritionData.class);
        // Builds the UI before add, so mainPanel and all bound fields exist when the panel is
        // added.
        $$$setupUI$$$();
        add(mainPanel);
        // The title is looked up by key, with the English text given beside it.
        setTitle(si.quasara.blagajna.common.I18n.i18n("NutritionDataForm.Title", "Nutrition data"));
    }

    @Override
    public void updateForm(boolean clone) {
        // Only calls the base with the same clone flag; this override adds nothing of its own.
        super.updateForm(clone);
    }

    @Override
    public NutritionData getData() {
        // Returns what the base returns, typed as NutritionData; nothing is checked or changed
        // here.
        return super.getData();
    }

    /**
     * Each of the ten inputs is switched here one by one. An input added to the form must be added
     * here too, or it stays editable when the rest are disabled.
     */
    public void setEditableFieldsEnabled(boolean enabled) {
        kcalField.setEnabled(enabled);
        proteinsField.setEnabled(enabled);
        lipidsField.setEnabled(enabled);
        carbohydratesField.setEnabled(enabled);
        sugarsField.setEnabled(enabled);
        fibersField.setEnabled(enabled);
        ashField.setEnabled(enabled);
        waterField.setEnabled(enabled);
        vitaminsField.setEnabled(enabled);
        mineralsField.setEnabled(enabled);
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Eleven rows by two columns: ten label and input pairs in rows 0 to 9, and a spacer
        // across row 10.
        mainPanel.setLayout(new GridLayoutManager(11, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel kcalLabel = new MgLabel();
        kcalLabel.setText("kcal:");
        kcalLabel.setZz_i18n("NutritionDataForm.KcalLabel");
        // Labels keep their natural size in column 0, anchored west, so the inputs in column 1
        // line up.
        mainPanel.add(kcalLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        kcalField = new MgIntegerField();
        // The string names the NutritionData property this field is bound to. Renaming that
        // property means changing this string, and the same holds for every field below.
        kcalField.setBoundProperty("kcal");
        // Preferred width is 80, and height -1 leaves the height to the component; the field may
        // grow sideways but stays anchored west.
        mainPanel.add(kcalField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(80, -1), null, 0, false));
        // setLabelFor ties the label to its input for accessibility and label mnemonics; each pair
        // below does the same.
        kcalLabel.setLabelFor(kcalField);
        final MgLabel proteinsLabel = new MgLabel();
        // Proteins and the following fields down to water are in grams, as their labels state.
        proteinsLabel.setText("Proteins [g]:");
        proteinsLabel.setZz_i18n("NutritionDataForm.ProteinsLabel");
        mainPanel.add(proteinsLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        proteinsField = new MgDecimalField();
        proteinsField.setBoundProperty("proteins");
        mainPanel.add(proteinsField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(80, -1), null, 0, false));
        proteinsLabel.setLabelFor(proteinsField);
        final MgLabel lipidsLabel = new MgLabel();
        lipidsLabel.setText("Lipids [g]:");
        lipidsLabel.setZz_i18n("NutritionDataForm.LipidsLabel");
        mainPanel.add(lipidsLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        lipidsField = new MgDecimalField();
        lipidsField.setBoundProperty("lipids");
        mainPanel.add(lipidsField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(80, -1), null, 0, false));
        lipidsLabel.setLabelFor(lipidsField);
        final MgLabel carbohydratesLabel = new MgLabel();
        carbohydratesLabel.setText("Carbohydrates [g]:");
        carbohydratesLabel.setZz_i18n("NutritionDataForm.CarbohydratesLabel");
        mainPanel.add(carbohydratesLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        carbohydratesField = new MgDecimalField();
        carbohydratesField.setBoundProperty("carbohydrates");
        mainPanel.add(carbohydratesField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(80, -1), null, 0, false));
        carbohydratesLabel.setLabelFor(carbohydratesField);
        final MgLabel sugarsLabel = new MgLabel();
        sugarsLabel.setText("Sugars [g]:");
        sugarsLabel.setZz_i18n("NutritionDataForm.SugarsLabel");
        mainPanel.add(sugarsLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        sugarsField = new MgDecimalField();
        sugarsField.setBoundProperty("sugars");
        mainPanel.add(sugarsField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(80, -1), null, 0, false));
        sugarsLabel.setLabelFor(sugarsField);
        final MgLabel fibersLabel = new MgLabel();
        fibersLabel.setText("Fibers [g]:");
        fibersLabel.setZz_i18n("NutritionDataForm.FibersLabel");
        mainPanel.add(fibersLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        fibersField = new MgDecimalField();
        fibersField.setBoundProperty("fibers");
        mainPanel.add(fibersField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(80, -1), null, 0, false));
        fibersLabel.setLabelFor(fibersField);
        final MgLabel ashLabel = new MgLabel();
        ashLabel.setText("Ash [g]:");
        ashLabel.setZz_i18n("NutritionDataForm.AshLabel");
        mainPanel.add(ashLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        ashField = new MgDecimalField();
        ashField.setBoundProperty("ash");
        mainPanel.add(ashField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(80, -1), null, 0, false));
        ashLabel.setLabelFor(ashField);
        final MgLabel waterLabel = new MgLabel();
        waterLabel.setText("Water [g]:");
        waterLabel.setZz_i18n("NutritionDataForm.WaterLabel");
        mainPanel.add(waterLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        waterField = new MgDecimalField();
        waterField.setBoundProperty("water");
        mainPanel.add(waterField, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(80, -1), null, 0, false));
        waterLabel.setLabelFor(waterField);
        final MgLabel vitaminsLabel = new MgLabel();
        // Vitamins and minerals switch to milligrams, so their values are in a unit a thousand
        // times smaller than the gram fields above.
        vitaminsLabel.setText("Vitamins [mg]:");
        vitaminsLabel.setZz_i18n("NutritionDataForm.VitaminsLabel");
        mainPanel.add(vitaminsLabel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        vitaminsField = new MgDecimalField();
        vitaminsField.setBoundProperty("vitamins");
        mainPanel.add(vitaminsField, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(80, -1), null, 0, false));
        vitaminsLabel.setLabelFor(vitaminsField);
        final MgLabel mineralsLabel = new MgLabel();
        mineralsLabel.setText("Minerals [mg]:");
        mineralsLabel.setZz_i18n("NutritionDataForm.MineralsLabel");
        mainPanel.add(mineralsLabel, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mineralsField = new MgDecimalField();
        mineralsField.setBoundProperty("minerals");
        mainPanel.add(mineralsField, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(80, -1), null, 0, false));
        mineralsLabel.setLabelFor(mineralsField);
        // The spacer spans both columns and wants to grow vertically, taking any extra height so
        // the ten rows stay packed at the top.
        mainPanel.add(new Spacer(), new GridConstraints(10, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the designer root panel, the same one the constructor adds.
        return mainPanel;
    }
}
