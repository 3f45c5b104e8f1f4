/*
 * Edits a person who works as a point-of-sale user: the Swing widgets cover the person's names,
 * tax number, label on receipt and code, the attached User's login and sales settings, and the
 * attached Customer's representation flag. updateForm copies the inherited data object into the
 * widgets, or applies defaults when it is null. isModified compares the widgets with that object.
 * updateData validates the widgets, writes them back into the Person, User and Customer, and
 * commits the Person in one transaction on the inherited session. The constructor builds the
 * widgets first, then wires listeners that keep dependent widgets enabled, hidden or filled in,
 * and the options chosen for a newly created user are stored and reapplied to the next new one.
 */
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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelValidator;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.gui.GlobalComponentsStateMapper;
import si.quasara.blagajna.common.gui.JSelectField;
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
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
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
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.gui.JDiscountField;
import si.quasara.common.gui.MgDialog;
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

/**
 * The inherited data field is the Person being edited and is null while a new one is created; the
 * inherited session is the Hibernate session used for lookups and for the final save. updateForm,
 * isModified and updateData override the base form's hooks for loading, change detection and
 * saving. Every widget field is assigned in $$$setupUI$$$, so all of them are null until the
 * constructor has called it.
 */
public class UserSimpleForm extends AbstractPartyForm<Person> {
    /**
     * Root container of the whole layout; the constructor adds it to this form and
     * $$$getRootComponent$$$ returns it.
     */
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
    private MgRadioButton tillHandlingIndependentlyRadioButton;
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
    private MgLabel tillOptionsLabel;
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

    /**
     * Id of the person being edited, passed with the tax number to the duplicate check in
     * validateTaxNumber. updateForm sets it to null for a new person and also for a clone, so a
     * clone gives that check no id.
     */
    private Long partyId;
    /**
     * Password chosen in the Change Password dialog, held until updateData writes it to the User.
     * Only the dialog's "PasswordChanged" action sets it. updateForm clears it to null on every
     * load, and any non-null value makes isModified report a change. When saving it takes
     * precedence over the two password fields.
     */
    private String newPassword;

    /**
     * True while the label on receipt should follow the first and last name fields. Typing
     * directly into the label turns it off. Focusing a name field turns it back on when that field
     * is empty or the label still equals "first last". updateForm switches it off while loading a
     * stored person and on again afterwards.
     */
    private boolean autoUpdateFullName;
    /**
     * Set only while an automatic label update is running, so the label's own document listener
     * can tell that change from user typing and does not switch autoUpdateFullName off.
     */
    private boolean updatingFullName;

    /**
     * True when the form shows a person not yet stored as itself, meaning there is no data or it
     * is a clone. It drives username suggestions, the retype check for clones in updateData and
     * the password handling there. updateData declares a local variable with the same name that is
     * true only when data was null, so check which one a line reads.
     */
    private boolean isNewUser;

    /**
     * Shared default for a new user's max discount: updateForm puts it into an empty discount
     * field, and isModified treats any other discount on a new user as an edit. It is static, so
     * every form instance uses the same object.
     */
    private final static Discount defaultDiscount = new Discount();

    /**
     * Reacts to an iButton being inserted while the form is attached (see addNotify and
     * removeNotify). It ticks login with iButton and copies the code into the code field, ready to
     * be saved with the user.
     */
    private IButtonListener ibuttonListener = new IButtonListener() {
        @Override
        public void buttonInserted(IButtonEvent event) {
            event.consume();
            // A button whose code equals the logged-in operator's own code is ignored, so an
            // operator touching their own button does not assign it to the edited user. If the
            // operator has no code, equals with null is false and any inserted button is taken.
            if (!event.getButtonCode().equals(User.currentUser().getButtonCode())){
                loginWithIButtonCheckbox.setSelected(true);
                buttonCodeTextField.setText(event.getButtonCode());
            }
        }

        @Override
        public void buttonRemoved(IButtonEvent event) {
            // Removal is consumed without changing the form; a code already copied stays in the
            // field.
            event.consume();
        }
    };

    /**
     * Handles card swipes the same way as iButton inserts: the card code goes into the same button
     * code field and ticks the same checkbox, so at save time both kinds of code are stored as the
     * user's button code.
     */
    private CardReaderListener cardReaderListener = new CardReaderListener() {

        @Override
        public void cardSwiped(CardSwipedEvent event) {
            event.consume();
            // Same guard as for iButtons: a card carrying the logged-in operator's own code leaves
            // the form unchanged.
            if (!event.getCode().equals(User.currentUser().getButtonCode())){
                loginWithIButtonCheckbox.setSelected(true);
                buttonCodeTextField.setText(event.getCode());
            }
        }
    };

    /**
     * Read once in the constructor from the organization unit settings. When false, the matching
     * widgets are hidden, updateData leaves the stored employment untouched, and isModified
     * ignores the employment widgets.
     */
    private boolean validateWorkingHours;
    /**
     * Read once in the constructor. When false, the till widgets are hidden and updateData does
     * not write the till handling flag. isModified still compares the till radio button with the
     * stored flag for existing users, and checks it for new users only when tills are in use.
     */
    private boolean useTills;
    /**
     * Storage for widget states under the "UserSimpleForm" property prefix; its save call in
     * updateData persists what the mapper collected.
     */
    private ComponentStatesContainer componentStatesContainer;
    /**
     * Maps each widget whose value a new user inherits to a typed key. updateForm calls
     * updateComponents to apply stored states to a blank form, and updateData calls updateState
     * after creating a new person, so the next new user starts with the same choices.
     */
    private GlobalComponentsStateMapper componentsStateMapper;
    /**
     * Whether the Protel external invoicing plugin was enabled when the form was built; it only
     * controls whether the code field and label are visible. updateData asks the factory again at
     * save time instead of using this value.
     */
    private final boolean protelPluginEnabled;

    /**
     * Builds the widgets, reads settings, wires listeners and finally applies settings-dependent
     * visibility. The order matters: every widget field is null until $$$setupUI$$$ runs.
     * handleTillsFields and handleWorkingHoursValidationFields also need useTills and
     * validateWorkingHours to be read already.
     */
    public UserSimpleForm() {
        super(I18n.i18n("UserSimpleForm.Title", "User"));
        $$$setupUI$$$();
        // Places the root panel inside this form; without it the widgets exist but are never
        // shown.
        add(mainPanel);

        // Settings are read once per form instance. A change to the organization unit settings
        // after the form is built does not alter which widgets are shown or saved.
        validateWorkingHours = OrganizationUnitSettings.getInstance().isValidateWorkingHours();
        useTills = OrganizationUnitSettings.getInstance().isUseTills();
        protelPluginEnabled = ExternalInvoicingPluginFactory.isProtelPluginEnabled();
        // The code field stays in the layout but is hidden unless the plugin is on. updateData
        // still saves its text either way, so a hidden field writes back whatever updateForm
        // loaded.
        codeField.setVisible(protelPluginEnabled);
        codeLabel.setVisible(protelPluginEnabled);

        // Opens a dialog holding a ChangePasswordForm for an existing user. The command check
        // matches the "ChangePassword" action command given to the button in $$$setupUI$$$;
        // renaming one without the other makes the button do nothing.
        changePasswordButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("ChangePassword".equals(e.getActionCommand())){
                    final ChangePasswordForm form = new ChangePasswordForm(null, true);
                    final MgDialog dialog = MgWidgetUtils.createDialog(UserSimpleForm.this,
                        si.quasara.blagajna.common.I18n.i18n("UserBasicsForm.ChangePasswordDialog",
                            "Enter Password"), true, form);
                    // Any action from the password form closes the dialog; only "PasswordChanged"
                    // copies the new password into newPassword, so cancelling keeps the previous
                    // value. Nothing is saved here; the password reaches the User in updateData.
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

        // JPasswordField turns input methods off by default; these calls turn them back on for
        // both password fields.
        password1Field.enableInputMethods(true);
        password2Field.enableInputMethods(true);

        // Offers every ActionPerformedAfterIssuingDocument constant in declaration order;
        // updateForm preselects SHOW_ORDERS for a new user when no stored state supplied one.
        actionPerformedAfterIssuingDocumentField.setOptions(Arrays.asList(ActionPerformedAfterIssuingDocument.values()));

        // Item events fire on both selection and deselection, so switching between the two
        // visibility radio buttons always reaches this listener and keeps the minutes field in
        // step.
        documentVisibilityHideOlderRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateDocumentVisibilityComponents();
            }
        });

        // Run once directly so the minutes field and its label start enabled or disabled to match
        // the initial radio selection, before any item event has fired.
        updateDocumentVisibilityComponents();

        // Keeps the hours field enabled only while part time is selected; deselection fires too,
        // so moving to another employment type disables it again.
        employmentTypePartTimeRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updatePartTimeEmploymentHoursIntegerFieldState();
            }
        });

        // Hours start at 4 and disabled, matching a start where part time is not chosen;
        // updateSelectedEmploymentFields also falls back to 4 hours when no employment is stored.
        partTimeEmploymentHoursIntegerField.setDefaultValue(4);
        partTimeEmploymentHoursIntegerField.setEnabled(false);

        // The max discount field is editable only while unlimited discount is off. Its value is
        // kept and still saved with the user while disabled.
        unlimitedDiscountCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                maxDiscountField.setEnabled(!unlimitedDiscountCheckBox.isSelected());
            }
        });

        // Applied once now so the field matches the checkbox before any item event.
        maxDiscountField.setEnabled(!unlimitedDiscountCheckBox.isSelected());

        // Runs on both selection and deselection of the student button, so entering and leaving
        // student both reset the validation choice to do not validate. For example, a part-time
        // user set to warn is switched to student and then to full time: the choice ends as do not
        // validate, and the three options are enabled again only once student is left.
        employmentTypeStudentRadioButton.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // If user selects student, the validation is off
                doNotValidateWorkingHours.setSelected(true);
                // The options are disabled only while student is selected, so the forced choice
                // cannot be changed for a student.
                boolean selected = employmentTypeStudentRadioButton.isSelected();
                doNotValidateWorkingHours.setEnabled(!selected);
                warnUserIfOverWorkingHours.setEnabled(!selected);
                preventInvoiceIssueIfOverWorkingHours.setEnabled(!selected);
            }
        });

        // Toggling login with iButton enables or disables the code field; the code text itself is
        // kept and saved either way.
        loginWithIButtonCheckbox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                enableOrDisableIButtonSettings();
            }
        });
        // With iButtons disabled globally, the checkbox and code field are hidden, but their
        // values are still loaded, compared and saved.
        final boolean iButtonEnabled = GlobalSettings.getInstance().isIButtonEnabled();
        loginWithIButtonCheckbox.setVisible(iButtonEnabled);
        buttonCodeTextField.setVisible(iButtonEnabled);

        // Operators without CHANGE_USERS_ROLE see the roles but cannot change them. For such
        // operators updateForm also replaces a clone's roles with the waiter roles.
        roleMultiComboBox.setEnabled(User.currentUser().hasPrivilege(Privilege.CHANGE_USERS_ROLE));

        // A ChangeListener on a button fires for rollover, press and enabled changes as well as
        // selection, so this is recomputed often. The result depends only on the current enabled
        // and selected flags, so repeated calls give the same outcome.
        displayInUserListsCheckBox.addChangeListener(new ChangeListener(){

            @Override
            public void stateChanged(ChangeEvent e) {
                final boolean enabledAndSelected = displayInUserListsCheckBox.isEnabled() && displayInUserListsCheckBox.isSelected();
                requirePasswordAtQuickLoginCheckBox.setEnabled(enabledAndSelected);
                // Unticking show button also clears password required, so unticking it in the form
                // drops that flag too.
                if (!displayInUserListsCheckBox.isSelected()) requirePasswordAtQuickLoginCheckBox.setSelected(false);
            }});

        // Validates the tax number when the field loses focus, but only if its text changed since
        // it gained focus, so tabbing through an unchanged field raises no duplicate dialog.
        // Example: focus is gained with "", a number is typed, and focus leaves; the two strings
        // differ, so validateTaxNumber runs on the trimmed text.
        vatIdField.addFocusListener(new FocusAdapter() {
            // Text at the last focus gain. It starts empty, so a focus loss without a prior gain
            // compares against an empty string.
            private String vatIdWhenFocusGained = "";

            @Override
            public void focusGained(FocusEvent e) {
                vatIdWhenFocusGained = vatIdField.getText();
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (!vatIdWhenFocusGained.equals(vatIdField.getText())) {
                    validateTaxNumber(vatIdField.getText().trim());
                }
            }
        });

        // These run last. The first two read useTills and validateWorkingHours, set above.
        // initComponentStateMapper must register the widgets before updateForm or updateData use
        // the mapper.
        handleTillsFields();
        handleWorkingHoursValidationFields();
        initNameFields();
        initComponentStateMapper();
    }

    private void handleTillsFields() {
        // Only show till field when till handling is enabled in OrganizationUnitSettings
        tillOptionsLabel.setVisible(useTills);
        // Hiding only affects display; the radio buttons keep their values, and updateData skips
        // writing the till flag when tills are off.
        tillOptionsPanel.setVisible(useTills);
    }

    private void handleWorkingHoursValidationFields() {
        // Hide working hours validation UI when it is disabled in organization unit settings
        validateWorkingHoursLabel.setVisible(validateWorkingHours);
        validateWorkingHoursPanel.setVisible(validateWorkingHours);
        employmentLabel.setVisible(validateWorkingHours);
        employmentTypeFullTimeRadioButton.setVisible(validateWorkingHours);
        // The part-time panel holds the part-time radio button, its hours field and its label, so
        // hiding the panel hides all three.
        employmentPartTimePanel.setVisible(validateWorkingHours);
        employmentTypeStudentRadioButton.setVisible(validateWorkingHours);
    }

    /**
     * Links the first name, last name and label-on-receipt fields. While autoUpdateFullName is
     * true, each edit of a name rewrites the label as "first last" and, for a new user, suggests a
     * username. Typing into the label directly stops this. Example: names "Ana" and "Novak" give
     * the label "Ana Novak". Changing the label to "Ana N." turns following off, and later
     * focusing the non-empty first name keeps it off because "Ana N." differs.
     */
    private void initNameFields() {
        final MgSimpleDocumentListener firstAndLastNameFieldListener = new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                // updatingFullName brackets the automatic change so the label's listener below
                // ignores it; finally resets the flag even if the username lookup throws.
                if (autoUpdateFullName) {
                    updatingFullName = true;
                    try {
                        // Setting text on the label fires its document listener, which sees
                        // updatingFullName true and leaves autoUpdateFullName alone.
                        labelOnReceiptField.setText(firstNameField.getText() + " " + lastNameField.getText());
                        // suggest a username for new users
                        if (isNewUser) {
                            // Suggests a username only for a new person or a clone; each name edit
                            // runs database lookups through isUsernameTaken.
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

        // Any label change not made by the automatic update counts as a manual edit and stops the
        // label from following the names.
        labelOnReceiptField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
            @Override
            public void documentChanged(DocumentEvent e) {
                if (!updatingFullName) {
                    autoUpdateFullName = false;
                }
            }
        });

        // Focusing either name field decides again whether the label should follow; this is how
        // following can resume after a manual label edit.
        final FocusAdapter firstAndLastNameFieldFocusListener = new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                JTextField textField = (JTextField) e.getSource();
                // An empty focused field counts as a fresh start. Otherwise following resumes only
                // if the label still matches the current names exactly, including the single space
                // between them.
                autoUpdateFullName = textField.getText().isEmpty() ||
                    labelOnReceiptField.getText().equals(firstNameField.getText() + " " + lastNameField.getText());
            }
        };

        firstNameField.addFocusListener(firstAndLastNameFieldFocusListener);
        lastNameField.addFocusListener(firstAndLastNameFieldFocusListener);
    }

    /**
     * Proposes a username from the names, trying up to three candidates. First the lower-cased
     * first name is looked up and, if free, written title-cased. Next comes the title-cased first
     * name plus the upper-cased first letter of the last name. Otherwise the title-cased first
     * name plus the title-cased first two letters of the last name is written without a further
     * lookup. Example: "ANA" and "Novak" look up "ana", then the title case of "ana" followed by
     * "N", and finally write the title case of "ana" followed by the title case of "no".
     */
    private void updateUsernameField(final String firstName, final String lastName) {

        String username = firstName.toLowerCase();
        if (!isUsernameTaken(username)) {
            username = StringUtils.toTitleCase(username);
            userNameTextField.setText(username);
            return;
        }

        // An empty or null last name adds nothing, so this candidate is then just the title-cased
        // first name.
        username = StringUtils.toTitleCase(firstName.toLowerCase()) +
                (StringUtils.isEmptyOrNull(lastName) ? "" : lastName.substring(0, 1).toUpperCase());
        if (!isUsernameTaken(username)) {
            userNameTextField.setText(username);
            return;
        }

        // The suffix needs at least two characters of last name. With one or none it is empty, and
        // this candidate is the title-cased first name alone.
        String lastNameSuffix = !StringUtils.isEmptyOrNull(lastName) && lastName.length() >= 2 ?
            StringUtils.toTitleCase(lastName.substring(0, 2).toLowerCase()) : "" ;
        username = StringUtils.toTitleCase(firstName.toLowerCase()) + lastNameSuffix;
        userNameTextField.setText(username);
    }

    /**
     * A name counts as taken if a user exists under the exact string or under its title-cased
     * form. A candidate is therefore rejected when it matches a stored name in either form.
     */
    private boolean isUsernameTaken(final String username) {
        UserDAO userDao = UserDAO.getInstance(getSession());
        return userDao.findByUsername(username) != null ||
                userDao.findByUsername(StringUtils.toTitleCase(username)) != null;
    }

    private void enableOrDisableIButtonSettings() {
        final boolean enabled = loginWithIButtonCheckbox.isSelected();
        buttonCodeTextField.setEnabled(enabled);
    }

    /**
     * When show all is selected, the minutes are cleared to null, so show all is saved as a null
     * display time; updateForm reads a null time back as show all.
     */
    private void updateDocumentVisibilityComponents() {
        final boolean selected = documentVisibilityHideOlderRadioButton.isSelected();
        documentVisibilityIntegerField.setEnabled(selected);
        minuteLabel.setEnabled(selected);
        if (!selected){
            documentVisibilityIntegerField.setValue(null);
        }
    }

    private void updatePartTimeEmploymentHoursIntegerFieldState() {
        partTimeEmploymentHoursIntegerField.setEnabled(employmentTypePartTimeRadioButton.isSelected());
    }

    /**
     * Loads the widgets from data. With data null it prepares a new user from stored defaults;
     * otherwise it copies the person, its User and its Customer. A clone is shown as the basis for
     * a new person: it gets no partyId, shows password fields instead of the change password
     * button, and gets username suggestions.
     */
    @Override
    protected void updateForm(final boolean clone) {
        // The waiter roles are fetched on every load, in a separate short-lived session, even when
        // the branch below does not use them.
        List<Role> waiterRoles = findWaiterRole();
        newPassword = null;

        // Must be set before handlePasswordFields and handleVatIdField, and before any name
        // change, because the name listener reads it to decide on username suggestions.
        isNewUser = clone || data == null;
        handlePasswordFields(clone);

        // For a new user or a clone the tax number field is cleared and enabled.
        handleVatIdField(isNewUser);

        if (data == null){
            partyId = null;
            roleMultiComboBox.setSelectedRoles(waiterRoles);
            documentVisibilityShowAllRadioButton.setSelected(true);
            // Restores the widget states saved after the last new user was created; this can
            // override the show all choice made just above. The two defaults below are therefore
            // applied only to fields that are still empty.
            componentsStateMapper.updateComponents();

            // set default max discount value
            if (maxDiscountField.getDiscount() == null) {
                maxDiscountField.setDiscount(defaultDiscount);
            }
            if (actionPerformedAfterIssuingDocumentField.getSelectedOption() == null) {
                actionPerformedAfterIssuingDocumentField.setSelectedOption(ActionPerformedAfterIssuingDocument.SHOW_ORDERS);
            }
        } else {
            // A clone keeps the loaded values but gets no partyId, so the tax number duplicate
            // check receives no id for it.
            partyId = clone ? null : data.getId();
            // Turned off while the names are filled in, so loading them neither overwrites the
            // stored label on receipt nor suggests a username; it is turned on again at the end.
            autoUpdateFullName = false;
            firstNameField.setText(data.getFirstName());
            lastNameField.setText(data.getLastName());
            labelOnReceiptField.setText(data.getLabelOnReceipt());
            final User user = data.getUser();
            final Customer customer = data.getCustomer();
            // Without a User role, the login and sales widgets keep whatever they showed before
            // this load.
            if (user != null) {
                userNameTextField.setText(user.getUsername());
                loginWithIButtonCheckbox.setSelected(user.isLoginWithIButtonEnabled());
                buttonCodeTextField.setText(user.getButtonCode());
                displayInUserListsCheckBox.setSelected(user.isDisplayInUserLists());

                // When cloning without the privilege to change user roles,
                // pre-select the waiter role instead of the cloned user's roles.
                if (! User.currentUser().hasPrivilege(Privilege.CHANGE_USERS_ROLE) && clone)
                    roleMultiComboBox.setSelectedRoles(waiterRoles);
                else
                    roleMultiComboBox.setSelectedRoles(user.getRoles());

                actionPerformedAfterIssuingDocumentField.setSelectedOption(user.getActionPerformedAfterIssuingDocument());
                maxDiscountField.setDiscount(user.getMaxDiscount());
                unlimitedDiscountCheckBox.setSelected(user.isUnlimitedDiscount());
                clockInIsRequiredBeforeSaleMgCheckBox.setSelected(user.isClockInRequiredBeforeSale());
                final Integer displayTimeMinutes = user.getDocumentDisplayTimeMinutes();
                // Both radio buttons are set explicitly, then the minutes value last, because the
                // hide-older item listener clears the minutes when that button is deselected.
                // Example: a stored time of 30 selects hide older, enables the field and shows 30;
                // a null time selects show all and leaves the field empty and disabled.
                documentVisibilityShowAllRadioButton.setSelected(displayTimeMinutes == null);
                documentVisibilityHideOlderRadioButton.setSelected(displayTimeMinutes != null);
                documentVisibilityIntegerField.setValue(displayTimeMinutes);
                // The two till radio buttons share a group; the one matching the stored flag ends
                // up selected.
                tillHandlingOnWorktimeRegistrationRadioButton.setSelected(user.isHandleTillOnWorktimeRegistration());
                tillHandlingIndependentlyRadioButton.setSelected(!user.isHandleTillOnWorktimeRegistration());
                requirePasswordAtQuickLoginCheckBox.setSelected(user.isQuickLoginPasswordRequired());
                // Chooses the employment radio buttons, hours and validation option from the
                // stored employment, or defaults when none is stored.
                updateSelectedEmploymentFields(user.getEmployment());
            }
            // A person without a Customer role keeps the previous representation checkbox state;
            // updateData creates the role at save time.
            if (customer != null) {
                receivesRepresentationCheckBox.setSelected(customer.isCanBeIssuedRepresentation());
            }
            // Loaded even when the code field is hidden, so saving writes the stored code back
            // unchanged.
            codeField.setText(data.getCode());
            // From here on, editing a name rewrites the label on receipt until a manual label edit
            // or a focus check switches following off.
            autoUpdateFullName = true;
        }
    }

    /**
     * The tax number may be edited for a new user or clone, when no number is stored, or when the
     * current operator is hardcoded; otherwise an existing number is read-only. data.getVatNumber
     * is reached only when newUser is false, and that implies data is not null, because isNewUser
     * is true whenever data is null.
     */
    private void handleVatIdField(boolean newUser) {
        boolean vatFieldEnabled = newUser || StringUtils.isEmptyOrNull(data.getVatNumber()) || User.currentUser().isHardcoded();
        vatIdField.setEnabled(vatFieldEnabled);
        vatIdField.setText(newUser ? "" : data.getVatNumber());
    }

    /**
     * An existing user gets the change password button; a new user or a clone gets the two
     * password fields and labels instead. Both fields are emptied on every load, so no password
     * from a previously shown person remains.
     */
    private void handlePasswordFields(final boolean clone) {
        changePasswordButton.setVisible(!clone && data != null);
        password1Field.setText("");
        password2Field.setText("");
        password1Field.setVisible(clone || data == null);
        password2Field.setVisible(clone || data == null);
        password1Label.setVisible(clone || data == null);
        password2Label.setVisible(clone || data == null);
    }

    /**
     * With no stored employment or no type, the defaults are full time, no validation and 4 hours.
     * isModified treats the same combination as unchanged for a user without employment.
     */
    private void updateSelectedEmploymentFields(final Employment employment) {
        if (employment == null || employment.getType() == null){
            employmentTypeFullTimeRadioButton.setSelected(true);
            doNotValidateWorkingHours.setSelected(true);
            partTimeEmploymentHoursIntegerField.setValue(4);
            updatePartTimeEmploymentHoursIntegerFieldState();
            return;
        }
        // The radio buttons are set before the hours field state is recomputed, because its
        // enabled state depends on which type ended up selected.
        updateEmploymentTypeButtons(employment);
        updateEmploymentValidationTypeButtons(employment);
        updatePartTimeEmploymentHoursIntegerFieldState();
    }

    /**
     * The three options share a ButtonGroup, so setting the matching one selects it and clears the
     * others.
     */
    private void updateEmploymentValidationTypeButtons(Employment employment) {
        doNotValidateWorkingHours.setSelected(employment.getEmploymentValidationType()
                == Employment.EmploymentValidationType.NONE);
        preventInvoiceIssueIfOverWorkingHours.setSelected(employment.getEmploymentValidationType()
                == Employment.EmploymentValidationType.PREVENT_INVOICE_ISSUE);
        warnUserIfOverWorkingHours.setSelected(employment.getEmploymentValidationType()
                == Employment.EmploymentValidationType.WARN_USER);
    }

    /**
     * The hours are copied from the stored employment for every type, not only part time, and
     * getSelectedEmployment saves the field's value for every type as well.
     */
    private void updateEmploymentTypeButtons(Employment employment) {
        employmentTypePartTimeRadioButton.setSelected(employment.getType() == Employment.EmploymentType.PART_TIME);
        partTimeEmploymentHoursIntegerField.setValue(employment.getWorkingHours());
        employmentTypeFullTimeRadioButton.setSelected(employment.getType() == Employment.EmploymentType.FULL_TIME);
        employmentTypeStudentRadioButton.setSelected(employment.getType() == Employment.EmploymentType.STUDENT);
    }

    /**
     * Returns the roles named "Natakar", read in a session that is closed before returning. The
     * list is the default role selection for new users and for clones made by operators without
     * CHANGE_USERS_ROLE. With an empty list, updateData refuses to save until a role is chosen.
     */
    private List<Role> findWaiterRole() {
        final Session session = HibernateUtils.createSession();
        try {
            final RoleDAO roleDAO = RoleDAO.getInstance(session);
            return roleDAO.findByName("Natakar");
        } finally {
            session.close();
        }
    }

    /**
     * Validates the widgets and saves them into data in this order: required role, label and
     * after-issue action; password checks and creation or update of the Person and User; Customer
     * role; duplicate label, tax number and button code checks; copying of all settings; then one
     * transaction. A check that throws after the names are written leaves those changes on the
     * in-memory objects, but the main transaction starts only at the end. The button code
     * resolution commits earlier, in its own session.
     */
    @Override
    protected void updateData() {

        // Roles are resolved with the same session used for the final save; an empty set stops the
        // save before anything is changed.
        final Set<Role> selectedRoles = getSelectedRoles(session);
        if (selectedRoles.isEmpty()) {
            throw new FieldValidationException(I18n.i18n("UserBasicForm.NoRoleSelected",
                    "Please select at least one role."), roleMultiComboBox);
        }
        if (labelOnReceiptField.getText().trim().isEmpty()) {
            throw new FieldValidationException(I18n.i18n("UserBasicForm.NoLabelOnReceipt",
                    "Please set label that is shown on receipt."), labelOnReceiptField);
        }
        if (actionPerformedAfterIssuingDocumentField.getSelectedOption() == null){
            throw new FieldValidationException(I18n.i18n("UserBasicForm.NoAfterIssueReceiptActionOptionSelected",
                    "After issue receipt action option should be selected."), actionPerformedAfterIssuingDocumentField);
        }

        final String userName = userNameTextField.getText().trim();
        // An empty button code is stored as null rather than as an empty string.
        final String buttonCode = (buttonCodeTextField.getText().length() == 0)? null : buttonCodeTextField.getText();
        User user;

        // Local flag, true only when no person existed yet. Unlike the field with the same name it
        // is false for a clone, and it alone decides whether widget states are saved as defaults
        // at the end.
        boolean isNewUser = false;
        if (data == null) {
            isNewUser = true;
            if (isPasswordFieldEmpty()) {
                // An empty password on a new person asks for confirmation with YES preselected:
                // YES aborts the save so a password can be entered, and NO continues with an empty
                // password.
                final MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
                    this,
                    I18n.i18n("UserSimpleForm.PasswordEmptyWarningDialog.Message",
                        "You didn't set password to new user. Do you want to return and set password?"),
                    I18n.i18n("UserSimpleForm.PasswordEmptyWarningDialog.Title", "Empty password"),
                    MgOptionPane.OptionType.YES_NO_OPTION,
                    MgOptionPane.MessageType.WARNING_MESSAGE,
                    MgOptionPaneAnswer.YES);
                if (answer == MgOptionPaneAnswer.YES) {
                    throw new AbortActionException();
                }
            }

            // Two empty fields count as matching, so this passes after the user chose to continue
            // without a password.
            if (!isPasswordRetypedCorrectly()){
                throw new UserException(si.quasara.blagajna.common.I18n.i18n("ChangePasswordForm.RetypeMismatch", "Typed and retyped passwords do not match"));
            }

            // The new Person gets Gender.NOTSPECIFIED; addUserRole builds its User from the first
            // password field and attaches it.
            data = new Person(firstNameField.getText(), lastNameField.getText(),
                    Gender.NOTSPECIFIED);
            user = addUserRole(userName);
        } else {
            // For a clone the password fields are visible and must match; for an existing user
            // they are hidden and emptied by updateForm, so they are not checked.
            if (this.isNewUser && !isPasswordRetypedCorrectly()){
                throw new UserException(si.quasara.blagajna.common.I18n.i18n("ChangePasswordForm.RetypeMismatch", "Typed and retyped passwords do not match"));
            }
            data.setFirstName(firstNameField.getText());
            data.setLastName(lastNameField.getText());

            user = data.getUser();
            // A stored person without a User role gets one here; outside a clone its password
            // comes from the hidden, emptied password field.
            if (user == null){
                user = addUserRole(userName);
            }
            user.setUsername(userName);
            // A password from the change dialog wins; otherwise a clone takes a non-empty typed
            // password. Example: a clone with both fields empty and no dialog password leaves the
            // user's current password untouched.
            if (newPassword != null){
                user.setPassword(newPassword);
            } else if (this.isNewUser && !isPasswordFieldEmpty()) {
                user.setPassword(new String(password1Field.getPassword()));
            }
        }
        // Each saved person ends with a Customer role, created when missing, and its
        // representation flag follows the checkbox.
        if (data.getCustomer() == null) {
            addCustomerRole();
        }
        data.getCustomer().setCanBeIssuedRepresentation(receivesRepresentationCheckBox.isSelected());
        // Password login is switched on for each user saved from this form.
        user.setLoginWithPasswordEnabled(true);

        final String labelOnReceipt = labelOnReceiptField.getText().trim();
        if (labelOnReceipt.isEmpty()) {
            throw new FieldValidationException(I18n.i18n("UserSimpleForm.LabelForReceiptEmpty",
                    "Please enter label for receipt."), labelOnReceiptField);
        }

        // Runs after the emptiness check above, so the lookup is not run with an empty label.
        checkForDuplicatedLabelOnReceipt(labelOnReceipt);
        data.setLabelOnReceipt(labelOnReceipt);

        // The tax number is validated again here, so a save also covers changes the focus listener
        // did not check; a ticked foreign operator box skips validation entirely.
        final String vatId = vatIdField.getText().trim();
        validateTaxNumber(vatId);
        data.setVatNumber(vatId);

        // Resolved before the new code is assigned; if another user holds the same code, this may
        // clear it on that user or stop the save.
        checkAndResolveDuplicatedButtonCode(user, buttonCode);
        CollectionUtils.updateCollection(selectedRoles, user.getRoles());
        user.setButtonCode(buttonCode);
        user.setLoginWithIButtonEnabled(loginWithIButtonCheckbox.isSelected());
        user.setQuickLoginPasswordRequired(requirePasswordAtQuickLoginCheckBox.isSelected());
        user.setDisplayInUserLists(displayInUserListsCheckBox.isSelected());
        user.setMaxDiscount(maxDiscountField.getDiscount());
        user.setUnlimitedDiscount(unlimitedDiscountCheckBox.isSelected());
        user.setClockInRequiredBeforeSale(clockInIsRequiredBeforeSaleMgCheckBox.isSelected());
        user.setActionPerformedAfterIssuingDocument((ActionPerformedAfterIssuingDocument) actionPerformedAfterIssuingDocumentField.getSelectedOption());
        // Null when show all is selected, since the radio listener clears the minutes.
        user.setDocumentDisplayTimeMinutes(documentVisibilityIntegerField.getValue());
        // Reads the plugin setting again rather than the protelPluginEnabled field, and passes the
        // code together with the current username text.
        if (ExternalInvoicingPluginFactory.isProtelPluginEnabled()) {
            ProtelValidator.getAndValidateUserCode(codeField.getText(), userNameTextField.getText());
        }
        data.setCode(codeField.getText());
        // Till and employment settings are written only when the feature is on; otherwise the
        // stored values stay as they were.
        if (useTills) user.setHandleTillOnWorktimeRegistration(tillHandlingOnWorktimeRegistrationRadioButton.isSelected());
        if (validateWorkingHours) user.setEmployment(getSelectedEmployment());
        // The party name is always "first last" with one space, independent of the label on
        // receipt.
        data.setName(firstNameField.getText() + " " + lastNameField.getText());
        // data.save runs inside a single transaction on the inherited session, committed right
        // after.
        final Transaction tx = session.beginTransaction();
        data.save(session);
        tx.commit();
        // Only a brand-new person stores the current widget states as defaults, which updateForm
        // restores for the next new user; clones and edits leave the defaults alone.
        if (isNewUser) {
            componentsStateMapper.updateState();
            componentStatesContainer.save();
        }
    }

    /**
     * Creates the Customer role for data with the current representation flag and attaches it;
     * updateData then sets the same flag again on the Customer found through data.
     */
    private void addCustomerRole() {
        Customer customer = new Customer(data);
        customer.setCanBeIssuedRepresentation(receivesRepresentationCheckBox.isSelected());
        data.addRole(customer);
    }

    /**
     * Converts the char array to a String and treats an empty result as no password.
     */
    private boolean isPasswordFieldEmpty() {
        String password = new String(password1Field.getPassword());
        return StringUtils.isEmptyOrNull(password);
    }

    /**
     * Rejects a label already used by another person. Saving is allowed with no match, or with one
     * match whose id equals data's id. Two or more matches always fail, even if one is this
     * person. If data's id is null, equals returns false and any single match fails. Example: "Ana
     * N." found once, on the edited person, passes; found on someone else, it fails and the
     * message names that person.
     */
    private void checkForDuplicatedLabelOnReceipt(String labelOnReceipt) {
        final List<Person> persons = PartyDAO.getInstance(session).findByLabelOnReceipt(labelOnReceipt);
        if (persons.size() > 1 || (persons.size() == 1 && !persons.get(0).getId().equals(data.getId()))){
            final Person person = persons.get(0);
            throw new FieldValidationException(I18n.i18n("UserSimpleForm.DuplicateLabelOnReceipt",
                    "This label for receipt is already used on user {0}.",
                    person.getFirstName() + " " + person.getLastName()), labelOnReceiptField);
        }
    }

    /**
     * Registers the widgets whose values a new user inherits from the last one created, each under
     * a typed key, with state kept under the "UserSimpleForm" prefix and the "EditForm" name.
     * Widgets not listed here, such as names, tax number, username, roles and login fields, are
     * not restored by the mapper.
     */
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
        // The after-issue action is stored as a constant of ActionPerformedAfterIssuingDocument.
        componentsStateMapper.addComponent(new EnumComponentKey("actionPerformedAfterIssuingDocumentField",
                ActionPerformedAfterIssuingDocument.class), actionPerformedAfterIssuingDocumentField);
        componentsStateMapper.addComponent(new BooleanComponentKey("tillHandlingIndependentlyRadioButton"), tillHandlingIndependentlyRadioButton);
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

    /**
     * Creates the User from the given username and the first password field's text, linked to
     * data, and adds it to data as a role.
     */
    @NotNull
    private User addUserRole(String userName) {
        User user = new User(userName, new String(password1Field.getPassword()), true, null, data);
        data.addRole(user);
        return user;
    }

    /**
     * Builds a fresh Employment from the radio buttons and the hours field. isModified compares it
     * with the stored one, so Employment equality decides whether a change is seen.
     */
    private Employment getSelectedEmployment() {
        Employment employment = new Employment(getSelectedEmploymentType());
        employment.setWorkingHours(partTimeEmploymentHoursIntegerField.getValue());
        employment.setEmploymentValidationType(getSelectedEmploymentValidationType());
        return employment;
    }

    /**
     * Validates a tax number for the country in use: Slovenia under Slovenian fiscalisation,
     * otherwise the country of the default party's main address. The validator checks the number,
     * then looks for duplicates and may show a dialog. A ValidationException is rethrown as a
     * FieldValidationException tied to the tax number field. A ticked foreign operator box skips
     * both checks.
     */
    private void validateTaxNumber(String vatId) {
        if (foreignOperatorCheckBox.isSelected()){
            return;
        }

        boolean slovenianFiscalisation = GlobalSettings.getInstance().isSlovenianFiscalisation();
        Country country = slovenianFiscalisation ? Country.SLOVENIA :
                Party.defaultParty().getGeographicAddress(GeographicAddressType.MAIN).getCountry();

        try {
            final TaxNumberValidator validator = TaxNumberValidatorFactory.getValidator(country);

            validator.validate(vatId);
            // The duplicate check reads the field again instead of using vatId; both callers pass
            // the same trimmed field text, so the two agree.
            validator.checkDuplicatesAndShowDialog(vatIdField.getText().trim(), partyId);
        } catch (ValidationException e) {
            throw new FieldValidationException(e.getLocalizedMessage(), vatIdField);
        }
    }

    /**
     * The three buttons share a ButtonGroup, so at most one matches. With none selected this
     * throws IllegalStateException, which neither updateData nor isModified catches.
     */
    private Employment.EmploymentType getSelectedEmploymentType() {
        if (employmentTypeFullTimeRadioButton.isSelected()) return Employment.EmploymentType.FULL_TIME;
        if (employmentTypePartTimeRadioButton.isSelected()) return Employment.EmploymentType.PART_TIME;
        if (employmentTypeStudentRadioButton.isSelected()) return Employment.EmploymentType.STUDENT;
        throw new IllegalStateException("This should not happen");
    }

    /**
     * Same pattern for the validation options, which share their own ButtonGroup.
     */
    private Employment.EmploymentValidationType getSelectedEmploymentValidationType() {
        if (doNotValidateWorkingHours.isSelected()) return Employment.EmploymentValidationType.NONE;
        if (preventInvoiceIssueIfOverWorkingHours.isSelected()) return Employment.EmploymentValidationType.PREVENT_INVOICE_ISSUE;
        if (warnUserIfOverWorkingHours.isSelected()) return Employment.EmploymentValidationType.WARN_USER;
        throw new IllegalStateException("This should not happen");
    }

    /**
     * Makes sure no other user keeps the button code being saved, using its own session and
     * transaction. A match that is a deleted user is cleared without asking. For any other user
     * the operator is asked: YES clears the code on that user and commits at once, while NO throws
     * UserException and stops the save. The commit happens before the main save, so it stays even
     * if a later step of updateData fails.
     */
    private void checkAndResolveDuplicatedButtonCode(User currentUser, String buttonCode) {
        final Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            final User user = UserDAO.getInstance(session).findByButtonCode(buttonCode, true);
            // The edited user holding its own code is not a conflict; this depends on User.equals,
            // since the two objects come from different sessions.
            if (user != null && !user.equals(currentUser)){
                boolean shouldDelete = user.isDeleted() || MgOptionPane.showConfirmDialog(this,
                    si.quasara.blagajna.common.I18n.i18n("UserBasicsForm.DuplicatedIButtonCode",
                        "This iButton code is alredy associated with user: {0}.\nShould I delete the code on this user?",
                                user),
                    si.quasara.blagajna.common.I18n.i18n("UserBasicsForm.DuplicatedIButtonCodeTitle",
                        "Duplicated iButton code"), MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.QUESTION_MESSAGE) == MgOptionPaneAnswer.YES;
                if (shouldDelete){
                    user.setButtonCode(null);
                    user.save(session);
                    tx.commit();
                } else {
                    throw new UserException(si.quasara.blagajna.common.I18n.i18n("UserBasicsForm.DuplicateButtonCodeException",
                        "You cannot save this user with duplicated iButton code"));
                }
            }
        } finally {
            session.close();
        }
    }


    /**
     * Copies the combo's selection into a new HashSet; isModified passes the widget's session,
     * updateData the inherited one.
     */
    public Set<Role> getSelectedRoles(Session session) {
        return new HashSet<Role>(roleMultiComboBox.getSelectedRoles(session));
    }

    /**
     * Registers the device listeners once the form becomes displayable, and removeNotify removes
     * them again. iButton and card events therefore reach the form only while it is in a
     * displayable component tree.
     */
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

    /**
     * For a new user, reports a change when any field was entered or any option differs from the
     * starting values, such as the default discount and SHOW_ORDERS. For an existing person,
     * compares each widget with the stored Person, User and Customer. A person without a User
     * always counts as modified, and so does a ValidationException thrown while reading the
     * widgets.
     */
    @Override
    public boolean isModified() {
        if (data == null) {
            return firstNameField.isEntered() ||
                    lastNameField.isEntered() ||
                    labelOnReceiptField.isEntered() ||
                    userNameTextField.isEntered() ||
                    loginWithIButtonCheckbox.isEntered() ||
                    buttonCodeTextField.isEntered() ||
                    !maxDiscountField.getDiscount().equals(defaultDiscount) ||
                    unlimitedDiscountCheckBox.isSelected() ||
                    clockInIsRequiredBeforeSaleMgCheckBox.isSelected() ||
                    documentVisibilityIntegerField.isEntered() ||
                    actionPerformedAfterIssuingDocumentField.getSelectedOption() != ActionPerformedAfterIssuingDocument.SHOW_ORDERS ||
                    (useTills && tillHandlingOnWorktimeRegistrationRadioButton.isSelected()) ||
                    (validateWorkingHours && warnUserIfOverWorkingHours.isSelected()) ||
                    (validateWorkingHours && preventInvoiceIssueIfOverWorkingHours.isSelected()) ||
                    (validateWorkingHours && employmentTypePartTimeRadioButton.isSelected()) ||
                    (validateWorkingHours && employmentTypeStudentRadioButton.isSelected()) ||
                    newPassword != null;
        }
        try{
            final User user = data.getUser();
            if (user == null) {
                return true;
            }
            final Customer customer = data.getCustomer();
            // Null tax number and code are compared as empty strings, and the tax number text is
            // trimmed first, so an untouched blank field is no change. Employment is compared only
            // when working-hours validation is on. Without stored employment, anything other than
            // full time with no validation is a change, matching the defaults
            // updateSelectedEmploymentFields shows. Otherwise a freshly built Employment is
            // compared with the stored one.
            return  ObjectUtils.isDifferent(firstNameField.getText(), data.getFirstName()) ||
                    ObjectUtils.isDifferent(vatIdField.getText().trim(), StringUtils.emptyIfNull(data.getVatNumber())) ||
                    ObjectUtils.isDifferent(codeField.getText(), StringUtils.emptyIfNull(data.getCode())) ||
                    receivesRepresentationCheckBox.isSelected() != (customer != null && customer.isCanBeIssuedRepresentation()) ||
                    ObjectUtils.isDifferent(user.isDisplayInUserLists(), displayInUserListsCheckBox.isSelected()) ||
                    ObjectUtils.isDifferent(user.isQuickLoginPasswordRequired(), requirePasswordAtQuickLoginCheckBox.isSelected()) ||
                    ObjectUtils.isDifferent(lastNameField.getText(), data.getLastName()) ||
                    ObjectUtils.isDifferent(labelOnReceiptField.getText(), data.getLabelOnReceipt()) ||
                    ObjectUtils.isDifferent(userNameTextField.getText(), user.getUsername()) ||
                    ObjectUtils.isDifferent(user.isLoginWithIButtonEnabled(), loginWithIButtonCheckbox.isSelected()) ||
                    ObjectUtils.isDifferent(user.getButtonCode(), buttonCodeTextField.getText()) ||
                    ObjectUtils.isDifferent(user.getRoles(), getSelectedRoles(MgWidgetUtils.getSession(this))) ||
                    ObjectUtils.isDifferent(maxDiscountField.getDiscount(), user.getMaxDiscount()) ||
                    ObjectUtils.isDifferent(user.isUnlimitedDiscount(), unlimitedDiscountCheckBox.isSelected()) ||
                    ObjectUtils.isDifferent(user.isClockInRequiredBeforeSale(), clockInIsRequiredBeforeSaleMgCheckBox.isSelected()) ||
                    ObjectUtils.isDifferent(documentVisibilityIntegerField.getValue(), user.getDocumentDisplayTimeMinutes()) ||
                    ObjectUtils.isDifferent(actionPerformedAfterIssuingDocumentField.getSelectedOption(), user.getActionPerformedAfterIssuingDocument()) ||
                    ObjectUtils.isDifferent(tillHandlingOnWorktimeRegistrationRadioButton.isSelected(), user.isHandleTillOnWorktimeRegistration()) ||
                    (validateWorkingHours && (user.getEmployment() == null
                            ? !employmentTypeFullTimeRadioButton.isSelected() || !doNotValidateWorkingHours.isSelected()
                            : ObjectUtils.isDifferent(getSelectedEmployment(), user.getEmployment()))) ||
                    newPassword != null;
        } catch (ValidationException ex) {
            return true;
        }
    }

    /**
     * Compares the two password fields as strings; two empty fields count as correctly retyped.
     */
    public boolean isPasswordRetypedCorrectly(){
        return !StringUtils.stringsDiffer(new String(password1Field.getPassword()),
                new String(password2Field.getPassword()));
    }

    /**
     * The whole name goes into the first name field; the last name is left unchanged.
     */
    @Override
    public void setPartyName(String name) {
        firstNameField.setText(name);
    }

    @Override
    public void setFields(String organizationName, String organizationVatId, GeographicAddress geographicAddress) {
        throw new RuntimeException("not implemented");
    }

    /**
     * Builds the layout with the uiDesigner GridLayoutManager. mainPanel has three columns: the
     * identity and login fields on the left (panel4), a vertical separator in the middle (panel3),
     * and the sales and work options on the right (panel1 inside optionsPanel). Each visible text
     * also gets a key through setZz_i18n. Every widget field used elsewhere is assigned here, so
     * this must run before any other code touches them.
     */
    private void $$$setupUI$$$()
    {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(1, 3, new java.awt.Insets(0, 0, 0, 0), -1, -1));
        optionsPanel = new JPanel();
        optionsPanel.setLayout(new BorderLayout(0, 0));
        // The options column goes into grid column 2; the separator and the left panel are added
        // later into columns 1 and 0.
        mainPanel.add(optionsPanel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        // Ten rows: document visibility, after-issue action, representation, till handling, work
        // log, three employment rows, working-hours validation and a bottom spacer. Widgets are
        // created in a different order than their rows.
        panel1.setLayout(new GridLayoutManager(10, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1));
        // Placed WEST in a BorderLayout, so the options keep their preferred width and stay on the
        // left of optionsPanel.
        optionsPanel.add(panel1, BorderLayout.WEST);
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Document visibility in POS:");
        mgLabel1.setZz_i18n("User.UserBasicsForm.DocumentVisibilityInPosLabel");
        panel1.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(3, 3, new java.awt.Insets(0, 0, 0, 0), -1, -1));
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
        // The caution note keeps the label's own font name and style at size 9, smaller than the
        // surrounding text.
        mgLabel2.setFont(new Font(mgLabel2.getFont().getName(), mgLabel2.getFont().getStyle(), 9));
        mgLabel2.setText("(Caution: user's privileges still apply, this setting does not override them)");
        // Vertical alignment 1 is SwingConstants.TOP.
        mgLabel2.setVerticalAlignment(1);
        mgLabel2.setZz_i18n("User.UserBasicsForm.DocumentVisibilityNoteLabel");
        // Spans all three columns of panel2, below the two radio buttons and the minutes field.
        panel2.add(mgLabel2, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Work log:");
        mgLabel3.setZz_i18n("User.UserBasicsForm.WorkLogLabelLabel");
        panel1.add(mgLabel3, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        clockInIsRequiredBeforeSaleMgCheckBox = new MgCheckBox();
        clockInIsRequiredBeforeSaleMgCheckBox.setText("Must clock in before sale");
        clockInIsRequiredBeforeSaleMgCheckBox.setZz_i18n("UserBasicsForm.MustClockInBeforeSaleCheckBox");
        panel1.add(clockInIsRequiredBeforeSaleMgCheckBox, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        employmentTypeFullTimeRadioButton = new MgRadioButton();
        employmentTypeFullTimeRadioButton.setSelectedDefault(true);
        employmentTypeFullTimeRadioButton.setText("Full time");
        employmentTypeFullTimeRadioButton.setZz_i18n("User.UserBasicsForm.EmploymentType.FullTime");
        panel1.add(employmentTypeFullTimeRadioButton, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        employmentTypeStudentRadioButton = new MgRadioButton();
        employmentTypeStudentRadioButton.setText("Student");
        employmentTypeStudentRadioButton.setZz_i18n("User.UserBasicsForm.EmploymentType.Student");
        panel1.add(employmentTypeStudentRadioButton, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        employmentLabel = new MgLabel();
        employmentLabel.setText("Employment:");
        employmentLabel.setZz_i18n("User.UserBasicsForm.EmploymentTypeLabel");
        panel1.add(employmentLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        employmentPartTimePanel = new JPanel();
        employmentPartTimePanel.setLayout(new GridLayoutManager(1, 3, new java.awt.Insets(0, 0, 0, 0), -1, -1));
        panel1.add(employmentPartTimePanel, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        employmentTypePartTimeRadioButton = new MgRadioButton();
        employmentTypePartTimeRadioButton.setActionCommand("PartTime za:");
        employmentTypePartTimeRadioButton.setText("Part time");
        employmentTypePartTimeRadioButton.setZz_i18n("User.UserBasicsForm.EmploymentType.PartTime");
        employmentPartTimePanel.add(employmentTypePartTimeRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        partTimeEmploymentHoursIntegerField = new MgIntegerField();
        partTimeEmploymentHoursIntegerField.setColumns(5);
        // Initial text "4" matches the default of 4 hours set in the constructor.
        partTimeEmploymentHoursIntegerField.setText("4");
        employmentPartTimePanel.add(partTimeEmploymentHoursIntegerField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        partTimeHoursLabel = new MgLabel();
        partTimeHoursLabel.setText("hours");
        partTimeHoursLabel.setZz_i18n("User.UserBasicsForm.EmploymentType.PartTimeHoursLabel");
        employmentPartTimePanel.add(partTimeHoursLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        validateWorkingHoursPanel = new JPanel();
        validateWorkingHoursPanel.setLayout(new GridLayoutManager(3, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1));
        panel1.add(validateWorkingHoursPanel, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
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
        panel1.add(validateWorkingHoursLabel, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Action after issuing document:");
        mgLabel4.setZz_i18n("User.UserBasicsForm.ActionPerformedAfterIssuingDocumentFieldLabel");
        panel1.add(mgLabel4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        actionPerformedAfterIssuingDocumentField = new JSelectField();
        actionPerformedAfterIssuingDocumentField.setVerticalLayout(true);
        panel1.add(actionPerformedAfterIssuingDocumentField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        // A spacer that wants to grow in the last row takes up extra height, keeping the option
        // rows packed at the top.
        panel1.add(spacer1, new GridConstraints(9, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        tillOptionsPanel = new JPanel();
        tillOptionsPanel.setLayout(new GridLayoutManager(2, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1));
        panel1.add(tillOptionsPanel, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        tillHandlingOnWorktimeRegistrationRadioButton = new MgRadioButton();
        tillHandlingOnWorktimeRegistrationRadioButton.setText("On worktime start and end");
        tillHandlingOnWorktimeRegistrationRadioButton.setZz_i18n("User.UserBasicsForm.TillHandlingOnRegistrationLabel");
        tillOptionsPanel.add(tillHandlingOnWorktimeRegistrationRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        tillHandlingIndependentlyRadioButton = new MgRadioButton();
        tillHandlingIndependentlyRadioButton.setSelected(true);
        tillHandlingIndependentlyRadioButton.setText("Independently of wortime registration");
        tillHandlingIndependentlyRadioButton.setToolTipText("");
        tillHandlingIndependentlyRadioButton.setZz_i18n("User.UserBasicsForm.IndependentTillHandlingLabel");
        tillOptionsPanel.add(tillHandlingIndependentlyRadioButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        tillOptionsLabel = new MgLabel();
        tillOptionsLabel.setText("Acquire/return a till:");
        tillOptionsLabel.setZz_i18n("User.UserBasicsForm.TillHandlingLabel");
        panel1.add(tillOptionsLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        representationLabel = new MgLabel();
        representationLabel.setText("Representation:");
        representationLabel.setZz_i18n("UserSimpleForm.RepresentationLabel");
        panel1.add(representationLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        receivesRepresentationCheckBox = new MgCheckBox();
        receivesRepresentationCheckBox.setText("Can receive representation");
        receivesRepresentationCheckBox.setZz_i18n("UserSimpleForm.ReceivesRepresentationCheckBox");
        panel1.add(receivesRepresentationCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JVerticalSeparator jVerticalSeparator1 = new JVerticalSeparator();
        panel3.add(jVerticalSeparator1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel4 = new JPanel();
        // Fourteen rows: first name, last name, tax number, foreign operator, label on receipt,
        // username, code, roles, login and passwords, quick login, iButton, separator, max
        // discount and a bottom spacer.
        panel4.setLayout(new GridLayoutManager(14, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel5 = new MgLabel();
        mgLabel5.setText("First name:");
        mgLabel5.setZz_i18n("Party.PersonBasicsForm.FirstNameLabel");
        panel4.add(mgLabel5, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        firstNameField = new MgTextField();
        firstNameField.setBoundProperty("firstName");
        firstNameField.setColumns(7);
        firstNameField.setRequired(true);
        panel4.add(firstNameField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel6 = new MgLabel();
        mgLabel6.setText("Last name:");
        mgLabel6.setZz_i18n("Party.PersonBasicsForm.LastNameLabel");
        panel4.add(mgLabel6, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        lastNameField = new MgTextField();
        lastNameField.setBoundProperty("lastName");
        lastNameField.setColumns(7);
        panel4.add(lastNameField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        taxNumberLabel = new MgLabel();
        taxNumberLabel.setText("Person TAX ID:");
        taxNumberLabel.setZz_i18n("PartyBasicsForm.PersonTaxNumberLabel");
        panel4.add(taxNumberLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        vatIdField = new MgTextField();
        vatIdField.setColumns(5);
        // Only a starting state; handleVatIdField sets the enabled state again on every load.
        vatIdField.setEnabled(true);
        vatIdField.setRequired(false);
        vatIdField.setUpperCase(true);
        panel4.add(vatIdField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        foreignOperatorCheckBox = new MgCheckBox();
        foreignOperatorCheckBox.setText("Foreign operator");
        foreignOperatorCheckBox.setZz_i18n("Party.OrganizationBasicsForm.ForeignOperatorCheckBox");
        panel4.add(foreignOperatorCheckBox, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        labelOnReceiptField = new MgTextField();
        labelOnReceiptField.setBoundProperty("labelOnReceipt");
        labelOnReceiptField.setColumns(7);
        panel4.add(labelOnReceiptField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel7 = new MgLabel();
        mgLabel7.setText("Label on receipt:");
        mgLabel7.setZz_i18n("UserSimpleForm.LabelOnReceiptLabel");
        panel4.add(mgLabel7, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        userNameTextField = new MgTextField();
        userNameTextField.setBoundProperty("username");
        userNameTextField.setEditable(true);
        userNameTextField.setRequired(true);
        userNameTextField.setUpperCase(false);
        panel4.add(userNameTextField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel8 = new MgLabel();
        mgLabel8.setText("Username:");
        mgLabel8.setZz_i18n("User.UserBasicsForm.UsernameLabel");
        panel4.add(mgLabel8, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel9 = new MgLabel();
        mgLabel9.setText("Roles:");
        mgLabel9.setZz_i18n("User.UserBasicsForm.RolesLabel");
        panel4.add(mgLabel9, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        roleMultiComboBox = new RoleMultiComboBox();
        roleMultiComboBox.setReturnEmptyCollectionWhenAllItemsSelected(false);
        panel4.add(roleMultiComboBox, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(1, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1));
        panel4.add(panel5, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_NORTH, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        loginWithIButtonCheckbox = new MgCheckBox();
        loginWithIButtonCheckbox.setText("With iButton:");
        loginWithIButtonCheckbox.setZz_i18n("User.UserBasicsForm.LoginWithIButtonCheckbox");
        panel5.add(loginWithIButtonCheckbox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        buttonCodeTextField = new MgTextField();
        buttonCodeTextField.setUpperCase(true);
        // Preferred width of 150 pixels; -1 leaves the height to the component. The two password
        // fields use the same size.
        panel5.add(buttonCodeTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new java.awt.Dimension(150, -1), null, 0, false));
        final JSeparator separator1 = new JSeparator();
        panel4.add(separator1, new GridConstraints(11, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel10 = new MgLabel();
        mgLabel10.setText("Max discount:");
        mgLabel10.setZz_i18n("UserBasicsForm.MaxDiscountLabel");
        panel4.add(mgLabel10, new GridConstraints(12, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(1, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1));
        panel4.add(panel6, new GridConstraints(12, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        maxDiscountField = new JDiscountField();
        panel6.add(maxDiscountField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        unlimitedDiscountCheckBox = new MgCheckBox();
        unlimitedDiscountCheckBox.setText("Can give unlimited discount");
        unlimitedDiscountCheckBox.setToolTipText("This setting overrides all other discount settings including max. discount on product type.");
        unlimitedDiscountCheckBox.setZz_i18n("UserBasicsForm.UnlimitedDiscountLabel");
        panel6.add(unlimitedDiscountCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        // Same role as the spacer in the options column: extra height goes here, not into the
        // field rows.
        panel4.add(spacer2, new GridConstraints(13, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new GridLayoutManager(2, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1));
        panel4.add(panel7, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        quickLoginLabel = new MgLabel();
        quickLoginLabel.setText("Quick login:");
        quickLoginLabel.setZz_i18n("User.UserBasicsForm.QuickLoginLabel");
        panel7.add(quickLoginLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2, false));
        displayInUserListsCheckBox = new MgCheckBox();
        displayInUserListsCheckBox.setMargin(new java.awt.Insets(2, 0, 2, 3));
        displayInUserListsCheckBox.setText("Show button");
        displayInUserListsCheckBox.setZz_i18n("User.UserBasicsForm.DisplayInUserListsCheckbox");
        panel7.add(displayInUserListsCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        requirePasswordAtQuickLoginCheckBox = new MgCheckBox();
        requirePasswordAtQuickLoginCheckBox.setMargin(new java.awt.Insets(2, 0, 2, 3));
        requirePasswordAtQuickLoginCheckBox.setText("Password required");
        requirePasswordAtQuickLoginCheckBox.setZz_i18n("User.UserBasicsForm.PasswordRequiredAtQuickLoginCheckbox");
        panel7.add(requirePasswordAtQuickLoginCheckBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel8 = new JPanel();
        panel8.setLayout(new GridLayoutManager(3, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1));
        panel4.add(panel8, new GridConstraints(8, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        changePasswordButton = new MgButton();
        // This action command is what the constructor's listener checks before opening the
        // password dialog.
        changePasswordButton.setActionCommand("ChangePassword");
        changePasswordButton.setText("Change Password");
        changePasswordButton.setZz_i18n("User.UserBasicsForm.ChangePasswordButton");
        panel8.add(changePasswordButton, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        password1Label = new MgLabel();
        password1Label.setText("Password");
        password1Label.setZz_i18n("UserSimpleForm.PasswordLabel");
        panel8.add(password1Label, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        password1Field = new MgPasswordField();
        panel8.add(password1Field, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new java.awt.Dimension(150, -1), null, 0, false));
        password2Label = new MgLabel();
        password2Label.setText("Retype Password");
        password2Label.setZz_i18n("SettingsSubForm.RetypedPasswordLabel");
        panel8.add(password2Label, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        password2Field = new MgPasswordField();
        panel8.add(password2Field, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new java.awt.Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel11 = new MgLabel();
        mgLabel11.setText("Login:");
        mgLabel11.setZz_i18n("User.UserBasicsForm.LoginLabel");
        panel4.add(mgLabel11, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        codeLabel = new MgLabel();
        codeLabel.setText("Code:");
        codeLabel.setZz_i18n("User.UserBasicsForm.CodeLabel");
        panel4.add(codeLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        codeField = new MgTextField();
        codeField.setBoundProperty("code");
        codeField.setColumns(5);
        codeField.setEnabled(true);
        codeField.setRequired(false);
        panel4.add(codeField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // setLabelFor links each label to its field for keyboard mnemonics and accessibility.
        mgLabel5.setLabelFor(firstNameField);
        mgLabel6.setLabelFor(lastNameField);
        taxNumberLabel.setLabelFor(vatIdField);
        mgLabel7.setLabelFor(labelOnReceiptField);
        mgLabel8.setLabelFor(userNameTextField);
        mgLabel9.setLabelFor(roleMultiComboBox);
        password1Label.setLabelFor(password1Field);
        password2Label.setLabelFor(password2Field);
        codeLabel.setLabelFor(codeField);
        // Four button groups make the radio buttons mutually exclusive: till handling,
        // working-hours validation, employment type and document visibility. Code elsewhere that
        // selects one option to clear the others depends on these groups.
        ButtonGroup buttonGroup;
        buttonGroup = new ButtonGroup();
        buttonGroup.add(tillHandlingIndependentlyRadioButton);
        buttonGroup.add(tillHandlingIndependentlyRadioButton);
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
    }

    /** @noinspection ALL */
    public JComponent $$$getRootComponent$$$() { return mainPanel; }

}
