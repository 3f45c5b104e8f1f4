/*
 * Holds the single shared status strip and keeps its two renderings, one for full-screen and one
 * for windowed mode, in step. The constructor wires both bars to the same sources. The privacy
 * toggle both writes to and is updated from PrivacyManager. A once-a-second task pushes the clock
 * and the open session count, and the upgrade icons follow UpgradeManager. The TeamViewer buttons
 * call TeamViewerLauncher. Chat broadcasts not sent by this instance reach only the full-screen
 * bar's chat controls. That bar's action commands are re-fired to this class's own
 * ActionListeners. The static decorateUpgradeIconButton holds the upgrade flow: a permission
 * check, then either a message or an upgrade dialog.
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

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Configuration;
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

/**
 * Status strip is the composition of {@link FullScreenStatusBar} and
 * {@link WindowedStatusBar}
 * 
 */
public class StatusBar {

    private static final String TEAMVIEWER_CLIENT_COMMAND_PROP_KEY = "teamviewer.client.command";

    /**
     * Created eagerly when the class is initialized, so the constructor's calls to Configuration,
     * PrivacyManager, Workstation and the other singletons run at that moment.
     */
    private static StatusBar instance = new StatusBar();
    
    /**
     * Holds the ActionListeners that receive commands forwarded from the full-screen bar.
     */
    private EventListenerList listenerList = new EventListenerList();

    private FullScreenStatusBar fullScreenStatusBar;
    private WindowedStatusBar windowedStatusBar;

    private StatusBar() {
        this.fullScreenStatusBar = new FullScreenStatusBar();
        this.windowedStatusBar = new WindowedStatusBar();
        // One listener is shared by both toggle buttons: selecting either marks privacy as
        // compromised, and deselecting clears it.
        ItemListener privacyCompromisedButtonListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                PrivacyManager.getInstance().setPrivacyCompromised(e.getStateChange() == ItemEvent.SELECTED);
            }
        };
        fullScreenStatusBar.getPrivacyCompromisedButton().addItemListener(privacyCompromisedButtonListener);
        windowedStatusBar.getPrivacyCompromisedButton().addItemListener(privacyCompromisedButtonListener);

        // The property defaults to true, so the buttons show unless the configuration turns them
        // off.
        boolean privacyButtonVisible = Configuration.getBooleanProperty("PrivacyButtonVisible", true);
        fullScreenStatusBar.getPrivacyCompromisedButton().setVisible(privacyButtonVisible);
        windowedStatusBar.getPrivacyCompromisedButton().setVisible(privacyButtonVisible);
        // Mirrors the manager's state back onto both buttons, keeping them in sync when the change
        // came from the other bar or from elsewhere; any item event this triggers sets the manager
        // to the value it already holds.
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
        // Only the full-screen bar's commands are forwarded here; the windowed bar gets no such
        // listener in this constructor.
        fullScreenStatusBar.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                fireActionPerformed(e.getActionCommand());
            }
        });
        // Runs once per second on the shared timer; the date format is created once with the task
        // and reused on every tick.
        EverySecondTimer.getInstance().addRunnable(new Runnable() {
            private DateFormat dateFormat = I18n.getDateFormat(DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD);

            @Override
            public void run() {
                String time = dateFormat.format(new Date());
                fullScreenStatusBar.setTime(time);
                windowedStatusBar.setTime(time);
                // The count is read once per tick and shown on both bars.
                int numberOfSessions = HibernateSessionManager.getNumberOfOpenSessions();
                fullScreenStatusBar.setNumberOfOpenSessions(numberOfSessions);
                windowedStatusBar.setNumberOfOpenSessions(numberOfSessions);
            }
        });

        // Shows the workstation that is current when the strip is built; refreshWorkstation
        // repeats this later.
        setWorkstation(Workstation.currentWorkstation());

        BroadcastingSystem.getInstance().addListener(new BroadcastListener() {
            public void eventReceived(BroadcastEvent event) {
                // Events sent by this instance are skipped, so its own chat messages are not added
                // again.
                if (event.isMine()) {
                    return;
                }
                if (event.getType() == BroadcastEventType.CHAT_MESSAGE) {
                    ChatMessage message = (ChatMessage) event.getData();
                    // Urgent messages also make the chat button flash; every chat message, urgent
                    // or not, is added to the chat form.
                    if (message.isUrgent()) {
                        fullScreenStatusBar.getChatButton().setFlashing(true);
                    }
                    fullScreenStatusBar.getChatForm().addMessage(message);
                }
            }
        });

        // runTeamViewerListener is declared further down, but instance field initializers run
        // before this constructor body, so it is not null here.
        fullScreenStatusBar.getRunTeamViewerButton().addActionListener(runTeamViewerListener);
        // The buttons stay hidden unless the launcher reports that it is able to launch.
        fullScreenStatusBar.getRunTeamViewerButton().setVisible(
                TeamViewerLauncher.getInstance().isAbleToLaunch());
        windowedStatusBar.getRunTeamViewerButton().addActionListener(runTeamViewerListener);
        windowedStatusBar.getRunTeamViewerButton().setVisible(
                TeamViewerLauncher.getInstance().isAbleToLaunch());
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Wraps the command in a new event whose source is this StatusBar, not the inner bar, and
     * calls the listeners in the order they were added.
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    /**
     * Pushed to both bars so that either mode shows the same user.
     */
    public void setUser(User user) {
        fullScreenStatusBar.setUser(user);
        windowedStatusBar.setUser(user);
    }

    public void setWorkstation(Workstation workstation) {
        fullScreenStatusBar.setWorkstation(workstation);
        windowedStatusBar.setWorkstation(workstation);
    }

    /**
     * Applies to the full-screen bar only; visibility follows isTogglingOrderPrintersInPos as read
     * at call time.
     */
    public void updateOrderPreparationButtonVisibility() {
        fullScreenStatusBar
                .setOrderPreparationPointsButtonVisibility(GlobalSettings.getInstance()
                        .isTogglingOrderPrintersInPos());
    }

    public JComponent getWindowedComponent() {
        return windowedStatusBar;
    }

    public JComponent getFullScreenComponent() {
        return fullScreenStatusBar;
    }

    /**
     * Each call adds one more UpgradeManager listener and one more click handler to the given
     * button.
     */
    public static void decorateUpgradeIconButton(final MgIconButton button) {
        UpgradeManager.getInstance().addListener(new UpgradeManagerListener() {
            @Override
            public void newUpgradesAvailable(boolean available) {
                button.setVisible(available);
            }
        });
        // Sets the visibility now, since the listener only covers later notifications.
        button.setVisible(UpgradeManager.getInstance().isUpgradeAvailable());
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // When upgrades are not allowed at all, the click ends here with a UserException
                // and no dialog is shown.
                if (!Application.isUpgradeAllowed()) {
                    throw new UserException(
                            I18n.i18n(
                                    "StatusBar.UpgradeNotAllowed.Message",
                                    "New updates are available, but you are not allowed to download and install them."));
                }

                // There are three outcomes. With no logged-in user, an information message is
                // shown. A user without UPGRADE_APPLICATION is refused unless the workstation is a
                // KIOSK. Anyone else reaches the dialog, so a user lacking the privilege at a
                // KIOSK still gets the upgrade form.
                User user = User.currentUser();
                if (user == null) {
                    MgOptionPane
                            .showMessageDialog(button, I18n.i18n("StatusBar.NewUpgradesAvailableMessage",
                                    "New updates are available.\nTo perform update you must login with your username and password."), I18n
                                    .i18n("StatusBar.NewUpdatesTitle", "New updates available"),
                                    MgOptionPane.MessageType.INFORMATION_MESSAGE);
                } else if (!user.hasPrivilege(Privilege.UPGRADE_APPLICATION)
                        && Workstation.currentWorkstation().getWorkstationType() != WorkstationType.KIOSK) {
                    MgOptionPane
                            .showMessageDialog(button, I18n.i18n("StatusBar.NoPrivilegeToPerformUpgrade",
                                    "New updates are available.\nYou, however, are not allowed to perform the upgrade. You can set your permissions by entering the Manager menu\n and editing your user settings."), I18n
                                    .i18n("StatusBar.NewUpdatesTitle", "New updates available"));
                } else {
                    // Asks the upgrade server for fresh data before the form is created.
                    UpgradeManager.getInstance().refreshFromUpgradeServer();
                    final UpgradeForm upgradeForm = new UpgradeForm();
                    final MgDialog upgradeDialog = new MgDialog(button, I18n.i18n("UpgradeForm.Title",
                            "Upgrade form"), true, upgradeForm);
                    // Closing the window disposes the dialog instead of just hiding it.
                    upgradeDialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
                    // Any command from the form closes the dialog; only OK then calls
                    // performUpgrade with the button and the parts selected in the form.
                    upgradeForm.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            upgradeDialog.dispose();
                            if ("OK".equals(e.getActionCommand())) {
                                UpgradeManager.getInstance().performUpgrade(button,
                                        upgradeForm.getSelectedUpgradeParts());
                            }
                        }
                    });
                    upgradeDialog.pack();
                    upgradeDialog.setVisible(true);
                }
            }
        });
    }

    public static StatusBar getInstance() {
        return instance;
    }

    /**
     * Re-reads the current workstation and pushes it to both bars again.
     */
    public void refreshWorkstation() {
        setWorkstation(Workstation.currentWorkstation());
    }
    
    /**
     * Shared by both TeamViewer buttons; each click asks the launcher to launch.
     */
    private ActionListener runTeamViewerListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            TeamViewerLauncher.getInstance().launch();
        }
    };

}
