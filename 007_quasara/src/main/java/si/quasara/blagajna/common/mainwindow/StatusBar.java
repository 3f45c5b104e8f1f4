/*
 * Keeps two status-bar views, a full-screen one and a windowed one, in step by sending each shared
 * update to both. The constructor wires the privacy toggle both ways with PrivacyManager and sets
 * up the upgrade icons. It also registers a runnable that refreshes the clock and the open-session
 * count, routes other workstations' chat broadcasts into the full-screen bar, and shows the
 * TeamViewer button only on the windowed bar. Actions from the full-screen bar are fired again to
 * listeners registered here, with this StatusBar as their source.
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

public class StatusBar
{
    private static final String TEAMVIEWER_CLIENT_COMMAND_PROP_KEY = "teamviewer.client.command";

    private FullScreenStatusBar fullScreenStatusBar;
    private WindowedStatusBar windowedStatusBar;

    private EventListenerList listenerList;
    
    /**
     * Eager singleton, built during class initialization, so the constructor reads configuration,
     * settings and the current workstation on the first use of the class, including a call to the
     * static decorateUpgradeIconButton.
     */
    private static StatusBar instance = new StatusBar();

    private StatusBar()
    {
        listenerList = new EventListenerList();

        fullScreenStatusBar = new FullScreenStatusBar();
        windowedStatusBar = new WindowedStatusBar();

        // One listener is shared by both buttons: selecting either button marks privacy
        // compromised, and deselecting it clears the flag.
        ItemListener privacyCompromisedButtonListener = new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                PrivacyManager.getInstance().setPrivacyCompromised(e.getStateChange() == ItemEvent.SELECTED);
            }
        };
        fullScreenStatusBar.getPrivacyCompromisedButton().addItemListener(privacyCompromisedButtonListener);
        windowedStatusBar.getPrivacyCompromisedButton().addItemListener(privacyCompromisedButtonListener);

        // The property defaults to true when absent, but a restaurant unit hides the button
        // whatever the property says.
        boolean privacyButtonVisible = Configuration.getBooleanProperty("PrivacyButtonVisible", true)
                && !OrganizationUnitSettings.getInstance().isRestaurant();
        fullScreenStatusBar.getPrivacyCompromisedButton().setVisible(privacyButtonVisible);
        windowedStatusBar.getPrivacyCompromisedButton().setVisible(privacyButtonVisible);

        // Reverse direction: any change in PrivacyManager is pushed to both buttons, so toggling
        // one button also updates the other.
        PrivacyManager.getInstance().addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                boolean privacyComprimised = PrivacyManager.getInstance().isPrivacyCompromised();
                windowedStatusBar.getPrivacyCompromisedButton().setSelected(privacyComprimised);
                fullScreenStatusBar.getPrivacyCompromisedButton().setSelected(privacyComprimised);
            }
        });


        // Each icon gets its own UpgradeManager listener and click handler from the static helper
        // below.
        decorateUpgradeIconButton(fullScreenStatusBar.getUpgradeIcon());
        decorateUpgradeIconButton(windowedStatusBar.getUpgradeIcon());

        // Only the full-screen bar's actions are forwarded; the windowed bar is not wired to
        // fireActionPerformed here.
        fullScreenStatusBar.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                fireActionPerformed(e.getActionCommand());
            }
        });

        EverySecondTimer.getInstance().addRunnable(new Runnable()
        {
            // Created once when the runnable is built and reused on every tick, instead of looking
            // up the format each time.
            private DateFormat dateFormat = I18n.getDateFormat(DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD);
            public void run()
            {
                String time = dateFormat.format(new Date());
                fullScreenStatusBar.setTime(time);
                windowedStatusBar.setTime(time);

                int numberOfSessions = HibernateSessionManager.getNumberOfOpenSessions();
                fullScreenStatusBar.setNumberOfOpenSessions(numberOfSessions);
                windowedStatusBar.setNumberOfOpenSessions(numberOfSessions);
            }
        });

        // Initial fill of both bars; refreshWorkstation repeats this later with whatever
        // workstation is current then.
        setWorkstation(Workstation.currentWorkstation());

        BroadcastingSystem.getInstance().addListener(new BroadcastListener()
        {
            public void eventReceived(BroadcastEvent event)
            {
                // Skips events this process broadcast itself, so its own chat messages are not
                // echoed back into the form.
                if(event.isMine())
                    return;
                if(event.getType() == BroadcastEventType.CHAT_MESSAGE)
                {
                    ChatMessage message = (ChatMessage)event.getData();
                    // Urgency only decides whether the chat button flashes; every received chat
                    // message is still added to the full-screen chat form. The windowed bar
                    // receives no chat messages.
                    if(message.isUrgent())
                        fullScreenStatusBar.getChatButton().setFlashing(true);
                    fullScreenStatusBar.getChatForm().addMessage(message);
                }
            }
        });

        fullScreenStatusBar.getRunTeamViewerButton().setVisible(false);
        // runTeamViewerListener is an instance field initializer, so it is already assigned before
        // this constructor body runs, even though it is declared at the end of the class.
        windowedStatusBar.getRunTeamViewerButton().addActionListener(runTeamViewerListener);
        // Visibility is decided once here; a later change in the launcher's ability is not
        // reflected.
        windowedStatusBar.getRunTeamViewerButton().setVisible(TeamViewerLauncher.getInstance().isAbleToLaunch());
    }

    public void addActionListener(ActionListener actionListener)
    {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener)
    {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Builds a single ACTION_PERFORMED event with this StatusBar as source and the forwarded
     * command, then hands it to each registered ActionListener.
     */
    protected void fireActionPerformed(String actionCommand)
    {
        ActionEvent actionEvent = new ActionEvent(StatusBar.this, ActionEvent.ACTION_PERFORMED, actionCommand);

        for(ActionListener actionListener : listenerList.getListeners(ActionListener.class))
            actionListener.actionPerformed(actionEvent);
    }

    public void setUser(User user)
    {
        fullScreenStatusBar.setUser(user);
        windowedStatusBar.setUser(user);
    }

    public void setWorkstation(Workstation workstation)
    {
        fullScreenStatusBar.setWorkstation(workstation);
        windowedStatusBar.setWorkstation(workstation);
    }

    /**
     * Only the full-screen bar has this button; the setting is read again on each call, so call
     * this after the global setting changes.
     */
    public void updateOrderPreparationButtonVisibility()
    {
        fullScreenStatusBar.setOrderPreparationPointsButtonVisibility(GlobalSettings.getInstance().isTogglingOrderPrintersInPos());
    }

    public JComponent getWindowedComponent()
    {
        return windowedStatusBar;
    }

    public JComponent getFullScreenComponent()
    {
        return fullScreenStatusBar;
    }

    /**
     * Makes the button visible exactly while UpgradeManager reports available upgrades, and
     * attaches the click flow. The listener registered with UpgradeManager is never removed.
     */
    public static void decorateUpgradeIconButton(final MgIconButton button)
    {
        UpgradeManager.getInstance().addListener(new UpgradeManagerListener()
        {
            @Override
            public void newUpgradesAvailable(boolean available)
            {
                button.setVisible(available);
            }
        });
        button.setVisible(UpgradeManager.getInstance().isUpgradeAvailable());

        button.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // The first check stops everything with a UserException when upgrading is not
                // allowed at all, before the current user is even looked at.
                if(!Application.isUpgradeAllowed())
                    throw new UserException(I18n.i18n("StatusBar.UpgradeNotAllowed.Message",
                            "New updates are available, but you are not allowed to download and install them."));
                
                User user = User.currentUser();
                // With no logged-in user, only an informational message is shown, asking the user
                // to log in.
                if(user.isNull())
                    MgOptionPane.showMessageDialog(button,
                            I18n.i18n("StatusBar.NewUpgradesAvailableMessage", "New updates are available.\nTo perform update you must login with your username and password."),
                            I18n.i18n("StatusBar.NewUpdatesTitle", "New updates available"),
                            MgOptionPane.MessageType.INFORMATION_MESSAGE);
                else if(!user.hasPrivilege(Privilege.UPGRADE_APPLICATION) && Workstation.currentWorkstation().getWorkstationType() != WorkstationType.KIOSK)
                    MgOptionPane.showMessageDialog(button,
                            I18n.i18n("StatusBar.NoPrivilegeToPerformUpgrade", "New updates are available.\nYou, however, are not allowed to perform the upgrade. You can set your permissions by entering the Manager menu\n and editing your user settings."),
                            I18n.i18n("StatusBar.NewUpdatesTitle", "New updates available"));
                else
                {
                    // The list is refreshed from the upgrade server before the form is created.
                    UpgradeManager.getInstance().refreshFromUpgradeServer();

                    final UpgradeForm upgradeForm = new UpgradeForm();
                    final MgDialog upgradeDialog = new MgDialog(button, I18n.i18n("UpgradeForm.Title", "Upgrade form"), true, upgradeForm);
                    upgradeDialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
                    upgradeForm.addActionListener(new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            // Any action from the form closes the dialog; only the "OK" command
                            // goes on to perform the upgrade with the parts the user selected.
                            upgradeDialog.dispose();

                            if("OK".equals(e.getActionCommand()))
                                UpgradeManager.getInstance().performUpgrade(button, upgradeForm.getSelectedUpgradeParts());
                        }
                    });

                    upgradeDialog.pack();
                    upgradeDialog.setVisible(true);
                }
            }
        });
    }

    public static StatusBar getInstance()
    {
        return instance;
    }

    public void refreshWorkstation()
    {
        // Re-reads Workstation.currentWorkstation() and pushes it to both bars.
        StatusBar.this.setWorkstation(Workstation.currentWorkstation());
    }

    private ActionListener runTeamViewerListener = new ActionListener()
    {
        @Override
        public void actionPerformed(ActionEvent e)
        {
            TeamViewerLauncher.getInstance().launch();
        }
    };

}
