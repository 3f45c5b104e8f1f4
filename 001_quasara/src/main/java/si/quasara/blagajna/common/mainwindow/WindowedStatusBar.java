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
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.ReplicationUtils;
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
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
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
   private JVerticalSeparator sessionCounterSeparator;
   private MgIconButton increaseFontButton;
   private MgIconButton decreaseFontButton;


   private NetworkConnectionCheckerListener myNetworkConnectionCheckerListener = new NetworkConnectionCheckerListener() {
      public void networkConnectionStatusHasChanged() {
         noNetworkButton.setVisible(!NetworkConnectionChecker.getInstance().isNetworkConnectionAvailable());
      }
   };
   private ReplicationStatusCheckerListener replicationStatusCheckerListener = new ReplicationStatusCheckerListener() {
      public void replicationStatusHasChanged(int localSize, int masterMaxSize) {
         final Color color;
         if (localSize < ReplicationStatusChecker.NORMAL_LOCAL_LOG_LIMIT && masterMaxSize < ReplicationStatusChecker.NORMAL_MAX_MASTER_LOG_LIMIT) {
            color = Color.GREEN;
         } else if (localSize < ReplicationStatusChecker.WARNING_LOCAL_LOG_LIMIT && masterMaxSize < ReplicationStatusChecker.WARNING_MAX_MASTER_LOG_LIMIT) {
            color = Color.ORANGE;
         } else {
            color = Color.RED;
         }
         EventQueue.invokeLater(new Runnable() {
            public void run() {
               replicationStatusIcon.setColor(color);
               replicationStatusButton.repaint();
            }
         });
      }
   };
   private ColorCircleIcon replicationStatusIcon;
   private VirtualMemoryCheckerListener myVirtualMemoryCheckerListener = new VirtualMemoryCheckerListener() {
      public void virtualMemoryHasChanged() {
         final long usedMem = VirtualMemoryChecker.getMemoryUsed();
         final long totalMem = VirtualMemoryChecker.getTotalMemory();
         String text = usedMem / 1048576L + "M of " + totalMem / 1048576L + "M";
         memoryProgressBar.setMaximum((int) (totalMem / 1024L));
         memoryProgressBar.setValue((int) (usedMem / 1024L));
         memoryProgressBar.setString(text);
      }
   };
   private FiscalisationStatusListener fiscalisationStatusListener = new FiscalisationStatusListener() {
      public void updateStatus(FiscalisationStatus status) {
         jirStatusButton.setIcon(AdvantikConstants.getIcon(status.getIconName(), 16));
      }
   };
   private MirroringStatusListener protelStatusListener = new MirroringStatusListener() {
      public void updateStatus(MirroringStatus status) {
         protelStatusButton.setIcon(AdvantikConstants.getIcon(status.getIconName(), 16));
      }
   };

   public WindowedStatusBar() {
      super(new BorderLayout());
      $$$setupUI$$$();
      putClientProperty("MustRemainOpaque", Boolean.TRUE);
      add(mainPanel);
      newVersionButton.setFocusable(false);
      newVersionButton.setIcon(new ImageIcon(getClass().getResource("/icons16/Download.png")));
      newVersionButton.setText(null);
      setBorder(BorderFactory.createEtchedBorder());
      replicationStatusIcon = new ColorCircleIcon(18);
      replicationStatusButton.setIcon(replicationStatusIcon);
      replicationStatusButton.setText(null);
      replicationStatusButton.setVisible(ReplicationUtils.isReplicationSlave() || ReplicationUtils.isReplicationMaster());
      replicationStatusButton.addActionListener(new ActionListener() {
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

      boolean fiscalisationEnabled = OrganizationUnitSettings.getInstance().isRegisteredToFinancialAdministration();
      jirStatusButton.setVisible(fiscalisationEnabled);
      if (fiscalisationEnabled) {
         jirStatusButton.setIcon(AdvantikConstants.getIcon(FiscalisationStatusChecker.getInstance().getInitialStatus().getIconName(), 16));
         jirStatusButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
               FiscalisationStatusChecker.getInstance().showStatus(jirStatusButton);
            }
         });
      }

      boolean protelMirroringEnabled = ProtelPlugin.isBackgroundMirroringServiceEnabled() || ProtelPlugin.isDocumentMirroringEnabled();
      protelStatusButton.setVisible(protelMirroringEnabled);
      if (protelMirroringEnabled) {
         protelStatusButton.setIcon(AdvantikConstants.getIcon(ProtelMirroringStatusChecker.getInstance().getInitialStatus().getIconName(), 16));
         protelStatusButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
               ProtelMirroringStatusChecker.getInstance().showStatus(protelStatusButton);
            }
         });
      }

      workstationLabel.addMouseListener(new MouseAdapter() {
         @Override
         public void mouseReleased(MouseEvent e) {
            MgOptionPane.showMessageDialog(workstationLabel, NetworkUtils.getFormattedInet4Addresses());
         }
      });
      runGarbageCollector.setFocusable(false);
      runGarbageCollector.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            Runtime.getRuntime().gc();
            myVirtualMemoryCheckerListener.virtualMemoryHasChanged();
         }
      });
      if (Branding.isMicroPos()) {
            newVersionButton.setVisible(false);
      }
      runTeamViewerButton.setFocusable(false);
      sessionCounter.addMouseListener(new MouseAdapter() {
         @Override
         public void mousePressed(MouseEvent e) {
            HibernateSessionManager.dumpStackTraces();
         }
      });
      logoutButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            Application.getMainWindow().handleLogout();
         }
      });
      mainPanel.registerKeyboardAction(new ActionListener() {
                                   public void actionPerformed(ActionEvent e) {
                                      Application.getMainWindow().handleLogout();
                                   }
                                },
            KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW
      );
      mainPanel.registerKeyboardAction(new ActionListener() {
                                   public void actionPerformed(ActionEvent e) {
                                      Application.getMainWindow().handleSwitchToPos();
                                   }
                                },
            KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW
      );

      increaseFontButton.setFocusable(false);
      increaseFontButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            Application.getMainWindow().handleFontIncrease();
         }
      });
      decreaseFontButton.setFocusable(false);
      decreaseFontButton.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            Application.getMainWindow().handleFontDecrease();
         }
      });
   }

   public void setTime(String time) {
      timeLabel.setText(time);
   }

   public void setUser(User user) {
      usernameLabel.setText(user == null ? "" : user.getUsername());
   }

   public void setWorkstation(Workstation workstation) {
      workstationLabel.setText(workstation.getName());
   }

   @Override
   public void addNotify() {
      super.addNotify();
      NetworkConnectionChecker.getInstance().addListener(myNetworkConnectionCheckerListener);
      myNetworkConnectionCheckerListener.networkConnectionStatusHasChanged();
      VirtualMemoryChecker.getInstance().addListener(myVirtualMemoryCheckerListener);
      myVirtualMemoryCheckerListener.virtualMemoryHasChanged();
      ReplicationStatusChecker.getInstance().addListener(replicationStatusCheckerListener);
      replicationStatusCheckerListener.replicationStatusHasChanged(0, 0);
      FiscalisationStatusChecker.getInstance().addListener(fiscalisationStatusListener);
      ProtelMirroringStatusChecker.getInstance().addListener(protelStatusListener);
      showOrHideMemoryInfo();
   }

   @Override
   public void removeNotify() {
      super.removeNotify();
      NetworkConnectionChecker.getInstance().removeListener(myNetworkConnectionCheckerListener);
      VirtualMemoryChecker.getInstance().removeListener(myVirtualMemoryCheckerListener);
      ReplicationStatusChecker.getInstance().removeListener(replicationStatusCheckerListener);
      FiscalisationStatusChecker.getInstance().removeListener(fiscalisationStatusListener);
      ProtelMirroringStatusChecker.getInstance().removeListener(protelStatusListener);
   }

   private void showOrHideMemoryInfo() {
      boolean showMemoryInfo = GlobalSettings.getInstance().isShowMemoryAndDatabaseConnections();
      memoryProgressBar.setVisible(showMemoryInfo);
      runGarbageCollector.setVisible(showMemoryInfo);
      sessionCounter.setVisible(showMemoryInfo);
      sessionCounterSeparator.setVisible(showMemoryInfo);
   }

   public MgToggleButton getPrivacyCompromisedButton() {
      return privacyCompromisedButton;
   }

   public MgIconButton getUpgradeIcon() {
      return newVersionButton;
   }

   public MgIconButton getRunTeamViewerButton() {
      return runTeamViewerButton;
   }

   public void setNumberOfOpenSessions(int numberOfSessions) {
      sessionCounter.setText(String.valueOf(numberOfSessions));
   }

   /**
    * Method generated by IntelliJ IDEA GUI Designer
    * >>> IMPORTANT!! <<<
    * DO NOT edit this method OR call it in your code!
    *
    * @noinspection ALL
    */
   private void $$$setupUI$$$() {
      mainPanel = new JPanel();
      mainPanel.setLayout(new GridLayoutManager(1, 21, new Insets(3, 5, 3, 5), 8, -1));
      workstationLabel = new JLabel();
      workstationLabel.setText("workstation");
      mainPanel.add(workstationLabel, new GridConstraints(0, 12, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      timeLabel = new JLabel();
      timeLabel.setText("date and time");
      mainPanel.add(timeLabel, new GridConstraints(0, 20, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      final JVerticalSeparator verticalSeparator1 = new JVerticalSeparator();
      mainPanel.add(verticalSeparator1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      final JVerticalSeparator verticalSeparator2 = new JVerticalSeparator();
      mainPanel.add(verticalSeparator2, new GridConstraints(0, 11, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      final Spacer spacer1 = new Spacer();
      mainPanel.add(spacer1, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
      final JPanel panel1 = new JPanel();
      panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
      mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      final MgLabel mgLabel1 = new MgLabel();
      mgLabel1.setText("Uporabnik:");
      mgLabel1.setZz_i18n("WindowedStatusBar.UserLabel");
      panel1.add(mgLabel1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      usernameLabel = new JLabel();
      usernameLabel.setText("username");
      panel1.add(usernameLabel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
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
      mainPanel.add(newVersionButton, new GridConstraints(0, 9, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
      noNetworkButton = new MgIconButton();
      noNetworkButton.setHorizontalTextPosition(2);
      noNetworkButton.setIconTextGap(0);
      noNetworkButton.setInheritsPopupMenu(false);
      noNetworkButton.setMargin(new Insets(0, 0, 0, 0));
      noNetworkButton.setText("Ni internetne povezave");
      noNetworkButton.setZz_i18n("WindowStatusBar.NoNetworkLabel");
      mainPanel.add(noNetworkButton, new GridConstraints(0, 7, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
      replicationStatusButton = new MgIconButton();
      replicationStatusButton.setHorizontalTextPosition(2);
      replicationStatusButton.setIconTextGap(0);
      replicationStatusButton.setInheritsPopupMenu(false);
      replicationStatusButton.setMargin(new Insets(0, 0, 0, 0));
      replicationStatusButton.setText("Replication status");
      mainPanel.add(replicationStatusButton, new GridConstraints(0, 8, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
      privacyCompromisedButton = new MgToggleButton();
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
      mainPanel.add(privacyCompromisedButton, new GridConstraints(0, 10, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
      memoryProgressBar = new JProgressBar();
      memoryProgressBar.setStringPainted(true);
      mainPanel.add(memoryProgressBar, new GridConstraints(0, 14, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      runGarbageCollector = new MgIconButton();
      runGarbageCollector.setIcon(new ImageIcon(getClass().getResource("/icons16/Trash Can Delete.png")));
      runGarbageCollector.setMargin(new Insets(0, 0, 0, 0));
      mainPanel.add(runGarbageCollector, new GridConstraints(0, 15, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      final JVerticalSeparator verticalSeparator3 = new JVerticalSeparator();
      mainPanel.add(verticalSeparator3, new GridConstraints(0, 19, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      jirStatusButton = new MgIconButton();
      jirStatusButton.setHorizontalTextPosition(2);
      jirStatusButton.setIconTextGap(0);
      jirStatusButton.setInheritsPopupMenu(false);
      jirStatusButton.setMargin(new Insets(0, 0, 0, 0));
      jirStatusButton.setText("JIR status");
      jirStatusButton.setZz_i18n("WindowStatusBar.JirStatusLabel");
      mainPanel.add(jirStatusButton, new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
      protelStatusButton = new MgIconButton();
      protelStatusButton.setHorizontalTextPosition(2);
      protelStatusButton.setIconTextGap(0);
      protelStatusButton.setInheritsPopupMenu(false);
      protelStatusButton.setMargin(new Insets(0, 0, 0, 0));
      protelStatusButton.setText("Protel status");
      protelStatusButton.setZz_i18n("WindowStatusBar.ProtelStatusLabel");
      mainPanel.add(protelStatusButton, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
      final JVerticalSeparator verticalSeparator4 = new JVerticalSeparator();
      mainPanel.add(verticalSeparator4, new GridConstraints(0, 13, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      sessionCounter = new JLabel();
      sessionCounter.setText("sessions");
      mainPanel.add(sessionCounter, new GridConstraints(0, 18, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      sessionCounterSeparator = new JVerticalSeparator();
      mainPanel.add(sessionCounterSeparator, new GridConstraints(0, 17, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
      runTeamViewerButton = new MgIconButton();
      runTeamViewerButton.setIcon(new ImageIcon(getClass().getResource("/icons16/teamviewer-icon-16.png")));
      runTeamViewerButton.setMargin(new Insets(0, 0, 0, 0));
      mainPanel.add(runTeamViewerButton, new GridConstraints(0, 16, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      increaseFontButton = new MgIconButton();
      increaseFontButton.setIcon(new ImageIcon(getClass().getResource("/icons24/increase-font-24.png")));
      increaseFontButton.setIconVisible(true);
      increaseFontButton.setMargin(new Insets(0, 0, 0, 0));
      mainPanel.add(increaseFontButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      decreaseFontButton = new MgIconButton();
      decreaseFontButton.setIcon(new ImageIcon(getClass().getResource("/icons24/decrease-font-24.png")));
      decreaseFontButton.setIconVisible(true);
      decreaseFontButton.setMargin(new Insets(0, 0, 0, 0));
      mainPanel.add(decreaseFontButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
   }

   /**
    * @noinspection ALL
    */
   public JComponent $$$getRootComponent$$$() {
      return mainPanel;
   }
}
