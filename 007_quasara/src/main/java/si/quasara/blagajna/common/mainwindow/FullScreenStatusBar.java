package si.quasara.blagajna.common.mainwindow;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.KeyboardShortcuts;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.OrdermanServerControlClient;
import si.quasara.blagajna.common.OrdermanServerControlClientListener;
import si.quasara.blagajna.common.ReplicationUtils;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.MirroringStatus;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.MirroringStatusListener;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.service.ProtelMirroringStatusChecker;
import si.quasara.blagajna.common.chat.gui.ChatForm;
import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.NektarVendingMachineStatusForm;
import si.quasara.blagajna.common.gui.OrdermanStatusForm;
import si.quasara.blagajna.common.message.MessageListener;
import si.quasara.blagajna.common.message.MessageManager;
import si.quasara.blagajna.common.upgrade.UpgradeManager;
import si.quasara.blagajna.common.util.NetworkConnectionChecker;
import si.quasara.blagajna.common.util.NetworkConnectionCheckerListener;
import si.quasara.blagajna.common.util.ReplicationStatusChecker;
import si.quasara.blagajna.common.util.ReplicationStatusCheckerListener;
import si.quasara.blagajna.common.util.VirtualMemoryChecker;
import si.quasara.blagajna.common.util.VirtualMemoryCheckerListener;
import si.quasara.blagajna.common.workstation.data.CashDrawerConnection;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.cashdrawer.CashDrawerUtils;
import si.quasara.blagajna.device.vending.nektar.NektarVendingMachineStatus;
import si.quasara.blagajna.device.vending.nektar.NektarVendingMachinesManager;
import si.quasara.blagajna.device.vending.nektar.StatusChangedListener;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.printer.DraftTestPage;
import si.quasara.blagajna.printer.data.OrderPreparationPrinter;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.common.Triplet;
import si.quasara.common.UserException;
import si.quasara.common.draftprint.DraftPrinterModel;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MultiLineJLabelPanel;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.LightBulbPopup;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgIconButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.gui.mgwidget.RoundedRolloverBorder;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateSessionManager;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.JasperTestPage;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.NoPrinterException;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.TouchScreenUtils;
import si.quasara.common.util.launcher.TeamViewerLauncher;
import si.quasara.fiscalisation.FiscalisationStatus;
import si.quasara.fiscalisation.FiscalisationStatusChecker;
import si.quasara.fiscalisation.FiscalisationStatusListener;

public class FullScreenStatusBar extends JPanel {

    public static final Logger LOG = Logger.getLogger(FullScreenStatusBar.class);

    private JPanel mainPanel;
    private JLabel usernameLabel;
    private JLabel messageLabel;
    private JLabel timeLabel;
    private JLabel workstationLabel;
    private MgButton logoutButton;
    private MgButton lockButton;
    private MgIconButton chatButton;
    private MgDialog chatSheetDialog;
    private ChatForm chatForm;
    private User user;
    private WorkLogEvent workLogEvent;
    private MgIconButton newVersionButton;
    private MgIconButton noNetworkButton;
    private MgIconButton replicationStatusButton;
    private MgButton openDrawerButton;
    private MgButton switchScreenButton;
    private MgIconButton ordermanStatusButton;
    private JSeparator separator;
    private MgToggleButton helpButton;
    private MgToggleButton privacyCompromisedButton;
    private MgIconButton printerTestButton;
    private JProgressBar memoryProgressBar;
    private JPanel notificationPanel;
    private JLabel versionLabel;
    private MgIconButton jirStatusButton;
    private MgIconButton messagesButton;
    private MgIconButton protelStatusButton;
    private JLabel sessionCounterLabel;
    private MgIconButton orderPreparationPointsButton;
    private MgIconButton androidServiceButton;
    private MgIconButton runTeamViewerButton;
    private MgIconButton nektarVendingMachineButton;
    private JPanel clockedInLabelPanel;
    private MgIconButton remoteHelpInfoButton;

    private NetworkConnectionCheckerListener myNetworkConnectionCheckerListener = new NetworkConnectionCheckerListener() {

        public void networkConnectionStatusHasChanged() {
            noNetworkButton.setVisible(!NetworkConnectionChecker.getInstance().isNetworkConnectionAvailable());
        }
    };

    private VirtualMemoryCheckerListener myVirtualMemoryCheckerListener = new VirtualMemoryCheckerListener() {

        public void virtualMemoryHasChanged() {
            long usedMem = VirtualMemoryChecker.getMemoryUsed();
            long totalMem = VirtualMemoryChecker.getTotalMemory();
            long maxMem = VirtualMemoryChecker.getMaxMemory();

            String text = (usedMem / 1024 / 1024)
                    + "/" + (totalMem / 1024 / 1024)
                    + "/" + (maxMem      / 1024 / 1024);

            memoryProgressBar.setMaximum((int)(totalMem/1024));
            memoryProgressBar.setValue((int)(usedMem/1024));
            memoryProgressBar.setString(text);
        }
    };

    private ReplicationStatusCheckerListener replicationStatusCheckerListener = new ReplicationStatusCheckerListener() {

        public void replicationStatusHasChanged(final int localSize, final int masterMaxSize) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    String iconName;
                    if (localSize < ReplicationStatusChecker.NORMAL_LOCAL_LOG_LIMIT && masterMaxSize < ReplicationStatusChecker.NORMAL_MAX_MASTER_LOG_LIMIT) {
                        iconName = "Replication Check";
                    } else if (localSize < ReplicationStatusChecker.WARNING_LOCAL_LOG_LIMIT && masterMaxSize < ReplicationStatusChecker.WARNING_MAX_MASTER_LOG_LIMIT) {
                        iconName = "Replication Warning";
                    } else {
                        iconName = "Replication Error";
                    }
                    replicationStatusButton.setIcon(AdvantikConstants.getIcon(iconName, 48));
                }
            });
        }
    };

    private Robot robot;

    private OrdermanServerControlClientListener ordermanServerControlClientListener = new OrdermanServerControlClientListener() {

        public void statusChanged() {
            String iconName;
            switch (OrdermanServerControlClient.getInstance().getStatus()) {
                case OK:        iconName = "PDA Check";      break;
                case CANNOT_CONTACT:
                case STARTING:
                case STOPPING:  iconName = "PDA Warning";      break;
                case ERROR:     iconName = "PDA Error";    break;
                case RESTARTING:iconName = "PDA Refresh";  break;
                default:        iconName = "PDA";                  break;
            }
            ordermanStatusButton.setIcon(AdvantikConstants.getIcon(iconName, 48));
        }
    };

    private AWTEventListener toolTipShowingEventListener = new ToolTipShowingEventListener();

    private FiscalisationStatusListener fiscalisationStatusListener = new FiscalisationStatusListener() {

        @Override
        public void updateStatus(FiscalisationStatus status) {
            jirStatusButton.setIcon(status.getIcon(48));
        }
    };

    private MirroringStatusListener protelStatusListener = new MirroringStatusListener() {

        @Override
        public void updateStatus(MirroringStatus status) {
            protelStatusButton.setIcon(AdvantikConstants.getIcon(status.getIconName(), 48));
        }
    };

    private MessageListener messageListener = new MessageListener() {

        @Override
        public void handleMessagesStatus(boolean pending) {
            messagesButton.setIcon(pending ? AdvantikConstants.getAnimatedIcon("Chat pending", 48) : AdvantikConstants.getIcon("Chat", 48));
        }
    };

    private StatusChangedListener vendingMachineStatusListener = new StatusChangedListener() {
        @Override
        public void onStatusChanged(NektarVendingMachineStatus status) {
            switch (status) {
                case RUNNING:
                    nektarVendingMachineButton.setForeground(Color.GREEN);
                    break;
                case ERROR:
                    nektarVendingMachineButton.setForeground(Color.RED);
                    break;
                case STOPPED:
                    nektarVendingMachineButton.setForeground(Color.YELLOW);
                    break;
            }
        }
    };

    {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
        $$$setupUI$$$();
// End of GUI initializer
    }

    public FullScreenStatusBar() {
        super(new BorderLayout());
        
        TouchScreenUtils.decorate(this);

        notificationPanel.setToolTipText(I18n.i18n("FullScreenStatusBar.NotificationPanel.ToolTipText", "Shows the name of this workstation, current time and date and virtual memory data."));
        usernameLabel.setToolTipText(I18n.i18n("FullScreenStatusBar.UsernameLabel.ToolTipText", "Shows the name of the currently logged-in user."));
        noNetworkButton.setToolTipText(I18n.i18n("FullScreenStatusBar.NoNetworkButton.ToolTipText", "The internet connection is not working."));
        newVersionButton.setToolTipText(I18n.i18n("FullScreenStatusBar.NewVersionButton.ToolTipText", "There is a new version available for download."));
        replicationStatusButton.setToolTipText(I18n.i18n("FullScreenStatusBar.ReplicationStatusButton.ToolTipText", "Shows the current status of replication."));
        privacyCompromisedButton.setToolTipText(I18n.i18n("FullScreenStatusBar.PrivacyCompromisedButton.ToolTipText", "Shows whether critical/private business information (such as sales margin, etc.) is shown on screen or not.\n" +
                "Click to show/hide this information, when a customer is looking at your screen."));
        helpButton.setToolTipText(I18n.i18n("FullScreenStatusBar.HelpButton.ToolTipText", "Click on the light bulb, then click on any button on the screen.\n" +
                "A short description of the button will be displayed.\n" +
                "You can use the light bulb any time you want to check what a button or some other element on the screen does."));
        ordermanStatusButton.setToolTipText(I18n.i18n("FullScreenStatusBar.OrdermanStatusButton.ToolTipText", "Shows the status of the orderman server.\nClick for more information."));

        final boolean fiscalisationEnabled = OrganizationUnitSettings.getInstance().isRegisteredToFinancialAdministration();
        jirStatusButton.setVisible(fiscalisationEnabled);
        if (fiscalisationEnabled) {
            jirStatusButton.setIcon(FiscalisationStatusChecker.getInstance().getInitialStatus().getIcon(48));
            jirStatusButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    FiscalisationStatusChecker.getInstance().showStatus(jirStatusButton);
                }
            });
        }

        messagesButton.setVisible(Application.isAndroidServiceMessagingEnabled());
        if (Application.isAndroidServiceMessagingEnabled()) {
            messagesButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    MessageManager.getInstance().showUnread(messagesButton);
                }
            });
        }

        separator.setVisible(false);
        logoutButton.setVisible(false);
        logoutButton.addActionListener(new ForwardingActionListener(this));
        openDrawerButton.setVisible(false);
        openDrawerButton.setAccelerator(KeyboardShortcuts.OPEN_DRAWER);
        openDrawerButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                CashDrawerUtils.openDrawer();
            }
        });
        privacyCompromisedButton.setBorder(RoundedRolloverBorder.INSTANCE);
        switchScreenButton.setVisible(Configuration.getBooleanProperty("ShowSwitchScreenButtonNew"));
        switchScreenButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                new Thread("SwitchScreenThread") {
                    public void run() {
                        if (robot == null) {
                            try {
                                robot = new Robot();
                            } catch (AWTException ex) {
                                LOG.warn("Could not get Robot: " + ex);
                                throw new UserException("Cannot find the robot");
                            }
                        }

                        try {
                            robot.keyPress(KeyEvent.VK_CONTROL);
                            Thread.sleep(20);
                            robot.keyPress(KeyEvent.VK_ALT);
                            Thread.sleep(20);
                            robot.keyPress(KeyEvent.VK_RIGHT);
                            Thread.sleep(20);
                            robot.keyRelease(KeyEvent.VK_RIGHT);
                            Thread.sleep(200);
                            robot.keyRelease(KeyEvent.VK_ALT);
                            Thread.sleep(20);
                            robot.keyRelease(KeyEvent.VK_CONTROL);
                        } catch (InterruptedException e1) {
                            throw new RuntimeException(e1);
                        }
                    }
                }.start();
            }
        });

        lockButton.setVisible(Workstation.currentWorkstation().isShowLockButton());
        lockButton.addActionListener(new ForwardingActionListener(this));
        chatButton.setIcon(new ImageIcon(getClass().getResource("/si/quasara/blagajna/message.gif")));
        chatButton.setFlashingIcon(new ImageIcon(getClass().getResource("/si/quasara/blagajna/message_urgent.gif")));
        chatButton.setVisible(GlobalSettings.getInstance().isChatEnabled());
        replicationStatusButton.setVisible(ReplicationUtils.isReplicationSlave() || ReplicationUtils.isReplicationMaster());
        replicationStatusButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MgOptionPane.showMessageDialog(replicationStatusButton,
                        ReplicationStatusChecker.getInstance().getReplicationStatusMessage(),
                        I18n.i18n("ReplicationStatusButton.Title", "Replication status"),
                        MgOptionPane.MessageType.INFORMATION_MESSAGE,
                        replicationStatusButton.getIcon());
            }
        });
        ordermanStatusButton.setText(null);
        ordermanStatusButton.setVisible(GlobalSettings.getInstance().isUsingOrdermans());
        ordermanStatusButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!User.currentUser().isNull()) {
                    showOrdermanStatusForm();
                }
            }
        });
        androidServiceButton.setText(null);
        androidServiceButton.setVisible(Application.isAndroidService());
        final boolean protelMirroringEnabled = ExternalInvoicingPluginFactory.isProtelPluginEnabled() && ProtelPlugin.isDocumentMirroringEnabled();
        protelStatusButton.setVisible(protelMirroringEnabled);
        if (protelMirroringEnabled) {
            protelStatusButton.setIcon(AdvantikConstants.getIcon(ProtelMirroringStatusChecker.getInstance().getInitialStatus().getIconName(), 48));
            protelStatusButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent actionEvent) {
                    ProtelMirroringStatusChecker.getInstance().showStatus(protelStatusButton);
                }
            });
        }
        chatButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chatButton.setFlashing(false);
                if (chatSheetDialog == null) {
                    chatSheetDialog = new MgDialog(FullScreenStatusBar.this, I18n.i18n("StatusBar.ChatSheetDialog", "Chat window"));
                }
                chatSheetDialog.setContentPane(getChatForm());
                chatSheetDialog.pack();
                chatSheetDialog.setLocationRelativeTo(FullScreenStatusBar.this);
                chatSheetDialog.setVisible(true);
            }
        });
        helpButton.setBorder(RoundedRolloverBorder.INSTANCE);
        helpButton.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                Toolkit tk = Toolkit.getDefaultToolkit();
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    tk.addAWTEventListener(toolTipShowingEventListener, AWTEvent.MOUSE_EVENT_MASK);
                } else {
                    tk.removeAWTEventListener(toolTipShowingEventListener);
                }
                helpButton.repaint();
            }
        });
        helpButton.setVisible(false);

        MouseAdapter systemMouseListener = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                SystemInfoDialog dialog = new SystemInfoDialog(FullScreenStatusBar.this);
                dialog.setVisible(true);
            }
        };
        workstationLabel.addMouseListener(systemMouseListener);
        timeLabel.addMouseListener(systemMouseListener);
        notificationPanel.addMouseListener(systemMouseListener);

        remoteHelpInfoButton.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                final SupportInfoForm form = new SupportInfoForm();
                final MgDialog dialog = new MgDialog(FullScreenStatusBar.this, SupportInfoForm.getTitle(), true, form);
                dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
                dialog.setSizeAndPositionSaveable(false);
                dialog.setResizable(false);
                form.getRemoteHelpButton().addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        dialog.bringToTopOfScreen();
                        TeamViewerLauncher.getInstance().launch();
                    }
                });
                form.getMoreInfoButton().addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        form.showMoreInfo();
                        dialog.pack();
                        dialog.reCenter();
                    }
                });
                dialog.setVisible(true);
            }
        });

        usernameLabel.setForeground(Color.WHITE);
        timeLabel.setForeground(Color.WHITE);
        workstationLabel.setForeground(Color.WHITE);
        logoutButton.setForeground(Color.WHITE);
        openDrawerButton.setForeground(Color.WHITE);
        switchScreenButton.setForeground(Color.WHITE);
        lockButton.setForeground(Color.WHITE);
        printerTestButton.setForeground(Color.WHITE);
        remoteHelpInfoButton.setForeground(Color.WHITE);

        workstationLabel.putClientProperty("AdjustFontSize", Boolean.FALSE);
        timeLabel.putClientProperty("AdjustFontSize", Boolean.FALSE);

        setUser(null);
        JPanel shadedPanel = new ShadingTransparentPanel(mainPanel, 0.3f);
        add(shadedPanel);

        versionLabel.putClientProperty("AdjustFontSize", Boolean.FALSE);
        versionLabel.setFont(versionLabel.getFont().deriveFont(14f));
        versionLabel.setText(Application.VERSION.getVersionWithoutBuild());

        memoryProgressBar.putClientProperty("AdjustFontSize", Boolean.FALSE);
        memoryProgressBar.setFont(memoryProgressBar.getFont().deriveFont(10f));
        memoryProgressBar.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                UpgradeManager.getInstance().refreshFromUpgradeServer();

                // Try to get back some memory

                long usedMemory1 = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                System.gc();
                System.gc();
                System.gc();
                long usedMemory2 = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

                int collectedMb = (int)((usedMemory1 - usedMemory2) / 1024 / 1024);
                MgOptionPane.showMessageDialog(FullScreenStatusBar.this,
                        "Garbage collected (" + collectedMb + " Mb)", "GC", MgOptionPane.MessageType.INFORMATION_MESSAGE);
            }
        });
        printerTestButton.addActionListener(new PrintTestPageActionListener());
        sessionCounterLabel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                HibernateSessionManager.dumpStackTraces();
            }
        });

        orderPreparationPointsButton.setPrivilege(Privilege.DISABLE_ORDER_PREPARATION_POINTS);
        orderPreparationPointsButton.addActionListener(new OrderPreparationPointsActionListener());

        nektarVendingMachineButton.setVisible(NektarVendingMachinesManager.getInstance().inUse());

        nektarVendingMachineButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                showNektarVendingMachineStatusForm();
            }
        });

        if (Branding.isMicroPos()) {
            printerTestButton.setIcon(AdvantikConstants.getIcon("/icons48/Printer-test_de.png"));
            helpButton.setVisible(false);
            remoteHelpInfoButton.setVisible(false);
        }

        addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent e) {
                boolean widerScreen = isWiderScreen();
                logoutButton.setIconVisible(widerScreen);
                openDrawerButton.setIconVisible(widerScreen);
                float fontSize = widerScreen ? 20f : 16f;
                float smallFontSize = widerScreen ? 14f : 12f;
                workstationLabel.setFont(workstationLabel.getFont().deriveFont(fontSize));
                timeLabel.setFont(timeLabel.getFont().deriveFont(fontSize));
                versionLabel.setFont(versionLabel.getFont().deriveFont(smallFontSize));
                usernameLabel.setFont(usernameLabel.getFont().deriveFont(fontSize));
                updateClockedInLabel(fontSize);
                updateVersionInfo();
            }

            @Override
            public void componentMoved(ComponentEvent e) {
                // do nothing
            }

            @Override
            public void componentShown(ComponentEvent e) {
                // do nothing
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                // do nothing
            }
        });
    }

    private boolean isWiderScreen() {
        return getWidth() > 1225;
    }

    private void showNektarVendingMachineStatusForm() {
        final NektarVendingMachineStatusForm form = new NektarVendingMachineStatusForm();
        final MgDialog dialog = new MgDialog(this,
                I18n.i18n("NektarVendingMachineStatusForm.Title", "Vending machine status"), true, form);
        dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
        form.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    private void showOrdermanStatusForm() {
        final OrdermanStatusForm form = new OrdermanStatusForm();
        final MgDialog dialog = new MgDialog(this,
                I18n.i18n("OrdermanStatusForm.Title", "Orderman server status"), true, form);
        dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
        dialog.setIcon(AdvantikConstants.getIcon("PDA", 48));
        form.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    public void addNotify() {
        super.addNotify();
        NetworkConnectionChecker.getInstance().addListener(myNetworkConnectionCheckerListener);
        myNetworkConnectionCheckerListener.networkConnectionStatusHasChanged();
        VirtualMemoryChecker.getInstance().addListener(myVirtualMemoryCheckerListener);
        myVirtualMemoryCheckerListener.virtualMemoryHasChanged();
        ReplicationStatusChecker.getInstance().addListener(replicationStatusCheckerListener);
        OrdermanServerControlClient.getInstance().addListener(ordermanServerControlClientListener);
        FiscalisationStatusChecker.getInstance().addListener(fiscalisationStatusListener);
        if (Application.isAndroidServiceMessagingEnabled()) {
            MessageManager.getInstance().addListener(messageListener);
        }
        ProtelMirroringStatusChecker.getInstance().addListener(protelStatusListener);
        NektarVendingMachinesManager.getInstance().addStatusChangedListener(vendingMachineStatusListener);
        showOrHideMemoryInfo();
        updateVersionInfo();
    }

    public void removeNotify() {
        super.removeNotify();
        NetworkConnectionChecker.getInstance().removeListener(myNetworkConnectionCheckerListener);
        VirtualMemoryChecker.getInstance().removeListener(myVirtualMemoryCheckerListener);
        ReplicationStatusChecker.getInstance().removeListener(replicationStatusCheckerListener);
        OrdermanServerControlClient.getInstance().removeListener(ordermanServerControlClientListener);
        FiscalisationStatusChecker.getInstance().removeListener(fiscalisationStatusListener);
        if (Application.isAndroidServiceMessagingEnabled()) {
            MessageManager.getInstance().removeListener(messageListener);
        }
        ProtelMirroringStatusChecker.getInstance().removeListener(protelStatusListener);
        NektarVendingMachinesManager.getInstance().removeStatusChangedListener(vendingMachineStatusListener);
    }

    private void showOrHideMemoryInfo() {
        boolean showMemoryInfo = GlobalSettings.getInstance().isShowMemoryAndDatabaseConnections();
        memoryProgressBar.setVisible(showMemoryInfo);
        sessionCounterLabel.setVisible(showMemoryInfo);
    }

    private void updateVersionInfo() {
        String versionText = Application.VERSION.getVersionWithoutBuild();

        if (!GlobalSettings.getInstance().isShowMemoryAndDatabaseConnections()) {
            versionText = I18n.i18n("FullScreenStatusBar.BuildVersionInfoLabel",
                    "Version {0} built on {1}", Application.VERSION.getVersionWithoutBuild(),
                    I18n.i18n(Application.BUILD_DATE, DateFormatKey.SHORT_DATE_ZEROPAD));
        }

        versionLabel.setText(versionText);
    }

    public MgIconButton getChatButton() {
        return chatButton;
    }

    public MgIconButton getRunTeamViewerButton() {
        return runTeamViewerButton;
    }

    public ChatForm getChatForm() {
        if (chatForm == null) {
            chatForm = new ChatForm();
            chatForm.setMessageInputEnabled(user != null);
            chatForm.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            chatForm.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if ("Close".equals(e.getActionCommand())) {
                        if (chatSheetDialog != null) {
                            chatSheetDialog.setVisible(false);
                        }
                    }
                }
            });
        }
        return chatForm;
    }

    public void setUser(final User user) {
        this.user = user;
        if (chatForm != null) {
            chatForm.setMessageInputEnabled(user != null);
        }
        newVersionButton.setIcon(new ImageIcon(getClass().getResource("/icons48/Download.png")));
        if (user == null) {
            logoutButton.setVisible(false);
            openDrawerButton.setVisible(false);
            lockButton.setVisible(false);
            separator.setVisible(false);
            usernameLabel.setIcon(null);
            usernameLabel.setText("");
            clockedInLabelPanel.removeAll();
            printerTestButton.setVisible(false);
            orderPreparationPointsButton.setVisible(false);
            workLogEvent = null;
        } else {
            boolean isTogglingOrderPrintersInPosEnabled = GlobalSettings.getInstance().isTogglingOrderPrintersInPos();
            orderPreparationPointsButton.setVisible(isTogglingOrderPrintersInPosEnabled);
            logoutButton.setVisible(true);
            lockButton.setVisible(Workstation.currentWorkstation().isShowLockButton());
            openDrawerButton.setVisible(!Workstation.currentWorkstation()
                    .getCashDrawerConnection().equals(CashDrawerConnection.NOT_CONNECTED));
            separator.setVisible(true);
            printerTestButton.setVisible(true);
            String userIcon = null;
            if (user.isHardcoded()) {
                userIcon = "User Labor Male Glow.png";
            } else if (user.getParty() instanceof Person) {
                Person person = (Person)user.getParty();
                if (person.getGender() != null) {
                    switch (person.getGender()) {
                        case MALE:          userIcon = "User Home Male Glow.png";    break;
                        case FEMALE:        userIcon = "User Home Girl Glow.png";    break;
                    }
                }
            }
            usernameLabel.setIcon(userIcon == null ? null : new ImageIcon(getClass().getResource("/icons/" + userIcon)));
            usernameLabel.setText(I18n.i18n("Toolbar.UserLabel.Text", "{0}", user.getUsername()));
            if (user.isHardcoded()) {
                clockedInLabelPanel.removeAll();
            } else {
                Session session = HibernateUtils.createSession();
                try {
                    workLogEvent = WorkLogEntryDAO.getInstance(session).findLastWorkLogEvent(user);
                } finally {
                    session.close();
                }
                updateClockedInLabel(0);
            }
        }
        logoutButton.setZz_i18n(logoutButton.getZz_i18n());
        openDrawerButton.setZz_i18n(openDrawerButton.getZz_i18n());
    }

    private void updateClockedInLabel(float fontSize) {
        if (workLogEvent != null) {
            String clockedInLabelText = getClockedInLabelText(workLogEvent);
            MultiLineJLabelPanel multiLineJLabelPanel = new MultiLineJLabelPanel(clockedInLabelText, 0, Color.WHITE, fontSize);
            clockedInLabelPanel.removeAll();
            clockedInLabelPanel.add(multiLineJLabelPanel);
        }
    }

    private String getClockedInLabelText(WorkLogEvent workLogEvent) {
        String recordDate = I18n.i18n(workLogEvent.getDate(), DateFormatKey.MONTH_DAY_SHORT);
        String recordTime = DateFormat.getTimeInstance(DateFormat.SHORT).format(workLogEvent.getDate());
        switch (workLogEvent.getType()) {
            case CLOCK_IN:
                return I18n.i18n("Toolbar.ClockedInLabel.ClockedInText", "Clocked in on {0} at {1}", recordDate, recordTime);
            case CLOCK_OUT:
                return I18n.i18n("Toolbar.ClockedInLabel.NotClockedInText", "Not clocked in.", user.getUsername());
            case BUSINESS_IN:
                return I18n.i18n("Toolbar.ClockedInLabel.BusinessInText", "Back from business exit {0} at {1}", recordDate, recordTime);
            case BUSINESS_OUT:
                return I18n.i18n("Toolbar.ClockedInLabel.BusinessOutText", "Out on business on {0} at {1}", recordDate, recordTime);
            case LUNCH_BEGIN:
                return I18n.i18n("Toolbar.ClockedInLabel.LunchBeginText", "Went to lunch on {0} at {1}", recordDate, recordTime);
            case LUNCH_END:
                return I18n.i18n("Toolbar.ClockedInLabel.LunchEndText", "Back from lunch on {0} at {1}", recordDate, recordTime);
            case OUT_BECAUSE_OF_SICKNESS:
                return I18n.i18n("Toolbar.ClockedInLabel.OutBecauseOfSickness", "Went went out because of sickness on {0} at {1}", recordDate, recordTime);
            case SPECIAL_WORK_BEGIN:
                return I18n.i18n("Toolbar.ClockedInLabel.SpecialWorkBeginText", "Went to special work on {0} at {1}", recordDate, recordTime);
            case SPECIAL_WORK_END:
                return I18n.i18n("Toolbar.ClockedInLabel.SpecialWorkEndText", "Back from special work on {0} at {1}", recordDate, recordTime);
            case START_WORKING_FROM_HOME:
                return I18n.i18n("Toolbar.ClockedInLabel.StartWorkingFromHomeText", "Start working from home on {0} at {1}", recordDate, recordTime);
            case END_WORKING_FROM_HOME:
                return I18n.i18n("Toolbar.ClockedInLabel.EndWorkingFromHomeText", "End working from home on {0} at {1}", recordDate, recordTime);
            default:
                throw new UnsupportedOperationException("Not implemented yet!");
        }
    }

    public void flashChatButton() {
        chatButton.setFlashing(true);
    }

    public void unflashChatButton() {
        chatButton.setFlashing(false);
    }

    public void setWorkstation(Workstation workstation) {
        workstationLabel.setText(workstation.getName());
    }

    public void setOrderPreparationPointsButtonVisibility(boolean visible) {
        orderPreparationPointsButton.setVisible(visible);
    }

    public void setTime(final String time) {
        timeLabel.setText(time);
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public MgToggleButton getPrivacyCompromisedButton() {
        return privacyCompromisedButton;
    }

    public MgIconButton getUpgradeIcon() {
        return newVersionButton;
    }

    private void createUIComponents() {
        timeLabel = new JLabel(){
            private boolean revalidatedOnce;

            @Override
            public void revalidate() {
                if (!revalidatedOnce && getText() != null && getText().length() > 0) {
                    super.revalidate();
                    revalidatedOnce = true;
                }
            }
        };
    }

    public static class ShadingTransparentPanel extends JPanel {

        private Color color;

        public ShadingTransparentPanel(Component component, float opacity) {
            super(new BorderLayout());
            add(component);
            setOpaque(false);
            color = new Color(0, 0, 0, (int)(opacity * 255));
        }

        protected void paintComponent(Graphics g) {
            Color prevColor = g.getColor();
            g.setColor(color);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(prevColor);
        }
    }

    private class ToolTipShowingEventListener implements AWTEventListener {

        public void eventDispatched(AWTEvent event) {
            MouseEvent e = (MouseEvent)event;
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                if (e.getSource() instanceof JComponent) {
                    JComponent component = (JComponent)e.getSource();
                    JComponentAndToolTipText componentAndToolTip = findComponentWithTooltip(e);
                    if (componentAndToolTip.component == null) {
                        componentAndToolTip.component = component;
                    }
                    if (Boolean.FALSE.equals(componentAndToolTip.component.getClientProperty("BulbTooltip"))) {
                        return;
                    }
                    showTooltip(componentAndToolTip, e);
                    e.consume();
                }
                helpButton.setSelected(false);
            }
        }

        private JComponentAndToolTipText findComponentWithTooltip(MouseEvent e) {
            for (Component component = e.getComponent(); component != null ;
                 component = component.getParent()) {
                if (component instanceof JComponent) {
                    JComponent jcomponent = (JComponent)component;
                    if (Boolean.FALSE.equals(jcomponent.getClientProperty("BulbTooltip"))) {
                        return new JComponentAndToolTipText(jcomponent, null);
                    }
                    String toolTipText = jcomponent.getToolTipText(e);
                    if (toolTipText != null && toolTipText.trim().length() > 0) {
                        return new JComponentAndToolTipText(jcomponent, toolTipText);
                    }
                }
            }
            return new JComponentAndToolTipText(null, null);
        }

        private void showTooltip(JComponentAndToolTipText componentAndToolTipText, MouseEvent e) {
            LightBulbPopup.show(componentAndToolTipText, e);
        }
    }

    private class PrintTestPageActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            final JPanel panel = new JPanel(new BorderLayout(5, 5));
            panel.add(new MgLabel(I18n.i18n("FullScreenStatusBar.PrinterTestDialogtext", "Select printer:")), BorderLayout.WEST);

            List<Triplet<String,String,Boolean>> printers = new ArrayList<Triplet<String,String,Boolean>>();
            printers.add(new Triplet<String,String,Boolean>(I18n.i18n("FullScreenStatusBar.PrinterTestDialogPOSPrinter", "POS printer"), Workstation.currentWorkstation().getPosPrinter(), true));
            printers.add(new Triplet<String,String,Boolean>(I18n.i18n("FullScreenStatusBar.PrinterTestDialogA4Printer", "A4 printer"), Workstation.currentWorkstation().getA4Printer(), false));
            Map<OrderPreparationPoint, OrderPreparationPrinter> map = Workstation.currentWorkstation().getOrderPreparationPoints();
            for (Map.Entry<OrderPreparationPoint, OrderPreparationPrinter> entry : map.entrySet()) {
                printers.add(new Triplet<String,String,Boolean>(entry.getKey().getName() + I18n.i18n(
                        "FullScreenStatusBar.PrinterTestDialogOrderPrinter", " (order printer)"), entry.getValue().getSystemPrinter(), false));
            }
            final MgComboBox printersComboBox = new MgComboBox();
            printersComboBox.addItems(printers);
            printersComboBox.setRenderer(new MgListCellRenderer<Triplet<String, String, Boolean>>() {

                public String getDisplayedText(Triplet<String, String, Boolean> value, int index) {
                    return value.getFirst();
                }
            });
            panel.add(printersComboBox, BorderLayout.CENTER);
            JOkCancel okCancel = new JOkCancel();
            panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);

            final MgDialog dialog = new MgDialog(FullScreenStatusBar.this, I18n.i18n("FullScreenStatusBar.PrinterTestDialogTitle", "Test page"), true, panel);
            okCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if ("OK".equals(e.getActionCommand())) {
                        Triplet<String,String,Boolean> selectedPrinter = (Triplet<String, String, Boolean>) printersComboBox.getSelectedItem();
                        boolean isPos = selectedPrinter.getThird();
                        if (selectedPrinter.getSecond() == null) {
                            throw new NoPrinterException(isPos);
                        }
                        if (PrintUtils.isDraftPrinter(selectedPrinter.getSecond())) {
                            DraftTestPage draftTestPage = new DraftTestPage(selectedPrinter.getFirst(),
                                    selectedPrinter.getSecond(),
                                    DraftPrinterModel.getPrinterModel(selectedPrinter.getSecond()));
                            draftTestPage.printToDraftPrinter(selectedPrinter.getSecond());
                        } else {
                            JasperUtils.printReport(FullScreenStatusBar.this, new JasperTestPage(selectedPrinter.getFirst(),
                                    selectedPrinter.getSecond()), false,
                                    new PrintOptions(false,
                                    false,
                                    OrganizationUnitSettings.getInstance().isLogoUsedOnA4Receipt(),
                                    false,
                                    selectedPrinter.getSecond(),
                                    isPos,
                                    false));
                        }
                    }
                    dialog.dispose();
                }
            });
            dialog.pack();
            dialog.setVisible(true);
        }
    }

    private class OrderPreparationPointsActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            final JPanel panel = new JPanel(new BorderLayout());
            final OrderPreparationPointsPanel pointsPanel = new OrderPreparationPointsPanel();
            panel.add(pointsPanel);
            JOkCancel okCancel = new JOkCancel();
            panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);

            final MgDialog dialog = new MgDialog(
                    FullScreenStatusBar.this,
                    I18n.i18n("FullScreenStatusBar.OrderPreparationPointsDialogTitle", "Order preparation points"),
                    true,
                    panel);
            dialog.setResizable(false);
            okCancel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    pointsPanel.updateData();
                }
                dialog.dispose();
                }
            });
            dialog.setVisible(true);
        }
    }
    public void setNumberOfOpenSessions(int numberOfSessions) {
        sessionCounterLabel.setText(String.valueOf(numberOfSessions));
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
        mainPanel.setLayout(new GridLayoutManager(1, 9, new Insets(0, 3, 3, 3), 3, -1));
        mainPanel.setOpaque(true);
        messageLabel = new JLabel();
        messageLabel.setText("");
        mainPanel.add(messageLabel, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 16, new Insets(0, 0, 0, 0), 0, -1));
        mainPanel.add(panel1, new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        chatButton = new MgIconButton();
        chatButton.setActionCommand("Chat");
        chatButton.setFocusPainted(true);
        chatButton.setMargin(new Insets(3, 3, 3, 3));
        chatButton.setRequestFocusEnabled(false);
        chatButton.setText("Chat");
        panel1.add(chatButton, new GridConstraints(0, 8, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        noNetworkButton = new MgIconButton();
        noNetworkButton.setActionCommand("NetworkStatus");
        noNetworkButton.setFocusPainted(true);
        noNetworkButton.setIcon(new ImageIcon(getClass().getResource("/icons/Disconnected.png")));
        noNetworkButton.setLabel("");
        noNetworkButton.setMargin(new Insets(3, 3, 3, 3));
        noNetworkButton.setRequestFocusEnabled(false);
        noNetworkButton.setText("");
        panel1.add(noNetworkButton, new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        newVersionButton = new MgIconButton();
        newVersionButton.setActionCommand("Upgrade");
        newVersionButton.setFocusPainted(true);
        newVersionButton.setIcon(new ImageIcon(getClass().getResource("/icons48/Download.png")));
        newVersionButton.setLabel("");
        newVersionButton.setMargin(new Insets(3, 3, 3, 3));
        newVersionButton.setRequestFocusEnabled(false);
        newVersionButton.setText("");
        panel1.add(newVersionButton, new GridConstraints(0, 7, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        ordermanStatusButton = new MgIconButton();
        ordermanStatusButton.setActionCommand("Chat");
        ordermanStatusButton.setFocusPainted(true);
        ordermanStatusButton.setIcon(new ImageIcon(getClass().getResource("/icons48/PDA.png")));
        ordermanStatusButton.setLabel("");
        ordermanStatusButton.setMargin(new Insets(3, 3, 3, 3));
        ordermanStatusButton.setRequestFocusEnabled(false);
        ordermanStatusButton.setText("");
        panel1.add(ordermanStatusButton, new GridConstraints(0, 11, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        replicationStatusButton = new MgIconButton();
        replicationStatusButton.setActionCommand("ReplicationStatus");
        replicationStatusButton.setFocusPainted(true);
        replicationStatusButton.setIcon(new ImageIcon(getClass().getResource("/icons48/Replication.png")));
        replicationStatusButton.setLabel("");
        replicationStatusButton.setMargin(new Insets(3, 3, 3, 3));
        replicationStatusButton.setRequestFocusEnabled(false);
        replicationStatusButton.setText("");
        panel1.add(replicationStatusButton, new GridConstraints(0, 9, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        helpButton = new MgToggleButton();
        helpButton.setActionCommand("Help");
        helpButton.setContentAreaFilled(false);
        helpButton.setFocusPainted(true);
        helpButton.setIcon(new ImageIcon(getClass().getResource("/icons48/Light Bulb.png")));
        helpButton.setLabel("");
        helpButton.setMargin(new Insets(3, 3, 3, 3));
        helpButton.setPressedIcon(new ImageIcon(getClass().getResource("/icons48/Light Bulb Yellow.png")));
        helpButton.setRequestFocusEnabled(false);
        helpButton.setRolloverEnabled(true);
        helpButton.setSelected(false);
        helpButton.setSelectedIcon(new ImageIcon(getClass().getResource("/icons48/Light Bulb Yellow.png")));
        helpButton.setText("");
        panel1.add(helpButton, new GridConstraints(0, 14, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        privacyCompromisedButton = new MgToggleButton();
        privacyCompromisedButton.setActionCommand("Help");
        privacyCompromisedButton.setContentAreaFilled(false);
        privacyCompromisedButton.setFocusPainted(true);
        privacyCompromisedButton.setIcon(new ImageIcon(getClass().getResource("/icons48/User Business Male 1.png")));
        privacyCompromisedButton.setLabel("");
        privacyCompromisedButton.setMargin(new Insets(3, 3, 3, 3));
        privacyCompromisedButton.setPressedIcon(new ImageIcon(getClass().getResource("/icons48/Group Business 1 Warning.png")));
        privacyCompromisedButton.setRequestFocusEnabled(false);
        privacyCompromisedButton.setRolloverEnabled(true);
        privacyCompromisedButton.setSelected(false);
        privacyCompromisedButton.setSelectedIcon(new ImageIcon(getClass().getResource("/icons48/Group Business 1 Warning.png")));
        privacyCompromisedButton.setText("");
        panel1.add(privacyCompromisedButton, new GridConstraints(0, 12, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        printerTestButton = new MgIconButton();
        printerTestButton.setIcon(new ImageIcon(getClass().getResource("/icons48/Printer-test.png")));
        printerTestButton.setMargin(new Insets(3, 3, 3, 3));
        printerTestButton.setText("");
        panel1.add(printerTestButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        jirStatusButton = new MgIconButton();
        jirStatusButton.setActionCommand("JirStatus");
        jirStatusButton.setFocusPainted(true);
        jirStatusButton.setIcon(new ImageIcon(getClass().getResource("/icons48/JIR-Check.png")));
        jirStatusButton.setLabel("");
        jirStatusButton.setMargin(new Insets(3, 3, 3, 3));
        jirStatusButton.setRequestFocusEnabled(false);
        jirStatusButton.setText("");
        panel1.add(jirStatusButton, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        messagesButton = new MgIconButton();
        messagesButton.setActionCommand("Messages");
        messagesButton.setFocusPainted(true);
        messagesButton.setIcon(new ImageIcon(getClass().getResource("/icons48/Chat.png")));
        messagesButton.setLabel("");
        messagesButton.setMargin(new Insets(3, 3, 3, 3));
        messagesButton.setRequestFocusEnabled(false);
        messagesButton.setText("");
        panel1.add(messagesButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        protelStatusButton = new MgIconButton();
        protelStatusButton.setActionCommand("ProtelStatus");
        protelStatusButton.setFocusPainted(true);
        protelStatusButton.setIcon(new ImageIcon(getClass().getResource("/icons48/Protel-Ok.png")));
        protelStatusButton.setLabel("");
        protelStatusButton.setMargin(new Insets(3, 3, 3, 3));
        protelStatusButton.setRequestFocusEnabled(false);
        protelStatusButton.setText("");
        panel1.add(protelStatusButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        orderPreparationPointsButton = new MgIconButton();
        orderPreparationPointsButton.setIcon(new ImageIcon(getClass().getResource("/icons48/Post Note.png")));
        orderPreparationPointsButton.setMargin(new Insets(3, 3, 3, 3));
        panel1.add(orderPreparationPointsButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        androidServiceButton = new MgIconButton();
        androidServiceButton.setActionCommand("Chat");
        androidServiceButton.setFocusPainted(true);
        androidServiceButton.setIcon(new ImageIcon(getClass().getResource("/icons48/PDA-Android.png")));
        androidServiceButton.setLabel("");
        androidServiceButton.setMargin(new Insets(3, 3, 3, 3));
        androidServiceButton.setRequestFocusEnabled(false);
        androidServiceButton.setText("");
        panel1.add(androidServiceButton, new GridConstraints(0, 10, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        runTeamViewerButton = new MgIconButton();
        runTeamViewerButton.setActionCommand("Teamviewer");
        runTeamViewerButton.setContentAreaFilled(false);
        runTeamViewerButton.setFocusPainted(true);
        runTeamViewerButton.setIcon(new ImageIcon(getClass().getResource("/icons48/teamviewer-icon-48.png")));
        runTeamViewerButton.setLabel("");
        runTeamViewerButton.setMargin(new Insets(3, 3, 3, 3));
        runTeamViewerButton.setRequestFocusEnabled(false);
        runTeamViewerButton.setRolloverEnabled(true);
        runTeamViewerButton.setSelected(false);
        runTeamViewerButton.setText("");
        panel1.add(runTeamViewerButton, new GridConstraints(0, 13, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        nektarVendingMachineButton = new MgIconButton();
        nektarVendingMachineButton.setFontSizeFactor(1.4f);
        nektarVendingMachineButton.setText("\u0160");
        panel1.add(nektarVendingMachineButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        remoteHelpInfoButton = new MgIconButton();
        remoteHelpInfoButton.setActionCommand("RemoteHelp");
        remoteHelpInfoButton.setFocusPainted(true);
        remoteHelpInfoButton.setIcon(new ImageIcon(getClass().getResource("/icons48/Support.png")));
        remoteHelpInfoButton.setIconVisible(true);
        remoteHelpInfoButton.setLineWrap(false);
        remoteHelpInfoButton.setMargin(new Insets(3, 3, 3, 3));
        remoteHelpInfoButton.setRequestFocusEnabled(false);
        remoteHelpInfoButton.setText("");
        remoteHelpInfoButton.setWrapStyleWord(true);
        panel1.add(remoteHelpInfoButton, new GridConstraints(0, 15, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        lockButton = new MgIconButton();
        lockButton.setActionCommand("Lock");
        lockButton.setContentAreaFilled(false);
        lockButton.setEnabled(true);
        lockButton.setFocusable(false);
        lockButton.setHorizontalAlignment(2);
        lockButton.setIcon(new ImageIcon(getClass().getResource("/icons32/Symbol Secured.png")));
        lockButton.setMargin(new Insets(3, 3, 3, 3));
        lockButton.setText("Lock");
        lockButton.setToolTipText("Locks this workstation.");
        lockButton.setVisible(true);
        lockButton.setZz_i18n("Toolbar.LockButton");
        mainPanel.add(lockButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        openDrawerButton = new MgIconButton();
        openDrawerButton.setActionCommand("OpenCashDrawer");
        openDrawerButton.setContentAreaFilled(false);
        openDrawerButton.setEnabled(true);
        openDrawerButton.setFocusable(false);
        openDrawerButton.setHorizontalAlignment(2);
        openDrawerButton.setIcon(new ImageIcon(getClass().getResource("/icons32/Money Withdraw.png")));
        openDrawerButton.setMargin(new Insets(3, 3, 3, 3));
        openDrawerButton.setText("Open\ndrawer");
        openDrawerButton.setToolTipText("Opens the cash drawer.");
        openDrawerButton.setVisible(true);
        openDrawerButton.setZz_i18n("Toolbar.OpenCashDrawerButton");
        mainPanel.add(openDrawerButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        switchScreenButton = new MgButton();
        switchScreenButton.setActionCommand("SwitchScreen");
        switchScreenButton.setContentAreaFilled(false);
        switchScreenButton.setEnabled(true);
        switchScreenButton.setFocusable(false);
        switchScreenButton.setIcon(new ImageIcon(getClass().getResource("/icons32/Window Undock.png")));
        switchScreenButton.setMargin(new Insets(2, 10, 2, 10));
        switchScreenButton.setText("Switch\nscreen");
        switchScreenButton.setToolTipText("Switches to the other screen.");
        switchScreenButton.setVerifyInputWhenFocusTarget(false);
        switchScreenButton.setVisible(true);
        switchScreenButton.setZz_i18n("Toolbar.SwitchScreenButton");
        mainPanel.add(switchScreenButton, new GridConstraints(0, 8, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        logoutButton = new MgIconButton();
        logoutButton.setActionCommand("Logout");
        logoutButton.setIcon(new ImageIcon(getClass().getResource("/icons32/Logout.png")));
        logoutButton.setMargin(new Insets(3, 3, 3, 3));
        logoutButton.setText("Logout");
        logoutButton.setToolTipText("Logs out the current user.");
        logoutButton.setZz_i18n("Toolbar.LogoutButton");
        mainPanel.add(logoutButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_VERTICAL, 0, 0, null, null, null, 0, false));
        separator = new JSeparator();
        separator.setOrientation(1);
        mainPanel.add(separator, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 0, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        notificationPanel = new JPanel();
        notificationPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(notificationPanel, new GridConstraints(0, 7, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        timeLabel.setText("");
        notificationPanel.add(timeLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, 0, 0, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), 3, 0));
        notificationPanel.add(panel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null, 0, false));
        memoryProgressBar = new JProgressBar();
        memoryProgressBar.setBorderPainted(false);
        memoryProgressBar.setStringPainted(true);
        panel2.add(memoryProgressBar, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 0, 0, null, new Dimension(80, 16), new Dimension(-1, 16), 0, false));
        versionLabel = new JLabel();
        versionLabel.setText("");
        panel2.add(versionLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 0, 0, null, null, null, 0, false));
        sessionCounterLabel = new JLabel();
        sessionCounterLabel.setText("0");
        panel2.add(sessionCounterLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, 0, 0, null, null, null, 0, false));
        workstationLabel = new JLabel();
        workstationLabel.setText("");
        notificationPanel.add(workstationLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), 0, 0));
        mainPanel.add(panel3, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        usernameLabel = new JLabel();
        usernameLabel.setText("Label");
        panel3.add(usernameLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 0, 0, null, null, null, 0, false));
        clockedInLabelPanel = new JPanel();
        clockedInLabelPanel.setLayout(new BorderLayout(0, 0));
        panel3.add(clockedInLabelPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
