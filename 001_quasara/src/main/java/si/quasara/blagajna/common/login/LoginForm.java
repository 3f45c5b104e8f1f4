package si.quasara.blagajna.common.login;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.android.UpgradeRequiredState;
import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.inframanagement.handler.ManagementEventsHandler;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.upgrade.UpgradeManager;
import si.quasara.blagajna.common.util.TaxNumberChecker;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.device.cardreader.CardReader;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.device.ibutton.IButtonEvent;
import si.quasara.blagajna.device.ibutton.IButtonListener;
import si.quasara.blagajna.device.ibutton.IButtonReader;
import si.quasara.blagajna.user.StaticWorkLogManager;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.TypeOfUser;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.keyboard.NumPadTextInputKeyboard;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgPasswordField;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgTextPane;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.MarginHungryPanel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TouchScreenUtils;
import si.quasara.common.util.TouchableSizeProvider;
import si.quasara.fiscalisation.slo.CertificateHelper;
import si.quasara.fiscalisation.slo.SigningException;

public class LoginForm extends JPanel implements BroadcastListener {
    private static final Logger LOG = Logger.getLogger(LoginForm.class);

    // iButton struct keys
    public static final int IBUTTON_HEADER_KEY = 0x4a;
    public static final int IBUTTON_TERMINATOR_KEY = 0x4a;

    private static final int QUICK_LOGIN_GRID_MAX_AUTO_WIDTH = 6;
    private static final int QUICK_LOGIN_GRID_MAX_AUTO_HEIGHT = 3;

    private JPanel mainPanel;

    private JPanel listPanel;
    private MgTextField usernameTextField;
    private MgPasswordField passwordField;
    private MgButton loginButton;
    private MgComboBox workstationCodeComboBox;
    private JPanel loginFieldsPanel;
    private JTextPane instructionsTextPane;
    private JPanel quickLoginButtonPanel;
    private JLabel logoLabel;
    private MgDialog exceptionDialog;
    private IButtonListener myIButtonListener = new MyIButtonListener();
    private CardReaderListener myCardReaderListener = new MyCardReaderListener();
    private ActionListener userButtonActionListener = new UserButtonActionListener();
    private MgDialog iButtonDialog;
    private JLabel iButtonLabel;
    private Window iButtonWindow;
    private String currentCard = "quickLoginButtons";

    public LoginForm() {
        super(new BorderLayout());
        $$$setupUI$$$();

        TouchScreenUtils.decorate(this);
        MgWidgetUtils.i18nTitledBorders(mainPanel);
        if (Branding.isSpecialBrandingConfigured()) {
            logoLabel.setIcon(new ImageIcon(getClass().getResource(Branding.decorateResourceFileName("/logo_white_350x150.png"))));
        }

        StaticWorkLogManager.getInstance().refresh();

        setBorder(BorderFactory.createEmptyBorder(40, 40, 40, 40));

        usernameTextField.putClientProperty("NoInputDialogOnClick", true);
        passwordField.putClientProperty("NoInputDialogOnClick", true);

        // add action listener to login button
        loginButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                handleLogin();
            }
        });

        KeyAdapter keyAdapter = new KeyAdapter() {
            @Override public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (e.getComponent() == passwordField) {
                        // login if username is set
                        if (usernameTextField.getText().length() == 0) {
                            usernameTextField.requestFocusInWindow();
                        }
                        else {
                            handleLogin();
                        }
                    }
                    else if (e.getComponent() == usernameTextField) {
                        // login if password is set
                        if (passwordField.getPassword().length == 0) {
                            passwordField.requestFocusInWindow();
                        }
                        else {
                            handleLogin();
                        }
                    }
                }
                else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // set cursor focus to username text field
                    usernameTextField.requestFocusInWindow();
                }
            }
        };

        // add key event listener to username and password fields
        usernameTextField.addKeyListener(keyAdapter);
        passwordField.addKeyListener(keyAdapter);

        createUserButtons();

        if (Application.isDevelopmentMode()) {
            // prefill username and password text fields (just in debug mode)
            usernameTextField.setText(Configuration.getProperty("developmentUsername"));
            passwordField.setText(Configuration.getProperty("developmentPassword"));
        } else if (!Configuration.getProperty("username", "").isEmpty()) {
            usernameTextField.setText(Configuration.getProperty("username"));
        } else if (Workstation.currentWorkstation().isDefaultUserSet()) {
            usernameTextField.setText(Workstation.currentWorkstation().getDefaultUser().getUsername());
            MgWidgetUtils.focusFirstComponent(passwordField);
        }

        // Add workstation codes to combo box
        List<Workstation> workstations = new ArrayList<Workstation>();
        List<String> additionalCodes = Application.getAdditionalWorkstationCodes();
        Session session = HibernateUtils.createSession();

        try {
            for (Workstation workstation : WorkstationDAO.getInstance(session).findAll()) {
                if (!workstation.isDeleted() && !workstation.isDisabled() && workstation.canRunAsAdvantik()
                        && shouldAddWorkstationToLoginForm(additionalCodes, workstation.getCode())){
                    workstations.add(workstation);
                }
            }
        } finally {
            session.close();
        }

        workstationCodeComboBox.setVisible(workstations.size() > 1);
        workstationCodeComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        workstationCodeComboBox.addItems(workstations);
        workstationCodeComboBox.setSelectedItem(Workstation.currentWorkstation());

        // show instructions only when the workstation combo box is hidden
        instructionsTextPane.setVisible(!workstationCodeComboBox.isVisible());

        add(new MarginHungryPanel(mainPanel));

        // check pending upgrade
        ManagementEventsHandler managementEventsHandler = ManagementEventsHandler.getInstance();
        if (managementEventsHandler.hasPendingUpgradeEvent()) {
            managementEventsHandler.clearAllUpgradeEvents();
            UpgradeManager upgradeManager = UpgradeManager.getInstance();
            if (upgradeManager.isNewAdvantikVersionAvailable()) {
                upgradeManager.performAdvantikUpgrade(null);
            }
        }

        if(shouldAutoLogin()) {
            handleAutoLogin();
        }
    }

    private void handleAutoLogin() {
        LOG.info("Handling auto login ...");
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                String username = Configuration.getProperty("AutoLogin.Username");
                String password = Configuration.getProperty("AutoLogin.Password");
                if (!StringUtils.isEmptyOrNull(username) && !StringUtils.isEmptyOrNull(password)) {
                    usernameTextField.setText(username);
                    passwordField.setData(password);
                    handleLogin();
                } else {
                    LOG.info("Auto login failed. Both, AutoLogin username and password should be set in conf file.");
                }
            }
        });

    }

    private boolean shouldAutoLogin() {
        // Auto login workflow for kiosk and wallboard workstation types
        return Workstation.currentWorkstation() != null &&
               (Workstation.currentWorkstation().getWorkstationType() == WorkstationType.KIOSK ||
                Workstation.currentWorkstation().getWorkstationType() == WorkstationType.WALLBOARD);
    }

    private boolean shouldAddWorkstationToLoginForm(List<String> additionalCodes, String workstationCode) {
        return Application.isDevelopmentMode() ||
                additionalCodes.contains(workstationCode) ||
                (workstationCode != null && workstationCode.equals(Configuration.getWorkstationCode()));
    }

    public void processButtonInsertion(String buttonCode, CardSwipedEvent.Source source) {
        hideExceptionDialog();
        boolean closeSession = true;
        Session session = HibernateUtils.createSession();
        try {
            List<User> users = UserDAO.getInstance(session).findByButtonCode(buttonCode);
            if (users.isEmpty()) {
                if (CardSwipedEvent.Source.NFC.equals(source))
                    showErrorDialog(I18n.i18n("LoginForm.UnknownNfcTagMessage", "This NFC tag is not associated with any user!"));
                else if (CardSwipedEvent.Source.RFID.equals(source))
                    showErrorDialog(I18n.i18n("LoginForm.UnknownCardMessage", "This card is not associated with any user!"));
                else
                    showErrorDialog(I18n.i18n("LoginForm.UnknownIButtonMessage", "This iButton is not associated with any user!"));
            } else if (users.size() > 1) {
                showErrorDialog(I18n.i18n("LoginForm.NonUniqueIButtonMessage", "This iButton is associated with more than one user!"));
            } else {
                User user = users.get(0);
                if (user.isDeleted() || user.getParty().isDeleted()) {
                    showErrorDialog(I18n.i18n("LoginForm.UserDeletedMessage", "This iButton is associated with a user that was deleted!"));
                } else {
                    if (user.isLoginWithIButtonEnabled()) {
                        ActionCommandLog.add("iButton inserted (login)");
                        closeSession = false;   // do not close hibernate session, it will be used later
                        showIButtonActionDetectedDialog(user);
                        try {
                            loginUser(session, user);
                        } finally {
                            hideIButtonActionDetectedDialog();
                        }
                    } else {
                        showErrorDialog(I18n.i18n("LoginForm.LoginWithIButtonDisabledMessage", "iButton login for user {0} has been disabled!", user.getUsername()));
                    }
                }
            }
        } finally {
            if (closeSession) {
                session.close();
            }
        }
    }

    private void hideIButtonActionDetectedDialog() {
        if (iButtonDialog != null) {
            iButtonDialog.setVisible(false);
        }
        if (iButtonWindow != null) {
            iButtonWindow.setVisible(false);
        }
    }

    private void showIButtonActionDetectedDialog(User user) {
        if (iButtonWindow == null) {
            iButtonLabel = new JLabel();
            iButtonLabel.setText(I18n.i18n("LoginForm.IButtonActionDetectedDialog.LoggingInMessage",
                    "Logging in user {0}...", user.getUsername()));
            iButtonLabel.setBackground(AdvantikConstants.YELLOW);
            iButtonLabel.setOpaque(true);
            iButtonLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK),
                    AdvantikConstants.CONTENT_PANE_BORDER));
            Container topLevelAncestor = getTopLevelAncestor();
            if (topLevelAncestor instanceof Window) {
                iButtonWindow = new Window((Window) topLevelAncestor);
                iButtonWindow.add(iButtonLabel);
            }
        }

        if (iButtonWindow != null) {
            iButtonLabel.setText(I18n.i18n("LoginForm.IButtonActionDetectedDialog.LoggingInMessage",
                    "Logging in user {0}...", user.getUsername()));
            iButtonWindow.pack();
            iButtonWindow.setLocationRelativeTo(Application.getMainWindow().getContentPanel());
            iButtonWindow.setVisible(true);
            iButtonLabel.paintImmediately(iButtonLabel.getBounds());
        }
    }

    private void hideExceptionDialog() {
        if (exceptionDialog != null && exceptionDialog.isVisible()) {
            exceptionDialog.dispose();
        }
    }

    private void loginUser(Session session, User user) {
        try {
            if (GlobalSettings.getInstance().isSlovenianFiscalisation()
                && !GlobalSettings.getInstance().getFiscalistionCertData().isEmpty()
                && CertificateHelper.isCertificateExpiredIn(14)) {
                MgOptionPane.showMessageDialog(this, "Namensko digitalno potrdilo za davčno potrjevanje računov vam poteče " +
                        I18n.i18n(CertificateHelper.getCertificateExpirationDate(), DateFormatKey.SHORT_DATE_ZEROPAD) +
                        "\nPridobite si novo namensko digitalno potrdilo, saj drugače ne boste mogli izdajati računov." +
                        "\nZa pridobitev se lahko obrnete med delavniki 8h-16h" +
                        "\nna Examplesoft tajništvo na tel. 01-555-00-01." +
                        "\nNamensko digitalno potrdilo lahko pridobi tudi vaš računovodja.");

            }
        } catch (SigningException e) {
            MgOptionPane.showMessageDialog(this, e.getMessage(), "NAPAKA", MgOptionPane.MessageType.WARNING_MESSAGE);
        } catch (IOException e) {
            LOG.warn(e);
        }
        if (UpgradeRequiredState.getInstance().isRequired() &&
                UpgradeManager.getInstance().isNewAdvantikVersionAvailable()) {
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this,
                    I18n.i18n("LoginForm.UpgradeRequiredMessage", "Upgrade is required due to new version of Android POS.\nWould you like to upgrade now?"),
                    I18n.i18n("LoginForm.UpgradeRequiredTitle", "Upgrade required"),
                    MgOptionPane.OptionType.YES_NO_OPTION);
            if (answer.equals(MgOptionPaneAnswer.YES)) {
                UpgradeManager.getInstance().performAdvantikUpgrade(this);
                session.close();
                return;
            }
        }

        try {
            handleWorkstationSelection(user);
        } catch (RuntimeException e) {
            session.close();
            throw e;
        }

        // log information to command log
        ActionCommandLog.add("User logged in: " + user.getUsername());

        // save hibernate session in globals class
        Globals.getInstance().setSession(session, true);
        // save user in globals
        Globals.getInstance().setUser(user);
        // initialize frequently used collections on user
        initFrequentlyUsedCollections(user);
        // fire action performed
        fireActionPerformed("LoggedIn");
    }

    private void initFrequentlyUsedCollections(final User user) {
        LOG.info("Initializing frequently used collections on User entity");

        try {
            user.getPrivileges().isEmpty();
            sleep(10);
            for (Role role : user.getRoles()) {
                role.getPrivileges().isEmpty();
                sleep(10);
            }

            user.getParty().getGeographicAddresses().isEmpty();
            sleep(10);
            user.getParty().getElectronicAddresses().isEmpty();
            sleep(10);
            user.getParty().getPhoneNumbers().isEmpty();
            sleep(10);
            user.getParty().getSupplierRelationships().isEmpty();
            sleep(10);
            user.getSpareChangeAcquisitionStatuses().isEmpty();
            sleep(10);

            user.getOrganizationUnits().isEmpty();
            LOG.info("Done.");
        } catch (Exception e) {
            LOG.error("Initializing frequently used collections on User FAILED");
        }
    }

    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();
        BroadcastingSystem.getInstance().addListener(this);
        IButtonReader.getInstance().addButtonListener(myIButtonListener);
        CardReader.getInstance().addCardReaderListener(myCardReaderListener);

        // check tax numbers in all places once the form is displayed
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                TaxNumberChecker.checkInAllPlaces(null);
            }
        });
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        BroadcastingSystem.getInstance().removeListener(this);
        IButtonReader.getInstance().removeButtonListener(myIButtonListener);
        CardReader.getInstance().removeCardReaderListener(myCardReaderListener);
    }

    @Override
    public void eventReceived(BroadcastEvent event) {
        // update user buttons if button configuration has been changed
        if (event.getType() == BroadcastEventType.QUICK_LOGIN_BUTTONS_UPDATED || event.getType() == BroadcastEventType.USER_UPDATED) {
            createUserButtons();
        }
    }

    private void handleLogin() {
        String username = usernameTextField.getText();
        String password = new String(passwordField.getPassword());

        if (username.isEmpty()) {
            showErrorDialog(I18n.i18n("LoginForm.LoginEnterDataMsg", "Plese enter your username and password!"));
            return;
        }

        // check, if user caled hidden user maintenance user
        if (User.isAuthenticHardcodedUser(username, password)) {
            User.ensureHardcodedUserCreated(username);
        }

        // create hibernate session
        Session session = HibernateUtils.createSession("global");

        boolean closeSession = true;
        try {
            User user;
            if (Application.isDevelopmentMode()) {
                // in development mode ignore password and login
                User loadedUser = UserDAO.getInstance(session).findByUsername(username);
                if (loadedUser == null || (loadedUser.isHardcoded() && !loadedUser.getUsername().equals(Application.getDevelopmentUsername()))) {
                    user = null;
                } else {
                    user = loadedUser;
                }
            } else {
                // try to authenticate user
                user = UserDAO.getInstance(session).find(username, password, true, false);
            }

            if (user == null || (!user.isHardcoded() && (user.isDeleted() || user.getParty().isDeleted()))) {
                // authentication unsuccessful
                // clear password field
                clearPasswordAndFocus();
                if (user != null && !user.isDeleted() && user.getParty().isDeleted()) {
                    // login unsuccessful, because party related to user is deleted
                    showErrorDialog(I18n.i18n("LoginForm.LoginUnsuccessfulUserPartyDeletedMsg", "Party related to user is deleted. Login unsuccessful."));
                } else {
                    // login unsuccessful
                    showErrorDialog(I18n.i18n("LoginForm.LoginUnsuccessfulMsg", "Login unsuccessful"));
                }
            } else if(user.getValidityInterval() != null && !user.getValidityInterval().contains(new Date())){
                showErrorDialog(I18n.i18n("LoginForm.UserExpired", "You are not allowed to login.\nYour username is active only between {0} and {1}.",
                        I18n.i18n(user.getValidityInterval().getFromDate(), DateFormatKey.SHORT_DATE),
                        I18n.i18n(user.getValidityInterval().getToDate(), DateFormatKey.SHORT_DATE)));
            } else {
                boolean isMgsUserOnMgDatabase = user.getTypeOfUser().equals(TypeOfUser.SERVICE_MAN)
                        && !user.getUsername().equals("mgsamoc")
                        && MyMediator.getInstance().isQuasara();
                if (user.isLoginWithPasswordEnabled() && (!isMgsUserOnMgDatabase)) {
                    // login successful
                    closeSession = false;
                    loginUser(session, user);
                } else {
                    // login failed
                    showErrorDialog(I18n.i18n("LoginForm.LoginWithPasswordNotAllowed", "Login with password is not allowed for this user!"));
                }
            }
        } finally {
            if (closeSession) {
                session.close();
            }
        }
    }

    private void handleWorkstationSelection(User user) {
        Workstation selectedWorkstation = (Workstation) workstationCodeComboBox.getSelectedItem();
        if (selectedWorkstation == null){
            if (workstationCodeComboBox.getItemCount() > 0) {
                selectedWorkstation = (Workstation) workstationCodeComboBox.getItemAt(0);
            } else {
                throw new UserException(I18n.i18n("LoginForm.NoValidWorkstation",
                        "Workstation does not exist or is disabled, because it is not in Internal Act.\n" +
                                "Further work is not possible. Call Examplesoft service 01-555-00-02."));
            }
        }
        String selectedWorkstationCode = selectedWorkstation.getCode();

        String localWorkstationCode = Workstation.currentWorkstation().getCode();
        if (!localWorkstationCode.equals(selectedWorkstationCode) && !user.hasPrivilege(Privilege.CHANGE_WORKSTATION)) {
            workstationCodeComboBox.setSelectedItem(Workstation.currentWorkstation());
            throw new UserException(I18n.i18n("LoginForm.NoChangeWorkstationPrivilege",
                    "You are not allowed to change the workstation. " +
                            "You don't have the required privilege."));
        }

        if (!selectedWorkstationCode.equals(Workstation.currentWorkstation().getCode())) {
            Session session = HibernateUtils.createSession();
            try {
                Globals.getInstance().setWorkstation(HibernateUtils.loadInSession(session, selectedWorkstation));
            } finally {
                session.close();
            }
        }
    }

    private void showErrorDialog(String message) {
        exceptionDialog = UserExceptionDialog.createDialog(message);
        exceptionDialog.setVisible(true);
    }

    private void fireActionPerformed(String actionCommand) {
        ActionEvent event = new ActionEvent(this, 0, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(event);
        }
    }

    private void createUserButtons() {
        listPanel.removeAll();

        // query buttons for current organization unit from database
        boolean isKiosk = Workstation.currentWorkstation().getWorkstationType() == WorkstationType.KIOSK ||
                Workstation.currentWorkstation().getWorkstationType() == WorkstationType.WALLBOARD;
        Dimension gridSize = OrganizationUnitSettings.getInstance().getQuickLoginButtonGridSize();
        if (isKiosk || gridSize.height <= 0 || gridSize.width <= 0) {
            instructionsTextPane.setText(I18n.i18n("LoginForm.Instructions.NoQuickLoginButtons.Text",
                    "Enter your username and password and click Login."));
            quickLoginButtonPanel.setVisible(false);
        } else {
            instructionsTextPane.setText(I18n.i18n("LoginForm.Instructions.Text",
                    "Push your quick login button below or enter your username and password and click Login."));
            Session session = HibernateUtils.createSession();
            try {
                List<JComponent> userButtons = new ArrayList<JComponent>();
                boolean showClockedOutUsersOnLogin = OrganizationUnitSettings.getInstance().isShowClockedOutUsersOnLogin();
                if (showClockedOutUsersOnLogin) {
                    for (User user : getAllDisplayableUsers(session)) {
                        boolean clockedIn = WorkLogEntryDAO.isClockedIn(user, session);
                        userButtons.add(createUserButton(user, clockedIn));
                    }
                } else {
                    Query query = session.createQuery("SELECT u.username, u.quickLoginPasswordRequired " +
                            "FROM QuickLoginButton b LEFT JOIN b.user u WHERE b.organizationUnit=:organizationUnit ORDER BY b.index");
                    query.setParameter("organizationUnit", Workstation.currentWorkstation().getOrganizationUnit());
                    List<Object[]> usernameLoginPasswordPairs = new ArrayList<Object[]>();
                    for (Iterator<Object[]> iter = (Iterator<Object[]>) query.iterate(); iter.hasNext(); ) {
                        Object[] row = iter.next();
                        // add null for uninitialized buttons
                        usernameLoginPasswordPairs.add(row[0] != null ? row : null);
                    }
                    // remove trailing null pairs
                    usernameLoginPasswordPairs = CollectionUtils.trimTrailingNulls(usernameLoginPasswordPairs);
                    for (Object[] row : usernameLoginPasswordPairs) {
                        String username = row != null ? (String) row[0] : null;
                        Boolean quickLoginPasswordRequired = row != null ? (Boolean) row[1] : null;
                        userButtons.add(createUserButton(username, quickLoginPasswordRequired, true));
                    }
                }

                addQuickLoginButtonsToGrid(userButtons, gridSize);
            } finally {
                session.close();
            }
            quickLoginButtonPanel.setVisible(true);
        }
        listPanel.revalidate();
        listPanel.repaint();
    }

    private void addQuickLoginButtonsToGrid(List<JComponent> userButtons, Dimension gridSize) {
        gridSize = expandGridSizeIfNecessary(userButtons, expandGridSizeIfNecessary(userButtons, gridSize));
        int gridHeight = gridSize.height;
        int gridWidth = gridSize.width;
        int availableButtonsCount = gridHeight*gridWidth;

        listPanel.setLayout(new GridLayout(gridHeight, gridWidth, 6, 6));
        for (int i = 0; i < availableButtonsCount; i++) {
            if (userButtons.size() > i) {
                listPanel.add(userButtons.get(i));
            } else {
                listPanel.add(createUserButton(null, false));
            }
        }
    }

    private Dimension expandGridSizeIfNecessary(List<JComponent> userButtons, Dimension gridSize) {
        int gridHeight = gridSize.height;
        int gridWidth = gridSize.width;
        int userCount = userButtons.size();
        int availableButtonsCount = gridHeight*gridWidth;
        if (userCount > availableButtonsCount) {
            gridWidth = gridWidth < QUICK_LOGIN_GRID_MAX_AUTO_WIDTH ? QUICK_LOGIN_GRID_MAX_AUTO_WIDTH : gridWidth;
            gridHeight = (userCount/gridWidth + (userCount % gridWidth > 0 ? 1 : 0));
            gridHeight = gridHeight > QUICK_LOGIN_GRID_MAX_AUTO_HEIGHT ? QUICK_LOGIN_GRID_MAX_AUTO_HEIGHT : gridHeight;
        }
        return new Dimension(gridWidth, gridHeight);
    }

    private List<User> getAllDisplayableUsers(Session session) {
        List<User> users = UserDAO.getInstance(session).findAllDisplayableInUserLists();
        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User o1, User o2) {
                return StringUtils.compare(o1.getUsername(), o2.getUsername());
            }
        });
        return users;
    }

    private JComponent createUserButton(User user, boolean isClockedIn) {
        String username = user != null ? user.getUsername() : null;
        Boolean quickLoginPasswordRequired = (user != null && user.isQuickLoginPasswordRequired());
        return createUserButton(username, quickLoginPasswordRequired, isClockedIn);
    }

    private JComponent createUserButton(String username, Boolean quickLoginPasswordRequired, boolean isClockedIn) {
        if (MgWidgetUtils.isNimbus() && username == null) {
            return new JLabel();
        } else {
            MgButton button = new MgButton(StringUtils.toTitleCase(username));
            button.putClientProperty("userName", username);
            button.setPreferredSize(TouchableSizeProvider.getInstance().getMinTouchableDimensions());
            button.setMargin(new Insets(0, 3, 0, 3));
            button.setEnabled(username != null);
            button.setOpaque(false);
            button.addActionListener(userButtonActionListener);
            button.setFocusable(false);
            if (!isClockedIn) {
                button.setContentAreaFilled(false);
                // always require passwords for clocked out users
                button.putClientProperty("quickLoginPasswordRequired", true);
            } else {
                button.putClientProperty("quickLoginPasswordRequired", quickLoginPasswordRequired);
            }
            return button;
        }
    }

    public void clearPasswordAndFocus() {
        passwordField.setText("");
        usernameTextField.requestFocusInWindow();
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    private void createUIComponents() {
        logoLabel = new JLabel() {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Font font = g.getFont();

                g.setColor(Color.WHITE);
                g.setFont(font.deriveFont(Font.PLAIN, 11));
                g.setFont(g.getFont().deriveFont(Font.BOLD));
                g.setFont(font);
            }
        };
    }

    private class UserButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            JButton userButton = (JButton) e.getSource();
            String userName = (String) userButton.getClientProperty("userName");
            boolean quickLoginPasswordRequired = (Boolean) userButton.getClientProperty("quickLoginPasswordRequired");

            if (quickLoginPasswordRequired) {
                // set username and put focus in password field
                usernameTextField.setText(userName);
                passwordField.setText("");
                passwordField.requestFocusInWindow();
            } else {
                // Auto-login the user, no need for typos
                Session session = HibernateUtils.createSession();
                User user = UserDAO.getInstance(session).findByUsername(userName);
                if (user == null) {
                    session.close();
                    throw new UserException("Uporabnik " + userName + " ne obstaja.");
                }
                loginUser(session, user);
            }
        }
    }

    private class MyIButtonListener implements IButtonListener {
        public void buttonInserted(IButtonEvent event) {
            event.consume();
            processButtonInsertion(event.getButtonCode(), CardSwipedEvent.Source.IBUTTON);
        }

        public void buttonRemoved(IButtonEvent event) {
            event.consume();
            hideExceptionDialog();
        }
    }

    private class MyCardReaderListener implements CardReaderListener {
        public void cardSwiped(CardSwipedEvent event) {
            event.consume();
            processButtonInsertion(event.getCode(), event.getSource());
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        createUIComponents();
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), 50, 0));
        loginFieldsPanel = new JPanel();
        loginFieldsPanel.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 14, 0), 6, 6));
        mainPanel.add(loginFieldsPanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("User:");
        mgLabel1.setVerticalAlignment(3);
        mgLabel1.setZz_i18n("LoginForm.UsernameLabel");
        loginFieldsPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        usernameTextField = new MgTextField();
        usernameTextField.setColumns(10);
        usernameTextField.setText("");
        loginFieldsPanel.add(usernameTextField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Password:");
        mgLabel2.setVerticalAlignment(3);
        mgLabel2.setZz_i18n("LoginForm.PasswordLabel");
        loginFieldsPanel.add(mgLabel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_SOUTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        passwordField = new MgPasswordField();
        passwordField.setColumns(10);
        passwordField.setText("");
        loginFieldsPanel.add(passwordField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        loginButton = new MgButton();
        loginButton.setActionCommand("Login");
        loginButton.setText("Login");
        loginButton.setZz_i18n("LoginForm.LoginButton");
        loginFieldsPanel.add(loginButton, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        instructionsTextPane = new MgTextPane();
        instructionsTextPane.setEditable(false);
        instructionsTextPane.setEnabled(true);
        instructionsTextPane.setText("Enter your username (or click on your username in the list on the left) and password and click Login.");
        loginFieldsPanel.add(instructionsTextPane, new GridConstraints(3, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(150, -1), null, 0, false));
        workstationCodeComboBox = new MgComboBox();
        loginFieldsPanel.add(workstationCodeComboBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        logoLabel.setIcon(new ImageIcon(getClass().getResource("/logo_white_350x150.png")));
        logoLabel.setText("");
        logoLabel.setVerticalAlignment(3);
        mainPanel.add(logoLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, 10));
        mainPanel.add(panel1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        quickLoginButtonPanel = new JPanel();
        quickLoginButtonPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 3, 3, 3), -1, -1));
        panel1.add(quickLoginButtonPanel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        quickLoginButtonPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-1)), "Clocked-in $$LoginForm.ClockedIn", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        listPanel = new JPanel();
        quickLoginButtonPanel.add(listPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(20, 0, 0, 0), -1, -1));
        panel2.setOpaque(false);
        panel1.add(panel2, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final NumPadTextInputKeyboard numPadTextInputKeyboard1 = new NumPadTextInputKeyboard();
        panel2.add(numPadTextInputKeyboard1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
