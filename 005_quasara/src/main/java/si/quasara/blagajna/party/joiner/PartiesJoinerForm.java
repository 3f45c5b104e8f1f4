package si.quasara.blagajna.party.joiner;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.PartyJoiner;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.registry.PartiesRegisterUtils;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.gui.LongRunningTask;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

/* Forma za združevanje podvojenih organizacij (enaka davčna številka). */
public class PartiesJoinerForm extends JPanel implements ActionComponent {

  private Session session;
  private JPanel mainPanel;
  private MgButton nextButton;
  private JoinCandidates joinCandidates;
  private Iterator<String> candidatesIterator;
  private JPanel buttonsLabel;
  private JPanel topPanel;
  private MgLabel registerDataLabel;
  private MgLabel registerPartyName;
  private MgLabel registerPartyAddress;
  private JScrollPane duplicatesScrollPane;
  private MgButton closeButton;
  private Connection regConnection; // povezava do baze registra

  public PartiesJoinerForm() {
    super(new BorderLayout(0, 0));
    $$$setupUI$$$();
    setTitle();
    setMinimumSize(new Dimension(600, 350));
    add(mainPanel);
    init();

    nextButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        showNext();
      }
    });
    closeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        finish();
      }
    });
  }

  private void setTitle() {
    putClientProperty("title",I18n.i18n("PartiesJoinerForm.FormTitle","Duplicate organization merging"));
  }

  private void init() {
    handleRegisterDataVisibility();
    session = HibernateUtils.createSession();
    regConnection = PartiesRegisterUtils.connectToDatabase();
    LongRunningTaskUtils.runTask(null, new MyLongRunningTask());
  }

  private void handleRegisterDataVisibility() {
    boolean registerEnabled = Application.isPartiesRegisterEnabled();
    registerDataLabel.setVisible(registerEnabled);
    registerPartyAddress.setVisible(registerEnabled);
    registerPartyName.setVisible(registerEnabled);
  }

  private class MyLongRunningTask implements LongRunningTask {

    public MyLongRunningTask() {
    }

    @Override
    public void run(ProgressCallBack progressCallBack) {
      PartiesMatcher matcher = new PartiesMatcher();
      joinCandidates = matcher.getJoinCandidates(progressCallBack);
    }

    @Override
    public String getTitle() {
      return I18n.i18n("PartiesJoinerForm.ProgressDialog.Title","Duplicate organizations");
    }

    @Override
    public String getMajorText() {
      return I18n.i18n("PartiesJoinerForm.ProgressDialog.Message","Searching for duplicate organizations...");
    }

    @Override
    public String getMinorText() {
      return null;
    }

    @Override
    public boolean isMinorTextVisible() {
      return false;
    }

    @Override
    public void performAfterCompletion() {
      session.close();
      if (joinCandidates.isEmpty()) {
        showNoDuplicatesFoundDialog();
        return;
      }
      candidatesIterator = joinCandidates.getKeysIterator();
      showNext();
    }

  }

  private void showNext() {
    if (candidatesIterator.hasNext()) {
      String current = candidatesIterator.next();
      List<DuplicatePartySummary> duplicatePartySummaries = joinCandidates.get(current);
      // še podatke o podjetju iz poslovnega registra
      try {
        PartyRegisterData registerData = getPartyFromRegister(regConnection, current);
        registerPartyName.setText( registerData != null ?
                registerData.getName()+" ("+registerData.getVatNumber()+")" :
                I18n.i18n("PartiesJoinerForm.Register.NotFound","Organization not found in register."));
        registerPartyAddress.setText( registerData != null ? 
                registerData.getMainGeographicAddress().getFullAddress() : "");
      } catch (SQLException e) {
        e.printStackTrace();
        registerPartyName.setText(I18n.i18n("PartiesJoinerForm.Register.Error","Register not working."));
        registerPartyAddress.setText("");
      }

      JPanel panel = new JPanel();
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      for (int i = 0; i < duplicatePartySummaries.size(); i++) {
        DuplicateRowPanel row = new DuplicateRowPanel(duplicatePartySummaries.get(i));
        final int finalI = i;
        row.setActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            doJoin(duplicatePartySummaries, finalI);
          }
        });
        row = row.getRow(i);
        panel.add(row);
      }

      duplicatesScrollPane.getViewport().setView(panel);

    } else {
      finish();
    }
  }

  private void doJoin(List<DuplicatePartySummary> summaries, int indexToKeep) {
    DuplicatePartySummary summaryToKeep = summaries.get(indexToKeep);
    summaries.remove(indexToKeep);
    // Default party ne sme biti v summaries
    // preverimo, vendar samo vrednosti davčne štavilke
    String summaryVat = StringUtils.extractDigits(summaryToKeep.getVatNumber());
    String defaultPartyVat = StringUtils.extractDigits(Party.defaultParty().getVatNumber());
    if (summaryVat.equals(defaultPartyVat)) {
      showDefaultPartyJoinErrorDialog();
      return;
    }

    Session session = HibernateUtils.createSession();
    try {
      Party partyToKeep = summaryToKeep.getParty(session);
      Transaction tx = session.beginTransaction();
      try {
        PartyJoiner joiner = null;
        for (DuplicatePartySummary summaryToDelete : summaries) {
          Party partyToDelete = summaryToDelete.getParty(session);
          if ( partyToDelete.getId() == partyToKeep.getId() ) {
            MgOptionPane.showMessageDialog(this,
                    "Organizacija ima podvojen naslov, zato je ni mo\u017eno zdru\u017eiti.",
                    "Napaka pri zdru\u017eevanju", MgOptionPane.MessageType.WARNING_MESSAGE);
            continue;
          }
          joiner = new PartyJoiner(partyToKeep, partyToDelete, session);
          joiner.doJoin();
        }
        tx.commit();
      } catch (RuntimeException ex){
        tx.rollback();
        ex.printStackTrace();
        MgOptionPane.showMessageDialog(this,
          I18n.i18n("PartiesJoinerForm.JoinError.Message", "Merging organizations failed. Duplicates were not merged."),
          I18n.i18n("PartiesJoinerForm.JoinError.Title", "Merge error"),
          MgOptionPane.MessageType.ERROR_MESSAGE);
      }
      showNext();
    } finally {
      session.close();
    }
  }

  private PartyRegisterData getPartyFromRegister(Connection regConnection, String vatNumber) throws SQLException {
    return PartiesRegisterUtils.findPartyByVat(regConnection, vatNumber);
  }

  private void showDefaultPartyJoinErrorDialog() {
    MgOptionPane.showMessageDialog(this,
      I18n.i18n("PartiesJoinerForm.DefaultPartyJoinError.Message","You can't join party that is set as default party."),
      I18n.i18n("PartiesJoinerForm.DefaultPartyJoinError.Title", "Default party join error"),
      MgOptionPane.MessageType.ERROR_MESSAGE);
    showNext();
  }

  private void showNoDuplicatesFoundDialog() {
    MgOptionPane.showMessageDialog(this,
      I18n.i18n("PartiesJoinerForm.NoDuplicatesFoundDialog.Messagge","No duplicate organizations found."));
    finish();
  }

  private void finish() {
    try {
      regConnection.close();
    } catch (SQLException e){ }
    fireActionPerformed("Close");
  }

	/* ActionComponent implementation */

	@Override
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	/*
	 * Notify all listeners that have registered interest for notification on this event type.
	 */
	protected void fireActionPerformed(String actionCommand) {
		// Guaranteed to return a non-null array
		ActionEvent actionEvent = null;
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			if (actionEvent==null)
        actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
      actionListener.actionPerformed(actionEvent);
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
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1));
    buttonsLabel = new JPanel();
    buttonsLabel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
    mainPanel.add(buttonsLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    nextButton = new MgButton();
    nextButton.setText("Next");
    nextButton.setZz_i18n("PartiesJoinerForm.NextButton");
    buttonsLabel.add(nextButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    buttonsLabel.add(spacer1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
    closeButton = new MgButton();
    closeButton.setText("Close");
    closeButton.setZz_i18n("JClose");
    buttonsLabel.add(closeButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    topPanel = new JPanel();
    topPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
    mainPanel.add(topPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    registerDataLabel = new MgLabel();
    registerDataLabel.setText("Register data:");
    registerDataLabel.setZz_i18n("PartiesJoinerForm.RegisterDataLabel");
    topPanel.add(registerDataLabel, new GridConstraints(0, 0, 1, 1, 8, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer spacer2 = new Spacer();
    topPanel.add(spacer2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
    registerPartyName = new MgLabel();
    registerPartyName.setText("Register party name");
    topPanel.add(registerPartyName, new GridConstraints(1, 0, 1, 1, 8, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    registerPartyAddress = new MgLabel();
    registerPartyAddress.setText("Register party address");
    topPanel.add(registerPartyAddress, new GridConstraints(2, 0, 1, 1, 8, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    duplicatesScrollPane = new JScrollPane();
    mainPanel.add(duplicatesScrollPane, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }

}
