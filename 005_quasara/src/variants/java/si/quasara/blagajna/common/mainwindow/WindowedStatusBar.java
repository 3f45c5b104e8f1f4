/*
 * Builds the bottom status strip of the main window: a one-row grid of labels, status buttons, a
 * memory bar and separators, plus click handlers that open dialogs or trigger actions. Background
 * checker singletons for network, memory, replication, fiscalisation and Protel mirroring drive
 * the strip through listener objects held in fields. Those listeners are registered in addNotify
 * and removed in removeNotify, so updates flow only while the panel sits in a displayable
 * hierarchy. The constructor must call $$$setupUI$$$ first, because every widget field is created
 * there and all later wiring dereferences them. The owning window pushes user, workstation, time
 * and session count in through setters, and reaches three buttons through getters.
 */
package si.quasara.blagajna.common.mainwindow;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.ReplicationUtils;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.MirroringStatus;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.MirroringStatusListener;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.service.ProtelMirroringStatusChecker;
import si.quasara.blagajna.common.util.NetworkConnectionChecker;
import si.quasara.blagajna.common.util.NetworkConnectionCheckerListener;
import si.quasara.blagajna.common.util.ReplicationStatusChecker;
import si.quasara.blagajna.common.util.ReplicationStatusCheckerListener;
import si.quasara.blagajna.common.util.VirtualMemoryChecker;
import si.quasara.blagajna.common.util.VirtualMemoryCheckerListener;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.ColorCircleIcon;
import si.quasara.common.gui.mgwidget.JVerticalSeparator;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgIconButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.hibernate.HibernateSessionManager;
import si.quasara.common.util.NetworkUtils;
import si.quasara.fiscalisation.FiscalisationStatus;
import si.quasara.fiscalisation.FiscalisationStatusChecker;
import si.quasara.fiscalisation.FiscalisationStatusListener;

/**
 * The visible content is the inner mainPanel built by $$$setupUI$$$; this panel only wraps it and
 * draws the etched border.
 */
public class WindowedStatusBar extends JPanel {
    private JLabel usernameLabel;
    private JLabel workstationLabel;
    private JLabel timeLabel;
    private JPanel mainPanel;
    private MgIconButton newVersionButton;
    private MgButton noNetworkButton;
    private MgIconButton replicationStatusButton;
    private MgToggleButton privacyCompromisedButton;
    private JProgressBar memoryProgressBar;
    private MgIconButton runGarbageCollector;
    private MgIconButton jirStatusButton;
    private MgIconButton protelStatusButton;
    private JLabel sessionCounter;
    private MgIconButton runTeamViewerButton;
    private MgButton logoutButton;

    /**
     * Shows the warning button only when the checker reports no connection. The callback carries
     * no arguments, so it reads the current state back from the singleton.
     */
    private NetworkConnectionCheckerListener myNetworkConnectionCheckerListener = new NetworkConnectionCheckerListener() {
        @Override
        public void networkConnectionStatusHasChanged() {
            noNetworkButton.setVisible(!NetworkConnectionChecker.getInstance().isNetworkConnectionAvailable());
        }
    };

    private ReplicationStatusCheckerListener replicationStatusCheckerListener = new ReplicationStatusCheckerListener() {
        @Override
        public void replicationStatusHasChanged(int localSize, int masterMaxSize) {
            Color color;
            // Green needs both sizes under the lower pair of limits. For example, localSize 600
            // with masterMaxSize 500 fails the first test (600 ≥ 512) but passes the second,
            // giving orange. localSize 100 with masterMaxSize 20,000 fails both tests and falls
            // through to red.
            if ((localSize < 512) && (masterMaxSize < 1_000)) {
                color = Color.GREEN;
            } else if ((localSize < 1024) && (masterMaxSize < 10_000)) {
                color = Color.ORANGE;
            } else {
                color = Color.RED;
            }

            // The color is chosen on whatever thread calls the listener, and the icon change is
            // then posted to the Swing event thread. color is assigned exactly once in each
            // branch, so it is effectively final and the Runnable can capture it.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    replicationStatusIcon.setColor(color);
                    // setColor changes the icon object the button already holds, so the button
                    // sees no property change and must be repainted explicitly to show the new
                    // color.
                    replicationStatusButton.repaint();
                }
            });
        }
    };

    /**
     * One icon instance is shared by the button and the replication listener. It is created in the
     * constructor, before addNotify can register the listener that writes to it.
     */
    private ColorCircleIcon replicationStatusIcon;

    private VirtualMemoryCheckerListener myVirtualMemoryCheckerListener = new VirtualMemoryCheckerListener() {
        @Override
        public void virtualMemoryHasChanged() {
            long usedMem = VirtualMemoryChecker.getMemoryUsed();
            long totalMem = VirtualMemoryChecker.getTotalMemory();

            // The text is in whole megabytes, truncated by integer division: 268,435,456 bytes
            // used of 536,870,912 total gives "256M of 512M".
            String text = usedMem / (1024 * 1024) + "M of " + totalMem / (1024 * 1024) + "M";

            // The bar counts in kilobytes so that byte counts fit JProgressBar's int range. The
            // same example sets the maximum to 524,288 and the value to 262,144, filling the bar
            // halfway.
            memoryProgressBar.setMaximum((int) (totalMem / 1024));
            memoryProgressBar.setValue((int) (usedMem / 1024));
            memoryProgressBar.setString(text);
        }
    };

    /**
     * Replaces the jir button's icon with the 16-pixel icon named by each new status. The button's
     * text stays as it is.
     */
    private FiscalisationStatusListener fiscalisationStatusListener = new FiscalisationStatusListener() {
        @Override
        public void updateStatus(FiscalisationStatus status) {
            jirStatusButton.setIcon(AdvantikConstants.getIcon(status.getIconName(), 16));
        }
    };

    /**
     * Follows the same pattern for the Protel mirroring status: only the icon is replaced.
     */
    private MirroringStatusListener protelStatusListener = new MirroringStatusListener() {
        @Override
        public void updateStatus(MirroringStatus status) {
            protelStatusButton.setIcon(AdvantikConstants.getIcon(status.getIconName(), 16));
        }
    };


    public WindowedStatusBar() {
        super(new BorderLayout());

        // Must run before every other statement here, since it creates each widget field that the
        // rest of the constructor touches.
        $$$setupUI$$$();

        this.putClientProperty("MustRemainOpaque", Boolean.TRUE);
        // Added without a constraint, mainPanel goes to the BorderLayout center and takes all of
        // this panel's space.
        add(mainPanel);

        newVersionButton.setFocusable(false);
        newVersionButton.setIcon(new ImageIcon(this.getClass().getResource("/icons16/Download.png")));
        // Clears the placeholder text set by $$$setupUI$$$, so only the download icon shows.
        newVersionButton.setText(null);
        this.setBorder(BorderFactory.createEtchedBorder());

        // The replication listener sets this circle's color. The call with zeros in addNotify
        // makes it green as soon as the bar is shown.
        replicationStatusIcon = new ColorCircleIcon(18);
        replicationStatusButton.setIcon(replicationStatusIcon);
        replicationStatusButton.setText(null);
        // Shown only on a replication master or slave. On other installs the button stays hidden,
        // although addNotify still registers its listener.
        replicationStatusButton.setVisible(
                ReplicationUtils.isReplicationSlave() || ReplicationUtils.isReplicationMaster()
        );
        // A click opens an information dialog with the checker's current message text, reusing the
        // button's colored circle as the dialog icon.
        replicationStatusButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                MgOptionPane.showMessageDialog(
                        replicationStatusButton,
                        ReplicationStatusChecker.getInstance().getReplicationStatusMessage(),
                        I18n.i18n("ReplicationStatusButton.Title", "Replication status"),
                        MgOptionPane.MessageType.INFORMATION_MESSAGE,
                        replicationStatusButton.getIcon()
                );
            }
        });

        // The jir button is shown and given a click handler only when the organization unit is
        // registered to the financial administration. Its first icon comes from getInitialStatus,
        // because addNotify registers the fiscalisation listener without calling it.
        boolean fiscalisationEnabled = OrganizationUnitSettings.getInstance().isRegisteredToFinancialAdministration();
        jirStatusButton.setVisible(fiscalisationEnabled);
        if (fiscalisationEnabled) {
            jirStatusButton.setIcon(
                    AdvantikConstants.getIcon(
                            FiscalisationStatusChecker.getInstance().getInitialStatus().getIconName(),
                            16
                    )
            );
            jirStatusButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    FiscalisationStatusChecker.getInstance().showStatus(jirStatusButton);
                }
            });
        }

        // Protel status requires both the plugin and its document mirroring to be enabled.
        // Otherwise the button stays hidden and gets no click handler, the same as the jir button
        // above.
        boolean protelMirroringEnabled = ExternalInvoicingPluginFactory.isProtelPluginEnabled() && ProtelPlugin.isDocumentMirroringEnabled();
        protelStatusButton.setVisible(protelMirroringEnabled);
        if (protelMirroringEnabled) {
            protelStatusButton.setIcon(
                    AdvantikConstants.getIcon(
                            ProtelMirroringStatusChecker.getInstance().getInitialStatus().getIconName(),
                            16
                    )
            );
            protelStatusButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    ProtelMirroringStatusChecker.getInstance().showStatus(protelStatusButton);
                }
            });
        }

        // Releasing the mouse over the workstation name pops up the machine's formatted IPv4
        // addresses.
        workstationLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                MgOptionPane.showMessageDialog(workstationLabel, NetworkUtils.getFormattedInet4Addresses());
            }
        });

        runGarbageCollector.setFocusable(false);
        // Requests a JVM garbage collection, then calls the memory listener directly, so the bar
        // shows the figures after collection without waiting for the memory checker.
        runGarbageCollector.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Runtime.getRuntime().gc();
                myVirtualMemoryCheckerListener.virtualMemoryHasChanged();
            }
        });

        // No action is attached to runTeamViewerButton here; callers add behaviour through
        // getRunTeamViewerButton.
        runTeamViewerButton.setFocusable(false);
        // Pressing the session counter calls HibernateSessionManager.dumpStackTraces. The label
        // has no other interaction.
        sessionCounter.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                HibernateSessionManager.dumpStackTraces();
            }
        });

        // Logout is handed to the application's main window.
        logoutButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Application.getMainWindow().handleLogout();
            }
        });
    }

    public void setTime(String time) {
        // The time string is shown as given; any formatting is done by the caller.
        timeLabel.setText(time);
    }

    public void setUser(User user) {
        // A null user blanks the label instead of throwing.
        usernameLabel.setText(user == null ? "" : user.getUsername());
    }

    public void setWorkstation(Workstation workstation) {
        // Unlike setUser, there is no null check here: workstation must be non-null, or the
        // getName call throws.
        workstationLabel.setText(workstation.getName());
    }

    @Override
    public void addNotify() {
        // Runs when the panel joins a displayable hierarchy, and may run again if the panel is
        // removed and added back.
        super.addNotify();

        NetworkConnectionChecker.getInstance().addListener(myNetworkConnectionCheckerListener);
        // Registering only delivers later changes, so each listener is also called once now to
        // show the current network and memory state.
        myNetworkConnectionCheckerListener.networkConnectionStatusHasChanged();

        VirtualMemoryChecker.getInstance().addListener(myVirtualMemoryCheckerListener);
        myVirtualMemoryCheckerListener.virtualMemoryHasChanged();

        ReplicationStatusChecker.getInstance().addListener(replicationStatusCheckerListener);
        // Zeros pass both of the first limits, so the circle starts green until the checker
        // reports real sizes.
        replicationStatusCheckerListener.replicationStatusHasChanged(0, 0);

        // The fiscalisation and Protel listeners are registered even when their buttons were
        // hidden in the constructor, and they are not called here. Their starting icons were
        // already set in the constructor from getInitialStatus.
        FiscalisationStatusChecker.getInstance().addListener(fiscalisationStatusListener);

        ProtelMirroringStatusChecker.getInstance().addListener(protelStatusListener);
    }

    @Override
    public void removeNotify() {
        // Every listener added in addNotify is removed here, so a detached panel stops receiving
        // updates and registrations stay paired across repeated add and remove cycles.
        super.removeNotify();

        NetworkConnectionChecker.getInstance().removeListener(myNetworkConnectionCheckerListener);

        VirtualMemoryChecker.getInstance().removeListener(myVirtualMemoryCheckerListener);

        ReplicationStatusChecker.getInstance().removeListener(replicationStatusCheckerListener);

        FiscalisationStatusChecker.getInstance().removeListener(fiscalisationStatusListener);

        ProtelMirroringStatusChecker.getInstance().removeListener(protelStatusListener);
    }

    /**
     * Exposes the toggle so other code can read or set its selected state. That state switches the
     * icon between the two images configured in $$$setupUI$$$.
     */
    public MgToggleButton getPrivacyCompromisedButton() {
        return privacyCompromisedButton;
    }

    /**
     * Returns newVersionButton. No click handler is attached to it in this class.
     */
    public MgIconButton getUpgradeIcon() {
        return newVersionButton;
    }

    public MgIconButton getRunTeamViewerButton() {
        return runTeamViewerButton;
    }

    public void setNumberOfOpenSessions(int numberOfSessions) {
        // Shows the count as a plain decimal string, so 3 becomes "3".
        sessionCounter.setText(String.valueOf(numberOfSessions));
    }

    /**
     * Builds every widget and places it in a grid of 1 row and 19 columns. The column index in
     * each GridConstraints, not the order of the add calls, sets the left-to-right order.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Column map: 0 user panel, 1 separator, 2 spacer, 3 Protel, 4 jir, 5 no network, 6
        // replication, 7 new version, 8 privacy, 9 separator, 10 workstation, 11 separator, 12
        // memory bar, 13 garbage collector, 14 runTeamViewerButton, 15 separator, 16 sessions, 17
        // separator, 18 time. The horizontal gap is 8 pixels.
        mainPanel.setLayout(new GridLayoutManager(1, 19, new Insets(3, 5, 3, 5), 8, -1));
        workstationLabel = new JLabel();
        workstationLabel.setText("workstation");
        mainPanel.add(workstationLabel, new GridConstraints(0, 10, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        timeLabel = new JLabel();
        timeLabel.setText("date and time");
        mainPanel.add(timeLabel, new GridConstraints(0, 18, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        final JVerticalSeparator jVerticalSeparator1 = new JVerticalSeparator();
        mainPanel.add(jVerticalSeparator1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final JVerticalSeparator jVerticalSeparator2 = new JVerticalSeparator();
        mainPanel.add(jVerticalSeparator2, new GridConstraints(0, 9, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        // This is the only cell with a horizontal want-grow policy, so extra width collects here
        // and pushes columns 3 through 18 to the right edge.
        mainPanel.add(spacer1, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        final JPanel panel1 = new JPanel();
        // A nested three-column grid keeps the logout button (column 0), the user caption (1) and
        // the username (2) together inside column 0 of the main grid.
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Uporabnik:");
        mgLabel1.setZz_i18n("WindowedStatusBar.UserLabel");
        panel1.add(mgLabel1, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        usernameLabel = new JLabel();
        usernameLabel.setText("username");
        panel1.add(usernameLabel, new GridConstraints(0, 2, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        logoutButton = new MgButton();
        logoutButton.setText("Logout");
        logoutButton.setZz_i18n("WindowedStatusBar.LogoutButton");
        panel1.add(logoutButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        newVersionButton = new MgIconButton();
        newVersionButton.setHorizontalTextPosition(2);
        newVersionButton.setIconTextGap(0);
        newVersionButton.setInheritsPopupMenu(false);
        newVersionButton.setMargin(new Insets(0, 0, 0, 0));
        newVersionButton.setText("NewVersion");
        mainPanel.add(newVersionButton, new GridConstraints(0, 7, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        noNetworkButton = new MgIconButton();
        noNetworkButton.setHorizontalTextPosition(2);
        noNetworkButton.setIconTextGap(0);
        noNetworkButton.setInheritsPopupMenu(false);
        noNetworkButton.setMargin(new Insets(0, 0, 0, 0));
        noNetworkButton.setText("Ni internetne povezave");
        noNetworkButton.setZz_i18n("WindowStatusBar.NoNetworkLabel");
        mainPanel.add(noNetworkButton, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        replicationStatusButton = new MgIconButton();
        replicationStatusButton.setHorizontalTextPosition(2);
        replicationStatusButton.setIconTextGap(0);
        replicationStatusButton.setInheritsPopupMenu(false);
        replicationStatusButton.setMargin(new Insets(0, 0, 0, 0));
        replicationStatusButton.setText("Replication status");
        mainPanel.add(replicationStatusButton, new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        privacyCompromisedButton = new MgToggleButton();
        // With no border or content fill, only the icon shows. The selected and pressed states
        // both use the warning image instead of the default one.
        privacyCompromisedButton.setBorderPainted(false);
        privacyCompromisedButton.setContentAreaFilled(false);
        privacyCompromisedButton.setFocusable(false);
        privacyCompromisedButton.setHorizontalTextPosition(2);
        privacyCompromisedButton.setIcon(new ImageIcon(getClass().getResource("/icons16/User Business Male 1.png")));
        privacyCompromisedButton.setIconTextGap(0);
        privacyCompromisedButton.setInheritsPopupMenu(false);
        privacyCompromisedButton.setMargin(new Insets(0, 0, 0, 0));
        privacyCompromisedButton.setPressedIcon(new ImageIcon(getClass().getResource("/icons16/Group Business 1 Warning.png")));
        privacyCompromisedButton.setRolloverEnabled(false);
        privacyCompromisedButton.setSelectedIcon(new ImageIcon(getClass().getResource("/icons16/Group Business 1 Warning.png")));
        privacyCompromisedButton.setText("");
        mainPanel.add(privacyCompromisedButton, new GridConstraints(0, 8, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        memoryProgressBar = new JProgressBar();
        // The painted string lets the "used of total" text from the memory listener appear over
        // the bar.
        memoryProgressBar.setStringPainted(true);
        mainPanel.add(memoryProgressBar, new GridConstraints(0, 12, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        runGarbageCollector = new MgIconButton();
        runGarbageCollector.setIcon(new ImageIcon(getClass().getResource("/icons16/Trash Can Delete.png")));
        runGarbageCollector.setMargin(new Insets(0, 0, 0, 0));
        mainPanel.add(runGarbageCollector, new GridConstraints(0, 13, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JVerticalSeparator jVerticalSeparator3 = new JVerticalSeparator();
        mainPanel.add(jVerticalSeparator3, new GridConstraints(0, 17, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        jirStatusButton = new MgIconButton();
        jirStatusButton.setHorizontalTextPosition(2);
        jirStatusButton.setIconTextGap(0);
        jirStatusButton.setInheritsPopupMenu(false);
        jirStatusButton.setMargin(new Insets(0, 0, 0, 0));
        jirStatusButton.setText("JIR status");
        jirStatusButton.setZz_i18n("WindowStatusBar.JirStatusLabel");
        mainPanel.add(jirStatusButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        protelStatusButton = new MgIconButton();
        protelStatusButton.setHorizontalTextPosition(2);
        protelStatusButton.setIconTextGap(0);
        protelStatusButton.setInheritsPopupMenu(false);
        protelStatusButton.setMargin(new Insets(0, 0, 0, 0));
        protelStatusButton.setText("Protel status");
        protelStatusButton.setZz_i18n("WindowStatusBar.ProtelStatusLabel");
        mainPanel.add(protelStatusButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final JVerticalSeparator jVerticalSeparator4 = new JVerticalSeparator();
        mainPanel.add(jVerticalSeparator4, new GridConstraints(0, 11, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        sessionCounter = new JLabel();
        sessionCounter.setText("sessions");
        // Placeholder text, replaced by setNumberOfOpenSessions.
        mainPanel.add(sessionCounter, new GridConstraints(0, 16, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
        final JVerticalSeparator jVerticalSeparator5 = new JVerticalSeparator();
        mainPanel.add(jVerticalSeparator5, new GridConstraints(0, 15, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        runTeamViewerButton = new MgIconButton();
        runTeamViewerButton.setIcon(new ImageIcon(getClass().getResource("/icons16/teamviewer-icon-16.png")));
        runTeamViewerButton.setMargin(new Insets(0, 0, 0, 0));
        mainPanel.add(runTeamViewerButton, new GridConstraints(0, 14, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the inner grid panel, not this wrapper panel.
        return mainPanel;
    }
}
