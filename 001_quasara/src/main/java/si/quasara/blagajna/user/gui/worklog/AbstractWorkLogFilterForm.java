package si.quasara.blagajna.user.gui.worklog;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.FormStateSaver;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.EnumMultiComboBox;
import si.quasara.blagajna.common.gui.JFilter;
import si.quasara.blagajna.common.gui.RoleMultiComboBox;
import si.quasara.blagajna.common.gui.UserMultiComboBox;
import si.quasara.blagajna.order.gui.selectors.JDateIntervalAndOrgUnitField;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.Employment;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class AbstractWorkLogFilterForm<DATA> extends JFilter<DATA> {

    private JPanel mainPanel;
    private UserMultiComboBox userMultiComboBox;
    protected JDateIntervalAndOrgUnitField dateIntervalAndOrgUnitField;
    private JPanel filterButtonsPanel;
    private UserMultiComboBox activeUsersMultiComboBox;
    private MgRadioButton allUsersRadioButton;
    private MgRadioButton particularActiveUserRadioButton;
    private MgRadioButton particularUserRadioButton;
    protected RoleMultiComboBox roleMultiComboBox;
    private JPanel userPanel;
    private EnumMultiComboBox<Employment.EmploymentType> employmentTypeEnumMultiComboBox;
    private MgLabel employmentTypeLabel;
    private MgCheckBox showBalanceCheckBox;

    private FormStateSaver formStateSaver = new FormStateSaver(this);

    public AbstractWorkLogFilterForm() {
        super(10000);
        $$$setupUI$$$();
        add(mainPanel);
        initFilter(filterButtonsPanel);

        dateIntervalAndOrgUnitField.setStorageKey("AbstractWorkLogFilterForm");

        allUsersRadioButton.setSelected(true);

        ActionListener myActionListener = getActionListener();
        allUsersRadioButton.addActionListener(myActionListener);
        particularActiveUserRadioButton.addActionListener(myActionListener);
        particularUserRadioButton.addActionListener(myActionListener);

        activeUsersMultiComboBox.setAllSelectedText("");
        userMultiComboBox.setAllSelectedText("");

        // roles combo is shown only for Ferlinc or for hardcoded users
        roleMultiComboBox.setVisible(Party.defaultParty().isFerlinc() || User.currentUser().isHardcoded());
    }

    protected void hideUserSelectionFields() {
        allUsersRadioButton.setVisible(false);
        particularUserRadioButton.setVisible(false);
        particularActiveUserRadioButton.setVisible(false);
        userMultiComboBox.setVisible(false);
        activeUsersMultiComboBox.setVisible(false);
    }

    protected void hideRoleSelectionFields() {
        roleMultiComboBox.setVisible(false);
    }

    protected void hideEmploymentTypeSelectionFields() {
        employmentTypeLabel.setVisible(false);
        employmentTypeEnumMultiComboBox.setVisible(false);
    }

    protected void hideShowBalanceCheckBox() {
        showBalanceCheckBox.setVisible(false);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        formStateSaver.loadFormState();
        updateUserComboBoxes();
    }

    @Override
    public void removeNotify() {
        formStateSaver.storeFormState();
        super.removeNotify();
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

    protected Set<User> filterRoles(Set<User> users, Session session) {
        Set<Role> selectedRoles = roleMultiComboBox.getSelectedRoles(session);
        if (selectedRoles.isEmpty()) {
            return users;
        }
        Set<User> filteredUsers = new HashSet<User>();
        for (User user : loadUsers(session, users)) {
            for (Role selectedRole : selectedRoles) {
                Set<Role> userRoles = user.getRoles();
                if (userRoles.contains(selectedRole)) {
                    filteredUsers.add(user);
                }
            }
        }
        return filteredUsers;
    }

    @NotNull
    private List<User> loadUsers(Session session, Set<User> users) {
        if (users.isEmpty()) {
            return UserDAO.getInstance(session).findAll(false, true);
        }
        return HibernateUtils.loadInSession(session, users);
    }

    protected Collection<User> getAllActiveUsers() {
        return activeUsersMultiComboBox.getAllItems();
    }

    protected Set<User> getUsers() {
        return allUsersRadioButton.isSelected() ? new HashSet<User>() : getSelectedUsers();
    }

    private Set<User> getSelectedUsers() {
        Set<User> selectedUsers = new HashSet<User>();
        if (particularUserRadioButton.isSelected()) {
            selectedUsers = userMultiComboBox.getSelectedObjectsAsSet();
        } else if (particularActiveUserRadioButton.isSelected()) {
            selectedUsers = activeUsersMultiComboBox.getSelectedObjectsAsSet();
        }
        if (selectedUsers.isEmpty()) {
            throw new ValidationException(I18n.i18n("WorkLogFilterForm.NoUsersSelectedException",
                    "You must select at least one user!"));
        }
        return selectedUsers;
    }

    public Set<Employment.EmploymentType> getSelectedEmploymentTypes() {
        return employmentTypeEnumMultiComboBox.getSelectedOptions();
    }

    private void createUIComponents()  {
        userMultiComboBox = new UserMultiComboBox(true);
        employmentTypeEnumMultiComboBox = new EnumMultiComboBox<Employment.EmploymentType>(Employment.EmploymentType.class);
    }

    public MgCheckBox getShowBalanceCheckBox() {
        return showBalanceCheckBox;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$()  {
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        dateIntervalAndOrgUnitField = new JDateIntervalAndOrgUnitField();
        mainPanel.add(dateIntervalAndOrgUnitField.$$$getRootComponent$$$(), new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                null, null, 0, false));
        final JSeparator separator1 = new JSeparator();
        mainPanel.add(separator1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null,
                null, null, 0, false));
        userPanel = new JPanel();
        userPanel.setLayout(new GridLayoutManager(5, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(userPanel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("User:");
        mgLabel1.setZz_i18n("WorkLogRecordForm.UserLabel");
        userPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        allUsersRadioButton = new MgRadioButton();
        allUsersRadioButton.setText("All users");
        allUsersRadioButton.setZz_i18n("WorkLogFilterForm.AllUsersLabel");
        userPanel.add(allUsersRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("With roles:");
        mgLabel2.setZz_i18n("WorkLogRecordForm.UserRoleLabel");
        userPanel.add(mgLabel2, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        roleMultiComboBox = new RoleMultiComboBox();
        userPanel.add(roleMultiComboBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null,
                null, 0, false));
        particularActiveUserRadioButton = new MgRadioButton();
        particularActiveUserRadioButton.setText("Particular active users only:");
        particularActiveUserRadioButton.setZz_i18n("WorkLogFilterForm.ParticularActiveUsers");
        userPanel.add(particularActiveUserRadioButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        activeUsersMultiComboBox = new UserMultiComboBox();
        activeUsersMultiComboBox.setAllItemsOptionEnabled(false);
        activeUsersMultiComboBox.setName("WorkLogFilterForm.activeUsersMultiComboBox");
        userPanel.add(activeUsersMultiComboBox, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        particularUserRadioButton = new MgRadioButton();
        particularUserRadioButton.setText("Particular users only:");
        particularUserRadioButton.setZz_i18n("WorkLogFilterForm.ParticularUsers");
        userPanel.add(particularUserRadioButton, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        userMultiComboBox.setAllItemsOptionEnabled(false);
        userMultiComboBox.setName("WorkLogFilterForm.userMultiComboBox");
        userPanel.add(userMultiComboBox, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        employmentTypeLabel = new MgLabel();
        employmentTypeLabel.setText("Employment type:");
        employmentTypeLabel.setZz_i18n("WorkLogRecordForm.EmploymentTypeLabel");
        userPanel.add(employmentTypeLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        userPanel.add(panel1, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel1.add(employmentTypeEnumMultiComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        showBalanceCheckBox = new MgCheckBox();
        showBalanceCheckBox.setText("Show balance");
        showBalanceCheckBox.setZz_i18n("WorkLogRecordForm.ShowBalanceCheckBox");
        panel1.add(showBalanceCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null,
                null, null, 0, false));
        filterButtonsPanel = new JPanel();
        filterButtonsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(filterButtonsPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_SOUTHEAST, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel1.setLabelFor(allUsersRadioButton);
        mgLabel2.setLabelFor(roleMultiComboBox);
        final ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(allUsersRadioButton);
        buttonGroup.add(particularActiveUserRadioButton);
        buttonGroup.add(particularUserRadioButton);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
