package si.quasara.blagajna.user.gui.worklog;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.UserMultiComboBox;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.sale.gui.DateIntervalAndOrgUnitReportForm;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.FieldValidationException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;

/**
 * Parameters for generating one or more attendance report records.
 *
 */
public class WorkLogReportForm extends DateIntervalAndOrgUnitReportForm {

	private static final int DEFAULT_VALIDATION_HOUR_LIMIT = 12;

	private JPanel mainPanel;
    private MgCheckBox printEventsCheckbox;
    private MgCheckBox printDailySummaryCheckbox;
    private UserMultiComboBox userMultiComboBox;
    private MgCheckBox groupByRolesCheckBox;
    private MgCheckBox showRevenuesCheckBox;
    private MgIntegerField validationHourLimit;
    private MgRadioButton allUsersRadioButton;
    private MgRadioButton particularUserRadioButton;
    private MgCheckBox showOnlyFullTimeEmployeesCheckBox;
    private UserMultiComboBox activeUsersMultiComboBox;
    private MgRadioButton particularActiveUserRadioButton;
    private MgCheckBox showDailySumForAllUsersCheckBox;

    public WorkLogReportForm() {
        $$$setupUI$$$();
        putClientProperty("title", I18n.i18n("WorkLogReportForm.Title", "Work log report"));

        dateIntervalAndOrgUnitField.setPredefinedDateInterval(JDateIntervalTimeHideableChooser.Interval.LAST_MONTH);
        setBottomPanel(mainPanel);
        setSeparatePagesCheckBoxVisible(false);

        allUsersRadioButton.setSelected(true);

        ActionListener myActionListener = getActionListener();
        allUsersRadioButton.addActionListener(myActionListener);
        particularActiveUserRadioButton.addActionListener(myActionListener);
        particularUserRadioButton.addActionListener(myActionListener);

        activeUsersMultiComboBox.setAllSelectedText("");
        userMultiComboBox.setAllSelectedText("");
    }

    @Override
    public void addNotify() {
        super.addNotify();
        updateUserComboBoxes();
    }

    private ActionListener getActionListener() {
        return new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                updateUserComboBoxes();
            }
        };
    }

    private void updateUserComboBoxes() {
        activeUsersMultiComboBox.setEnabled(particularActiveUserRadioButton.isSelected());
        userMultiComboBox.setEnabled(particularUserRadioButton.isSelected());
    }

    @Override
    protected ReportData getReportData() {
        List users = getUsers();

        if(this.validationHourLimit.getValue() == null) {
            throw new FieldValidationException(
                    I18n.i18n("WorkLogReportForm.ValidationHourLimitIsMandatory", "Validation hour limit is mandatory"),
                    this.validationHourLimit);
        }

        if(users == null) {
            users = Collections.EMPTY_LIST;
        }

        Integer validationHourLimit = this.validationHourLimit.getValue();
        if (validationHourLimit == null) {
            validationHourLimit = DEFAULT_VALIDATION_HOUR_LIMIT;
        }

        return new WorkLogReport(users, dateIntervalAndOrgUnitField.getDateInterval(),
                printEventsCheckbox.isSelected(), printDailySummaryCheckbox.isSelected(),
                groupByRolesCheckBox.isSelected(), showRevenuesCheckBox.isSelected(),
                new HashSet(getSelectedOrganizationUnits()),
                validationHourLimit.intValue(), showOnlyFullTimeEmployeesCheckBox.isSelected(),
                showDailySumForAllUsersCheckBox.isSelected());
    }
    
    private List getUsers() {
        return allUsersRadioButton.isSelected() ? null : getSelectedUsers();
    }

    private List getSelectedUsers() {
        List<User> selectedUsers = new ArrayList<User>();

        if (particularUserRadioButton.isSelected()) {
            selectedUsers = userMultiComboBox.getSelectedUsers();
        } else if (particularActiveUserRadioButton.isSelected()) {
            selectedUsers = activeUsersMultiComboBox.getSelectedUsers();
        }

        if (selectedUsers.isEmpty()) {
            throw new ValidationException(I18n.i18n("WorkLogFilterForm.NoUsersSelectedException", "You must select at least one user!"));
        }

        return selectedUsers;
    }

    private void createUIComponents() {
        userMultiComboBox = new UserMultiComboBox(true);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer >>> IMPORTANT!! <<< DO NOT edit this method OR call it in your
     * code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(8, 3, new Insets(0, 0, 0, 0), -1, -1));
        printEventsCheckbox = new MgCheckBox();
        printEventsCheckbox.setSelected(true);
        printEventsCheckbox.setText("Show events");
        printEventsCheckbox.setZz_i18n("WorkLogReportForm.ShowEventsCheckbox");
        mainPanel.add(printEventsCheckbox, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        printDailySummaryCheckbox = new MgCheckBox();
        printDailySummaryCheckbox.setSelected(true);
        printDailySummaryCheckbox.setText("Show daily summary");
        printDailySummaryCheckbox.setZz_i18n("WorkLogReportForm.ShowDailySummaryCheckbox");
        mainPanel.add(printDailySummaryCheckbox, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        groupByRolesCheckBox = new MgCheckBox();
        groupByRolesCheckBox.setText("Group users by roles");
        groupByRolesCheckBox.setZz_i18n("WorkLogReportForm.GroupByRolesCheckbox");
        mainPanel.add(groupByRolesCheckBox, new GridConstraints(4, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showRevenuesCheckBox = new MgCheckBox();
        showRevenuesCheckBox.setText("Show revenues");
        showRevenuesCheckBox.setZz_i18n("WorkLogReportForm.ShowRevenuesCheckbox");
        mainPanel.add(showRevenuesCheckBox, new GridConstraints(3, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("hours");
        mgLabel1.setZz_i18n("WorkLogReportForm.Hours");
        mainPanel.add(mgLabel1, new GridConstraints(7, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        validationHourLimit = new MgIntegerField();
        validationHourLimit.setColumns(2);
        validationHourLimit.setText("12");
        mainPanel.add(validationHourLimit, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Mark daily work attendance longer than:");
        mgLabel2.setZz_i18n("WorkLogReportForm.MarkDailyEventsLongerThan");
        mainPanel.add(mgLabel2, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        allUsersRadioButton = new MgRadioButton();
        allUsersRadioButton.setText("All users");
        allUsersRadioButton.setZz_i18n("WorkLogReportForm.AllUsersLabel");
        panel1.add(allUsersRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("User:");
        mgLabel3.setZz_i18n("WorkLogReportForm.UserList");
        panel1.add(mgLabel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        particularUserRadioButton = new MgRadioButton();
        particularUserRadioButton.setText("Particular users only:");
        particularUserRadioButton.setZz_i18n("WorkLogReportForm.ParticularUsers");
        panel1.add(particularUserRadioButton, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        userMultiComboBox.setAllItemsOptionEnabled(false);
        userMultiComboBox.setName("WorkLogReportForm.userMultiComboBox");
        panel1.add(userMultiComboBox, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        particularActiveUserRadioButton = new MgRadioButton();
        particularActiveUserRadioButton.setText("Particular active users only:");
        particularActiveUserRadioButton.setZz_i18n("WorkLogReportForm.ParticularActiveUsers");
        panel1.add(particularActiveUserRadioButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        activeUsersMultiComboBox = new UserMultiComboBox();
        activeUsersMultiComboBox.setAllItemsOptionEnabled(false);
        activeUsersMultiComboBox.setName("WorkLogReportForm.activeUsersMultiComboBox");
        panel1.add(activeUsersMultiComboBox, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showOnlyFullTimeEmployeesCheckBox = new MgCheckBox();
        showOnlyFullTimeEmployeesCheckBox.setText("Show only full time employees");
        showOnlyFullTimeEmployeesCheckBox.setZz_i18n("WorkLogReportForm.ShowOnlyFullTimeEmployeesCheckBox");
        mainPanel.add(showOnlyFullTimeEmployeesCheckBox, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        showDailySumForAllUsersCheckBox = new MgCheckBox();
        showDailySumForAllUsersCheckBox.setText("Show daily sum for all users");
        showDailySumForAllUsersCheckBox.setZz_i18n("WorkLogReportForm.ShowDailySumForAllUsersCheckBox");
        mainPanel.add(showDailySumForAllUsersCheckBox, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(particularUserRadioButton);
        buttonGroup.add(particularUserRadioButton);
        buttonGroup.add(allUsersRadioButton);
        buttonGroup.add(particularActiveUserRadioButton);
    }

    /**
     * @noinspection ALL
     */
    @Override
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
