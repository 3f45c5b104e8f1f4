/*
 * Runs a call-centre panel for VoIP calls. addCall looks up the caller's parties in the database
 * into a CallTableRow, shows the row in a table and pops a tray notification. Selecting a row
 * hands its caller id to the related-parties and party-search forms on the right. Answering,
 * editing or redialling opens a CommunicationForm as a tab in the bottom pane, where call
 * listeners keep its duration and type current. A party picked in either right-hand form is pushed
 * into whichever communication tab is selected. The designer setup method must build the widget
 * tree before any panel field is used.
 */
package si.quasara.blagajna.voip;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.common.gui.AbstractStandaloneEditForm;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.EditAction;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableRowDecorator;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.mainwindow.AdvantikTrayIcon;
import si.quasara.blagajna.common.util.AdvantikVoipUtils;
import si.quasara.blagajna.crm.CommunicationForm;
import si.quasara.blagajna.party.data.DebtSummary;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.gui.PartyForm;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.HasName;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgSplitPane;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;
import si.quasara.common.voip.VoipCall;
import si.quasara.common.voip.VoipCallListener;
import si.quasara.crm.data.common.Communication;
import si.quasara.crm.data.common.CommunicationType;

/**
 * Swing panel whose layout comes from the designer setup and whose behaviour is wired up in the
 * constructor; getInstance hands out one shared panel.
 */
public class CallCenterForm extends JPanel {

   /**
    * Shared panel returned by getInstance, created on its first request.
    */
   private static CallCenterForm instance;
   private JPanel mainPanel;
   private JPanel incomingCallsTablePanel;
   private JPanel detailsPanel;
   private JSplitPane splitPane;
   private JPanel relatedPartiesPanel;
   /**
    * Holds one tab per open communication; every tab added to it in this class is a standalone
    * edit form wrapping a CommunicationForm, which the casts in the party-selection handlers rely
    * on.
    */
   private JSuperTabbedPane bottomTabbedPane;
   private JSuperTabbedPane rightTabbedPane;
   /**
    * Every row passed through addCall, in arrival order; nothing in this class removes rows.
    */
   private List<CallTableRow> tableRows = new ArrayList<>();
   private JSuperTable incomingCallsTable;
   private CallCenterPartiesForm partySearchForm;
   private RelatedPartiesForm relatedPartiesForm;

   public CallCenterForm() {

      super(new BorderLayout());
      // Must run first, because it creates mainPanel and the panels that the rest of the
      // constructor adds components to.
      $$$setupUI$$$();
      add(mainPanel);
      putClientProperty("title", "Klicni center");
      // The selection listener inside createTable uses partySearchForm, which is only assigned
      // further down; this works because the table starts empty, so no row can be selected until
      // addCall runs after construction.
      incomingCallsTable = createTable(new ArrayList<>());

      // Development builds get a button that feeds a fake ringing call through the normal addCall
      // path.
      if (Application.isDevelopmentMode()) {
         MgButton simulateCallButton = new MgButton("Simulate phone call");

         simulateCallButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // The fake call reports a fixed caller id and stays RINGING; with no answer time,
               // getTimestamp falls back to the ring start. Since CallTableRow drops the first
               // character, the row shows 1 2345678.
               addCall(new VoipCall(null) {

                  private Date ringStartTimestamp = new Date();

                  public String getCallerId() {
                     return "01 2345678";
                  }

                  public CallStatus getStatus() {
                     return CallStatus.RINGING;
                  }

                  public Date getRingStartTimestamp() {
                     return ringStartTimestamp;
                  }

                  public Date getAnswerTimestamp() {
                     return null;
                  }

                  public Date getStopTimestamp() {
                     return null;
                  }

                  @Override
                  public Date getTimestamp() {
                     return getAnswerTimestamp() == null ? getRingStartTimestamp() : getAnswerTimestamp();
                  }
               });
            }
         });
         incomingCallsTable.addRowActionButton(simulateCallButton);
      }

      incomingCallsTablePanel.add(incomingCallsTable);

      // Second selection listener on the same table (createTable adds the other): it points the
      // related-parties form at the caller's number and brings that tab forward, while a cleared
      // selection changes nothing.
      incomingCallsTable.getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
         @Override
         public void valueChanged(ListSelectionEvent e) {
            CallTableRow selectedCall = (CallTableRow) incomingCallsTable.getSelectedObject();

            if (selectedCall != null) {
               relatedPartiesForm.setPhoneNumber(selectedCall.getCallerId());
               rightTabbedPane.setSelectedComponent(relatedPartiesPanel);
            }
         }
      });
      partySearchForm = new CallCenterPartiesForm() {
         @Override
         protected void handlePartySelected(Party party) {
            openParty(party);
         }

         @Override
         protected void setInitiator(Party party) {
            // Party picks only take effect when a communication tab is open; the picked party
            // becomes the initiator of the selected tab's form.
            if (bottomTabbedPane.getSelectedComponent() == null)
               return;

            AbstractStandaloneEditForm<CommunicationForm, Communication> selectedForm =
                  (AbstractStandaloneEditForm<CommunicationForm, Communication>) bottomTabbedPane.getSelectedComponent();
            CommunicationForm editForm = selectedForm.getEditForm();
            editForm.setInitiator(party);
         }

         @Override
         protected void setCustomer(Party party) {
            if (bottomTabbedPane.getSelectedComponent() == null)
               return;

            AbstractStandaloneEditForm<CommunicationForm, Communication> selectedForm =
                  (AbstractStandaloneEditForm<CommunicationForm, Communication>) bottomTabbedPane.getSelectedComponent();
            CommunicationForm editForm = selectedForm.getEditForm();
            editForm.setCustomer(party);
         }
      };
      // The search form's call button first opens an outgoing communication tab for the selected
      // party, then lets CallPartyAction place the call with the number it chose.
      partySearchForm.setCallButtonAction(new CallPartyAction() {
         @Override
         protected Party getParty() {
            return partySearchForm.getSelectedParty();
         }

         @Override
         protected void initiateCall(String phoneNumber) {
            openOutgoingCommunicationForm(getParty());
            super.initiateCall(phoneNumber);
         }
      });
      detailsPanel.add(partySearchForm);
      relatedPartiesForm = new RelatedPartiesForm() {

         @Override
         protected void handlePartySelected(Party party) {
            openParty(party);
         }

         @Override
         protected void setInitiator(Party party) {
            // Same target as the search form's handler: the selected communication tab, skipped
            // when none is open.
            AbstractStandaloneEditForm<CommunicationForm, Communication> selectedForm =
                  (AbstractStandaloneEditForm<CommunicationForm, Communication>) bottomTabbedPane.getSelectedComponent();
            if (selectedForm == null)
               return;

            CommunicationForm editForm = selectedForm.getEditForm();
            editForm.setInitiator(party);
         }

         @Override
         protected void setCustomer(Party party) {
            AbstractStandaloneEditForm<CommunicationForm, Communication> selectedForm =
                  (AbstractStandaloneEditForm<CommunicationForm, Communication>) bottomTabbedPane.getSelectedComponent();
            if (selectedForm == null)
               return;

            CommunicationForm editForm = selectedForm.getEditForm();
            editForm.setCustomer(party);
         }
      };
      // Calling a related party likewise opens an outgoing communication tab for that party before
      // the parent action places the call.
      relatedPartiesForm.addRowAction(new CallPartyAction() {

         @Override
         protected Party getParty() {
            return relatedPartiesForm.getSelectedParty();
         }

         @Override
         protected void initiateCall(String phoneNumber) {
            openOutgoingCommunicationForm(getParty());
            super.initiateCall(phoneNumber);
         }
      });
      relatedPartiesPanel.add(relatedPartiesForm);

      // One action instance serves both the row button and double-click, opening the communication
      // of the selected call.
      EditCommunicationAction editCommunicationAction = new EditCommunicationAction();
      incomingCallsTable.addRowAction(editCommunicationAction);
      incomingCallsTable.setDoubleClickAction(editCommunicationAction);
      // Calls the selected caller back; the outgoing tab's recipient is the row's party, which is
      // null when the number matched zero or several parties.
      incomingCallsTable.addRowAction(new CallAction() {
         @Override
         protected String getPhoneNumber() {
            CallTableRow entry = (CallTableRow) incomingCallsTable.getSelectedObject();
            return entry.getCallerId();
         }

         @Override
         protected void initiateCall(String phoneNumber) {
            CallTableRow row = (CallTableRow) incomingCallsTable.getSelectedObject();
            openOutgoingCommunicationForm(row.getParty());
            super.initiateCall(phoneNumber);
         }
      });
   }

   /**
    * Used for calls placed from this panel. No VoipCall is attached, so openCommunicationForm
    * keeps the start and stop buttons and starts no call timer. Instead the form's own duration
    * timer starts now, and the current user becomes the initiator.
    */
   private void openOutgoingCommunicationForm(Party party) {
      Communication communication = new Communication();
      communication.setRecipient(party);

      CommunicationForm communicationForm = openCommunicationForm(null, communication);
      communicationForm.initializeWithCurrentUserAsInitiator();
      communicationForm.startDurationTimer(new Date());
   }

   /**
    * Opens the party in its own internal frame of the main window, building the person or
    * non-person variant of PartyForm according to the party.
    */
   private void openParty(Party party) {
      AbstractStandaloneEditForm<PartyForm<Party>, Party> partyForm =
            new AbstractStandaloneEditForm<PartyForm<Party>, Party>(party, true) {
               protected PartyForm createForm() {
                  return new PartyForm<Party>(party.isPerson());
               }
            };
      Application.getMainWindow().openInternalFrame(partyForm);
   }

   /**
    * Builds the call table over the given list; the constructor passes an empty list, and rows are
    * added later through the table model by updateTable.
    */
   private JSuperTable createTable(List<CallTableRow> calls) {
      final JSuperTable superTable = new JSuperTable();

      // Columns read values from CallTableRow by property path: time comes from call.timestamp,
      // shown as zero-padded short time and given ascending sort order. Status and duration are
      // read from the live call at paint time, so they change as the call progresses.
      superTable.setTableColumnProviders(Arrays.asList(
            new PropertyPathTableColumnProvider("time",
                  "Čas",
                  Date.class,
                  "call.timestamp",
                  new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_TIME_ZEROPAD)),
                  true,
                  SortOrder.ASCENDING),
            new PropertyPathTableColumnProvider("Status",
                  VoipCall.CallStatus.class,
                  "call.status"),
            new PropertyPathTableColumnProvider("Številka",
                  String.class,
                  "callerId"),
            new PropertyPathTableColumnProvider("Stranka",
                  String.class,
                  "name"),
            new PropertyPathTableColumnProvider("duration",
                  "Trajanje",
                  Duration.class,
                  "call.duration")));

      superTable.setListModel(new MutableListModelListImpl(calls));
      // Keeps the table from selecting its first row on its own, so selection changes only through
      // the user or addCall.
      superTable.getTable().setFirstRowAutomaticallySelected(false);
      // Hands the selected row, or null when nothing is selected, to the party search form.
      superTable.getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
         public void valueChanged(ListSelectionEvent e) {
            partySearchForm.updateForm((CallTableRow) superTable.getSelectedObject());
         }
      });
      // Ringing calls are drawn in red; otherwise null is returned and no text colour is imposed.
      // Because the status is read at paint time, MyVoipCallListener repaints the table on answer
      // and hang-up.
      superTable.setRowDecorator(new TableRowDecorator() {
         public Color getRowTextColor(int rowIndex, Object rowData) {
            CallTableRow row = (CallTableRow) rowData;
            return (!calls.isEmpty() && row.getCall().getStatus() == VoipCall.CallStatus.RINGING ? Color.RED : null);
         }
      });

      return superTable;
   }

   /**
    * Appends the row through the table model so the table shows it.
    */
   private void updateTable(CallTableRow row) {
      incomingCallsTable.getSuperTableModel().addElement(row);
   }

   /**
    * Sequence for a new call: attach the repaint listener, build the row (which queries the
    * database for the caller's parties), append and select it, notify, then listen for the answer.
    */
   public void addCall(VoipCall call) {
      call.addListener(new MyVoipCallListener());

      final CallTableRow callTableRow = new CallTableRow(call);
      tableRows.add(callTableRow);
      updateTable(callTableRow);
      // Selecting the new row fires both selection listeners, so the related-parties form receives
      // this caller's number before its rows are read for the notification body below.
      incomingCallsTable.setSelectedItem(callTableRow);

      // The notification title is the row's name: the matched party's name, the bare caller id, or
      // the several-parties message.
      if (Application.getMainWindow() != null) {
         String title = callTableRow.getName();
         // Body: one sorted block per related party, joined by newlines, followed by two more
         // newlines and a non-breaking space.
         String body = StringUtils.build(getRelatedPartiesStrings(), "\n") + "\n\n\u00a0";
         AdvantikTrayIcon.getInstance().showNotification(title, body, TrayIcon.MessageType.NONE);
      }

      // Only an answer triggers anything here: it opens the row's communication tab and raises the
      // panel. Both steps touch Swing, so they are posted to the event dispatch thread.
      call.addListener(new VoipCallListener() {
         public void callHangUp() {
         }

         public void callAnswered() {
            EventQueue.invokeLater(new Runnable() {
               public void run() {
                  openCommunicationForm(callTableRow);
                  toFront();
               }
            });
         }
      });
   }

   /**
    * Builds one text block per row the related-parties form currently holds: the name with its
    * newlines flattened, a newline, the contract text and any debt block. Sorting the strings
    * orders the blocks by party name, because the name leads each string.
    */
   private List<String> getRelatedPartiesStrings() {
      List<String> list = new ArrayList<>();
      Session session = HibernateUtils.createSession();
      try {
         for (RelatedPartiesForm.RelatedPartiesFormRow partyRow : relatedPartiesForm.getPartiesRows()) {
            list.add(StringUtils.convertNewLinesToSpaces(partyRow.getParty().getName()) + "\n" +
                  partyRow.getContractValidString() +
                  getDebtString(partyRow.getDebtSummary()));
         }
      }
      finally {
         session.close();
      }
      Collections.sort(list);
      return list;
   }

   /**
    * Returns an empty string when there is no summary or no debt. Otherwise, for example, debt 120
    * and overdue 40 with no oldest due date give, with the default labels, (Debt: 120, Overdue
    * debt: 40 followed by a newline, a closing bracket and a final newline.
    */
   private String getDebtString(DebtSummary debtSummary) {
      if (debtSummary == null || !debtSummary.hasDebts())
         return "";
      else
         return "(" + I18n.i18n("CallCenterForm.DebtIconTrayLabel", "Debt:") + " " + debtSummary.getDebt() +
               ", " + I18n.i18n("CallCenterForm.OverdueDebtIconTrayLabel", "Overdue debt:") + " " +
               debtSummary.getOverdueDebt() + "\n" +
               (debtSummary.getOldestPaymentDueDate() != null ?
                     I18n.i18n("CallCenterForm.OldestPaymentDueDateIconTrayLabel", "Oldest payment due date:") + " " +
                           I18n.i18n(debtSummary.getOldestPaymentDueDate(), DateFormatKey.SHORT_DATE)
                     : "") +
               ")\n";
   }

   /**
    * Opening from a row needs a logged-in user, because the row's communication takes the current
    * user's party as recipient. The row caches its Communication, so opening the same call twice
    * edits the same object.
    */
   private void openCommunicationForm(CallTableRow row) {
      if (User.currentUser().isNull())
         throw new UserException("Najprej se moraš logirati v program.");

      VoipCall call = row.getCall();
      Communication communication = row.getCommunication();

      openCommunicationForm(call, communication);
   }

   /**
    * Builds and shows a communication tab and returns the inner form, so that callers such as
    * openOutgoingCommunicationForm can finish setting it up.
    */
   private CommunicationForm openCommunicationForm(final VoipCall call, final Communication communication) {
      final CommunicationForm communicationForm = new CommunicationForm();
      communicationForm.setVoipCall(call);
      // When the form announces a chosen initiator, the related-parties list is replaced with that
      // party's related organizations; a null initiator leaves the list as it was.
      communicationForm.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            if ("InitiatorSelected".equals(e.getActionCommand())) {
               Party initiator = communicationForm.getInitiator();
               if (initiator != null)
                  relatedPartiesForm.setRelatedParties(new ArrayList<Party>(initiator.getRelatedOrganizations()));
            }
         }
      });
      // With a live call the duration comes from the call itself, so the manual start and stop
      // buttons are hidden.
      if (call != null) {
         communicationForm.setStartAndStopButtonsVisible(false);
         // Refreshes the shown duration from the live call once per second (1000 ms). The hang-up
         // listener below stops it. A call that has already ended is refreshed once.
         final Timer timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               communicationForm.setDuration(call.getDuration());
            }
         });
         timer.setRepeats(call.getStopTimestamp() == null);
         timer.start();

         // A call that is already MISSED marks the communication as a missed call straight away;
         // other finished states keep the type they have.
         if (call.getStatus() == VoipCall.CallStatus.MISSED) {
            communication.setType(CommunicationType.MISSED_PHONE_CALL);
         } else if (call.getStatus() == VoipCall.CallStatus.RINGING ||
               call.getStatus() == VoipCall.CallStatus.IN_PROGRESS) {
            // Only calls still ringing or in progress can change, so only they get a listener.
            // Hang-up freezes the duration and may turn the type into a missed call; answering
            // moves the form's timestamp to the call's timestamp, which is then the answer time.
            call.addListener(new VoipCallListener() {
               public void callHangUp() {
                  final VoipCallListener thisListener = this;
                  EventQueue.invokeLater(new Runnable() {
                     public void run() {
                        timer.stop();
                        communicationForm.setDuration(call.getDuration());

                        if (call.getStatus() == VoipCall.CallStatus.MISSED) {
                           communicationForm.setCommunicationType(CommunicationType.MISSED_PHONE_CALL);
                        }
                        
                        // The listener unregisters itself, so it acts on a single hang-up only.
                        call.removeListener(thisListener);
                     }
                  });
               }

               public void callAnswered() {
                  EventQueue.invokeLater(new Runnable() {
                     public void run() {
                        communicationForm.setTimestamp(call.getTimestamp());
                     }
                  });
               }
            });
         }
      }

      // The wrapper returns the communicationForm configured above instead of building a new one.
      final AbstractStandaloneEditForm<CommunicationForm, Communication> standaloneEditForm = new AbstractStandaloneEditForm<CommunicationForm, Communication>(communication, true) {
         protected CommunicationForm createForm() {
            return communicationForm;
         }
      };
      // Every action event the wrapper fires removes its tab from the bottom pane.
      standaloneEditForm.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            bottomTabbedPane.remove(standaloneEditForm);
         }
      });

      // The title ends with the communication's hour and minute; for example, a call at 14:05 is
      // titled Klic ob 14:05.
      bottomTabbedPane.addTab("Klic ob " + I18n.i18n(communication.getTimestamp(), DateFormatKey.HOUR_MINUTE),
            standaloneEditForm);
      bottomTabbedPane.setSelectedComponent(standaloneEditForm);
      communicationForm.requestFocusInCustomerField();

      return communicationForm;
   }

   /**
    * When the panel sits in a visible internal frame, that frame is raised; otherwise the shared
    * instance is opened as a new frame. The main window is raised in both cases.
    */
   public void toFront() {
      JInternalFrame internalFrame = (JInternalFrame) SwingUtilities.getAncestorOfClass(JInternalFrame.class, this);

      if (internalFrame != null && internalFrame.isVisible()) {
         internalFrame.toFront();
      } else {
         Application.getMainWindow().openInternalFrame(getInstance());
      }

      Application.getMainWindow().toFront();
   }

   /**
    * Method generated by IntelliJ IDEA GUI Designer
    *
    * @noinspection ALL
    */
   private void $$$setupUI$$$() {
      // Layout: a vertical split (orientation 0) whose top is a horizontal split of the call tabs
      // and the right-hand tabs, and whose bottom is the communication tab pane; the dividers
      // start 218 and 300 pixels in.
      mainPanel = new JPanel();
      mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
      final MgSplitPane mgSplitPane1 = new MgSplitPane();
      mgSplitPane1.setDividerLocation(218);
      mgSplitPane1.setDividerSize(3);
      mgSplitPane1.setName("IncomingCallsDialog.VerticalSplitPane");
      mgSplitPane1.setOrientation(0);
      mainPanel.add(mgSplitPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
      splitPane = new MgSplitPane();
      splitPane.setDividerLocation(300);
      splitPane.setDividerSize(3);
      splitPane.setName("IncomingCallsDialog.SplitPane");
      splitPane.setOneTouchExpandable(false);
      mgSplitPane1.setLeftComponent(splitPane);
      final JSuperTabbedPane jSuperTabbedPane1 = new JSuperTabbedPane();
      splitPane.setLeftComponent(jSuperTabbedPane1);
      jSuperTabbedPane1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      incomingCallsTablePanel = new JPanel();
      incomingCallsTablePanel.setLayout(new BorderLayout(0, 0));
      jSuperTabbedPane1.addTab("Prejeti klici", incomingCallsTablePanel);
      incomingCallsTablePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      final JPanel panel1 = new JPanel();
      panel1.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
      // This second tab holds only a fixed label.
      jSuperTabbedPane1.addTab("Odhodni klici", panel1);
      final JLabel label1 = new JLabel();
      label1.setText("Še ne dela.");
      panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      rightTabbedPane = new JSuperTabbedPane();
      splitPane.setRightComponent(rightTabbedPane);
      rightTabbedPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      relatedPartiesPanel = new JPanel();
      relatedPartiesPanel.setLayout(new BorderLayout(0, 0));
      rightTabbedPane.addTab("Povezane stranke", relatedPartiesPanel);
      relatedPartiesPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
      detailsPanel = new JPanel();
      detailsPanel.setLayout(new BorderLayout(0, 0));
      rightTabbedPane.addTab("Iskalnik strank", detailsPanel);
      bottomTabbedPane = new JSuperTabbedPane();
      mgSplitPane1.setRightComponent(bottomTabbedPane);
      bottomTabbedPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
   }

   /**
    * @noinspection ALL
    */
   public JComponent $$$getRootComponent$$$() {
      return mainPanel;
   }

   /**
    * Repaints the calls table whenever a call is answered or hung up, so the row colour and the
    * status and duration columns follow the call; the repaint is posted to the event dispatch
    * thread.
    */
   private class MyVoipCallListener implements VoipCallListener {
      public void callHangUp() {
         scheduleRepaint();
      }

      private void scheduleRepaint() {
         EventQueue.invokeLater(new Runnable() {
            public void run() {
               incomingCallsTable.repaint();
            }
         });
      }

      public void callAnswered() {
         scheduleRepaint();
      }
   }

   /**
    * Table row for one call: the caller id as shown, plus party data looked up once when the row
    * is built.
    */
   class CallTableRow implements HasName {
      private Party party;
      private String partyName;
      private List<Party> associatedParties;
      private String callerId;
      private VoipCall call;

      private Communication communication;

      /**
       * Built from the call on first request and then cached, so the duration is the one at first
       * open. The initiator is the single matched party or null.
       */
      public Communication getCommunication() {
         if (communication == null) {
            communication = new Communication();
            communication.setType(CommunicationType.PHONE_CALL);
            communication.setTimestamp(call.getTimestamp());
            communication.setInitiator(getParty());
            communication.setRecipient(User.currentUser().getParty());
            communication.setDuration(call.getDuration());
            communication.setContact(callerId);
         }
         return communication;
      }

      public String getCallerId() {
         return callerId;
      }

      /**
       * Looks up the caller's parties at once, so constructing a row runs a database query.
       */
      private CallTableRow(VoipCall call) {
         this.call = call;
         createCustomerData(call);
      }

      public Party getParty() {
         return party;
      }

      public String getFullName() {
         return partyName;
      }

      /**
       * Used by the name column and as the notification title.
       */
      public String getName() {
         return getFullName();
      }

      public VoipCall getCall() {
         return call;
      }

      private void createCustomerData(VoipCall call) {
         Session session = HibernateUtils.createSession();
         try {
            // the first character of the reported caller id is dropped
            callerId = call.getCallerId() == null ? "<neznan>" : call.getCallerId().substring(1);
            // Parties are matched on the shortened number; a null caller id is looked up under its
            // placeholder text.
            associatedParties = AdvantikVoipUtils.findPartiesWithPhoneNumber(callerId, session);
            // No match shows the number itself; one match sets the party. Several matches leave
            // party null and show a warning text, so calls and communications from this row carry
            // no party.
            if (associatedParties.isEmpty()) {
               partyName = callerId;
            } else {
               if (associatedParties.size() == 1) {
                  party = associatedParties.get(0);
                  partyName = party.getName();
               } else {
                  partyName = "Številka vezana na več strank!";
               }
            }
         }
         finally {
            session.close();
         }
      }
   }

   /**
    * Creates the panel on first use; later calls return the same panel, which toFront also reopens
    * when it is not shown.
    */
   public static CallCenterForm getInstance() {
      if (instance == null)
         instance = new CallCenterForm();

      return instance;
   }

   /**
    * Opens the communication of the selected row; it is bound to a row button and to double-click.
    */
   private class EditCommunicationAction extends SuperTableAction {
      public EditCommunicationAction() {
         super(ActionGroup.EDIT, EditAction.createActionI18n(), true, false, false);
      }

      /**
       * Raises UserException through openCommunicationForm when nobody is logged in.
       */
      public void performAction(ActionEvent e) {
         CallTableRow selectedRow = (CallTableRow) incomingCallsTable.getSelectedObject();
         openCommunicationForm(selectedRow);
      }
   }
}
