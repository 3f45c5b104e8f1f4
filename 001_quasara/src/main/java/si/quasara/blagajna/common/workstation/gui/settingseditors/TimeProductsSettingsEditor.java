/*
 * Edits three global time-product settings on a small grid panel and moves them between the
 * widgets and a GlobalSettings object. setData copies the stored values into the widgets,
 * updateData writes the widgets back, and isModified compares the same three values without
 * writing anything. Both minute fields are read through getMinutes in updateData and isModified,
 * so an empty field is handled the same way when saving and when comparing.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.ObjectUtils;

/**
 * Settings of products sold by time: the shortest and longest time charged, in minutes, and
 * whether the timer may be stopped by hand.
 */
public class TimeProductsSettingsEditor implements GlobalSettingsEditor {

    /**
     * Root panel returned by both getSettingsPanel and $$$getRootComponent$$$.
     */
    private JPanel mainPanel;
    private MgIntegerField minMinutesField;
    private MgIntegerField maxMinutesField;
    private MgCheckBox canStopManuallyCheckBox;

    /**
     * The constructor only builds the widgets. They stay empty until setData is called with a
     * GlobalSettings.
     */
    public TimeProductsSettingsEditor() {
        $$$setupUI$$$();
    }

    public JComponent getSettingsPanel() {
        return mainPanel;
    }

    /**
     * The values from the getters are placed in the widgets as they are.
     */
    public void setData(GlobalSettings globalSettings) {
        minMinutesField.setValue(globalSettings.getTimeProductsMinMinutes());
        maxMinutesField.setValue(globalSettings.getTimeProductsMaxMinutes());
        canStopManuallyCheckBox.setSelected(globalSettings.isCanStopTimeProductsManually());
    }

    /**
     * Each getter value is read through getMinutes, so an empty field is stored as 0 rather than
     * left unset.
     */
    public void updateData(GlobalSettings globalSettings) {
        globalSettings.setTimeProductsMinMinutes(getMinutes(minMinutesField));
        globalSettings.setTimeProductsMaxMinutes(getMinutes(maxMinutesField));
        globalSettings.setCanStopTimeProductsManually(canStopManuallyCheckBox.isSelected());
    }

    /**
     * Uses the same conversion as updateData. For example, an empty min field against a stored 0
     * gives 0 != 0, which is false, so clearing a field that already holds 0 is not reported as a
     * change.
     */
    public boolean isModified(GlobalSettings globalSettings) {
        return getMinutes(minMinutesField) != globalSettings.getTimeProductsMinMinutes()
                || getMinutes(maxMinutesField) != globalSettings.getTimeProductsMaxMinutes()
                || canStopManuallyCheckBox.isSelected() != globalSettings.isCanStopTimeProductsManually();
    }

    /**
     * An empty field counts as 0 minutes.
     */
    private static int getMinutes(MgIntegerField field) {
        // getValue is null for an empty field. coalesce returns the 0 in that case, so the
        // unboxing into the int return never sees null.
        return ObjectUtils.coalesce(field.getValue(), 0);
    }

    /**
     * Builds three rows: two label and integer field pairs, then the checkbox spanning both
     * columns.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel minMinutesLabel = new MgLabel();
        minMinutesLabel.setText("Shortest time charged (minutes):");
        minMinutesLabel.setZz_i18n("TimeProductsSettingsEditor.MinMinutesLabel");
        mainPanel.add(minMinutesLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        minMinutesField = new MgIntegerField();
        // Both minute fields get a preferred width of 60 and fill their cell horizontally.
        mainPanel.add(minMinutesField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        final MgLabel maxMinutesLabel = new MgLabel();
        maxMinutesLabel.setText("Longest time charged (minutes):");
        maxMinutesLabel.setZz_i18n("TimeProductsSettingsEditor.MaxMinutesLabel");
        mainPanel.add(maxMinutesLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        maxMinutesField = new MgIntegerField();
        mainPanel.add(maxMinutesField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(60, -1), null, 0, false));
        canStopManuallyCheckBox = new MgCheckBox();
        canStopManuallyCheckBox.setText("The timer may be stopped by hand");
        canStopManuallyCheckBox.setZz_i18n("TimeProductsSettingsEditor.CanStopManuallyCheckBox");
        // Column span 2 lets the checkbox use the full width of the last row.
        mainPanel.add(canStopManuallyCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * Returns the same panel as getSettingsPanel.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
