package si.quasara.blagajna.user.gui.user;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelValidator;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.gui.GlobalComponentsStateMapper;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.OrganizationUnitMultiComboBox;
import si.quasara.blagajna.common.gui.RoleMultiComboBox;
import si.quasara.blagajna.common.util.BooleanComponentKey;
import si.quasara.blagajna.common.util.ComponentStatesContainer;
import si.quasara.blagajna.common.util.EnumComponentKey;
import si.quasara.blagajna.common.util.IntegerComponentKey;
import si.quasara.blagajna.common.workstation.data.ActionPerformedAfterIssuingDocument;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.cardreader.CardReader;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.device.ibutton.IButtonEvent;
import si.quasara.blagajna.device.ibutton.IButtonListener;
import si.quasara.blagajna.device.ibutton.IButtonReader;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.identifier.LabelOnReceiptValidator;
import si.quasara.blagajna.party.data.common.identifier.TaxNumberValidator;
import si.quasara.blagajna.party.data.common.identifier.TaxNumberValidatorFactory;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.party.gui.AbstractPartyForm;
import si.quasara.blagajna.user.dao.RoleDAO;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.Employment;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.gui.JDiscountField;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.JVerticalSeparator;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgPasswordField;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class UserSimpleForm extends AbstractPartyForm<Person> {
    private JPanel mainPanel;

    private MgTextField userNameTextField;
    private RoleMultiComboBox roleMultiComboBox;
    private MgCheckBox loginWithIButtonCheckbox;
    private MgTextField buttonCodeTextField;

    private MgButton changePasswordButton;

    private MgCheckBox foreignOperatorCheckBox;
    private MgLabel taxNumberLabel;
    private MgTextField vatIdField;
    private MgTextField firstNameField;
    private MgTextField lastNameField;
    private MgTextField labelOnReceiptField;
    private JPanel optionsPanel;
    private MgIntegerField documentVisibilityIntegerField;
    private MgLabel minuteLabel;
    private MgRadioButton documentVisibilityHideOlderRadioButton;
    private MgRadioButton documentVisibilityShowAllRadioButton;
    private MgCheckBox clockInIsRequiredBeforeSaleMgCheckBox;
    private MgRadioButton tillHandlingOnWorktimeRegistrationRadioButton;
    private MgRadioButton noTillHandlingRadioButton;
    private MgRadioButton employmentTypeFullTimeRadioButton;
    private MgRadioButton employmentTypeStudentRadioButton;
    private MgLabel employmentLabel;
    private MgRadioButton employmentTypePartTimeRadioButton;
    private MgIntegerField partTimeEmploymentHoursIntegerField;
    private MgLabel partTimeHoursLabel;
    private MgRadioButton doNotValidateWorkingHours;
    private MgRadioButton warnUserIfOverWorkingHours;
    private MgRadioButton preventInvoiceIssueIfOverWorkingHours;
    private JDiscountField maxDiscountField;
    private MgCheckBox unlimitedDiscountCheckBox;
    private JSelectField actionPerformedAfterIssuingDocumentField;
    private JPanel validateWorkingHoursPanel;
    private MgLabel validateWorkingHoursLabel;
    private JPanel employmentPartTimePanel;
    private MgCheckBox displayInUserListsCheckBox;
    private MgCheckBox requirePasswordAtQuickLoginCheckBox;
    private MgLabel quickLoginLabel;
    private JPanel tillOptionsPanel;
    private MgPasswordField password1Field;
    private MgPasswordField password2Field;
    private MgLabel password1Label;
    private MgLabel password2Label;
    private MgLabel representationLabel;
    private MgCheckBox receivesRepresentationCheckBox;
    private MgLabel codeLabel;
    private MgTextField codeField;
    private MgLabel tillOptionsLabel;
    private MgLabel defaultOrganizationUnitLabel;
    private OrganizationUnitMultiComboBox orgUnitMultiComboBox;
    private MgLabel defaultOrganizationUnitCommentLabel;
    private MgLabel validFromLabel;
    private JDateIntervalChooser dateIntervalChooser;
    private MgIntegerField orderLinesAlterationTimeoutIntegerField;
    private MgRadioButton disabledOrderLinesAlterationNeverRadioButton;
    private MgRadioButton disabledOrderLinesAlterationAfterRadioButton;
    private MgLabel minute2Label;
    private Long partyId;
    private String newPassword;
    private boolean autoUpdateFullName;
    private boolean updatingFullName;
    private boolean isNewUser;
    private final boolean userCanAlterRoles = User.currentUser().hasPrivilege(Privilege.CHANGE_USERS_ROLE);
    private static final Discount defaultDiscount = new Discount();
    private IButtonListener ibuttonListener = new IButtonListener() {
        @Override
        public void buttonInserted(IButtonEvent event) {
            event.consume();
            if (!event.getButtonCode().equals(User.currentUser().getButtonCode())) {
                loginWithIButtonCheckbox.setSelected(true);
                buttonCodeTextField.setText(event.getButtonCode());
            }
        }

        @Override
        public void buttonRemoved(IButtonEvent event) {
            event.consume();
        }
    };
    private CardReaderListener cardReaderListener = new CardReaderListener() {
        @Override
        public void cardSwiped(CardSwipedEvent event) {
            event.consume();
            if (!event.getCode().equals(User.currentUser().getButtonCode())) {
                loginWithIButtonCheckbox.setSelected(true);
                buttonCodeTextField.setText(event.getCode());
            }
        }
    };
    private boolean validateWorkingHours;
    private boolean useTills;
    private ComponentStatesContainer componentStatesContainer;
    private GlobalComponentsStateMapper componentsStateMapper;
    private final boolean protelPluginEnabled;

    public UserSimpleForm() {
        super(I18n.i18n("UserSimpleForm.Title", "User"));
        $$$setupUI$$$();
        add(mainPanel);

        validateWorkingHours = OrganizationUnitSettings.getInstance().isValidateWorkingHours();
        useTills = OrganizationUnitSettings.getInstance().isUseTills();
        protelPluginEnabled = ExternalInvoicingPluginFactory.isProtelPluginEnabled();
        codeField.setVisible(protelPluginEnabled);
        codeLabel.setVisible(protelPluginEnabled);

        changePasswordButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("ChangePassword".equals(e.getActionCommand())) {
                    final ChangePasswordForm form = new ChangePasswordForm(null, true);
                    final MgDialog dialog = MgWidgetUtils.createDialog(UserSimpleForm.this, si.quasara.blagajna.common.I18n.i18n("UserBasicsForm.ChangePasswordDialog", "Enter Password"), true, form);
                    form.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            dialog.dispose();
                            if ("PasswordChanged".equals(e.getActionCommand())) {
                                newPassword = form.getPassword();
                            }
                        }
                    });
                    dialog.setVisible(true);
                }
            }
        });

        password1Field.enableInputMethods(true);
        password2Field.enableInputMethods(true);

        actionPerformedAfterIssuingDocumentField.setOptions(Arrays.asList(ActionPerformedAfterIssuingDocument.values()));
        actionPerformedAfterIssuingDocumentField.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS));
        documentVisibilityHideOlderRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateDocumentVisibilityComponents();
            }
        });
        updateDocumentVisibilityComponents();
        disabledOrderLinesAlterationAfterRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateOrderLinesAlterationVisibilityComponents();
            }
        });
        updateOrderLinesAlterationVisibilityComponents();
        employmentTypePartTimeRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updatePartTimeEmploymentHoursIntegerFieldState();
            }
        });
        partTimeEmploymentHoursIntegerField.setDefaultValue(4);
        partTimeEmploymentHoursIntegerField.setEnabled(false);
        unlimitedDiscountCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                maxDiscountField.setEnabled(!unlimitedDiscountCheckBox.isSelected());
            }
        });
        maxDiscountField.setEnabled(!unlimitedDiscountCheckBox.isSelected());
        employmentTypeStudentRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                doNotValidateWorkingHours.setSelected(true);
                boolean selected = employmentTypeStudentRadioButton.isSelected();
                doNotValidateWorkingHours.setEnabled(!selected);
                warnUserIfOverWorkingHours.setEnabled(!selected);
                preventInvoiceIssueIfOverWorkingHours.setEnabled(!selected);
            }
        });
        loginWithIButtonCheckbox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                enableOrDisableIButtonSettings();
            }
        });
        boolean iButtonEnabled = GlobalSettings.getInstance().isIButtonEnabled();
        loginWithIButtonCheckbox.setVisible(iButtonEnabled);
        buttonCodeTextField.setVisible(iButtonEnabled);
        displayInUserListsCheckBox.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                boolean enabledAndSelected = displayInUserListsCheckBox.isEnabled() && displayInUserListsCheckBox.isSelected();
                requirePasswordAtQuickLoginCheckBox.setEnabled(enabledAndSelected);
                if (!displayInUserListsCheckBox.isSelected()) {
                    requirePasswordAtQuickLoginCheckBox.setSelected(false);
                }
            }
        });
        vatIdField.addFocusListener(new FocusAdapter() {
            private String vatIdWhenFocusGained = "";

            @Override
            public void focusGained(FocusEvent e) {
                vatIdWhenFocusGained = vatIdField.getText();
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Checked when the user moves on in the form; a dialog taking the focus, as OK's own
                // refusal of the number does, is no move.
                if (e.getOppositeComponent() != null && SwingUtilities.isDescendingFrom(e.getOppositeComponent(), UserSimpleForm.this)
                        && !vatIdWhenFocusGained.equals(vatIdField.getText())) {
                    validateTaxNumber(vatIdField.getText().trim());
                }
            }
        });
        handleTillsFields();
        handleWorkingHoursValidationFields();
        initNameFields();
        initComponentStateMapper();
        foreignOperatorCheckBox.setVisible(GlobalSettings.getInstance().isUseForeignOperators());
        boolean userDatePeriodRestrictionEnabled = GlobalSettings.getInstance().isUserDatePeriodRestrictionEnabled();
        dateIntervalChooser.setVisible(userDatePeriodRestrictionEnabled);
        validFromLabel.setVisible(userDatePeriodRestrictionEnabled);
    }

    private void handleTillsFields() {
        tillOptionsLabel.setVisible(useTills);
        tillOptionsPanel.setVisible(useTills);
    }

    private void handleWorkingHoursValidationFields() {
        validateWorkingHoursLabel.setVisible(validateWorkingHours && GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS));
        validateWorkingHoursPanel.setVisible(validateWorkingHours && GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS));
        employmentLabel.setVisible(validateWorkingHours && GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS));
        employmentTypeFullTimeRadioButton.setVisible(validateWorkingHours && GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS));
        employmentPartTimePanel.setVisible(validateWorkingHours && GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS));
        employmentTypeStudentRadioButton.setVisible(validateWorkingHours && GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS));
    }

    private void initNameFields() {
        MgSimpleDocumentListener firstAndLastNameFieldListener = new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                if (autoUpdateFullName) {
                    updatingFullName = true;
                    try {
                        labelOnReceiptField.setText(firstNameField.getText() + " " + lastNameField.getText());
                        if (isNewUser) {
                            updateUsernameField(firstNameField.getText(), lastNameField.getText());
                        }
                    } finally {
                        updatingFullName = false;
                    }
                }
            }
        };
        firstNameField.getDocument().addDocumentListener(firstAndLastNameFieldListener);
        lastNameField.getDocument().addDocumentListener(firstAndLastNameFieldListener);
        labelOnReceiptField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                if (!updatingFullName) {
                    autoUpdateFullName = false;
                }
            }
        });
        FocusAdapter firstAndLastNameFieldFocusListener = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                JTextField textField = (JTextField) e.getSource();
                autoUpdateFullName = textField.getText().isEmpty() ||
                        labelOnReceiptField.getText().equals(firstNameField.getText() + " " + lastNameField.getText());
            }
        };
        firstNameField.addFocusListener(firstAndLastNameFieldFocusListener);
        lastNameField.addFocusListener(firstAndLastNameFieldFocusListener);
    }

    private void updateUsernameField(String firstName, String lastName) {
        String username = firstName.toLowerCase();
        if (!isUsernameTaken(username)) {
            username = StringUtils.toTitleCase(username);
            userNameTextField.setText(username);
            return;
        }
        username = StringUtils.toTitleCase(firstName.toLowerCase()) + (StringUtils.isEmptyOrNull(lastName) ? "" : lastName.substring(0, 1).toUpperCase());
        if (!isUsernameTaken(username)) {
            userNameTextField.setText(username);
            return;
        }
        String lastNameSuffix = !StringUtils.isEmptyOrNull(lastName) && lastName.length() >= 2 ? StringUtils.toTitleCase(lastName.substring(0, 2).toLowerCase()) : "";
        username = StringUtils.toTitleCase(firstName.toLowerCase()) + lastNameSuffix;
        userNameTextField.setText(username);
    }

    private boolean isUsernameTaken(String username) {
        UserDAO userDao = UserDAO.getInstance(getSession());
        return userDao.findByUsername(username) != null ||
                userDao.findByUsername(StringUtils.toTitleCase(username)) != null;
    }

    private void enableOrDisableIButtonSettings() {
        boolean enabled = loginWithIButtonCheckbox.isSelected();
        buttonCodeTextField.setEnabled(enabled);
    }

    private void updateDocumentVisibilityComponents() {
        boolean selected = documentVisibilityHideOlderRadioButton.isSelected();
        documentVisibilityIntegerField.setEnabled(selected);
        minuteLabel.setEnabled(selected);
        if (!selected) {
            documentVisibilityIntegerField.setValue(null);
        }
    }

    private void updateOrderLinesAlterationVisibilityComponents() {
        boolean selected = disabledOrderLinesAlterationAfterRadioButton.isSelected();
        orderLinesAlterationTimeoutIntegerField.setEnabled(selected);
        minute2Label.setEnabled(selected);
        if (!selected) {
            orderLinesAlterationTimeoutIntegerField.setValue(null);
        }
    }

    private void updatePartTimeEmploymentHoursIntegerFieldState() {
        partTimeEmploymentHoursIntegerField.setEnabled(employmentTypePartTimeRadioButton.isSelected());
    }

    @Override
    protected void updateForm(boolean isClone) {
        final List<Role> waiterRoles = findWaiterRole();
        newPassword = null;
        isNewUser = isClone || data == null;
        if (isNewUser) {
            roleMultiComboBox.setEnabled(true);
            if (!userCanAlterRoles) {
                roleMultiComboBox.setBasicRoles();
            }
        } else {
            roleMultiComboBox.unsetBasicRoles();
            roleMultiComboBox.setEnabled(userCanAlterRoles);
        }
        handlePasswordFields(isClone);
        handleVatIdField(isNewUser);
        if (data == null) {
            partyId = null;
            roleMultiComboBox.setSelectedRoles(waiterRoles);
            documentVisibilityShowAllRadioButton.setSelected(true);
            disabledOrderLinesAlterationNeverRadioButton.setSelected(true);
            componentsStateMapper.updateComponents();
            if (maxDiscountField.getDiscount() == null) {
                maxDiscountField.setDiscount(defaultDiscount);
            }
            if (actionPerformedAfterIssuingDocumentField.getSelectedOption() == null) {
                actionPerformedAfterIssuingDocumentField.setSelectedOption(ActionPerformedAfterIssuingDocument.SHOW_ORDERS);
            }
        } else {
            partyId = isClone ? null : data.getId();
            autoUpdateFullName = false;
            firstNameField.setText(data.getFirstName());
            lastNameField.setText(data.getLastName());
            labelOnReceiptField.setText(data.getLabelOnReceipt());
            foreignOperatorCheckBox.setSelected(data.isForeignOperator());

            User user = data.getUser();
            Customer customer = data.getCustomer();

            if (user != null) {
                userNameTextField.setText(user.getUsername());
                loginWithIButtonCheckbox.setSelected(user.isLoginWithIButtonEnabled());
                buttonCodeTextField.setText(user.getButtonCode());
                displayInUserListsCheckBox.setSelected(user.isDisplayInUserLists());
                dateIntervalChooser.setDateTimeInterval(user.getValidityInterval());
                if (!userCanAlterRoles && isClone) {
                    roleMultiComboBox.setSelectedRoles(waiterRoles);
                } else {
                    roleMultiComboBox.setSelectedRoles(user.getRoles());
                }
                actionPerformedAfterIssuingDocumentField.setSelectedOption(user.getActionPerformedAfterIssuingDocument());
                maxDiscountField.setDiscount(user.getMaxDiscount());
                unlimitedDiscountCheckBox.setSelected(user.isUnlimitedDiscount());
                clockInIsRequiredBeforeSaleMgCheckBox.setSelected(user.isClockInRequiredBeforeSale());

                Integer displayTimeMinutes = user.getDocumentDisplayTimeMinutes();
                documentVisibilityShowAllRadioButton.setSelected(displayTimeMinutes == null);
                documentVisibilityHideOlderRadioButton.setSelected(displayTimeMinutes != null);
                documentVisibilityIntegerField.setValue(displayTimeMinutes);

                Integer orderLinesAlteringTimeoutMinutes = user.getOrderLinesAlteringTimeoutMinutes();
                disabledOrderLinesAlterationNeverRadioButton.setSelected(orderLinesAlteringTimeoutMinutes == null);
                disabledOrderLinesAlterationAfterRadioButton.setSelected(orderLinesAlteringTimeoutMinutes != null);
                orderLinesAlterationTimeoutIntegerField.setValue(orderLinesAlteringTimeoutMinutes);

                tillHandlingOnWorktimeRegistrationRadioButton.setSelected(user.isHandleTillOnWorktimeRegistration());
                noTillHandlingRadioButton.setSelected(!user.isHandleTillOnWorktimeRegistration());
                requirePasswordAtQuickLoginCheckBox.setSelected(user.isQuickLoginPasswordRequired());
                updateSelectedEmploymentFields(user.getEmployment());
                orgUnitMultiComboBox.setSelectedOrganizationUnits(user.getOrganizationUnits());
            }
            if (customer != null) {
                receivesRepresentationCheckBox.setSelected(customer.isCanBeIssuedRepresentation());
            }
            codeField.setText(data.getCode());
            autoUpdateFullName = true;
        }
        documentVisibilityShowAllRadioButton.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS));
        documentVisibilityHideOlderRadioButton.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS));
        documentVisibilityIntegerField.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS));
        disabledOrderLinesAlterationAfterRadioButton.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS));
        disabledOrderLinesAlterationNeverRadioButton.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS));
        orderLinesAlterationTimeoutIntegerField.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS));
        clockInIsRequiredBeforeSaleMgCheckBox.setVisible(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POS));
        receivesRepresentationCheckBox.setVisible(OrganizationUnitSettings.getInstance().isRestaurant());
        defaultOrganizationUnitCommentLabel.setVisible(orgUnitMultiComboBox.isVisible());
    }

    private void handleVatIdField(boolean isNewUser) {
        boolean vatFieldEnabled = isNewUser || StringUtils.isEmptyOrNull(data.getVatNumber()) || User.currentUser().isHardcoded();
        vatIdField.setEnabled(vatFieldEnabled);
        vatIdField.setText(isNewUser ? "" : data.getVatNumber());
    }

    private void handlePasswordFields(boolean isClone) {
        changePasswordButton.setVisible(!isClone && data != null);
        password1Field.setText("");
        password2Field.setText("");
        password1Field.setVisible(isClone || data == null);
        password2Field.setVisible(isClone || data == null);
        password1Label.setVisible(isClone || data == null);
        password2Label.setVisible(isClone || data == null);
    }

    private void updateSelectedEmploymentFields(Employment employment) {
        if (employment != null && employment.getType() != null) {
            updateEmploymentTypeButtons(employment);
            updateEmploymentValidationTypeButtons(employment);
            updatePartTimeEmploymentHoursIntegerFieldState();
        } else {
            employmentTypeFullTimeRadioButton.setSelected(true);
            doNotValidateWorkingHours.setSelected(true);
            partTimeEmploymentHoursIntegerField.setValue(4);
            updatePartTimeEmploymentHoursIntegerFieldState();
        }
    }

    private void updateEmploymentValidationTypeButtons(Employment employment) {
        doNotValidateWorkingHours.setSelected(employment.getEmploymentValidationType() == Employment.EmploymentValidationType.NONE);
        preventInvoiceIssueIfOverWorkingHours.setSelected(employment.getEmploymentValidationType() == Employment.EmploymentValidationType.PREVENT_INVOICE_ISSUE);
        warnUserIfOverWorkingHours.setSelected(employment.getEmploymentValidationType() == Employment.EmploymentValidationType.WARN_USER);
    }

    private void updateEmploymentTypeButtons(Employment employment) {
        employmentTypePartTimeRadioButton.setSelected(employment.getType() == Employment.EmploymentType.PART_TIME);
        partTimeEmploymentHoursIntegerField.setValue(employment.getWorkingHours());
        employmentTypeFullTimeRadioButton.setSelected(employment.getType() == Employment.EmploymentType.FULL_TIME);
        employmentTypeStudentRadioButton.setSelected(employment.getType() == Employment.EmploymentType.STUDENT);
    }

    private List<Role> findWaiterRole() {
        Session session = HibernateUtils.createSession();
        try {
            return RoleDAO.getInstance(session).findByNameIgnoreCase("Natakar");
        } finally {
            session.close();
        }
    }

    @Override
    protected void updateData() {
        Set<Role> selectedRoles = getSelectedRoles(session);
        if (selectedRoles.isEmpty()) {
            throw new FieldValidationException(I18n.i18n("UserBasicForm.NoRoleSelected", "Please select at least one role."),
                    roleMultiComboBox);
        }
        if (labelOnReceiptField.getText().trim().isEmpty()) {
            throw new FieldValidationException(I18n.i18n("UserBasicForm.NoLabelOnReceipt", "Please set label that is shown on receipt."),
                    labelOnReceiptField);
        }
        if (actionPerformedAfterIssuingDocumentField.getSelectedOption() == null) {
            throw new FieldValidationException(I18n.i18n("UserBasicForm.NoAfterIssueReceiptActionOptionSelected", "After issue receipt action option should be selected."),
                    actionPerformedAfterIssuingDocumentField);
        }
        if (orgUnitMultiComboBox.isVisible() && orgUnitMultiComboBox.getSelectedOrganizationUnits().isEmpty()) {
            throw new FieldValidationException(I18n.i18n("UserBasicsForm.AtLeastOneOrgUnitMustBeSelected", "You have not selected any organization units. You must select at least one!"), orgUnitMultiComboBox);
        }
        String userName = userNameTextField.getText().trim();
        String buttonCode = buttonCodeTextField.getText().length() == 0 ? null : buttonCodeTextField.getText();
        User user;
        boolean isNewUser = false;
        if (data == null) {
            isNewUser = true;
            if (isPasswordFieldEmpty()) {
                MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
                        I18n.i18n("UserSimpleForm.PasswordEmptyWarningDialog.Message",
                                "You didn't set password to new user. Do you want to return and set password?"),
                        I18n.i18n("UserSimpleForm.PasswordEmptyWarningDialog.Title",
                                "Empty password"),
                        MgOptionPane.OptionType.YES_NO_OPTION,
                        MgOptionPane.MessageType.WARNING_MESSAGE,
                        MgOptionPaneAnswer.YES);
                if (answer == MgOptionPaneAnswer.YES) {
                    throw new AbortActionException();
                }
            }
            if (!isPasswordRetypedCorrectly()) {
                throw new UserException(si.quasara.blagajna.common.I18n.i18n("ChangePasswordForm.RetypeMismatch", "Typed and retyped passwords do not match"));
            }
            data = new Person(firstNameField.getText(), lastNameField.getText(), Gender.NOTSPECIFIED);
            user = addUserRole(userName);
        } else {
            data.setFirstName(firstNameField.getText());
            data.setLastName(lastNameField.getText());

            user = data.getUser();
            if (user == null) {
                user = addUserRole(userName);
            }
            user.setUsername(userName);
            if (newPassword != null) {
                user.setPassword(newPassword);
            }
        }
        if (data.getCustomer() == null) {
            addCustomerRole();
        }
        data.getCustomer().setCanBeIssuedRepresentation(receivesRepresentationCheckBox.isSelected());
        user.setLoginWithPasswordEnabled(true);
        data.setForeignOperator(foreignOperatorCheckBox.isSelected());
        LabelOnReceiptValidator.validate(session, data, labelOnReceiptField);
        data.setLabelOnReceipt(labelOnReceiptField.getText().trim());
        String vatId = vatIdField.getText().trim();
        validateTaxNumber(vatId);
        data.setVatNumber(vatId);
        checkAndResolveDuplicatedButtonCode(user, buttonCode);
        CollectionUtils.updateCollection(selectedRoles, user.getRoles());
        user.setValidityInterval(dateIntervalChooser.getDateTimeInterval());
        user.setButtonCode(buttonCode);
        user.setLoginWithIButtonEnabled(loginWithIButtonCheckbox.isSelected());
        user.setQuickLoginPasswordRequired(requirePasswordAtQuickLoginCheckBox.isSelected());
        user.setDisplayInUserLists(displayInUserListsCheckBox.isSelected());
        user.setMaxDiscount(maxDiscountField.getDiscount());
        user.setUnlimitedDiscount(unlimitedDiscountCheckBox.isSelected());
        user.setClockInRequiredBeforeSale(clockInIsRequiredBeforeSaleMgCheckBox.isSelected());
        user.setActionPerformedAfterIssuingDocument((ActionPerformedAfterIssuingDocument) actionPerformedAfterIssuingDocumentField.getSelectedOption());
        user.setDocumentDisplayTimeMinutes(documentVisibilityIntegerField.getValue());
        user.setOrderLinesAlteringTimeoutMinutes(orderLinesAlterationTimeoutIntegerField.getValue());
        user.updateOrganizationUnits(orgUnitMultiComboBox.getSelectedOrganizationUnits(), orgUnitMultiComboBox.getAllOrganizationUnits());
        if (ExternalInvoicingPluginFactory.isProtelPluginEnabled()) {
            ProtelValidator.getAndValidateUserCode(codeField.getText(), userNameTextField.getText());
        }
        data.setCode(codeField.getText());
        if (useTills) {
            user.setHandleTillOnWorktimeRegistration(tillHandlingOnWorktimeRegistrationRadioButton.isSelected());
        }
        if (validateWorkingHours) {
            user.setEmployment(getSelectedEmployment());
        }
        data.setName(firstNameField.getText() + " " + lastNameField.getText());

        Transaction tx = session.beginTransaction();
        data.save(session);
        tx.commit();
        // The logged-in user's own person is read anew, so the next receipt sees its tax number.
        if (data.equals(User.currentUser().getParty())) {
            Globals.getInstance().refreshUser();
        }
        if (isNewUser) {
            componentsStateMapper.updateState();
            componentStatesContainer.save();
        }
    }

    private void addCustomerRole() {
        Customer customer = new Customer(data);
        customer.setCanBeIssuedRepresentation(receivesRepresentationCheckBox.isSelected());
        data.addRole(customer);
    }

    private boolean isPasswordFieldEmpty() {
        String password = new String(password1Field.getPassword());
        return StringUtils.isEmptyOrNull(password);
    }

    private void initComponentStateMapper() {
        componentStatesContainer = new ComponentStatesContainer() {
            protected String getPropertyPrefix() {
                return "UserSimpleForm";
            }
        };
        componentsStateMapper = new GlobalComponentsStateMapper(componentStatesContainer, "EditForm");
        componentsStateMapper.addComponent(new BooleanComponentKey("displayInUserListsCheckBox"), displayInUserListsCheckBox);
        componentsStateMapper.addComponent(new BooleanComponentKey("requirePasswordAtQuickLoginCheckBox"), requirePasswordAtQuickLoginCheckBox);
        componentsStateMapper.addComponent(new BooleanComponentKey("unlimitedDiscountCheckBox"), unlimitedDiscountCheckBox);
        componentsStateMapper.addComponent(new IntegerComponentKey("maxDiscountField"), maxDiscountField);
        componentsStateMapper.addComponent(new BooleanComponentKey("documentVisibilityHideOlderRadioButton"), documentVisibilityHideOlderRadioButton);
        componentsStateMapper.addComponent(new BooleanComponentKey("documentVisibilityShowAllRadioButton"), documentVisibilityShowAllRadioButton);
        componentsStateMapper.addComponent(new IntegerComponentKey("documentVisibilityIntegerField"), documentVisibilityIntegerField);
        componentsStateMapper.addComponent(new BooleanComponentKey("disabledOrderLinesAlterationNeverRadioButton"), disabledOrderLinesAlterationNeverRadioButton);
        componentsStateMapper.addComponent(new BooleanComponentKey("disabledOrderLinesAlterationAfterRadioButton"), disabledOrderLinesAlterationAfterRadioButton);
        componentsStateMapper.addComponent(new IntegerComponentKey("orderLinesAlterationTimeoutIntegerField"), orderLinesAlterationTimeoutIntegerField);
        componentsStateMapper.addComponent(new EnumComponentKey("actionPerformedAfterIssuingDocumentField",
                ActionPerformedAfterIssuingDocument.class), actionPerformedAfterIssuingDocumentField);
        componentsStateMapper.addComponent(new BooleanComponentKey("noTillHandlingRadioButton"), noTillHandlingRadioButton);
        componentsStateMapper.addComponent(new BooleanComponentKey("tillHandlingOnWorktimeRegistrationRadioButton"), tillHandlingOnWorktimeRegistrationRadioButton);
        componentsStateMapper.addComponent(new BooleanComponentKey("clockInIsRequiredBeforeSaleMgCheckBox"), clockInIsRequiredBeforeSaleMgCheckBox);
        componentsStateMapper.addComponent(new BooleanComponentKey("employmentTypeFullTimeRadioButton"), employmentTypeFullTimeRadioButton);
        componentsStateMapper.addComponent(new BooleanComponentKey("employmentTypeStudentRadioButton"), employmentTypeStudentRadioButton);
        componentsStateMapper.addComponent(new BooleanComponentKey("employmentTypePartTimeRadioButton"), employmentTypePartTimeRadioButton);
        componentsStateMapper.addComponent(new BooleanComponentKey("doNotValidateWorkingHours"), doNotValidateWorkingHours);
        componentsStateMapper.addComponent(new IntegerComponentKey("partTimeEmploymentHoursIntegerField"), partTimeEmploymentHoursIntegerField);
        componentsStateMapper.addComponent(new BooleanComponentKey("warnUserIfOverWorkingHours"), warnUserIfOverWorkingHours);
        componentsStateMapper.addComponent(new BooleanComponentKey("preventInvoiceIssueIfOverWorkingHours"), preventInvoiceIssueIfOverWorkingHours);
        componentsStateMapper.addComponent(new BooleanComponentKey("receivesRepresentationCheckBox"), receivesRepresentationCheckBox);
    }

    @NotNull
    private User addUserRole(String userName) {
        User user = new User(userName, new String(password1Field.getPassword()), true, null, data);
        data.addRole(user);
        return user;
    }

    private Employment getSelectedEmployment() {
        if (employmentTypePartTimeRadioButton.isSelected() && partTimeEmploymentHoursIntegerField.getValue() == null) {
            throw new BusinessException(I18n.i18n("UserSimpleForm.PartTimeEmploymentHoursMissing.Message",
                    "If you select part time employment, you must also enter employment hours."));
        }
        Employment employment = new Employment(getSelectedEmploymentType());
        employment.setWorkingHours(partTimeEmploymentHoursIntegerField.getValue());
        employment.setEmploymentValidationType(getSelectedEmploymentValidationType());
        return employment;
    }

    private void validateTaxNumber(String vatId) {
        if (foreignOperatorCheckBox.isSelected()) {
            return;
        }
        boolean slovenianFiscalisation = GlobalSettings.getInstance().isSlovenianFiscalisation();
        Country country = slovenianFiscalisation ?
                Country.SLOVENIA : Party.defaultParty().getGeographicAddress(GeographicAddressType.MAIN).getCountry();
        try {
            TaxNumberValidator validator = TaxNumberValidatorFactory.getValidator(country);
            validator.validate(vatId);
            validator.checkDuplicatesAndShowDialog(vatIdField.getText().trim(), partyId);
        } catch (ValidationException e) {
            throw new FieldValidationException(e.getLocalizedMessage(), vatIdField);
        }
    }

    private Employment.EmploymentType getSelectedEmploymentType() {
        if (employmentTypeFullTimeRadioButton.isSelected()) {
            return Employment.EmploymentType.FULL_TIME;
        } else if (employmentTypePartTimeRadioButton.isSelected()) {
            return Employment.EmploymentType.PART_TIME;
        } else if (employmentTypeStudentRadioButton.isSelected()) {
            return Employment.EmploymentType.STUDENT;
        } else {
            throw new IllegalStateException("This should not happen");
        }
    }

    private Employment.EmploymentValidationType getSelectedEmploymentValidationType() {
        if (doNotValidateWorkingHours.isSelected()) {
            return Employment.EmploymentValidationType.NONE;
        } else if (preventInvoiceIssueIfOverWorkingHours.isSelected()) {
            return Employment.EmploymentValidationType.PREVENT_INVOICE_ISSUE;
        } else if (warnUserIfOverWorkingHours.isSelected()) {
            return Employment.EmploymentValidationType.WARN_USER;
        } else {
            throw new IllegalStateException("This should not happen");
        }
    }

    private void checkAndResolveDuplicatedButtonCode(User currentUser, String buttonCode) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            User user = UserDAO.getInstance(session).findByButtonCode(buttonCode, true);
            if (user != null && !user.equals(currentUser)) {
                boolean shouldDelete = user.isDeleted() || MgOptionPane.showConfirmDialog(this,
                        si.quasara.blagajna.common.I18n.i18n("UserBasicsForm.DuplicatedIButtonCode", "This iButton code is alredy associated with user: {0}.\nShould I delete the code on this user?", new Object[]{user}),
                        si.quasara.blagajna.common.I18n.i18n("UserBasicsForm.DuplicatedIButtonCodeTitle", "Duplicated iButton code"),
                        MgOptionPane.OptionType.YES_NO_OPTION,
                        MgOptionPane.MessageType.QUESTION_MESSAGE
                ) == MgOptionPaneAnswer.YES;
                if (shouldDelete) {
                    user.setButtonCode(null);
                    user.save(session);
                    tx.commit();
                } else {
                    throw new UserException(si.quasara.blagajna.common.I18n.i18n("UserBasicsForm.DuplicateButtonCodeException", "You cannot save this user with duplicated iButton code"));
                }
            }
        } finally {
            session.close();
        }
    }

    @SuppressWarnings("unchecked")
    public Set<Role> getSelectedRoles(Session session) {
        return new HashSet<Role>(roleMultiComboBox.getSelectedRoles(session));
    }

    @Override
    public void addNotify() {
        super.addNotify();
        IButtonReader.getInstance().addButtonListener(ibuttonListener);
        CardReader.getInstance().addCardReaderListener(cardReaderListener);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        IButtonReader.getInstance().removeButtonListener(ibuttonListener);
        CardReader.getInstance().removeCardReaderListener(cardReaderListener);
    }

    @Override
    public boolean isModified() {
        if (data == null) {
            return firstNameField.isEntered()
                    || lastNameField.isEntered()
                    || labelOnReceiptField.isEntered()
                    || userNameTextField.isEntered()
                    || dateIntervalChooser.getDateInterval(false) != null
                    || loginWithIButtonCheckbox.isEntered()
                    || buttonCodeTextField.isEntered()
                    || !maxDiscountField.getDiscount().equals(defaultDiscount)
                    || unlimitedDiscountCheckBox.isSelected()
                    || clockInIsRequiredBeforeSaleMgCheckBox.isSelected()
                    || documentVisibilityIntegerField.isEntered()
                    || orderLinesAlterationTimeoutIntegerField.isEntered()
                    || actionPerformedAfterIssuingDocumentField.getSelectedOption() != ActionPerformedAfterIssuingDocument.SHOW_ORDERS
                    || useTills && tillHandlingOnWorktimeRegistrationRadioButton.isSelected()
                    || validateWorkingHours && warnUserIfOverWorkingHours.isSelected()
                    || validateWorkingHours && preventInvoiceIssueIfOverWorkingHours.isSelected()
                    || validateWorkingHours && employmentTypePartTimeRadioButton.isSelected()
                    || validateWorkingHours && employmentTypeStudentRadioButton.isSelected()
                    || newPassword != null
                    || !orgUnitMultiComboBox.getSelectedOrganizationUnits().isEmpty()
                    ;
        } else {
            try {
                User user = data.getUser();
                return user != null && (ObjectUtils.isDifferent(firstNameField.getText(), data.getFirstName())
                        || ObjectUtils.isDifferent(vatIdField.getText().trim(), StringUtils.emptyIfNull(data.getVatNumber()))
                        || ObjectUtils.isDifferent(codeField.getText(), StringUtils.emptyIfNull(data.getCode()))
                        || receivesRepresentationCheckBox.isSelected() != (data.getCustomer() != null && data.getCustomer().isCanBeIssuedRepresentation())
                        || ObjectUtils.isDifferent(user.isDisplayInUserLists(), displayInUserListsCheckBox.isSelected())
                        || ObjectUtils.isDifferent(user.isQuickLoginPasswordRequired(), requirePasswordAtQuickLoginCheckBox.isSelected())
                        || ObjectUtils.isDifferent(lastNameField.getText(), data.getLastName())
                        || ObjectUtils.isDifferent(labelOnReceiptField.getText(), data.getLabelOnReceipt())
                        || ObjectUtils.isDifferent(userNameTextField.getText(), user.getUsername())
                        || ObjectUtils.isDifferent(dateIntervalChooser.getDateTimeInterval(), user.getValidityInterval())
                        || ObjectUtils.isDifferent(user.isLoginWithIButtonEnabled(), loginWithIButtonCheckbox.isSelected())
                        || ObjectUtils.isDifferent(user.getButtonCode(), buttonCodeTextField.getText())
                        || ObjectUtils.isDifferent(user.getRoles(), getSelectedRoles(MgWidgetUtils.getSession(this)))
                        || ObjectUtils.isDifferent(maxDiscountField.getDiscount(), user.getMaxDiscount())
                        || ObjectUtils.isDifferent(user.isUnlimitedDiscount(), unlimitedDiscountCheckBox.isSelected())
                        || ObjectUtils.isDifferent(user.isClockInRequiredBeforeSale(), clockInIsRequiredBeforeSaleMgCheckBox.isSelected())
                        || ObjectUtils.isDifferent(documentVisibilityIntegerField.getValue(), user.getDocumentDisplayTimeMinutes())
                        || ObjectUtils.isDifferent(orderLinesAlterationTimeoutIntegerField.getValue(), user.getOrderLinesAlteringTimeoutMinutes())
                        || ObjectUtils.isDifferent(actionPerformedAfterIssuingDocumentField.getSelectedOption(), user.getActionPerformedAfterIssuingDocument())
                        || ObjectUtils.isDifferent(tillHandlingOnWorktimeRegistrationRadioButton.isSelected(), user.isHandleTillOnWorktimeRegistration())
                        || validateWorkingHours && (user.getEmployment() == null
                                ? !employmentTypeFullTimeRadioButton.isSelected() || !doNotValidateWorkingHours.isSelected()
                                : ObjectUtils.isDifferent(getSelectedEmployment(), user.getEmployment()))
                        || newPassword != null
                        || CollectionUtils.isDifferent(orgUnitMultiComboBox.getSelectedOrganizationUnits(), user.getOrganizationUnits())
                );
            } catch (ValidationException e) {
                return true;
            }
        }
    }

    public boolean isPasswordRetypedCorrectly() {
        return !StringUtils.stringsDiffer(new String(password1Field.getPassword()), new String(password2Field.getPassword()));
    }

    @Override
    public void setPartyName(String name) {
        firstNameField.setText(name);
    }

    @Override
    public void setFields(String organizationName, String organizationVatId, GeographicAddress geographicAddress) {
        throw new RuntimeException("not implemented");
    }

    @Override
    public void setPhoneNumbers(Set<PhoneNumber> phoneNumbers) {
        throw new RuntimeException("not implemented");
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        optionsPanel = new JPanel();
        optionsPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(optionsPanel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(11, 2, new Insets(0, 0, 0, 0), -1, -1));
        optionsPanel.add(panel1, BorderLayout.WEST);
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Document visibility in POS:");
        mgLabel1.setZz_i18n("User.UserBasicsForm.DocumentVisibilityInPosLabel");
        panel1.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(3, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        documentVisibilityIntegerField = new MgIntegerField();
        panel2.add(documentVisibilityIntegerField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        minuteLabel = new MgLabel();
        minuteLabel.setText("min");
        minuteLabel.setZz_i18n("UserSimpleForm.MinuteLabel");
        panel2.add(minuteLabel, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        documentVisibilityHideOlderRadioButton = new MgRadioButton();
        documentVisibilityHideOlderRadioButton.setText("Hide older than:");
        documentVisibilityHideOlderRadioButton.setZz_i18n("User.UserBasicsForm.DocumentVisibilityOlderThanLabel");
        panel2.add(documentVisibilityHideOlderRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        documentVisibilityShowAllRadioButton = new MgRadioButton();
        documentVisibilityShowAllRadioButton.setSelectedDefault(true);
        documentVisibilityShowAllRadioButton.setText("Show all");
        documentVisibilityShowAllRadioButton.setZz_i18n("User.UserBasicsForm.DocumentVisibilityAllLabel");
        panel2.add(documentVisibilityShowAllRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setFont(new Font(mgLabel2.getFont().getName(), mgLabel2.getFont().getStyle(), 13));
        mgLabel2.setText("(Caution: user's privileges still apply, this setting does not override them)");
        mgLabel2.setVerticalAlignment(1);
        mgLabel2.setZz_i18n("User.UserBasicsForm.DocumentVisibilityNoteLabel");
        panel2.add(mgLabel2, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Work log:");
        mgLabel3.setZz_i18n("User.UserBasicsForm.WorkLogLabelLabel");
        panel1.add(mgLabel3, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        clockInIsRequiredBeforeSaleMgCheckBox = new MgCheckBox();
        clockInIsRequiredBeforeSaleMgCheckBox.setText("Must clock in before sale");
        clockInIsRequiredBeforeSaleMgCheckBox.setZz_i18n("UserBasicsForm.MustClockInBeforeSaleCheckBox");
        panel1.add(clockInIsRequiredBeforeSaleMgCheckBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        employmentTypeFullTimeRadioButton = new MgRadioButton();
        employmentTypeFullTimeRadioButton.setSelectedDefault(true);
        employmentTypeFullTimeRadioButton.setText("Full time");
        employmentTypeFullTimeRadioButton.setZz_i18n("User.UserBasicsForm.EmploymentType.FullTime");
        panel1.add(employmentTypeFullTimeRadioButton, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        employmentTypeStudentRadioButton = new MgRadioButton();
        employmentTypeStudentRadioButton.setText("Student");
        employmentTypeStudentRadioButton.setZz_i18n("User.UserBasicsForm.EmploymentType.Student");
        panel1.add(employmentTypeStudentRadioButton, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        employmentLabel = new MgLabel();
        employmentLabel.setText("Employment:");
        employmentLabel.setZz_i18n("User.UserBasicsForm.EmploymentTypeLabel");
        panel1.add(employmentLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        employmentPartTimePanel = new JPanel();
        employmentPartTimePanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(employmentPartTimePanel, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        employmentTypePartTimeRadioButton = new MgRadioButton();
        employmentTypePartTimeRadioButton.setActionCommand("PartTime za:");
        employmentTypePartTimeRadioButton.setText("Part time");
        employmentTypePartTimeRadioButton.setZz_i18n("User.UserBasicsForm.EmploymentType.PartTime");
        employmentPartTimePanel.add(employmentTypePartTimeRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        partTimeEmploymentHoursIntegerField = new MgIntegerField();
        partTimeEmploymentHoursIntegerField.setColumns(5);
        partTimeEmploymentHoursIntegerField.setText("4");
        employmentPartTimePanel.add(partTimeEmploymentHoursIntegerField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        partTimeHoursLabel = new MgLabel();
        partTimeHoursLabel.setText("hours");
        partTimeHoursLabel.setZz_i18n("User.UserBasicsForm.EmploymentType.PartTimeHoursLabel");
        employmentPartTimePanel.add(partTimeHoursLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        validateWorkingHoursPanel = new JPanel();
        validateWorkingHoursPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(validateWorkingHoursPanel, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        doNotValidateWorkingHours = new MgRadioButton();
        doNotValidateWorkingHours.setSelectedDefault(true);
        doNotValidateWorkingHours.setText("do not validate");
        doNotValidateWorkingHours.setZz_i18n("User.UserBasicsForm.DoNotValidateWorkingHours");
        validateWorkingHoursPanel.add(doNotValidateWorkingHours, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        warnUserIfOverWorkingHours = new MgRadioButton();
        warnUserIfOverWorkingHours.setText("warn user if over working hours");
        warnUserIfOverWorkingHours.setZz_i18n("User.UserBasicsForm.WarnUserIfOverWorkingHours");
        validateWorkingHoursPanel.add(warnUserIfOverWorkingHours, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        preventInvoiceIssueIfOverWorkingHours = new MgRadioButton();
        preventInvoiceIssueIfOverWorkingHours.setText("prevent invoice issue if over working hours");
        preventInvoiceIssueIfOverWorkingHours.setZz_i18n("User.UserBasicsForm.PreventInvoiceIssueIfOverWorkingHours");
        validateWorkingHoursPanel.add(preventInvoiceIssueIfOverWorkingHours, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        validateWorkingHoursLabel = new MgLabel();
        validateWorkingHoursLabel.setText("Validate working hours:");
        validateWorkingHoursLabel.setZz_i18n("User.UserBasicsForm.ValidateWorkingHoursLabel");
        panel1.add(validateWorkingHoursLabel, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Action after issuing document:");
        mgLabel4.setZz_i18n("User.UserBasicsForm.ActionPerformedAfterIssuingDocumentFieldLabel");
        panel1.add(mgLabel4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        actionPerformedAfterIssuingDocumentField = new JSelectField();
        actionPerformedAfterIssuingDocumentField.setVerticalLayout(true);
        panel1.add(actionPerformedAfterIssuingDocumentField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(10, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        tillOptionsPanel = new JPanel();
        tillOptionsPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(tillOptionsPanel, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        tillHandlingOnWorktimeRegistrationRadioButton = new MgRadioButton();
        tillHandlingOnWorktimeRegistrationRadioButton.setText("On worktime start and end");
        tillHandlingOnWorktimeRegistrationRadioButton.setZz_i18n("User.UserBasicsForm.TillHandlingOnRegistrationLabel");
        tillOptionsPanel.add(tillHandlingOnWorktimeRegistrationRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        noTillHandlingRadioButton = new MgRadioButton();
        noTillHandlingRadioButton.setSelected(true);
        noTillHandlingRadioButton.setText("No till handling");
        noTillHandlingRadioButton.setToolTipText("");
        noTillHandlingRadioButton.setZz_i18n("User.UserBasicsForm.NoTillHandlingLabel");
        tillOptionsPanel.add(noTillHandlingRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        representationLabel = new MgLabel();
        representationLabel.setText("Representation:");
        representationLabel.setZz_i18n("UserSimpleForm.RepresentationLabel");
        panel1.add(representationLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        receivesRepresentationCheckBox = new MgCheckBox();
        receivesRepresentationCheckBox.setText("Can receive representation");
        receivesRepresentationCheckBox.setZz_i18n("UserSimpleForm.ReceivesRepresentationCheckBox");
        panel1.add(receivesRepresentationCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        tillOptionsLabel = new MgLabel();
        tillOptionsLabel.setText("Acquire/return a till:");
        tillOptionsLabel.setZz_i18n("User.UserBasicsForm.TillHandlingLabel");
        panel1.add(tillOptionsLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("Disable alternation of order lines:");
        mgLabel5.setZz_i18n("User.UserBasicsForm.DisableAlternationOfOrderLinesLabel");
        panel1.add(mgLabel5, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(2, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel3, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        orderLinesAlterationTimeoutIntegerField = new MgIntegerField();
        panel3.add(orderLinesAlterationTimeoutIntegerField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        minute2Label = new MgLabel();
        minute2Label.setText("min");
        minute2Label.setZz_i18n("UserSimpleForm.MinuteLabel");
        panel3.add(minute2Label, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        disabledOrderLinesAlterationAfterRadioButton = new MgRadioButton();
        disabledOrderLinesAlterationAfterRadioButton.setText("Disable after:");
        disabledOrderLinesAlterationAfterRadioButton.setZz_i18n("User.UserBasicsForm.OrderLinesAlterationDisableAfter");
        panel3.add(disabledOrderLinesAlterationAfterRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        disabledOrderLinesAlterationNeverRadioButton = new MgRadioButton();
        disabledOrderLinesAlterationNeverRadioButton.setSelectedDefault(true);
        disabledOrderLinesAlterationNeverRadioButton.setText("Never");
        disabledOrderLinesAlterationNeverRadioButton.setZz_i18n("User.UserBasicsForm.OrderLinesAlterationNever");
        panel3.add(disabledOrderLinesAlterationNeverRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel4, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JVerticalSeparator jVerticalSeparator1 = new JVerticalSeparator();
        panel4.add(jVerticalSeparator1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(17, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("First name:");
        mgLabel6.setZz_i18n("Party.PersonBasicsForm.FirstNameLabel");
        panel5.add(mgLabel6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        firstNameField = new MgTextField();
        firstNameField.setBoundProperty("firstName");
        firstNameField.setColumns(7);
        firstNameField.setRequired(true);
        panel5.add(firstNameField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Last name:");
        mgLabel7.setZz_i18n("Party.PersonBasicsForm.LastNameLabel");
        panel5.add(mgLabel7, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        lastNameField = new MgTextField();
        lastNameField.setBoundProperty("lastName");
        lastNameField.setColumns(7);
        panel5.add(lastNameField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        taxNumberLabel = new MgLabel();
        taxNumberLabel.setText("Person TAX ID:");
        taxNumberLabel.setZz_i18n("PartyBasicsForm.PersonTaxNumberLabel");
        panel5.add(taxNumberLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        vatIdField = new MgTextField();
        vatIdField.setColumns(5);
        vatIdField.setEnabled(true);
        vatIdField.setRequired(false);
        vatIdField.setUpperCase(true);
        panel5.add(vatIdField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        foreignOperatorCheckBox = new MgCheckBox();
        foreignOperatorCheckBox.setText("Foreign operator");
        foreignOperatorCheckBox.setZz_i18n("Party.OrganizationBasicsForm.ForeignOperatorCheckBox");
        panel5.add(foreignOperatorCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        labelOnReceiptField = new MgTextField();
        labelOnReceiptField.setBoundProperty("labelOnReceipt");
        labelOnReceiptField.setColumns(7);
        panel5.add(labelOnReceiptField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel8 = new MgLabel();
        mgLabel8.setText("Label on receipt:");
        mgLabel8.setZz_i18n("UserSimpleForm.LabelOnReceiptLabel");
        panel5.add(mgLabel8, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        userNameTextField = new MgTextField();
        userNameTextField.setBoundProperty("username");
        userNameTextField.setEditable(true);
        userNameTextField.setRequired(true);
        userNameTextField.setUpperCase(false);
        panel5.add(userNameTextField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel9 = new MgLabel();
        mgLabel9.setText("Username:");
        mgLabel9.setZz_i18n("User.UserBasicsForm.UsernameLabel");
        panel5.add(mgLabel9, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel10 = new MgLabel();
        mgLabel10.setText("Roles:");
        mgLabel10.setZz_i18n("User.UserBasicsForm.RolesLabel");
        panel5.add(mgLabel10, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        roleMultiComboBox = new RoleMultiComboBox();
        panel5.add(roleMultiComboBox, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel5.add(panel6, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        loginWithIButtonCheckbox = new MgCheckBox();
        loginWithIButtonCheckbox.setText("With iButton:");
        loginWithIButtonCheckbox.setZz_i18n("User.UserBasicsForm.LoginWithIButtonCheckbox");
        panel6.add(loginWithIButtonCheckbox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        buttonCodeTextField = new MgTextField();
        buttonCodeTextField.setUpperCase(true);
        panel6.add(buttonCodeTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 4, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final JSeparator separator1 = new JSeparator();
        panel5.add(separator1, new GridConstraints(12, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel11 = new MgLabel();
        mgLabel11.setText("Max discount:");
        mgLabel11.setZz_i18n("UserBasicsForm.MaxDiscountLabel");
        panel5.add(mgLabel11, new GridConstraints(13, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel5.add(panel7, new GridConstraints(13, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        maxDiscountField = new JDiscountField();
        panel7.add(maxDiscountField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        unlimitedDiscountCheckBox = new MgCheckBox();
        unlimitedDiscountCheckBox.setText("Can give unlimited discount");
        unlimitedDiscountCheckBox.setToolTipText("This setting overrides all other discount settings including max. discount on product type.");
        unlimitedDiscountCheckBox.setZz_i18n("UserBasicsForm.UnlimitedDiscountLabel");
        panel7.add(unlimitedDiscountCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel5.add(spacer2, new GridConstraints(16, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel5.add(panel8, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        quickLoginLabel = new MgLabel();
        quickLoginLabel.setText("Quick login:");
        quickLoginLabel.setZz_i18n("User.UserBasicsForm.QuickLoginLabel");
        panel8.add(quickLoginLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2, false));
        displayInUserListsCheckBox = new MgCheckBox();
        displayInUserListsCheckBox.setMargin(new Insets(2, 0, 2, 3));
        displayInUserListsCheckBox.setText("Show button");
        displayInUserListsCheckBox.setZz_i18n("User.UserBasicsForm.DisplayInUserListsCheckbox");
        panel8.add(displayInUserListsCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        requirePasswordAtQuickLoginCheckBox = new MgCheckBox();
        requirePasswordAtQuickLoginCheckBox.setMargin(new Insets(2, 0, 2, 3));
        requirePasswordAtQuickLoginCheckBox.setText("Password required");
        requirePasswordAtQuickLoginCheckBox.setZz_i18n("User.UserBasicsForm.PasswordRequiredAtQuickLoginCheckbox");
        panel8.add(requirePasswordAtQuickLoginCheckBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel9 = new JPanel();
        panel9.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel5.add(panel9, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        changePasswordButton = new MgButton();
        changePasswordButton.setActionCommand("ChangePassword");
        changePasswordButton.setText("Change Password");
        changePasswordButton.setZz_i18n("User.UserBasicsForm.ChangePasswordButton");
        panel9.add(changePasswordButton, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        password1Label = new MgLabel();
        password1Label.setText("Password");
        password1Label.setZz_i18n("UserSimpleForm.PasswordLabel");
        panel9.add(password1Label, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        password1Field = new MgPasswordField();
        panel9.add(password1Field, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        password2Label = new MgLabel();
        password2Label.setText("Retype Password");
        password2Label.setZz_i18n("SettingsSubForm.RetypedPasswordLabel");
        panel9.add(password2Label, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        password2Field = new MgPasswordField();
        panel9.add(password2Field, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel12 = new MgLabel();
        mgLabel12.setText("Login:");
        mgLabel12.setZz_i18n("User.UserBasicsForm.LoginLabel");
        panel5.add(mgLabel12, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        codeLabel = new MgLabel();
        codeLabel.setText("Code:");
        codeLabel.setZz_i18n("User.UserBasicsForm.CodeLabel");
        panel5.add(codeLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        codeField = new MgTextField();
        codeField.setBoundProperty("code");
        codeField.setColumns(5);
        codeField.setEnabled(true);
        codeField.setRequired(false);
        panel5.add(codeField, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 4, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultOrganizationUnitLabel = new MgLabel();
        defaultOrganizationUnitLabel.setText("Org. units:");
        defaultOrganizationUnitLabel.setZz_i18n("UserBasicsForm.DefaultOrgUnitLabel");
        panel5.add(defaultOrganizationUnitLabel, new GridConstraints(14, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        orgUnitMultiComboBox = new OrganizationUnitMultiComboBox();
        panel5.add(orgUnitMultiComboBox, new GridConstraints(14, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        defaultOrganizationUnitCommentLabel = new MgLabel();
        defaultOrganizationUnitCommentLabel.setText("<html>Izbira poslovnih enot vpliva na:<br>- katere prodajne ponudbe lahko ureja<br>- v katere poslovne enote lahko vna\u0161a prevzemnice<br>- \u010de ureja drugega uporabnika, mu lahko dodeli<br>samo poslovne enote, ki jih ima dodeljene sam<br>Izbira poslovnih enot ne vpliva na:<br>- delo v blagajni (uporabnik se lahko prijavi kjerkoli)");
        panel5.add(defaultOrganizationUnitCommentLabel, new GridConstraints(15, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        validFromLabel = new MgLabel();
        validFromLabel.setText("Valid from:");
        validFromLabel.setZz_i18n("User.UserBasicsForm.ValidFromLabel");
        panel5.add(validFromLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        dateIntervalChooser = new JDateIntervalChooser();
        panel5.add(dateIntervalChooser, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel1.setLabelFor(documentVisibilityShowAllRadioButton);
        minuteLabel.setLabelFor(documentVisibilityIntegerField);
        mgLabel2.setLabelFor(documentVisibilityShowAllRadioButton);
        mgLabel3.setLabelFor(clockInIsRequiredBeforeSaleMgCheckBox);
        mgLabel4.setLabelFor(actionPerformedAfterIssuingDocumentField);
        representationLabel.setLabelFor(receivesRepresentationCheckBox);
        mgLabel5.setLabelFor(documentVisibilityShowAllRadioButton);
        minute2Label.setLabelFor(documentVisibilityIntegerField);
        mgLabel6.setLabelFor(firstNameField);
        mgLabel7.setLabelFor(lastNameField);
        taxNumberLabel.setLabelFor(vatIdField);
        mgLabel8.setLabelFor(labelOnReceiptField);
        mgLabel9.setLabelFor(userNameTextField);
        mgLabel10.setLabelFor(roleMultiComboBox);
        password1Label.setLabelFor(password1Field);
        password2Label.setLabelFor(password2Field);
        codeLabel.setLabelFor(codeField);
        defaultOrganizationUnitLabel.setLabelFor(orgUnitMultiComboBox);
        validFromLabel.setLabelFor(dateIntervalChooser);
        ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(noTillHandlingRadioButton);
        buttonGroup.add(noTillHandlingRadioButton);
        buttonGroup.add(tillHandlingOnWorktimeRegistrationRadioButton);
        buttonGroup = new ButtonGroup();
        buttonGroup.add(warnUserIfOverWorkingHours);
        buttonGroup.add(warnUserIfOverWorkingHours);
        buttonGroup.add(doNotValidateWorkingHours);
        buttonGroup.add(preventInvoiceIssueIfOverWorkingHours);
        buttonGroup = new ButtonGroup();
        buttonGroup.add(employmentTypePartTimeRadioButton);
        buttonGroup.add(employmentTypePartTimeRadioButton);
        buttonGroup.add(employmentTypeFullTimeRadioButton);
        buttonGroup.add(employmentTypeStudentRadioButton);
        buttonGroup = new ButtonGroup();
        buttonGroup.add(documentVisibilityShowAllRadioButton);
        buttonGroup.add(documentVisibilityShowAllRadioButton);
        buttonGroup.add(documentVisibilityHideOlderRadioButton);
        buttonGroup = new ButtonGroup();
        buttonGroup.add(disabledOrderLinesAlterationNeverRadioButton);
        buttonGroup.add(disabledOrderLinesAlterationNeverRadioButton);
        buttonGroup.add(disabledOrderLinesAlterationAfterRadioButton);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
