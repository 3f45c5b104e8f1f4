/*
 * Provides a Swing panel for editing a user's basic account settings: username, validity period,
 * roles, password and iButton login, quick-login options, organization units and language. The
 * constructor builds the widget grid, then wires listeners that enable, disable or clear dependent
 * widgets. While the panel is in a window it also listens to the iButton and card readers and
 * copies a scanned code into the button-code field. The caller loads a User with updateForm, asks
 * isModified, and writes the widgets back with updateData. A password picked in the
 * change-password dialog is held in newPassword until updateData applies it.
 */
package si.quasara.blagajna.user.gui.user;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.OrganizationUnitMultiComboBox;
import si.quasara.blagajna.common.gui.RoleMultiComboBox;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.IButtonRemovalAction;
import si.quasara.blagajna.device.cardreader.CardReader;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.device.ibutton.IButtonEvent;
import si.quasara.blagajna.device.ibutton.IButtonListener;
import si.quasara.blagajna.device.ibutton.IButtonReader;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.date.JDateIntervalTimeHideableChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

/**
 * Every widget field is created in $$$setupUI$$$, so a widget must not be used before that call in
 * the constructor.
 */
public class UserBasicsForm extends JPanel {

  private JPanel mainPanel;
  private MgTextField userNameTextField;
  private MgCheckBox displayInUserListsCheckBox;
  private MgTextField buttonCodeTextField;
  private MgButton changePasswordButton;
  private MgCheckBox requirePasswordAtQuickLoginCheckBox;
  private JDateIntervalTimeHideableChooser dateIntervalChooser;
  private OrganizationUnitMultiComboBox orgUnitMultiComboBox;
  private MgCheckBox loginWithPasswordCheckbox;
  private MgCheckBox loginWithIButtonCheckbox;
  private JSelectField iButtonRemovalActionField;
  private MgComboBox localeComboBox;
  private MgLabel defaultOrganizationUnitLabel;
  private MgLabel quickLoginLabel;
  private MgLabel removalActionLabel;
  private RoleMultiComboBox roleMultiComboBox;
  /**
   * Null means no new password was chosen, so updateData keeps the existing one. It is set only
   * when the dialog reports PasswordChanged, and updateForm clears it.
   */
  private String newPassword;
  /**
   * Read once from the logged-in user when the form is built, so later privilege changes do not
   * affect this instance.
   */
  private final boolean userCanAlterRoles = User.currentUser().hasPrivilege(Privilege.CHANGE_USERS_ROLE);
  private MgLabel validFromLabel;

  // -------------------------------------------------------- Initialization

  public UserBasicsForm() {
    // BorderLayout lets mainPanel, added just below, fill the whole panel.
    super(new BorderLayout());
    // Must run before any listener is attached, because it creates every widget these lines
    // dereference.
    this.$$$setupUI$$$();
    this.add(mainPanel);
    changePasswordButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The button's action command is set to this string in $$$setupUI$$$.
        if ("ChangePassword".equals(e.getActionCommand())) {
          final ChangePasswordForm form = new ChangePasswordForm(null, true);
          final MgDialog dialog = MgWidgetUtils.createDialog(UserBasicsForm.this, I18n.i18n("UserBasicsForm.ChangePasswordDialog", "Enter Password"), true, form);
          form.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              // The dialog closes on any action from the form, but newPassword changes only on
              // PasswordChanged. Cancelling keeps whatever password was picked earlier.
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
    loginWithPasswordCheckbox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // Turning password login off disables the change-password button, the quick-login label
        // and the show-button box. On DESELECTED it also unticks show-button, and that box's
        // change listener then disables and clears password-required.
        boolean enabled = loginWithPasswordCheckbox.isSelected();
        changePasswordButton.setEnabled(enabled);
        displayInUserListsCheckBox.setEnabled(enabled);
        quickLoginLabel.setEnabled(enabled);
        if (e.getStateChange() == ItemEvent.DESELECTED) {
          displayInUserListsCheckBox.setSelected(false);
        }
      }
    });
    // The renderer shows each locale through getLocaleName instead of the Locale's own text.
    localeComboBox.addItems(AdvantikModelConstants.AVAILABLE_LOCALES);
    localeComboBox.setRenderer(new MgListCellRenderer<Locale>() {
      public String getDisplayedText(Locale value, int index) {
        return AdvantikModelConstants.getLocaleName(value);
      }
    });

    // the null option means the workstation settings apply
    List<IButtonRemovalAction> list = new ArrayList<IButtonRemovalAction>(Arrays.asList(IButtonRemovalAction.values()));
    // Null goes last, so "Use workstation settings" follows every enum value in the option list.
    list.add(null);
    iButtonRemovalActionField.setOptions(list);
    iButtonRemovalActionField.setRenderer(new TextRenderer() {
      public String render(Object obj) {
        // The cast holds because the options are only IButtonRemovalAction values and null.
        IButtonRemovalAction action = (IButtonRemovalAction)obj;
        return action == null ? I18n.i18n("UserBasicsForm.UseWorkstationSettings", "Use workstation settings") : action.toLocalizedString();
      }
    });

    loginWithIButtonCheckbox.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        // Both the label and the code/removal widgets follow the iButton checkbox.
        removalActionLabel.setEnabled(loginWithIButtonCheckbox.isSelected());
        enableOrDisableIButtonSettings();
      }
    });
    // Runs once now, because the listener only fires on a change and the initial state would
    // otherwise stay out of sync.
    removalActionLabel.setEnabled(loginWithIButtonCheckbox.isSelected());
    enableOrDisableIButtonSettings();

    displayInUserListsCheckBox.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        // A button's ChangeListener fires on model changes to both enabled and selected state.
        // Password-required is therefore enabled only when show-button is both enabled and ticked,
        // and it is cleared whenever show-button is unticked.
        boolean enabledAndSelected = displayInUserListsCheckBox.isEnabled() && displayInUserListsCheckBox.isSelected();
        requirePasswordAtQuickLoginCheckBox.setEnabled(enabledAndSelected);
        if (!displayInUserListsCheckBox.isSelected()) {
          requirePasswordAtQuickLoginCheckBox.setSelected(false);
        }
      }
    });

    // $$$setupUI$$$ leaves password login ticked. Unticking it here fires the item listener above,
    // so the dependent widgets start disabled until updateForm loads a user.
    loginWithPasswordCheckbox.setSelected(false);
    loginWithIButtonCheckbox.setSelected(false);
    displayInUserListsCheckBox.setSelected(false);

    // When the global iButton setting is off, the iButton widgets are only hidden. updateData
    // still reads their values.
    final boolean iButtonEnabled = GlobalSettings.getInstance().isIButtonEnabled();
    loginWithIButtonCheckbox.setVisible(iButtonEnabled);
    buttonCodeTextField.setVisible(iButtonEnabled);
    removalActionLabel.setVisible(iButtonEnabled);
    iButtonRemovalActionField.setVisible(iButtonEnabled);
    roleMultiComboBox.setEnabled(userCanAlterRoles);
    // The validity-period chooser and its label are shown only when the global date-period
    // restriction is enabled.
    boolean userDatePeriodRestrictionEnabled = GlobalSettings.getInstance().isUserDatePeriodRestrictionEnabled();
    dateIntervalChooser.setVisible(userDatePeriodRestrictionEnabled);
    validFromLabel.setVisible(userDatePeriodRestrictionEnabled);
  }

  private void enableOrDisableIButtonSettings() {
    boolean enabled = loginWithIButtonCheckbox.isSelected();
    buttonCodeTextField.setEnabled(enabled);
    iButtonRemovalActionField.setEnabled(enabled);
  }

  /**
   * Registration happens when the panel joins a displayable hierarchy, and removeNotify undoes it.
   * The reader singletons therefore hold these listeners only while the form is shown.
   */
  public void addNotify() {
    super.addNotify();
    IButtonReader.getInstance().addButtonListener(ibuttonListener);
    CardReader.getInstance().addCardReaderListener(cardReaderListener);
  }

  public void removeNotify() {
    super.removeNotify();
    IButtonReader.getInstance().removeButtonListener(ibuttonListener);
    CardReader.getInstance().removeCardReaderListener(cardReaderListener);
  }

  /**
   * Each event is consumed. A code equal to the logged-in user's own button code is ignored. Any
   * other code ticks iButton login, which enables the field through its listener, then fills it.
   */
  private IButtonListener ibuttonListener = new IButtonListener() {
    public void buttonInserted(IButtonEvent event) {
      event.consume();
      if (!event.getButtonCode().equals(User.currentUser().getButtonCode())) {
        loginWithIButtonCheckbox.setSelected(true);
        buttonCodeTextField.setText(event.getButtonCode());
      }
  }

    public void buttonRemoved(IButtonEvent event) {
      event.consume();
    }
  };

  /**
   * Card codes go into the same button-code field as iButton codes, and are compared against the
   * current user's button code.
   */
  private CardReaderListener cardReaderListener = new CardReaderListener() {
    public void cardSwiped(CardSwipedEvent event) {
      event.consume();
      if (!event.getCode().equals(User.currentUser().getButtonCode())) {
        loginWithIButtonCheckbox.setSelected(true);
        buttonCodeTextField.setText(event.getCode());
      }
    }
  };

  // -------------------------------------------------------- Public Methods

  public void updateForm(User data, boolean isClone) {
    // Cleared first so a password chosen while editing a previous user is never applied to this
    // one.
    newPassword = null;
    // For a new user only the removal action, locale and, without role privilege, the default role
    // are set. Other widgets keep their current contents.
    if (data == null) {
      iButtonRemovalActionField.setSelectedOption(null);
      // The first entry of AVAILABLE_LOCALES is the default language for a new user.
      localeComboBox.setSelectedItem(AdvantikModelConstants.AVAILABLE_LOCALES[0]);
      if (!userCanAlterRoles) {
        roleMultiComboBox.setDefaultRoleSelected();
      }
    } else {
      userNameTextField.setText(data.getUsername());
      loginWithPasswordCheckbox.setSelected(data.isLoginWithPasswordEnabled());
      loginWithIButtonCheckbox.setSelected(data.isLoginWithIButtonEnabled());
      displayInUserListsCheckBox.setSelected(data.isDisplayInUserLists());
      requirePasswordAtQuickLoginCheckBox.setSelected(data.isQuickLoginPasswordRequired());
      buttonCodeTextField.setText(data.getButtonCode());
      iButtonRemovalActionField.setSelectedOption(data.getIButtonRemovalUserAction());
      dateIntervalChooser.setDateTimeInterval(data.getValidityInterval());
      // A clone made by someone without role privilege gets the default role instead of the source
      // user's roles. An ordinary edit shows the stored roles.
      if (!userCanAlterRoles && isClone) {
        roleMultiComboBox.setDefaultRoleSelected();
      } else {
        roleMultiComboBox.setSelectedRoles(data.getRoles());
      }
      orgUnitMultiComboBox.setSelectedOrganizationUnits(data.getOrganizationUnits());
      localeComboBox.setSelectedItem(data.getLocale());
    }
  }

  public User updateData(Session session, User data, Party party) {
    // Organization units are required only while their combo is visible. This check runs before
    // anything is read or created.
    if (orgUnitMultiComboBox.isVisible() && orgUnitMultiComboBox.getSelectedOrganizationUnits().isEmpty()) {
      throw new FieldValidationException(
          si.quasara.common.i18n.I18n.i18n("UserBasicsForm.AtLeastOneOrgUnitMustBeSelected", "You have not selected any organization units. You must select at least one!"),
          orgUnitMultiComboBox);
    }
    String userName = userNameTextField.getText().trim();
    boolean displayInUserLists = displayInUserListsCheckBox.isSelected();
    DateTimeInterval dateValidityInterval = dateIntervalChooser.getDateTimeInterval();
    // An empty field is treated as no button code (null) rather than an empty string.
    String buttonCode = (buttonCodeTextField.getText().length() == 0 ? null : buttonCodeTextField.getText());
    if (data == null) {
      // A new user starts with an empty password unless one was picked in the dialog.
      data = new User(userName, newPassword == null ? "" : newPassword, displayInUserLists, dateValidityInterval, party);
    } else {
      data.setUsername(userName);
    }
    // This runs in its own session and commits there. If it clears another user's code, that
    // change stays even if the role check below throws.
    checkAndResolveDuplicatedButtonCode(data, buttonCode);
    data.setDisplayInUserLists(displayInUserLists);
    data.setValidityInterval(dateValidityInterval);
    // Roles are resolved through the caller's session, not the one opened for the duplicate check.
    Set<Role> selectedRoles = getSelectedRoles(session);
    if (selectedRoles.isEmpty()) {
      throw new FieldValidationException(
          si.quasara.common.i18n.I18n.i18n("UserBasicForm.NoRoleSelected", "Please select at least one role."),
          roleMultiComboBox);
    }
    CollectionUtils.updateCollection(selectedRoles, data.getRoles());
    data.setButtonCode(buttonCode);
    data.setQuickLoginPasswordRequired(requirePasswordAtQuickLoginCheckBox.isSelected());
    data.setLoginWithPasswordEnabled(loginWithPasswordCheckbox.isSelected());
    data.setLoginWithIButtonEnabled(loginWithIButtonCheckbox.isSelected());
    data.updateOrganizationUnits(orgUnitMultiComboBox.getSelectedOrganizationUnits(), orgUnitMultiComboBox.getAllOrganizationUnits());
    data.setLocale((Locale)localeComboBox.getSelectedItem());
    data.setIButtonRemovalUserAction((IButtonRemovalAction)iButtonRemovalActionField.getSelectedOption());
    // Only a password picked since the last updateForm overwrites the stored one.
    if (newPassword != null) {
      data.setPassword(newPassword);
    }
    return data;
  }

  /**
   * Opens and closes its own session. If another user already holds the code, a deleted holder
   * loses it without asking. Otherwise the operator confirms: NO throws UserException and nothing
   * changes, YES clears the holder's code, saves and commits. Example: the code is on user A while
   * editing B, the operator answers YES, and A's code becomes null. With no conflict the
   * transaction is never committed and the session is just closed.
   */
  private void checkAndResolveDuplicatedButtonCode(User currentUser, String buttonCode) {
    Session session = HibernateUtils.createSession();
    try {
      Transaction tx = session.beginTransaction();
      User user = UserDAO.getInstance(session).findByButtonCode(buttonCode, true);
      // A new user is a fresh object, so any existing holder of the code counts as a different
      // user.
      if (user != null && !user.equals(currentUser)) {
        boolean shouldDelete = user.isDeleted() || MgOptionPane.showConfirmDialog(
            this,
            I18n.i18n("UserBasicsForm.DuplicatedIButtonCode",
                "This iButton code is alredy associated with user: {0}.\nShould I delete the code on this user?",
                new Object[]{user}),
            I18n.i18n("UserBasicsForm.DuplicatedIButtonCodeTitle", "Duplicated iButton code"),
            MgOptionPane.OptionType.YES_NO_OPTION,
            MgOptionPane.MessageType.QUESTION_MESSAGE) == MgOptionPaneAnswer.YES;
        if (!shouldDelete) {
          throw new UserException(I18n.i18n("UserBasicsForm.DuplicateButtonCodeException", "You cannot save this user with duplicated iButton code"));
        }
        user.setButtonCode(null);
        user.save(session);
        tx.commit();
      }
    } finally {
      // Closes the session on every path, including the UserException thrown above.
      session.close();
    }
  }

  public boolean isModified(User data) {
    // Without a stored user, the form counts as modified if any widget was entered, any role or
    // unit is selected, a locale is selected, or a removal action other than the workstation
    // default is chosen.
    if (data == null) {
      return userNameTextField.isEntered()
          || displayInUserListsCheckBox.isEntered()
          || requirePasswordAtQuickLoginCheckBox.isEntered()
          || loginWithPasswordCheckbox.isEntered()
          || loginWithIButtonCheckbox.isEntered()
          || buttonCodeTextField.isEntered()
          || dateIntervalChooser.isEntered()
          || roleMultiComboBox.getSelectedObjects().length > 0
          || !orgUnitMultiComboBox.getSelectedOrganizationUnits().isEmpty()
          || localeComboBox.getSelectedItem() != null
          || (iButtonRemovalActionField.getSelectedOption() != null);
    }
    // A ValidationException raised while reading the widgets counts as a modification.
    try {
      return ObjectUtils.isDifferent(userNameTextField.getText(), data.getUsername())
          || ObjectUtils.isDifferent(data.isDisplayInUserLists(), displayInUserListsCheckBox.isSelected())
          || ObjectUtils.isDifferent(data.isQuickLoginPasswordRequired(), requirePasswordAtQuickLoginCheckBox.isSelected())
          || ObjectUtils.isDifferent(data.isLoginWithPasswordEnabled(), loginWithPasswordCheckbox.isSelected())
          || ObjectUtils.isDifferent(data.isLoginWithIButtonEnabled(), loginWithIButtonCheckbox.isSelected())
          || ObjectUtils.isDifferent(data.getButtonCode(), buttonCodeTextField.getText())
          || ObjectUtils.isDifferent(data.getValidityInterval(), dateIntervalChooser.getDateTimeInterval())
          || ObjectUtils.isDifferent(data.getRoles(), getSelectedRoles(MgWidgetUtils.getSession(this)))
          || CollectionUtils.isDifferent(orgUnitMultiComboBox.getSelectedOrganizationUnits(), data.getOrganizationUnits())
          || ObjectUtils.isDifferent(localeComboBox.getSelectedItem(), data.getLocale())
          || ObjectUtils.isDifferent(iButtonRemovalActionField.getSelectedOption(), data.getIButtonRemovalUserAction());
    } catch (ValidationException e) {
      return true;
    }
  }

  public Set<Role> getSelectedRoles(Session session) {
    // Copying into a HashSet collapses duplicates and gives callers a set separate from the
    // combo's result.
    return new HashSet<Role>(roleMultiComboBox.getSelectedRoles(session));
  }

  /**
   * mainPanel is a 2×1 grid: the 10×3 form in row 0 and a spacer in row 1. Form rows are: 0
   * username, 1 validity, 2 roles, 3 login with password and change button, 4 quick login with
   * show-button, 5 password required, 6 iButton login with code field, 7 removal action, 8
   * organization units, 9 language.
   */
  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(10, 3, new Insets(0, 0, 0, 0), -1, -1));
    mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, 1, 1, 3, 3, null, null, null, 0, false));
    final MgLabel mgLabel1 = new MgLabel();
    mgLabel1.setText("Username:");
    // The setZz_i18n keys name the translation entries for these labels. The literal texts are the
    // fallback display.
    mgLabel1.setZz_i18n("User.UserBasicsForm.UsernameLabel");
    panel1.add(mgLabel1, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    userNameTextField = new MgTextField();
    userNameTextField.setBoundProperty("username");
    userNameTextField.setEditable(true);
    // Marked as required and bound to the "username" property on the MgTextField.
    userNameTextField.setRequired(true);
    userNameTextField.setUpperCase(false);
    panel1.add(userNameTextField, new GridConstraints(0, 1, 1, 2, 8, 0, 0, 0, null, new Dimension(150, -1), null, 0, false));
    final MgLabel mgLabel2 = new MgLabel();
    mgLabel2.setText("Login:");
    mgLabel2.setZz_i18n("User.UserBasicsForm.LoginLabel");
    panel1.add(mgLabel2, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    loginWithPasswordCheckbox = new MgCheckBox();
    // Starts ticked here, but the constructor unticks it right after setup so that its listener
    // runs.
    loginWithPasswordCheckbox.setSelected(true);
    loginWithPasswordCheckbox.setSelectedDefault(true);
    loginWithPasswordCheckbox.setText("With password:");
    loginWithPasswordCheckbox.setZz_i18n("User.UserBasicsForm.LoginWithPasswordCheckbox");
    panel1.add(loginWithPasswordCheckbox, new GridConstraints(3, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
    loginWithIButtonCheckbox = new MgCheckBox();
    loginWithIButtonCheckbox.setText("With iButton:");
    loginWithIButtonCheckbox.setZz_i18n("User.UserBasicsForm.LoginWithIButtonCheckbox");
    panel1.add(loginWithIButtonCheckbox, new GridConstraints(6, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
    validFromLabel = new MgLabel();
    validFromLabel.setText("Valid from:");
    validFromLabel.setZz_i18n("User.UserBasicsForm.ValidFromLabel");
    panel1.add(validFromLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    dateIntervalChooser = new JDateIntervalTimeHideableChooser();
    panel1.add(dateIntervalChooser, new GridConstraints(1, 1, 1, 2, 8, 0, 0, 0, null, null, null, 0, false));
    changePasswordButton = new MgButton();
    changePasswordButton.setActionCommand("ChangePassword");
    changePasswordButton.setText("Change Password");
    changePasswordButton.setZz_i18n("User.UserBasicsForm.ChangePasswordButton");
    panel1.add(changePasswordButton, new GridConstraints(3, 2, 1, 1, 8, 0, 5, 0, null, null, null, 0, false));
    buttonCodeTextField = new MgTextField();
    // Upper-case mode on the code field, as configured on the MgTextField.
    buttonCodeTextField.setUpperCase(true);
    panel1.add(buttonCodeTextField, new GridConstraints(6, 2, 1, 1, 8, 0, 4, 0, null, new Dimension(150, -1), null, 0, false));
    iButtonRemovalActionField = new JSelectField();
    iButtonRemovalActionField.setVerticalLayout(true);
    // Vertical layout stacks the removal-action options one under another in row 7.
    panel1.add(iButtonRemovalActionField, new GridConstraints(7, 2, 1, 1, 8, 0, 5, 5, null, null, null, 0, false));
    removalActionLabel = new MgLabel();
    removalActionLabel.setText("Removal action:");
    removalActionLabel.setZz_i18n("User.UserBasicsForm.IButtonRemovalLabel");
    panel1.add(removalActionLabel, new GridConstraints(7, 1, 1, 1, 9, 0, 0, 0, null, null, null, 2, false));
    final MgLabel mgLabel3 = new MgLabel();
    mgLabel3.setText("Language:");
    mgLabel3.setZz_i18n("UserBasicsForm.LanguageLabel");
    panel1.add(mgLabel3, new GridConstraints(9, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    localeComboBox = new MgComboBox();
    panel1.add(localeComboBox, new GridConstraints(9, 1, 1, 2, 8, 0, 2, 0, null, null, null, 0, false));
    defaultOrganizationUnitLabel = new MgLabel();
    defaultOrganizationUnitLabel.setText("Org. units:");
    defaultOrganizationUnitLabel.setZz_i18n("UserBasicsForm.DefaultOrgUnitLabel");
    panel1.add(defaultOrganizationUnitLabel, new GridConstraints(8, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    orgUnitMultiComboBox = new OrganizationUnitMultiComboBox();
    panel1.add(orgUnitMultiComboBox, new GridConstraints(8, 1, 1, 2, 8, 0, 2, 0, null, null, null, 0, false));
    displayInUserListsCheckBox = new MgCheckBox();
    displayInUserListsCheckBox.setMargin(new Insets(2, 0, 2, 3));
    displayInUserListsCheckBox.setText("Show button");
    displayInUserListsCheckBox.setZz_i18n("User.UserBasicsForm.DisplayInUserListsCheckbox");
    panel1.add(displayInUserListsCheckBox, new GridConstraints(4, 2, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
    requirePasswordAtQuickLoginCheckBox = new MgCheckBox();
    requirePasswordAtQuickLoginCheckBox.setMargin(new Insets(2, 0, 2, 3));
    requirePasswordAtQuickLoginCheckBox.setText("Password required");
    requirePasswordAtQuickLoginCheckBox.setZz_i18n("User.UserBasicsForm.PasswordRequiredAtQuickLoginCheckbox");
    panel1.add(requirePasswordAtQuickLoginCheckBox, new GridConstraints(5, 2, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
    quickLoginLabel = new MgLabel();
    quickLoginLabel.setText("Quick login:");
    quickLoginLabel.setZz_i18n("User.UserBasicsForm.QuickLoginLabel");
    panel1.add(quickLoginLabel, new GridConstraints(4, 1, 1, 1, 8, 0, 0, 0, null, null, null, 2, false));
    final MgLabel mgLabel4 = new MgLabel();
    mgLabel4.setText("Roles:");
    mgLabel4.setZz_i18n("User.UserBasicsForm.RolesLabel");
    panel1.add(mgLabel4, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
    roleMultiComboBox = new RoleMultiComboBox();
    panel1.add(roleMultiComboBox, new GridConstraints(2, 1, 1, 1, 8, 0, 2, 0, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    // The spacer in row 1 takes the extra vertical space, keeping the form at the top.
    mainPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, 0, 2, 1, 4, null, null, null, 0, false));
    // Label associations link each caption to its widget for mnemonics and accessibility.
    mgLabel1.setLabelFor(userNameTextField);
    validFromLabel.setLabelFor(dateIntervalChooser);
    mgLabel3.setLabelFor(localeComboBox);
    defaultOrganizationUnitLabel.setLabelFor(orgUnitMultiComboBox);
    mgLabel4.setLabelFor(roleMultiComboBox);
  }

  /**
   * Returns the same mainPanel that the constructor adds to this panel.
   */
  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }

}
