/*
 * The main application frame, which switches one content area between a login form, a cash
 * register (POS) form, a kiosk form, a wallboard form and a manager menu that holds internal
 * frames in a tabbed desktop. Content lives in one of two panels, a touch-decorated full-screen
 * one and a windowed one, and setFullScreen attaches whichever matches the mode to the background
 * image panel. The login listener picks the screen from the workstation type and the user's last
 * module. Logout disposes the other frames, clears the panels and the user, then shows the login
 * form again. iButton reader events trigger logout, re-login under another user, screen locking or
 * unlocking, and exit is refused while Bankart payment tasks are pending.
 */
package si.quasara.blagajna.common.mainwindow;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.Date;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.MenuSelectionManager;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.PosForm;
import si.quasara.blagajna.common.cashregister.inframanagement.handler.MessageData;
import si.quasara.blagajna.common.cashregister.inframanagement.handler.MessageEventsHandler;
import si.quasara.blagajna.common.cashregister.paymentplugin.bankart.BankartTaskExecutor;
import si.quasara.blagajna.common.gui.JTabbedDesktopPane;
import si.quasara.blagajna.common.login.LoginForm;
import si.quasara.blagajna.common.mainwindow.mainmenu.MainMenu;
import si.quasara.blagajna.common.util.AdvantikVoipUtils;
import si.quasara.blagajna.common.util.SettingsChecker;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.IButtonRemovalAction;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;
import si.quasara.blagajna.device.ibutton.IButtonEvent;
import si.quasara.blagajna.device.ibutton.IButtonListener;
import si.quasara.blagajna.device.ibutton.IButtonReader;
import si.quasara.blagajna.device.posdisplay.PosDisplay;
import si.quasara.blagajna.kiosk.KioskForm;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.blagajna.wallboard.WallboardForm;
import si.quasara.blagajna.wallboard.WorkRegistrationWallboardForm;
import si.quasara.common.UserException;
import si.quasara.common.gui.ActionCommandLog;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.FullScreenFrame;
import si.quasara.common.gui.mgwidget.MgInternalFrame;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.ImagePanel;
import si.quasara.common.gui.statemanagement.FrameSizeAndPositionSaver;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.TouchScreenUtils;
import si.quasara.fiscalisation.slo.gui.FiscalisationSettingsWizardDialog;
import si.quasara.fiscalisation.slo.gui.FiscalisationWizardSettingsChecker;

public class MainWindow extends FullScreenFrame {

	/**
	 * Client property key a form can set to Boolean.FALSE to get a non-resizable internal frame in
	 * openInternalFrame; when it is absent the coalesce falls back to true.
	 */
	public static final String RESIZABLE = "IsResizable";

	private static final int DEFAULT_WINDOW_WIDTH = 1024;
	private static final int DEFAULT_WINDOW_HEIGHT = 768;

	/**
	 * Marker compared against a form's maximum size in openInternalFrame; any form reporting a
	 * different maximum size gets maximizing of its frame vetoed.
	 */
	private static final Dimension MAXIMUM_POSSIBLE_SIZE = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);

	private StatusBar statusBar;
	private JTabbedDesktopPane tabbedDesktopPane;
	/**
	 * Only one of these two panels is attached at a time; getContentPanel returns the one matching
	 * the current full-screen state, so forms must be added through it.
	 */
	private JPanel fullScreenContentPanel = new JPanel(new BorderLayout());
	private JPanel windowedContentPanel = new JPanel(new BorderLayout());
	private ImagePanel imagePanel;

	/**
	 * While true, handleLogout skips asking the POS form whether it can close.
	 */
	private boolean managerMenuMode;
	/**
	 * Set by handleCashRegister and cleared on logout; handleLogout asks it whether logging out is
	 * allowed.
	 */
	private PosForm cashRegisterForm;
	/**
	 * Created anew by each lockScreen call and hidden when any iButton is inserted.
	 */
	private LockDialog lockDialog;
	/**
	 * Look-and-feel default label font size, used in windowed mode when there is no user or the
	 * user has no stored FontSize.
	 */
	private int defaultFontSize;
	/**
	 * Makes the VAT change dialog appear at most once per window, on the first entry into the POS
	 * screen.
	 */
	private boolean vatChangeAlreadyChecked;
	
	public MainWindow() throws HeadlessException {
		this(null);
	}
	
	public MainWindow(String title) throws HeadlessException {
		super(title == null ? Branding.getMainWindowTitle() : title);
		setIconImages(AdvantikConstants.ICON_IMAGES);
		// The close button does nothing by itself; MyWindowAdapter routes it to handleExit, which
		// may refuse to exit.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		defaultFontSize = new JLabel().getFont().getSize();
		TouchScreenUtils.decorate(fullScreenContentPanel);
		MgWidgetUtils.decorateWithFontSizeChangingActions(windowedContentPanel, this);
		statusBar = StatusBar.getInstance();
		statusBar.addActionListener(new StatusBarActionListener());
		tabbedDesktopPane = new JTabbedDesktopPane();

		setName("MainWindow");
		Dimension defaultWindowSize = new Dimension(DEFAULT_WINDOW_WIDTH, DEFAULT_WINDOW_HEIGHT);
		// Starts at 1024x768, passed through MgWidgetUtils.min together with the screen size.
		setSize(MgWidgetUtils.min(Toolkit.getDefaultToolkit().getScreenSize(), defaultWindowSize));

		imagePanel = new ImagePanel(AdvantikConstants.BACKGROUND_IMAGE, AdvantikConstants.BACKGROUND_COLOR);
		imagePanel.add(windowedContentPanel, BorderLayout.CENTER);
		// Kiosk and wallboard workstations get no status bar; every other type gets the windowed
		// one at the bottom.
		if (Workstation.currentWorkstation().getWorkstationType() == WorkstationType.KIOSK){
			//nop
		}
		else if (Workstation.currentWorkstation().getWorkstationType() == WorkstationType.WALLBOARD){
			//nop
		}
		else {
			imagePanel.add(statusBar.getWindowedComponent(), BorderLayout.SOUTH);
		}
		setContentPane(imagePanel);

		// These listeners are registered once for the window's lifetime and stay active across
		// logouts.
		addWindowListener(new MyWindowAdapter());
		IButtonReader.getInstance().addButtonListener(new MyIButtonListener());
		BroadcastingSystem.getInstance().addListener(new DatabaseUpgradeBroadcastListener());
		AdvantikVoipUtils.init();

		// VAT changers run before the first login form is shown.
		invokeVatChangers();
		showLoginForm(null);
	}

	private void invokeVatChangers() {
		VatChangeManager.getInstance().runChangersIfNecessary(getContentPanel());
	}
	
	public void handleSwitchToPos(){
		// If any open internal frame refuses to close, nothing changes; otherwise all are closed
		// and the POS screen replaces the manager menu.
		if(!tabbedDesktopPane.getSuperDesktopPane().canClose()){
			return;
		}
		tabbedDesktopPane.getSuperDesktopPane().closeAll();
		handleCashRegister();
	}

	public void handleLogout(){
		handleLogout(null);
	}

	public void handleFontIncrease(){
		if(isFullScreen()){
			return;
		}
		// Looks up the action by name in the windowed panel's action map; in full-screen mode the
		// request is ignored.
		windowedContentPanel.getActionMap().get("Increase font size").actionPerformed(null);
	}

	public void handleFontDecrease(){
		if(isFullScreen()){
			return;
		}
		windowedContentPanel.getActionMap().get("Decrease font size").actionPerformed(null);
	}
	
	/**
	 * Logout happens only in manager-menu mode, with no POS form, or when the POS form agrees to
	 * close; otherwise the call does nothing. A non-null iButton code is passed to the new login
	 * form so the next user is logged in at once.
	 */
	private void handleLogout(String iButtonCode) {
		if (isManagerMenuMode() || cashRegisterForm == null || cashRegisterForm.canClose()) {
			cashRegisterForm = null;
			Frame[] frames = JFrame.getFrames();
			// Every other top-level frame of the application is disposed, leaving only this
			// window.
			for (Frame frame : frames) {
				if (frame != MainWindow.this) {
					frame.dispose();
				}
			}
			
			MgDialog.closeOpenDialogsBecauseOfLogout();
			
			// prebere (nazadnje) focus z menuja
			MenuSelectionManager.defaultManager().clearSelectedPath();

			// Clearing the desktop and both panels drops the previous user's forms before the
			// login form is added.
			tabbedDesktopPane.getSuperDesktopPane().removeAll();
			windowedContentPanel.removeAll();
			fullScreenContentPanel.removeAll();
			
			PosDisplay.getInstance().showOrganizationUnitName();

			// The user is cleared before showLoginForm, whose setFullScreen reads the current user
			// to pick a font size.
			Globals.getInstance().setUser(null);
			statusBar.setUser(null);
			showLoginForm(iButtonCode);

			// delayed garbage collection after logout
			new Thread(){
				@Override
				public void run(){
					try{
						Thread.sleep(500);
					}
					catch(InterruptedException e){ }
					System.gc();
				}
			}.start();
		}
	}
	
	private void handleExit() {
		// Throws instead of exiting while Bankart tasks are queued, so callers such as
		// windowClosing end with a UserException.
		if(!BankartTaskExecutor.getInstance().isEmpty()){
			throw new UserException("BankartTaskExecutor.NotEmpty", "Bankart payment tasks are in progress.\nPlease wait until they are finished.");
		}
		// Full-screen mode exits at once; windowed mode exits only if every internal frame agrees
		// to close, otherwise the window stays open.
		if(isFullScreen()){
			System.exit(0);
		}
		else if(tabbedDesktopPane.getSuperDesktopPane().canClose()){
			System.exit(0);
		}
	}
	
	/**
	 * Hides the menu bar, leaves manager mode and applies the workstation's full-screen setting
	 * before adding the form, so the form lands in the panel that is actually attached.
	 */
	private void showLoginForm(String iButtonCode){
		LoginForm loginForm = new LoginForm();
		setJMenuBar(null);
		setManagerMenuMode(false);
		loginForm.addActionListener(new LoginFormActionListener());
		setFullScreen(Workstation.currentWorkstation().isFullScreenMode());
		resizeWindow();
		setContentPanelContent(loginForm);
		if(!Workstation.currentWorkstation().isDefaultUserSet()){
			MgWidgetUtils.focusFirstComponent(loginForm); 
		}
		// With a code the login form handles it as an inserted iButton; without one the Globals
		// session is closed.
		if(iButtonCode!=null){
			loginForm.processButtonInsertion(iButtonCode, CardSwipedEvent.Source.IBUTTON);
		} else {
			Globals.getInstance().closeSession();
		}
	}

	private void handleMenu(){

		// Stores the module choice; LoginFormActionListener reads it at the next login to open the
		// manager menu instead of the POS screen.
		User.currentUser().getInternalProperties().setProperty("ApplicationModule", "ManagerMenu");

		setManagerMenuMode(true);
		// The manager menu is always windowed, whatever the workstation's full-screen setting.
		setFullScreen(false);
		resizeWindow();
		setContentPanelContent(tabbedDesktopPane);
		
		// After the desktop is shown, these run in order: block check, backup reminder,
		// infrastructure messages, settings checks, then the fiscalisation wizard if needed.
		ApplicationBlockedDialog.showManagerMenuBlocked(getContentPanel());
		handleDatabaseBackupReminder();
		handleInfraMessages();
		SettingsChecker.performChecks();
		if (FiscalisationWizardSettingsChecker.shouldBringUpWizard()) {
			FiscalisationSettingsWizardDialog dialog = new FiscalisationSettingsWizardDialog(getContentPanel());
			dialog.setVisible(true);
		}
		getRootPane().requestFocus();
	}

	private void handleInfraMessages() {
		// Each stored infrastructure message gets its own information dialog, in list order.
		for(MessageData message: MessageEventsHandler.getInstance().getMessages().getDataList()){
			MgOptionPane.showMessageDialog(getContentPanel(), message.getDescription(), message.getName(), MgOptionPane.MessageType.INFORMATION_MESSAGE);
		}
	}

	private void handleDatabaseBackupReminder() {
		// No reminder in development mode, for these mediator roles, or when the default party is
		// DZ or MNZ.
		if(Application.isDevelopmentMode() || Mediator.getInstance().isQuasara() || Mediator.getInstance().isReplicationMaster() || Mediator.getInstance().isReplicationSlave()){
			return;
		}
		Party defaultParty = Party.defaultParty();
		if(defaultParty!=null && (defaultParty.isDZ() || defaultParty.isMNZ())){
			return;
		}
		int databaseBackupReminderDays = GlobalSettings.getInstance().getDatabaseBackupReminderDays();
		// A value of 0 or less turns the reminder off.
		if(databaseBackupReminderDays>0){
			Date lastDatabaseBackupTimestamp = findLastDatabaseBackupTimestamp();
			if(lastDatabaseBackupTimestamp==null){
				MgOptionPane.showMessageDialog(
						getContentPanel(),
						I18n.i18n("MainWindow.DatabaseBackupReminderNoBackupMessage", "You haven't done database backup yet.\nPlease create backup in File menu."),
						I18n.i18n("MainWindow.DatabaseBackupReminderTitle", "Backup reminder"),
						MgOptionPane.MessageType.WARNING_MESSAGE);
			} else{
				int daysSinceBackup = DateUtils.getDaysDiff(lastDatabaseBackupTimestamp, new Date());
				// Strictly greater: with 7 reminder days, a backup 7 days ago shows nothing, while
				// one 10 days ago shows the warning with 10.
				if(daysSinceBackup>databaseBackupReminderDays){
					MgOptionPane.showMessageDialog(
							getContentPanel(),
							I18n.i18n("MainWindow.DatabaseBackupReminderMessage", "You haven't done database backup for {0} days. Please backup database.", daysSinceBackup),
							I18n.i18n("MainWindow.DatabaseBackupReminderTitle", "Backup reminder"),
							MgOptionPane.MessageType.WARNING_MESSAGE);
				}
			}
		}
	}

	/**
	 * The max aggregate yields a single row whose value is null when no backup event exists, which
	 * leads to the no-backup message. The session is closed in finally even if the query fails.
	 */
	private Date findLastDatabaseBackupTimestamp() {
		Session session = HibernateUtils.createSession();
		try{
			Query query = session.createQuery("SELECT max(e.timestamp) FROM ManualDatabaseBackupEvent e");
			Iterator iterator = query.iterate();
			return (Date)iterator.next();
		}
		finally {
			session.close();
		}
	}
	
	private void handleCashRegister(){
		setManagerMenuMode(false);
		setFullScreen(Workstation.currentWorkstation().isFullScreenMode());
		resizeWindow();
		// A new PosForm is built on each entry; the old reference is simply replaced.
		cashRegisterForm = new PosForm();
		cashRegisterForm.addActionListener(new CashRegisterFormActionListener());
		setContentPanelContent(cashRegisterForm);
		// Paints the form at once, before the VAT dialog may be shown.
		MgWidgetUtils.paintImmediately(cashRegisterForm);
		if(!vatChangeAlreadyChecked){
			vatChangeAlreadyChecked = true;
			VatChangeManager.getInstance().showDialogIfNecessary(cashRegisterForm);
		}
	}

	private void handleKiosk(){
		setManagerMenuMode(false);
		setFullScreen(Workstation.currentWorkstation().isFullScreenMode());
		resizeWindow();
		KioskForm kioskForm = new KioskForm();
		kioskForm.addActionListener(new KioskFormActionListener());
		setContentPanelContent(kioskForm);
	}

	private void handleWallBoard(){
		setManagerMenuMode(false);
		setFullScreen(Workstation.currentWorkstation().isFullScreenMode());
		resizeWindow();
		// The wallboard form gets no action listener, so it has no logout path of its own here.
		WallboardForm wallBoardForm = new WorkRegistrationWallboardForm();
		setContentPanelContent(wallBoardForm);
	}

	private void resizeWindow() {
		// Tests the workstation setting, not the current mode, so on a full-screen workstation the
		// manager menu's windowed frame does not get the saved size and position.
		if(!Workstation.currentWorkstation().isFullScreenMode()) {
			FrameSizeAndPositionSaver.INSTANCE.setFrameSizeAndPosition(this);
		}
	}

	/**
	 * Replaces everything in the active content panel with a single component; revalidate lays out
	 * the new child.
	 */
	private void setContentPanelContent(JComponent content){
		getContentPanel().removeAll();
		getContentPanel().add(content);
		getContentPanel().revalidate();
	}
	
	private void setManagerMenuMode(boolean managerMenuMode){
		setMenuVisible(managerMenuMode);
		// Both status bar variants are removed before one is re-added, so switching modes never
		// leaves two bars attached.
		imagePanel.remove(statusBar.getWindowedComponent());
		imagePanel.remove(statusBar.getFullScreenComponent());
		this.managerMenuMode = managerMenuMode;
		// Touch-screen mode is on exactly when the manager menu is off, and tooltips are on only
		// in the manager menu.
		TouchScreenUtils.setTouchScreenModeActive(!managerMenuMode);
		if (Workstation.currentWorkstation().getWorkstationType() == WorkstationType.KIOSK){
			//nop
		}
		else if (Workstation.currentWorkstation().getWorkstationType() == WorkstationType.WALLBOARD){
			//nop
		}
		else {
			// The windowed bar goes with the manager menu and the full-screen bar with other
			// screens, placed at the top or bottom per the workstation setting.
			imagePanel.add(managerMenuMode ? statusBar.getWindowedComponent() : statusBar.getFullScreenComponent(), Workstation.currentWorkstation().isStatusBarAbove() ? BorderLayout.NORTH : BorderLayout.SOUTH);
		}
		ToolTipManager.sharedInstance().setEnabled(managerMenuMode);
	}
	
	public boolean isManagerMenuMode() {
		return managerMenuMode;
	}
	
	/**
	 * The menu bar is built on the first manager-menu entry and then toggled by visibility;
	 * showLoginForm sets it to null, so each login session builds a new MainMenu.
	 */
	private void setMenuVisible(boolean visible) {
		JMenuBar menuBar = getJMenuBar();
		if (visible) {
			if (menuBar == null) {
				menuBar = createMenuBar();
				setJMenuBar(menuBar);
			} else {
				menuBar.setVisible(true);
			}
		} else {
			if (menuBar != null) {
				menuBar.setVisible(false);
			}
		}
	}

	private JMenuBar createMenuBar() {
		MainMenu menu = new MainMenu(tabbedDesktopPane.getSuperDesktopPane());
		menu.addActionListener(new MainMenuActionListener());
		return menu;
	}
	
	/**
	 * Wraps a form in a closable, maximizable, iconifiable internal frame on the desktop. The
	 * frame does nothing on its close button; ActionComponent forms close it by firing "Close".
	 */
	public void openInternalFrame(JComponent form) {
		boolean isResizable = ObjectUtils.coalesce(
				(Boolean) form.getClientProperty(RESIZABLE), true);
		// A null "title" client property gives an empty frame title; later "title" property
		// changes are copied to the frame.
		String formName = (String) form.getClientProperty("title");
		final MgInternalFrame internalFrame = new MgInternalFrame(
				formName == null ? "" : formName, isResizable, true, true, true);
		internalFrame
				.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		if (form.getBorder() == null) {
			form.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
		}
		
		form.addPropertyChangeListener("title", new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent evt){
				internalFrame.setTitle((String)evt.getNewValue());
			}
		});
		
		// A form with a finite maximum size cannot have its frame maximized; the vetoable listener
		// throws for the "maximum" property.
		if(!MAXIMUM_POSSIBLE_SIZE.equals(form.getMaximumSize())){
			internalFrame.addVetoableChangeListener(new VetoableChangeListener(){
				public void vetoableChange(PropertyChangeEvent evt)throws PropertyVetoException{
					if("maximum".equals(evt.getPropertyName())){
						throw new PropertyVetoException("The form inside this internal frame cannot be maximized!", evt);
					}
				}
			});
		}

		internalFrame.setScrollableContentPane(form);
		if (form instanceof ActionComponent) {
			ActionComponent actionComponent = (ActionComponent) form;
			actionComponent.addActionListener(new FormActionListener(
					internalFrame));
		}
		tabbedDesktopPane.getSuperDesktopPane().add(internalFrame);
		internalFrame.setVisible(true);
	}
	
	public JPanel getContentPanel() {
		// Callers always get the panel attached for the current mode, so they must call this again
		// after the mode changes.
		return isFullScreen() ? fullScreenContentPanel : windowedContentPanel;
	}

	/**
	 * Swaps the attached content panel around the superclass mode change. In windowed mode it
	 * applies the user's FontSize property; with no user it uses defaultFontSize.
	 */
	@Override
	public void setFullScreen(boolean fullScreen){
		imagePanel.remove(fullScreenContentPanel);
		imagePanel.remove(windowedContentPanel);
		super.setFullScreen(fullScreen);
		imagePanel.add(fullScreen ? fullScreenContentPanel : windowedContentPanel, BorderLayout.CENTER);
		if(!fullScreen){
			User user = User.currentUser();
			int fontSize = user.isNull() ? defaultFontSize : user.getInternalProperties().getIntProperty("FontSize", defaultFontSize);
			MgWidgetUtils.changeFontSize(windowedContentPanel, this, fontSize);
		}
	}

	public JDesktopPane getDesktopPane() {
		return tabbedDesktopPane.getSuperDesktopPane();
	}
	
	private class MyIButtonListener implements IButtonListener {

		/**
		 * Any inserted button hides a visible lock dialog. If a different user's button is
		 * inserted while someone is logged in, that user is logged out and the new code is logged
		 * in; the same user's button only unlocks.
		 */
		public void buttonInserted(IButtonEvent event) {
			if (lockDialog != null && lockDialog.isVisible()) {
				ActionCommandLog.add("iButton inserted (unlock screen)");
				unlockScreen();
			}

			if (!User.currentUser().isNull() && !event.getButtonCode().equals(User.currentUser().getButtonCode())) {
				ActionCommandLog.add("iButton inserted (logout & login)");
				handleLogout(event.getButtonCode());
			}
		}

		private void unlockScreen() {
			lockDialog.setVisible(false);
		}

		/**
		 * Acts only when a user is logged in and the removed button's code matches that user's
		 * code.
		 */
		public void buttonRemoved(IButtonEvent event) {
			if (User.currentUser().isNull()) {
				return;
			}
			if(event.getButtonCode()==null){
				// reader reported no button code, do not perform any action
				return;
			}
			
			if (event.getButtonCode().equals(User.currentUser().getButtonCode())) {
				performButtonRemovalAction();
			}
		}

		private void performButtonRemovalAction() {
			// LOCK_SCREEN falls through into the empty default, and other values do nothing.
			switch (getIButtonRemovalAction()) {
			case LOGOUT:
				ActionCommandLog.add("iButton removed (logout)");
				MainWindow.this.handleLogout();
				return;
			case LOCK_SCREEN:
				ActionCommandLog.add("iButton removed (lock screen)");
				lockScreen();
			default:
			}
		}
	
		private IButtonRemovalAction getIButtonRemovalAction() {
			IButtonRemovalAction userIButtonRemovalAction = User.currentUser().getIButtonRemovalUserAction();
			// A non-null per-user setting overrides the workstation's setting.
			return userIButtonRemovalAction == null ? Workstation.currentWorkstation().getIButtonRemovalAction() : userIButtonRemovalAction;
		}
	} 

	private void lockScreen() {
		lockDialog = new LockDialog();
		lockDialog.setVisible(true);
	}
	

    @Override
	protected void finalize() throws Throwable{
		// The tray icon is removed both here and in dispose, whichever runs.
		AdvantikTrayIcon.getInstance().removeTrayIcon();
		super.finalize();
	}

	public void dispose(){
		AdvantikTrayIcon.getInstance().removeTrayIcon();
		super.dispose();
	}

	public StatusBar getStatusBar(){
		return statusBar;
	}
	
	private class LoginFormActionListener implements ActionListener {
		/**
		 * Runs when the login form fires an action, using the user that is current at that moment.
		 * The layout orientation follows the user's locale before the screen is chosen.
		 */
		public void actionPerformed(ActionEvent e) {
			User user = User.currentUser();
			statusBar.setUser(user);
			getContentPane().applyComponentOrientation(ComponentOrientation.getOrientation(user.getLocale()));
			windowedContentPanel.removeAll();
			fullScreenContentPanel.removeAll();
			statusBar.setWorkstation(Workstation.currentWorkstation());
			
			if (Workstation.currentWorkstation().getWorkstationType() == WorkstationType.KIOSK){
				handleKiosk();
			}
			else if (Workstation.currentWorkstation().getWorkstationType() == WorkstationType.WALLBOARD){
				handleWallBoard();
			}
			else {
				boolean posModeEnabled = Workstation.currentWorkstation().isUseCashRegister();				
				// POS opens only if the workstation uses a cash register and the user's last
				// module was not ManagerMenu; otherwise the manager menu opens.
				if(posModeEnabled && !"ManagerMenu".equals(user.getInternalProperties().getProperty("ApplicationModule"))){
					handleCashRegister();
					ApplicationBlockedDialog.showPOSBlocked(cashRegisterForm);
				}
				else{
					handleMenu();
				}
			}
		}
	}
	
	private class CashRegisterFormActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Unknown commands are ignored; "WorkLogEventLogged" only refreshes the user shown in
			// the status bar.
			if("Menu".equals(e.getActionCommand())) {
				handleMenu();
			} else if("WorkLogEventLogged".equals(e.getActionCommand())) {
				statusBar.setUser(User.currentUser());
			} else if ("Logout".equals(e.getActionCommand())){
				handleLogout();
			} else if ("Lock".equals(e.getActionCommand())){
				lockScreen();
			}
		}
	}

	private class KioskFormActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if ("Logout".equals(e.getActionCommand())){
				handleLogout();
			}
			else {
				// The kiosk form may send only "Logout"; any other command throws.
				throw new UnsupportedOperationException("unsupported actionCommand " + e.getActionCommand());
			}
		}
	}
	
	private class MainMenuActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
		    String actionCommand = e.getActionCommand();
			if ("openInternalFrame".equals(actionCommand)) {
				JMenuItem menuItem = (JMenuItem) e.getSource();
				openInternalFrameFor(menuItem);
			} else if ("Exit".equals(actionCommand)) {
				// handleExit may throw a UserException while Bankart tasks are pending.
				handleExit();
			} else if ("Logout".equals(actionCommand)) {
				handleLogout();
                } else if ("Lock".equals(e.getActionCommand())){
                        lockScreen();
			} else if ("SwitchToPOS".equals(actionCommand)) {
			    handleSwitchToPos();
			}
		}

		private void openInternalFrameFor(JMenuItem menuItem) {
			// The menu item must carry a Class under "formClass" with an accessible no-argument
			// constructor that yields a JComponent. A missing value throws NullPointerException
			// with the item's text, and instantiation failures are wrapped in RuntimeException.
			Class formClass = (Class) menuItem.getClientProperty("formClass");
			try {
				if (formClass == null) {
					throw new NullPointerException("formClass client property isn't set on menuitem " + menuItem.getText());
				}
				JComponent form = (JComponent) formClass.newInstance();
				openInternalFrame(form);
			} catch (InstantiationException ex) {
				throw new RuntimeException("Cannot instantiate class " + formClass + "! Check cause for more information!", ex);
			} catch (IllegalAccessException ex) {
				throw new RuntimeException("Cannot instantiate class " + formClass + "! Check cause for more information!", ex);
			}
		}
	}

	private class FormActionListener implements ActionListener {

		/**
		 * The frame this listener closes when its own form fires "Close".
		 */
		private final MgInternalFrame internalFrame;

		public FormActionListener(MgInternalFrame internalFrame) {
			this.internalFrame = internalFrame;
		}

		public void actionPerformed(ActionEvent e) {
			if ("Close".equals(e.getActionCommand())) {
				internalFrame.dispose();
			} else if ("Logout".equals(e.getActionCommand())) {
				handleLogout();
			}
		}
	}

	/**
	 * Observes a window.
	 * 
	 */
	private class MyWindowAdapter extends WindowAdapter {
		/**
		 * Closing the window goes through the same checks as the Exit menu item.
		 */
		public void windowClosing(WindowEvent evt) {
			handleExit();
		}
	}
	
	private class StatusBarActionListener implements ActionListener{
		/**
		 * The status bar can request only logout or lock; other commands are ignored.
		 */
		public void actionPerformed(ActionEvent e){
			if("Logout".equals(e.getActionCommand())){
				handleLogout();
			} else if("Lock".equals(e.getActionCommand())){
				lockScreen();
			}
		}
	}
}
