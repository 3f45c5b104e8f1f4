/*
 * Builds a settings panel for an org unit's work-log options, made of nine checkboxes and two
 * integer fields, and exposes them as one composite value addressed by position. The constructor
 * creates the widgets and hides most of them unless the current user is hardcoded. It then lists
 * the fields in a fixed order in components and forwards their changes. setData and getData hand
 * this panel and the field count to PartialGuiFieldHelper. setPartialData and getPartialData read
 * or write one entry of components by index, so the list order, not the on-screen row order,
 * defines each position.
 */
package si.quasara.blagajna.common.workstation.gui.settingseditors;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.ObjectUtils;

public class WorkLogOnOrgUnitEditor extends JPartialGuiFieldsPanel implements PartialGuiField {

    /**
     * Root container built by the setup method and added to this panel in the constructor.
     */
    private JPanel mainPanel;
    private MgCheckBox preventSubmitOfInvalidEventsCheckBox;
    private MgCheckBox validteWorkingHoursCheckBox;
    private MgCheckBox useAdvancedWorkLogEntriesZEPDSVACheckBox;
    private MgCheckBox nightShiftInUseCheckBox;
    private MgCheckBox usingWorkstationToShowWorkingPersonsCheckBox;
    private MgIntegerField maxWorkLogUsersIntegerField;
    private MgCheckBox leaveTypeCanBeEnteredInMinutesCheckBox;
    private MgCheckBox workLogTypeBreakUsedInUseCheckBox;
    private MgIntegerField workingTimeOverviewDayIntegerField;
    private MgCheckBox workLogTypeAtSpecialWorkInUseCheckBox;
    private MgCheckBox workLogTypeWorkFromHomeInUseCheckBox;

    /**
     * Index order used by every partial accessor: 0 prevent submit, 1 validate hours, 2 advanced
     * entries, 3 max users, 4 workstation display, 5 night shift, 6 leave in minutes, 7 break, 8
     * overview day, 9 special work, 10 work from home. This differs from the grid, where the
     * overview day field sits in the last row.
     */
    private List<? extends GuiField> components;

    public WorkLogOnOrgUnitEditor() {
        // Must run first, because it creates every widget field that the following lines
        // dereference.
        $$$setupUI$$$();
        add(mainPanel);
        // Both flags are read once from the current user at construction, so visibility is not
        // recomputed later.
        boolean workLogPrivilege = User.currentUser().hasPrivilege(Privilege.WORKLOG);
        boolean isHardcodedUser = User.currentUser().isHardcoded();
        // Only the prevent-submit and break checkboxes are always visible; the overview day field
        // is the single one also shown to non-hardcoded users holding the WORKLOG privilege.
        useAdvancedWorkLogEntriesZEPDSVACheckBox.setVisible(isHardcodedUser);
        validteWorkingHoursCheckBox.setVisible(isHardcodedUser);
        usingWorkstationToShowWorkingPersonsCheckBox.setVisible(isHardcodedUser);
        maxWorkLogUsersIntegerField.setVisible(isHardcodedUser);
        leaveTypeCanBeEnteredInMinutesCheckBox.setVisible(isHardcodedUser);
        nightShiftInUseCheckBox.setVisible(isHardcodedUser);
        workingTimeOverviewDayIntegerField.setVisible(isHardcodedUser||workLogPrivilege);
        workLogTypeAtSpecialWorkInUseCheckBox.setVisible(isHardcodedUser);
        workLogTypeWorkFromHomeInUseCheckBox.setVisible(isHardcodedUser);
        // Exactly the nine widgets whose visibility depends on the hardcoded user get service
        // decoration; the prevent-submit and break checkboxes are left undecorated.
        SettingsGuiUtils.decorateServiceItem(useAdvancedWorkLogEntriesZEPDSVACheckBox);
        SettingsGuiUtils.decorateServiceItem(validteWorkingHoursCheckBox);
        SettingsGuiUtils.decorateServiceItem(usingWorkstationToShowWorkingPersonsCheckBox);
        SettingsGuiUtils.decorateServiceItem(maxWorkLogUsersIntegerField);
        SettingsGuiUtils.decorateServiceItem(leaveTypeCanBeEnteredInMinutesCheckBox);
        SettingsGuiUtils.decorateServiceItem(nightShiftInUseCheckBox);
        SettingsGuiUtils.decorateServiceItem(workingTimeOverviewDayIntegerField);
        SettingsGuiUtils.decorateServiceItem(workLogTypeAtSpecialWorkInUseCheckBox);
        SettingsGuiUtils.decorateServiceItem(workLogTypeWorkFromHomeInUseCheckBox);
        // Hidden fields stay in the list, so their values are still written and read at their
        // positions even when the user cannot see them.
        components = Arrays.asList(
            preventSubmitOfInvalidEventsCheckBox, validteWorkingHoursCheckBox,
            useAdvancedWorkLogEntriesZEPDSVACheckBox, maxWorkLogUsersIntegerField,
            usingWorkstationToShowWorkingPersonsCheckBox, nightShiftInUseCheckBox,
            leaveTypeCanBeEnteredInMinutesCheckBox, workLogTypeBreakUsedInUseCheckBox,
            workingTimeOverviewDayIntegerField, workLogTypeAtSpecialWorkInUseCheckBox,
            workLogTypeWorkFromHomeInUseCheckBox
        );
        // Disabled for editing, but still part of components, so its stored value round-trips
        // through setData and getData unchanged by the user.
        preventSubmitOfInvalidEventsCheckBox.setEnabled(false);
        // This default is what getPartialData falls back on for index 3.
        maxWorkLogUsersIntegerField.setDefaultValue(0);
        workingTimeOverviewDayIntegerField.setDefaultValue(0);
        // Called only after components exists, since it receives the whole list.
        addForwardingListeners(components);
    }

    @Override
    public void setData(Object data) {
        PartialGuiFieldHelper.setData(this, data, components.size());
    }

    @Override
    public void setPartialData(Object data, int position) {
        // Position must lie in 0..10; anything else makes List.get throw
        // IndexOutOfBoundsException.
        components.get(position).setData(data);
    }

    @Override
    public Object getPartialData(int i) {
        // Index 3 is maxWorkLogUsersIntegerField. Its value and its default of 0 go to
        // ObjectUtils.coalesce, so an empty field can come back as 0 rather than as the raw field
        // data.
        if (i == 3) {
            return ObjectUtils.coalesce(maxWorkLogUsersIntegerField.getValue(),
                maxWorkLogUsersIntegerField.getDefaultValue());
        }
        // Every other index returns the widget's own data without adjustment.
        return components.get(i).getData();
    }

    @Override
    public Object getData() {
        return PartialGuiFieldHelper.getData(this, components.size());
    }
    /** Method generated by IntelliJ IDEA GUI Designer
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Eleven rows in one column, rows 0 to 10, one setting per row.
        mainPanel.setLayout(new GridLayoutManager(11, 1, new Insets(0, 0, 0, 0), -1, -1));
        preventSubmitOfInvalidEventsCheckBox = new MgCheckBox();
        preventSubmitOfInvalidEventsCheckBox.setText("Prevent sumbit of invalid work log events");
        preventSubmitOfInvalidEventsCheckBox.setZz_i18n("WorkLogOnOrgUnitEditor.PreventSumbitOfInvalidWorkLogEventsCheckBox");
        mainPanel.add(preventSubmitOfInvalidEventsCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        validteWorkingHoursCheckBox = new MgCheckBox();
        validteWorkingHoursCheckBox.setText("Validate working hours");
        validteWorkingHoursCheckBox.setZz_i18n("WorkLogOnOrgUnitEditor.ValidateWorkingHoursCheckBox");
        mainPanel.add(validteWorkingHoursCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        useAdvancedWorkLogEntriesZEPDSVACheckBox = new MgCheckBox();
        useAdvancedWorkLogEntriesZEPDSVACheckBox.setEnabled(true);
        useAdvancedWorkLogEntriesZEPDSVACheckBox.setText("Use advanced work log entries");
        useAdvancedWorkLogEntriesZEPDSVACheckBox.setZz_i18n("WorkLogOnOrgUnitEditor.UseWorkLogEntriesZEPDSVA");
        mainPanel.add(useAdvancedWorkLogEntriesZEPDSVACheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        nightShiftInUseCheckBox = new MgCheckBox();
        nightShiftInUseCheckBox.setEnabled(true);
        nightShiftInUseCheckBox.setText("Night shift in use");
        nightShiftInUseCheckBox.setZz_i18n("WorkLogOnOrgUnitEditor.NightShiftInUse");
        mainPanel.add(nightShiftInUseCheckBox, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        usingWorkstationToShowWorkingPersonsCheckBox = new MgCheckBox();
        usingWorkstationToShowWorkingPersonsCheckBox.setEnabled(true);
        usingWorkstationToShowWorkingPersonsCheckBox.setText("Using a workstation to show working persons");
        usingWorkstationToShowWorkingPersonsCheckBox.setZz_i18n("WorkLogOnOrgUnitEditor.UsingWorkstationToShowWorkingPersons");
        mainPanel.add(usingWorkstationToShowWorkingPersonsCheckBox, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        // Row 3 holds a nested two-column panel: the integer field in column 0 and its label to
        // the right in column 1.
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Max work log users");
        mgLabel1.setZz_i18n("WorkLogOnOrgUnitEditor.MaxWorkLogUsersLabel");
        panel1.add(mgLabel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        maxWorkLogUsersIntegerField = new MgIntegerField();
        maxWorkLogUsersIntegerField.setColumns(4);
        // Marked required together with the default of 0 the constructor sets.
        maxWorkLogUsersIntegerField.setRequired(true);
        panel1.add(maxWorkLogUsersIntegerField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        leaveTypeCanBeEnteredInMinutesCheckBox = new MgCheckBox();
        leaveTypeCanBeEnteredInMinutesCheckBox.setEnabled(true);
        leaveTypeCanBeEnteredInMinutesCheckBox.setText("Work log type leave can be entered in minutes");
        leaveTypeCanBeEnteredInMinutesCheckBox.setZz_i18n("WorkLogOnOrgUnitEditor.WorkLogTypeLeaveCanBeEnteredInMinutesCheckBox");
        mainPanel.add(leaveTypeCanBeEnteredInMinutesCheckBox, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        workLogTypeBreakUsedInUseCheckBox = new MgCheckBox();
        workLogTypeBreakUsedInUseCheckBox.setEnabled(true);
        workLogTypeBreakUsedInUseCheckBox.setText("Break used work log type is in use");
        workLogTypeBreakUsedInUseCheckBox.setZz_i18n("WorkLogOnOrgUnitEditor.WorkLogTypeBreakUsedInUseCheckBox");
        mainPanel.add(workLogTypeBreakUsedInUseCheckBox, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        // Row 10, the last grid row, mirrors the row 3 layout for the overview day field, although
        // that field is index 8 in components.
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel2, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Day of the week for work time overview");
        mgLabel2.setZz_i18n("WorkLogOnOrgUnitEditor.WorkingTimeOverviewDayLabel");
        panel2.add(mgLabel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        workingTimeOverviewDayIntegerField = new MgIntegerField();
        workingTimeOverviewDayIntegerField.setColumns(4);
        workingTimeOverviewDayIntegerField.setRequired(true);
        panel2.add(workingTimeOverviewDayIntegerField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        workLogTypeAtSpecialWorkInUseCheckBox = new MgCheckBox();
        workLogTypeAtSpecialWorkInUseCheckBox.setEnabled(true);
        workLogTypeAtSpecialWorkInUseCheckBox.setText("At specal work work log type is in use ");
        workLogTypeAtSpecialWorkInUseCheckBox.setZz_i18n("WorkLogOnOrgUnitEditor.WorkLogTypeAtSpecialWorkInUseCheckBox");
        mainPanel.add(workLogTypeAtSpecialWorkInUseCheckBox, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        workLogTypeWorkFromHomeInUseCheckBox = new MgCheckBox();
        workLogTypeWorkFromHomeInUseCheckBox.setEnabled(true);
        workLogTypeWorkFromHomeInUseCheckBox.setText("Work from home work log type break is in use");
        workLogTypeWorkFromHomeInUseCheckBox.setZz_i18n("WorkLogOnOrgUnitEditor.WorkLogTypeWorkFromHomeInUseCheckBox");
        mainPanel.add(workLogTypeWorkFromHomeInUseCheckBox, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        // Ties each label to the integer field it describes.
        mgLabel1.setLabelFor(maxWorkLogUsersIntegerField);
        mgLabel2.setLabelFor(workingTimeOverviewDayIntegerField);
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() {
        // Exposes the same mainPanel that the constructor adds to this panel.
        return mainPanel;
    }
}
