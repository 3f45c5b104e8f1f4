/*
 * Builds a Swing editor for nine on/off options about preparation lines, exposed as one value
 * split into numbered positions. Every widget is an MgCheckBox, so each position holds a checkbox
 * value. The constructor runs the layout builder first, mounts the panel, and fixes the components
 * list whose order maps position number to checkbox. getPartialData and setPartialData address one
 * checkbox by that index, while getData and setData pass the whole value to PartialGuiFieldHelper
 * along with the list size of 9.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.common.gui.mgwidget.MgCheckBox;

/**
 * How preparation lines are printed. The positions follow the property names that the settings form
 * passes:
 * 0 preparationLinesReportBiggerProduct, 1 preparationLinesReportBiggerDate,
 * 2 preparationLinesReportBiggerTime, 3 preparationLinesReportBiggerTable,
 * 4 preparationLinesReportMergeSameLines, 5 printSplitPreparationLinesReport,
 * 6 manuallyTriggerCourses, 7 sortPreparationLinesByPositionInCatalog,
 * 8 primaryPreparationPointInUse.
 */
public class PreparationLinesReportOnOrgUnitsEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    /**
     * Root form, created in $$$setupUI$$$, mounted in this editor by the constructor and returned
     * by $$$getRootComponent$$$.
     */
    private JPanel mainPanel;
    /**
     * Checkbox fields are assigned only in $$$setupUI$$$ and stay null until it has run.
     */
    private MgCheckBox preparationLinesReportBiggerProductCheckBox;
    private MgCheckBox preparationLinesReportBiggerDateCheckBox;
    private MgCheckBox preparationLinesReportBiggerTimeCheckBox;
    private MgCheckBox preparationLinesReportBiggerTableCheckBox;
    private MgCheckBox preparationLinesReportMergeSameLinesCheckBox;
    private MgCheckBox printSplitPreparationLinesReportCheckBox;
    private MgCheckBox manuallyTriggerCoursesCheckBox;
    private MgCheckBox sortPreparationLinesByPositionInCatalogCheckBox;
    private MgCheckBox primaryPreparationPointInUseCheckBox;

    /**
     * Checkboxes in position order, index i being position i; its element type compiles only
     * because MgCheckBox is a GuiField.
     */
    private List<? extends GuiField> components;

    public PreparationLinesReportOnOrgUnitsEditor() {
        // Must precede the list below, which would otherwise capture null fields and fail at the
        // first read or write.
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        // BorderLayout with no constraint puts the form in the centre, so it fills the editor.
        add(mainPanel);
        // Fixed-size list in argument order, so manuallyTriggerCoursesCheckBox, the seventh
        // argument, is position 6, and primaryPreparationPointInUseCheckBox, the last, is position
        // 8.
        components = Arrays.asList(preparationLinesReportBiggerProductCheckBox, preparationLinesReportBiggerDateCheckBox, preparationLinesReportBiggerTimeCheckBox, preparationLinesReportBiggerTableCheckBox, preparationLinesReportMergeSameLinesCheckBox, printSplitPreparationLinesReportCheckBox, manuallyTriggerCoursesCheckBox, sortPreparationLinesByPositionInCatalogCheckBox, primaryPreparationPointInUseCheckBox);
        // Called once the list exists, because it receives the list itself.
        addForwardingListeners(components);
    }

    /**
     * Returns the value of the checkbox at that index; a position outside 0 to 8 makes List.get
     * throw IndexOutOfBoundsException.
     */
    @Override
    public Object getPartialData(int position) {
        return components.get(position).getData();
    }

    /**
     * Sets one checkbox and leaves the other eight untouched; the index range is the same as for
     * getPartialData.
     */
    @Override
    public void setPartialData(Object data, int position) {
        components.get(position).setData(data);
    }

    /**
     * Whole-value set through PartialGuiFieldHelper, with this editor and a count of 9 read from
     * the list.
     */
    @Override
    public void setData(Object data) {
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    /**
     * Whole-value read through the same helper and the same count.
     */
    @Override
    public Object getData() {
        return PartialGuiFieldHelper.getData(this, components.size());
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Nine rows by two columns, row r holding the checkbox for position r; a tenth option
        // needs this row count raised along with the list.
        mainPanel.setLayout(new GridLayoutManager(9, 2, new Insets(0, 0, 0, 0), -1, -1));
        preparationLinesReportBiggerProductCheckBox = new MgCheckBox();
        preparationLinesReportBiggerProductCheckBox.setText("Preparation lines report bigger product");
        preparationLinesReportBiggerProductCheckBox.setZz_i18n("PreparationLinesReportOnOrgUnitsEditor.PreparationLinesReportBiggerProductCheckBox");
        // Each checkbox starts in column 0 and spans both columns, so no label column is used; the
        // box anchors west and FILL_NONE keeps it from stretching.
        mainPanel.add(preparationLinesReportBiggerProductCheckBox, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        preparationLinesReportBiggerDateCheckBox = new MgCheckBox();
        preparationLinesReportBiggerDateCheckBox.setText("Preparation lines report bigger date");
        preparationLinesReportBiggerDateCheckBox.setZz_i18n("PreparationLinesReportOnOrgUnitsEditor.PreparationLinesReportBiggerDateCheckBox");
        mainPanel.add(preparationLinesReportBiggerDateCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        preparationLinesReportBiggerTimeCheckBox = new MgCheckBox();
        preparationLinesReportBiggerTimeCheckBox.setText("Preparation lines report bigger time");
        preparationLinesReportBiggerTimeCheckBox.setZz_i18n("PreparationLinesReportOnOrgUnitsEditor.PreparationLinesReportBiggerTimeCheckBox");
        mainPanel.add(preparationLinesReportBiggerTimeCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        preparationLinesReportBiggerTableCheckBox = new MgCheckBox();
        preparationLinesReportBiggerTableCheckBox.setText("Preparation lines report bigger table");
        preparationLinesReportBiggerTableCheckBox.setZz_i18n("PreparationLinesReportOnOrgUnitsEditor.PreparationLinesReportBiggerTableCheckBox");
        mainPanel.add(preparationLinesReportBiggerTableCheckBox, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        preparationLinesReportMergeSameLinesCheckBox = new MgCheckBox();
        preparationLinesReportMergeSameLinesCheckBox.setText("Preparation lines report merge same lines");
        preparationLinesReportMergeSameLinesCheckBox.setZz_i18n("PreparationLinesReportOnOrgUnitsEditor.PreparationLinesReportMergeSameLinesCheckBox");
        mainPanel.add(preparationLinesReportMergeSameLinesCheckBox, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printSplitPreparationLinesReportCheckBox = new MgCheckBox();
        printSplitPreparationLinesReportCheckBox.setText("Print split preparation lines report");
        printSplitPreparationLinesReportCheckBox.setZz_i18n("PreparationLinesReportOnOrgUnitsEditor.PrintSplitPreparationLinesReportCheckBox");
        mainPanel.add(printSplitPreparationLinesReportCheckBox, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        manuallyTriggerCoursesCheckBox = new MgCheckBox();
        manuallyTriggerCoursesCheckBox.setText("Manually trigger courses");
        manuallyTriggerCoursesCheckBox.setZz_i18n("PreparationLinesReportOnOrgUnitsEditor.ManuallyTriggerCoursesCheckBox");
        mainPanel.add(manuallyTriggerCoursesCheckBox, new GridConstraints(6, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        sortPreparationLinesByPositionInCatalogCheckBox = new MgCheckBox();
        sortPreparationLinesByPositionInCatalogCheckBox.setText("Sort preparation lines by position in catalog");
        sortPreparationLinesByPositionInCatalogCheckBox.setZz_i18n("PreparationLinesReportOnOrgUnitsEditor.SortPreparationLinesByPositionInCatalogCheckBox");
        mainPanel.add(sortPreparationLinesByPositionInCatalogCheckBox, new GridConstraints(7, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        primaryPreparationPointInUseCheckBox = new MgCheckBox();
        primaryPreparationPointInUseCheckBox.setText("Primary preparation point in use");
        primaryPreparationPointInUseCheckBox.setZz_i18n("PreparationLinesReportOnOrgUnitsEditor.PrimaryPreparationPointInUseCheckBox");
        // Row 8 is the last of the nine rows declared at the top of this method.
        mainPanel.add(primaryPreparationPointInUseCheckBox, new GridConstraints(8, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * Returns mainPanel, the same form the constructor mounts inside this editor.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
