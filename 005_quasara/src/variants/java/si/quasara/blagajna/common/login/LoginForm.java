package si.quasara.blagajna.common.login;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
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

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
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
import si.quasara.blagajna.user.data.TypeOfUser;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.DbInfo;
import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.keyboard.NumPadTextInputKeyboard;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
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

public class LoginForm extends JPanel implements BroadcastListener {
  static private final Logger LOG = Logger.getLogger(LoginForm.class);
  
  public static final int IBUTTON_HEADER_KEY = 0x4a;
  public static final int IBUTTON_TERMINATOR_KEY = 0x4a;
  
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

    if(Branding.isSpecialBrandingConfigured()) {
      logoLabel.setIcon(new ImageIcon(getClass().getResource(
          Branding.decorateResourceFileName("/logo_white_350x150.png"))));
    }

    setBorder(BorderFactory.createEmptyBorder(40, 40, 40, 40));
    
    usernameTextField.putClientProperty("NoInputDialogOnClick", true);
    passwordField.putClientProperty("NoInputDialogOnClick", true);

    loginButton.addActionListener(new ActionListener() {
      @Override public void actionPerformed(ActionEvent e) {
        handleLogin();
      }
    });
    
    KeyAdapter keyAdapter = new KeyAdapter() {
      @Override public void keyReleased(KeyEvent e) {
        if(e.getKeyCode() == KeyEvent.VK_ENTER) {
          if(e.getComponent() == passwordField) {
            if(usernameTextField.getText().length() == 0)
              usernameTextField.requestFocusInWindow();
            else
              handleLogin();
            
          } else if(e.getComponent() == usernameTextField) {
            if(passwordField.getPassword().length == 0)
              passwordField.requestFocusInWindow();
            else
              handleLogin();
          }
        } else if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
          usernameTextField.requestFocusInWindow();
      }
    };
    usernameTextField.addKeyListener(keyAdapter);
    passwordField.addKeyListener(keyAdapter);
    
    createUserButtons();

    if(Application.isDevelopmentMode()) {
      usernameTextField.setText(Configuration.getProperty("developmentUsername"));
      passwordField.setText(Configuration.getProperty("developmentPassword"));
    } else {
      if(!Configuration.getProperty("username", "").isEmpty()) {
        usernameTextField.setText(Configuration.getProperty("username"));
      } else if(Workstation.currentWorkstation().isDefaultUserSet()) {
        usernameTextField.setText(Workstation.currentWorkstation().getDefaultUser().getUsername());
        MgWidgetUtils.focusFirstComponent(passwordField);
      }
    }
    
    List<Workstation> workstations = new ArrayList<Workstation>();
    List<String> additionalCodes = Application.getAdditionalWorkstationCodes();
    
    Session session = HibernateUtils.createSession();
    try {
      for(Workstation workstation : WorkstationDAO.getInstance(session).findAll())
        if(!workstation.isDeleted() 
            && !workstation.isDisabled() 
            && workstation.canRunAsAdvantik() 
            && shouldAddWorkstationToLoginForm(additionalCodes, workstation.getCode()))
          workstations.add(workstation);
    } finally {
      session.close();
    }

    workstationCodeComboBox.setVisible(workstations.size() > 1);
    workstationCodeComboBox.setRenderer(MgListCellRenderer.createNameRenderer());
    workstationCodeComboBox.addItems(workstations);
    workstationCodeComboBox.setSelectedItem(Workstation.currentWorkstation());
    instructionsTextPane.setVisible(!workstationCodeComboBox.isVisible());
    
    add(new MarginHungryPanel(mainPanel));
    
    if (shouldAutoLogin()) {
      handleAutoLogin();
    }
  }
  
  private void handleAutoLogin() {
    LOG.info("Handling auto login ...");
    SwingUtilities.invokeLater(new Runnable() {
      @Override public void run() {
        String username = Configuration.getProperty("AutoLogin.Username");
        String password = Configuration.getProperty("AutoLogin.Password");
        
        if (StringUtils.isEmptyOrNull(username) || StringUtils.isEmptyOrNull(password)) {
          LOG.info("Auto login failed. Both, AutoLogin username and password should be set in conf file.");
          return;
        }
        
        usernameTextField.setText(username);
        passwordField.setData(password);
        handleLogin();
      }
    });
  }
  
  private boolean shouldAutoLogin() {
    return 
        Workstation.currentWorkstation() != null 
        && Workstation.currentWorkstation().getWorkstationType() == WorkstationType.KIOSK;
  }

  private boolean shouldAddWorkstationToLoginForm(List<String> additionalCodes, String workstationCode) {
    return Application.isDevelopmentMode() 
        || additionalCodes.contains(workstationCode) 
        || workstationCode != null && workstationCode.equals(Configuration.getWorkstationCode());
  }
  
  public void processButtonInsertion(String buttonCode) {
    hideExceptionDialog();
    
    boolean closeSession = true;
    
    Session session = HibernateUtils.createSession();
    
    try {
      List<User> users = UserDAO.getInstance(session).findByButtonCode(buttonCode); 
      
      if(users.isEmpty()) {
        showErrorDialog(I18n.i18n("LoginForm.UnknownIButtonMessage", "This iButton is not associated with any user!"));
      } else if(users.size() > 1) {
        showErrorDialog(I18n.i18n("LoginForm.NonUniqueIButtonMessage", 
            "This iButton is associated with more than one user!"));
      } else {
        User user = users.get(0);
        
        if(user.isDeleted() || user.getParty().isDeleted()) {
          showErrorDialog(I18n.i18n("LoginForm.UserDeletedMessage", 
              "This iButton is associated with a user that was deleted!"));
        } else if(!user.isLoginWithIButtonEnabled()) {
          showErrorDialog(I18n.i18n("LoginForm.LoginWithIButtonDisabledMessage", 
              "iButton login for user {0} has been disabled!", user.getUsername()));
        } else {
          ActionCommandLog.add("iButton inserted (login)");
          
          closeSession = false; // Session stays open for the logged in user.
          
          showIButtonActionDetectedDialog(user);
          
          try {
            loginUser(session, user);
          } finally {
            hideIButtonActionDetectedDialog();
          }
        }
      }
    } finally {
      if(closeSession)
        session.close();
    }
  }
  
  private void hideIButtonActionDetectedDialog() {
    if(iButtonDialog != null) {
      iButtonDialog.setVisible(false);
    }
    if (iButtonWindow != null) {
      iButtonWindow.setVisible(false);
    }
  }

  private void showIButtonActionDetectedDialog(User user) {
    if (iButtonWindow == null) {
      iButtonLabel = new JLabel();
      
      iButtonLabel.setBackground(AdvantikConstants.YELLOW);
      iButtonLabel.setOpaque(true);
      iButtonLabel.setBorder(BorderFactory.createCompoundBorder(
          BorderFactory.createLineBorder(Color.BLACK), AdvantikConstants.CONTENT_PANE_BORDER));
      
      Container topLevelAncestor = getTopLevelAncestor();
      
      if (topLevelAncestor instanceof Window) {
        iButtonWindow = new Window((Window) topLevelAncestor);
        iButtonWindow.add(iButtonLabel);
      }
    }
    
    iButtonLabel.setText(I18n.i18n("LoginForm.IButtonActionDetectedDialog.LoggingInMessage", 
        "Logging in user {0}...", user.getUsername()));
    
    if (iButtonWindow != null) {
      iButtonWindow.pack();
      iButtonWindow.setLocationRelativeTo(Application.getMainWindow().getContentPanel());
      iButtonWindow.setVisible(true);
      iButtonLabel.paintImmediately(iButtonLabel.getBounds());
    }
  }
  
  private void hideExceptionDialog() {
    if(exceptionDialog != null && exceptionDialog.isVisible())
      exceptionDialog.dispose();
  }

  private void loginUser(Session session, User user) {
    // Set the workstation and verify permissions.
    try {
      handleWorkstationSelection(user);
    } catch(RuntimeException e) {
      session.close();
      throw e;
    }

    ActionCommandLog.add("User logged in: " + user.getUsername());

    // Store session and user to Globals. Session should be kept open while user is logged in.
    
    Globals.getInstance().setSession(session, true);
    Globals.getInstance().setUser(user);
    
    initFrequentlyUsedCollections(user);
    
    fireActionPerformed("LoggedIn");
  }
  
  private void initFrequentlyUsedCollections(User user) {
    LOG.info("Initializing frequently used collections on User entity");
    
    // The calls below only force the collections to be loaded.
    user.getPrivileges().isEmpty();
    
    for(Role role : user.getRoles())
      role.getPrivileges().isEmpty();
    
    user.getParty().getGeographicAddresses().isEmpty();
    user.getParty().getElectronicAddresses().isEmpty();
    user.getParty().getPhoneNumbers().isEmpty();
    
    user.getOrganizationUnits().isEmpty();
    Party.currentOrganizationUnit().getGeographicAddresses().isEmpty();
    
    LOG.info("Done.");
  }
  
  @Override public void addNotify() {
    super.addNotify();
    BroadcastingSystem.getInstance().addListener(this);
    IButtonReader.getInstance().addButtonListener(myIButtonListener);
    CardReader.getInstance().addCardReaderListener(myCardReaderListener);
  }

  @Override public void removeNotify() {
    super.removeNotify();
    BroadcastingSystem.getInstance().removeListener(this);
    IButtonReader.getInstance().removeButtonListener(myIButtonListener);
    CardReader.getInstance().removeCardReaderListener(myCardReaderListener);
  }

  @Override public void eventReceived(BroadcastEvent event) {
    if(event.getType() == BroadcastEventType.QUICK_LOGIN_BUTTONS_UPDATED
        || event.getType() == BroadcastEventType.USER_UPDATED)
      createUserButtons();
  }
  
  private void handleLogin() {
    String username = usernameTextField.getText();
    String password = new String(passwordField.getPassword());
    
    if(username.isEmpty()) {
      showErrorDialog(I18n.i18n("LoginForm.LoginEnterDataMsg", "Plese enter your username and password!"));
      return;
    }
    
    if(User.isAuthenticHardcodedUser(username, password))
      User.ensureHardcodedUserCreated(username);
    
    Session session = HibernateUtils.createSession("global");
    
    boolean closeSession = true;
    
    try {
      User user;
      
      if(Application.isDevelopmentMode())
        user = UserDAO.getInstance(session).findByUsername(username);
      else
        user = UserDAO.getInstance(session).find(username, password, true, false);
        
      if(user == null || !user.isHardcoded() && (user.isDeleted() || user.getParty().isDeleted())) {
        clearPasswordAndFocus();
        
        if(user != null && !user.isDeleted() && user.getParty().isDeleted())
          showErrorDialog(I18n.i18n("LoginForm.LoginUnsuccessfulUserPartyDeletedMsg", 
              "Party related to user is deleted. Login unsuccessful."));
        else
          showErrorDialog(I18n.i18n("LoginForm.LoginUnsuccessfulMsg", "Login unsuccessful"));
        
      } else if(user.getValidityInterval() != null && !user.getValidityInterval().contains(new Date())) {
        showErrorDialog(I18n.i18n("LoginForm.UserExpired", 
            "You are not allowed to login.\nYour username is active only between {0} and {1}.",
            I18n.i18n(user.getValidityInterval().getFromDate(), DateFormatKey.SHORT_DATE),
            I18n.i18n(user.getValidityInterval().getToDate(), DateFormatKey.SHORT_DATE)));
      } else {
        boolean isMgsUserOnMgDatabase = user.getTypeOfUser().equals(TypeOfUser.SERVICE_MAN) 
            && !user.getUsername().equals("mgssamo") && MyMediator.getInstance().isQuasara();
        
        if(!user.isLoginWithPasswordEnabled() || isMgsUserOnMgDatabase) {
          showErrorDialog(I18n.i18n("LoginForm.LoginWithPasswordNotAllowed", 
              "Login with password is not allowed for this user!"));
        } else {
          closeSession = false; // Session stays open for the logged in user.
          
          loginUser(session, user);
        }
      }
    } finally {
      if(closeSession)
        session.close();
    }
  }
  
  private void handleWorkstationSelection(User user) {
    Workstation selectedWorkstation = (Workstation)workstationCodeComboBox.getSelectedItem();
    if (selectedWorkstation == null) {
      if (workstationCodeComboBox.getItemCount() > 0) {
        selectedWorkstation = (Workstation) workstationCodeComboBox.getItemAt(0);
      } else {
        throw new UserException(I18n.i18n("LoginForm.NoValidWorkstation",
            "Workstation does not exist or is disabled, because it is not in Internal Act.\n" +
            "Further work is not possible. Call Vendorsoft service 01-555-01-23."));
      }
    }
    
    String selectedWorkstationCode = selectedWorkstation.getCode();
    String localWorkstationCode = Workstation.currentWorkstation().getCode();

    if(!localWorkstationCode.equals(selectedWorkstationCode) 
        && !user.hasPrivilege(Privilege.CHANGE_WORKSTATION)) {
      workstationCodeComboBox.setSelectedItem(Workstation.currentWorkstation());

      throw new UserException(I18n.i18n("LoginForm.NoChangeWorkstationPrivilege", 
          "You are not allowed to change the workstation. You don't have the required privilege."));
    }
    
    if(!selectedWorkstationCode.equals(Workstation.currentWorkstation().getCode())) {
      Globals.getInstance().setWorkstation(selectedWorkstation);
    }
    
  }
  
  private void showErrorDialog(String message) {
    exceptionDialog = UserExceptionDialog.createDialog(message);
    exceptionDialog.setVisible(true);
  }
  
  private void fireActionPerformed(String actionCommand) {
    ActionEvent event = new ActionEvent(this, 0, actionCommand);
    for(ActionListener listener : listenerList.getListeners(ActionListener.class))
      listener.actionPerformed(event);
  }

  private void createUserButtons() {
    listPanel.removeAll();
    
    boolean isKiosk = 
        Workstation.currentWorkstation().getWorkstationType() == WorkstationType.KIOSK;
    Dimension gridSize = 
        OrganizationUnitSettings.getInstance().getQuickLoginButtonGridSize();
    
    if(isKiosk || gridSize.height <= 0 || gridSize.width <= 0) {
      instructionsTextPane.setText(I18n.i18n("LoginForm.Instructions.NoQuickLoginButtons.Text", 
          "Enter your username and password and click Login."));
      quickLoginButtonPanel.setVisible(false);
      
    } else {
      instructionsTextPane.setText(I18n.i18n("LoginForm.Instructions.Text", 
          "Push your quick login button below or enter your username and password and click Login."));
      
      Session session = HibernateUtils.createSession();
      
      try {
        listPanel.setLayout(new GridLayout(gridSize.height, gridSize.width, 6, 6));
        
        int buttonCount = gridSize.height * gridSize.width;
        
        Query query = session.createQuery(""
            + "SELECT u.username, u.quickLoginPasswordRequired FROM QuickLoginButton b "
            + "LEFT JOIN b.user u "
            + "WHERE b.organizationUnit=:organizationUnit "
            + "ORDER BY b.index");
        
        query.setParameter("organizationUnit", Workstation.currentWorkstation().getOrganizationUnit());
        
        Iterator<Object[]> iter = query.iterate();
        
        if(iter.hasNext()) {
          for(int i = 0; i < buttonCount; i++) {
            if(iter.hasNext()) {
              Object[] row = iter.next();
              String username = (String)row[0];
              Boolean quickLoginPasswordRequired = (Boolean)row[1];
              listPanel.add(createUserButton(username, quickLoginPasswordRequired));
            } else {
              listPanel.add(createUserButton(null, false));
            }
          }
        }
      } finally {
        session.close();
      }
      
      quickLoginButtonPanel.setVisible(true);
    }
    
    listPanel.revalidate();
    listPanel.repaint();
  }
  
  private JComponent createUserButton(String username, Boolean quickLoginPasswordRequired) {
    if(MgWidgetUtils.isNimbus() && username == null)
      return new JLabel();

    MgButton button = new MgButton(StringUtils.toTitleCase(username));
    button.putClientProperty("userName", username);
    button.putClientProperty("quickLoginPasswordRequired", quickLoginPasswordRequired);
    button.setPreferredSize(new Dimension(TouchScreenUtils.MIN_TOUCHABLE_SIZE, TouchScreenUtils.MIN_TOUCHABLE_SIZE));
    button.setMargin(new Insets(0, 3, 0, 3));
    button.setEnabled(username != null);
    button.setOpaque(false);
    button.addActionListener(userButtonActionListener);
    button.setFocusable(false);
    return button;
  }

  public void clearPasswordAndFocus() {
    passwordField.setText("");
    usernameTextField.requestFocusInWindow();
  }
  
  public void addActionListener(ActionListener actionListener) {
    listenerList.add(ActionListener.class, actionListener);
  }

  private class MyIButtonListener implements IButtonListener {
    @Override public void buttonInserted(IButtonEvent event) {
      event.consume();
      processButtonInsertion(event.getButtonCode());
    }

    @Override public void buttonRemoved(IButtonEvent event) {
      event.consume();
      hideExceptionDialog();
    }
  }

  private class MyCardReaderListener implements CardReaderListener {
    @Override public void cardSwiped(CardSwipedEvent event) {
      event.consume();
      processButtonInsertion(event.getCode());
    }
  }

  private class UserButtonActionListener implements ActionListener {
    @Override public void actionPerformed(ActionEvent e) {
      JButton userButton = (JButton)e.getSource();
      String userName = (String)userButton.getClientProperty("userName");
      boolean quickLoginPasswordRequired = 
          (Boolean)userButton.getClientProperty("quickLoginPasswordRequired");
      if(quickLoginPasswordRequired) {
        usernameTextField.setText(userName);
        passwordField.setText("");
        passwordField.requestFocusInWindow();
      } else {
        Session session = HibernateUtils.createSession();
        User user = UserDAO.getInstance(session).findByUsername(userName);
        if(user == null) {
          session.close();
          throw new UserException("Uporabnik " + userName + " ne obstaja.");
        }
        loginUser(session, user);
      }
    }
  }

  private void createUIComponents() {
    logoLabel = new JLabel() {
      @Override protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Font font = g.getFont();
        g.setColor(Color.WHITE);
        g.setFont(font.deriveFont(Font.PLAIN, 11));
        
        String version = "advantik-" + Application.VERSION.toString() 
            + "-db" + DbInfo.getSupportedDbVersion();
        String buildDate =
            "(built on " + I18n.i18n(Application.BUILD_DATE, DateFormatKey.SHORT_DATE_ZEROPAD) + ")";
        
        g.drawString(version, 10, getHeight() - 2);
        
        g.setFont(g.getFont().deriveFont(Font.BOLD));
        
        String programVendor = Configuration.getProperty("ProgramVendor");
        if(programVendor != null)
          g.drawString(programVendor, getWidth() - 
              g.getFontMetrics().stringWidth(programVendor) - 25, getHeight() - 2);
        
        g.setFont(font);
      }
    };
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    createUIComponents();
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), 50, 0));
    loginFieldsPanel = new JPanel();
    loginFieldsPanel.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 14, 0), 6, 6));
    mainPanel.add(loginFieldsPanel,
        new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
            GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
            GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final MgLabel usernameLabel = new MgLabel();
    usernameLabel.setText("User:");
    usernameLabel.setVerticalAlignment(3);
    usernameLabel.setZz_i18n("LoginForm.UsernameLabel");
    loginFieldsPanel.add(usernameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_SOUTHWEST,
        GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    usernameTextField = new MgTextField();
    usernameTextField.setColumns(10);
    usernameTextField.setText("");
    loginFieldsPanel.add(usernameTextField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
        GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final MgLabel passwordLabel = new MgLabel();
    passwordLabel.setText("Password:");
    passwordLabel.setVerticalAlignment(3);
    passwordLabel.setZz_i18n("LoginForm.PasswordLabel");
    loginFieldsPanel.add(passwordLabel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_SOUTHWEST,
        GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    passwordField = new MgPasswordField();
    passwordField.setColumns(10);
    passwordField.setText("");
    loginFieldsPanel.add(passwordField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST,
        GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
        GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    loginButton = new MgButton();
    loginButton.setActionCommand("Login");
    loginButton.setText("Login");
    loginButton.setZz_i18n("LoginForm.LoginButton");
    loginFieldsPanel.add(loginButton, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_EAST,
        GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    instructionsTextPane = new MgTextPane();
    instructionsTextPane.setEditable(false);
    instructionsTextPane.setEnabled(true);
    instructionsTextPane.setText(
        "Enter your username (or click on your username in the list on the left) and password and click Login.");
    loginFieldsPanel.add(instructionsTextPane, new GridConstraints(3, 0, 1, 3, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK,
        GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(150, -1), null, 0, false));
    workstationCodeComboBox = new MgComboBox();
    loginFieldsPanel.add(workstationCodeComboBox, new GridConstraints(2, 0, 1, 2,
        GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL,
        GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    logoLabel.setIcon(new ImageIcon(getClass().getResource("/logo_white_350x150.png")));
    logoLabel.setText("");
    logoLabel.setVerticalAlignment(3);
    mainPanel.add(logoLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0,
        false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, 10));
    mainPanel.add(panel1, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    quickLoginButtonPanel = new JPanel();
    quickLoginButtonPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 3, 3, 3), -1, -1));
    panel1.add(quickLoginButtonPanel, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, 3, null,
        null, null, 0, false));
    quickLoginButtonPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-1)),
        "Clocked-in $$LoginForm.ClockedIn"));
    listPanel = new JPanel();
    quickLoginButtonPanel.add(listPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
        GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 1, new Insets(20, 0, 0, 0), -1, -1));
    panel2.setOpaque(false);
    panel1.add(panel2, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
        GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null,
        null, null, 0, false));
    final NumPadTextInputKeyboard numPadTextInputKeyboard1 = new NumPadTextInputKeyboard();
    panel2.add(numPadTextInputKeyboard1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
