/*
 * Keeps one shared status bar that drives two views, a full-screen bar and a windowed bar, so that
 * both show the same state. The constructor wires everything: privacy toggles in both directions
 * through PrivacyManager, upgrade buttons, a per-tick clock and open-session count, chat
 * broadcasts to the full-screen bar, and a TeamViewer button on the windowed bar only. Action
 * events from the full-screen bar are re-fired to listeners registered here, with this object as
 * their source.
 */
package si.quasara.blagajna.common.mainwindow;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import si.quasara.android.UpgradeRequiredState;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.EverySecondTimer;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.PrivacyManager;
import si.quasara.blagajna.common.chat.data.ChatMessage;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.upgrade.UpgradeForm;
import si.quasara.blagajna.common.upgrade.UpgradeManager;
import si.quasara.blagajna.common.upgrade.UpgradeManagerListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgIconButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateSessionManager;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.launcher.TeamViewerLauncher;

public class StatusBar {

	/**
	 * Created eagerly when the class initialises, so the constructor's reads of
	 * OrganizationUnitSettings, the current workstation and the other singletons happen on first
	 * use of StatusBar and must already work then.
	 */
	private static StatusBar instance = new StatusBar();

	/** List of listeners. */
	private EventListenerList listenerList = new EventListenerList();

	private FullScreenStatusBar fullScreenStatusBar;
	private WindowedStatusBar windowedStatusBar;
	private static final String TEAMVIEWER_CLIENT_COMMAND_PROP_KEY = "teamviewer.client.command";

	private StatusBar() {
		fullScreenStatusBar = new FullScreenStatusBar();
		windowedStatusBar = new WindowedStatusBar();
		// One listener is shared by both privacy buttons: selecting either marks privacy as
		// compromised, and deselecting clears it.
		ItemListener privacyCompromisedButtonListener = new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				PrivacyManager.getInstance().setPrivacyCompromised(e.getStateChange() == ItemEvent.SELECTED);
			}

		};
		fullScreenStatusBar.getPrivacyCompromisedButton().addItemListener(privacyCompromisedButtonListener);
		windowedStatusBar.getPrivacyCompromisedButton().addItemListener(privacyCompromisedButtonListener);
		// The privacy button is hidden on both bars for restaurant organisation units.
		boolean privacyButtonVisible = !OrganizationUnitSettings.getInstance().isRestaurant();
		fullScreenStatusBar.getPrivacyCompromisedButton().setVisible(privacyButtonVisible);
		windowedStatusBar.getPrivacyCompromisedButton().setVisible(privacyButtonVisible);
		// Pushes PrivacyManager's state back into both buttons, so toggling one bar's button also
		// updates the other's.
		PrivacyManager.getInstance().addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				boolean privacyComprimised = PrivacyManager.getInstance().isPrivacyCompromised();
				windowedStatusBar.getPrivacyCompromisedButton().setSelected(privacyComprimised);
				fullScreenStatusBar.getPrivacyCompromisedButton().setSelected(privacyComprimised);
			}
		});

		decorateUpgradeIconButton(fullScreenStatusBar.getUpgradeIcon());
		decorateUpgradeIconButton(windowedStatusBar.getUpgradeIcon());
		// Only the full-screen bar's actions are forwarded; the windowed bar has no listener here.
		fullScreenStatusBar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fireActionPerformed(e.getActionCommand());
			}
		});

		EverySecondTimer.getInstance().addRunnable(new Runnable() {
			// The format is built once per runnable and reused on each tick rather than per call.
			private DateFormat dateFormat = I18n.getDateFormat(DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD);

			@Override
			public void run() {
				// Both views receive the same formatted time and open Hibernate session count on
				// every tick.
				String time = dateFormat.format(new Date());
				fullScreenStatusBar.setTime(time);
				windowedStatusBar.setTime(time);
				int numberOfSessions = HibernateSessionManager.getNumberOfOpenSessions();
				fullScreenStatusBar.setNumberOfOpenSessions(numberOfSessions);
				windowedStatusBar.setNumberOfOpenSessions(numberOfSessions);
			}
		});
		setWorkstation(Workstation.currentWorkstation());
		BroadcastingSystem.getInstance().addListener(new BroadcastListener() {
			@Override
			public void eventReceived(BroadcastEvent event) {
				if (event.isMine()) {
					return;
				}
				// Chat messages go only to the full-screen bar, and urgent ones also make its chat
				// button flash.
				if (event.getType() == BroadcastEventType.CHAT_MESSAGE) {
					ChatMessage message = (ChatMessage) event.getData();
					if (message.isUrgent()) {
						fullScreenStatusBar.getChatButton().setFlashing(true);
					}
					fullScreenStatusBar.getChatForm().addMessage(message);
				}
			}
		});
		// TeamViewer is offered only on the windowed bar, and only when the launcher reports it
		// can launch.
		fullScreenStatusBar.getRunTeamViewerButton().setVisible(false);
		windowedStatusBar.getRunTeamViewerButton().addActionListener(runTeamViewerListener);
		windowedStatusBar.getRunTeamViewerButton().setVisible(TeamViewerLauncher.getInstance().isAbleToLaunch());
	}

	/**
	 * Adds the action listener.
	 *
	 * @param actionListener action listener
	 */
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	/**
	 * Removes the action listener.
	 *
	 * @param actionListener action listener
	 */
	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);

	}

	/**
	 * Fire action performed.
	 *
	 * @param actionCommand the command string
	 */
	protected void fireActionPerformed(String actionCommand) {
		// Each registered listener gets the same event, carrying this StatusBar as source and the
		// original command string.
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		ActionListener actionListener;
		for (Object obj : listenerList.getListeners(ActionListener.class)) {
			actionListener = (ActionListener) obj;
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * Sets user.
	 *
	 * @param user the new user
	 */
	public void setUser(User user) {
		fullScreenStatusBar.setUser(user);
		windowedStatusBar.setUser(user);
	}

	/**
	 * Sets workstation.
	 *
	 * @param workstation the new workstation
	 */
	public void setWorkstation(Workstation workstation) {
		fullScreenStatusBar.setWorkstation(workstation);
		windowedStatusBar.setWorkstation(workstation);
	}

	/**
	 * Only the full-screen bar has order preparation points; its button visibility follows the
	 * global toggle setting.
	 */
	public void updateOrderPreparationButtonVisibility() {
		this.fullScreenStatusBar.setOrderPreparationPointsButtonVisibility(GlobalSettings.getInstance().isTogglingOrderPrintersInPos());
	}

	public JComponent getWindowedComponent() {
		return windowedStatusBar;
	}

	public JComponent getFullScreenComponent() {
		return fullScreenStatusBar;
	}

	/**
	 * Makes an upgrade button follow upgrade availability, both at first and through an
	 * UpgradeManager listener. Its click runs checks in order before the upgrade form opens. Each
	 * call registers one more listener with UpgradeManager.
	 */
	public static void decorateUpgradeIconButton(MgIconButton button) {
		UpgradeManager.getInstance().addListener(new UpgradeManagerListener() {
			@Override
			public void newUpgradesAvailable(boolean available) {
				button.setVisible(available);
			}
		});

		button.setVisible(UpgradeManager.getInstance().isUpgradeAvailable());
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (!Application.isUpgradeAllowed()) {
					throw new UserException(I18n.i18n("StatusBar.UpgradeNotAllowed.Message", "New updates are available, but you are not allowed to download and install them."));
				}

				User user = User.currentUser();

				// With nobody logged in, the user is told to log in, unless an upgrade is
				// required, in which case the flow goes on without a user.
				if (user.isNull() && !UpgradeRequiredState.getInstance().isRequired()) {
					MgOptionPane.showMessageDialog(button,
						I18n.i18n("StatusBar.NewUpgradesAvailableMessage", "New updates are available.\nTo perform update you must login with your username and password."),
						I18n.i18n("StatusBar.NewUpdatesTitle", "New updates available"),
						MgOptionPane.MessageType.INFORMATION_MESSAGE);
					return;
				}

				// A missing UPGRADE_APPLICATION privilege blocks the upgrade only when it is not
				// required and the workstation is not a KIOSK; for example, a kiosk user without
				// the privilege still continues.
				if (!UpgradeRequiredState.getInstance().isRequired() && !user.hasPrivilege(Privilege.UPGRADE_APPLICATION) && Workstation.currentWorkstation().getWorkstationType() != WorkstationType.KIOSK) {
					MgOptionPane.showMessageDialog(button,
						I18n.i18n("StatusBar.NoPrivilegeToPerformUpgrade", "New updates are available.\nYou, however, are not allowed to perform the upgrade. You can set your permissions by entering the Manager menu\n and editing your user settings."),
						I18n.i18n("StatusBar.NewUpdatesTitle", "New updates available"));
					return;
				}
				// Refreshes from the upgrade server before the form is created.
				UpgradeManager.getInstance().refreshFromUpgradeServer();

				final UpgradeForm upgradeForm = new UpgradeForm();
				final MgDialog upgradeDialog = new MgDialog(button,
					I18n.i18n("UpgradeForm.Title", "Upgrade form"),
					true,
					upgradeForm);
				upgradeDialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
				// Any command from the form closes the dialog; only "OK" starts the upgrade with
				// the parts the user selected.
				upgradeForm.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						upgradeDialog.dispose();
						if ("OK".equals(e.getActionCommand())) {
							UpgradeManager.getInstance().performUpgrade(button, upgradeForm.getSelectedUpgradeParts());
						}
					}
				});
				upgradeDialog.pack();
				upgradeDialog.setVisible(true);
			}
		});
	}

	public static StatusBar getInstance() {
		return instance;
	}

	public void refreshWorkstation() {
		setWorkstation(Workstation.currentWorkstation());
	}

	/**
	 * Instance field initialisers run before the constructor body, so this listener already exists
	 * when the constructor attaches it.
	 */
	private ActionListener runTeamViewerListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			TeamViewerLauncher.getInstance().launch();
		}
	};
}
