package si.quasara.fiscalisation.slo.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.commons.codec.binary.Base64;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTabbedPane;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.CertData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgTextPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.FileUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.fiscalisation.slo.SigningException;
import si.quasara.fiscalisation.slo.SigningHelper;

public class FiscalisationSettingsWizardForm extends JPanel implements ActionComponent {
  private MgFileBrowseField certFileBrowseField;
  private MgTextField certPasswordTextField;
  private JSuperTabbedPane orgUnitSettingsTabbedPane;
  private JPanel mainPanel;
  private JPanel tabbedPanel;
  private MgLabel usersWithoutTaxNumberListLabel;
  private MgLabel usersWithoutTaxNumberLabel;
  private MgTextPane usersWithoutTaxNumberInstructions;
  private MgLabel certificateFileLabel;
  private MgLabel certificateClaimedFromCaManagerLabel;
  private MgLabel certDescriptionLabel;
  private List<OrgUnitSettingsWizardPanel> orgUnitPanels = new ArrayList<>();
  private boolean isCertSet;

  public FiscalisationSettingsWizardForm() {
    super(new BorderLayout(5, 5));
    $$$setupUI$$$();
    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    this.isCertSet = FiscalisationWizardSettingsChecker.isCertSet();
    orgUnitSettingsTabbedPane.removeAll();
    Set<Party> organizationUnits = Party.defaultParty().getOrganizationUnits();
    for (Party orgUnit : organizationUnits) {
      if (skipPartyAsOrgUnit(organizationUnits, orgUnit)) {
        continue;
      }
      OrgUnitSettingsWizardPanel orgUnitPanel = new OrgUnitSettingsWizardPanel(orgUnit);
      orgUnitSettingsTabbedPane.addTab(orgUnit.getName(), orgUnitPanel);
      orgUnitPanels.add(orgUnitPanel);
    }
    updateForm();
    add(mainPanel);
  }

  public static boolean skipPartyAsOrgUnit(Set<Party> organizationUnits, Party orgUnit) {
    if (organizationUnits.size() == 1) {
      return false;
    }
    Session session = HibernateUtils.createSession();
    try {
      for (Workstation workstation : WorkstationDAO.getInstance(session).findAll(orgUnit)) {
        if (!workstation.isDeleted() && !workstation.isDisabled()) {
          return false;
        }
      }
    } finally {
      session.close();
    }
    return true;
  }

  private void updateForm() {
    handleCertFields();
    handleUsersFields();
  }

  void validateForm() {
    if (!isCertSet) {
      try {
        new SigningHelper(certFileBrowseField.getFile(), certPasswordTextField.getText(),
            Party.defaultParty().getTaxNumber());
      } catch (Exception e) {
        throw new BusinessException(I18n.i18n("FiscalisationSettingsWizard.InvalidCertificate", "Vnesite veljaven certifat in geslo.") +
            "\n" + e.getMessage());
      }
    }

    Set<String> businessPremiseIds = new HashSet<>();
    for (OrgUnitSettingsWizardPanel panel : orgUnitPanels) {
      panel.validateForm();
      String businessPremiseId = panel.getBusinessPremiseId();
      if (businessPremiseIds.contains(businessPremiseId)) {
        throw new BusinessException(
            I18n.i18n("FiscalisationSettingsWizard.DuplicatedBusinessPremiseIds",
                "Vnesli ste podvojene oznake organizacijskih enot."));
      }
      businessPremiseIds.add(businessPremiseId);
    }
  }

  void updateData() {
    if (!isCertSet) {
      try {
        CertData data = new CertData(
            Base64.encodeBase64URLSafeString(FileUtils.readBinaryFile(certFileBrowseField.getFile())),
            Base64.encodeBase64URLSafeString(certPasswordTextField.getText().getBytes()));
        GlobalSettings.getInstance().saveFiscalisationCertData(data);
      } catch (IOException e) {
        throw new UserException(e, "Ne morem brati datoteke " + certFileBrowseField.getFile().getName());
      }
    }

    Session session = HibernateUtils.createSession();
    try {
      Transaction tx = session.beginTransaction();
      for (OrgUnitSettingsWizardPanel panel : orgUnitPanels) {
        panel.updateData(session);
      }
      tx.commit();
      Globals.getInstance().refreshOrganizationUnitSettings();
    } finally {
      session.close();
    }
  }

  public void registerBusinessPremises() {
    for (OrgUnitSettingsWizardPanel orgUnitPanel : orgUnitPanels) {
      FiscalisationManagerFactory.getInstance().registerOrganisationUnitIfNeeded(orgUnitPanel.getOrgUnit());
    }
    MgOptionPane pane = MgOptionPane.createPane(this,
        I18n.i18n("FiscalisationSettingsWizard.PleaseRestartWorkstations",
            "Če imate še druge blagajne ali pisarne, morate povsod program ugasniti in ponovno zagnati."),
        "Opozorilo",
        null,
        MgOptionPane.OptionType.OK_OPTION,
        MgOptionPane.MessageType.WARNING_MESSAGE, null, null);
    pane.getDialog().setVisible(true);
  }

  private void handleCertFields() {
    certFileBrowseField.setVisible(!isCertSet);
    certPasswordTextField.setVisible(!isCertSet);
    certificateFileLabel.setVisible(!isCertSet);
    certificateClaimedFromCaManagerLabel.setVisible(isCertSet);
    certDescriptionLabel.setVisible(isCertSet);
    certificateClaimedFromCaManagerLabel.setText(certificateClaimedFromCaManagerLabel.getText()); // so to translate
    certDescriptionLabel.setText(getCertificateDescription());
  }

  private String getCertificateDescription() {
    if (isCertSet) {
      CertData certData = GlobalSettings.getInstance().getFiscalistionCertData();
      try {
        SigningHelper signingHelper = new SigningHelper(certData.getCert(),
            certData.getPassword(), Party.defaultParty().getTaxNumber());
        return signingHelper.getX509Certificate().getSubjectDN().getName();
      } catch (SigningException ex) {
        throw new UserException(ex.getMessage());
      } catch (IOException e) {
        e.printStackTrace();
        return "";
      }
    } else {
      return "";
    }
  }
  
  private void handleUsersFields() {
    List<String> usernamesWithoutTaxNumber = FiscalisationWizardSettingsChecker.getUsernamesWithoutValidTaxNumber();
    boolean wasTrimmed = false;
    if (usernamesWithoutTaxNumber.size() > 6) {
      usernamesWithoutTaxNumber = usernamesWithoutTaxNumber.subList(0, 5);
      wasTrimmed = true;
    }
    usersWithoutTaxNumberListLabel.setText(StringUtils.build(usernamesWithoutTaxNumber, ", ")
        + (wasTrimmed ? " ..." : ""));
    usersWithoutTaxNumberListLabel.setVisible(!usernamesWithoutTaxNumber.isEmpty());
    usersWithoutTaxNumberLabel.setVisible(!usernamesWithoutTaxNumber.isEmpty());
    usersWithoutTaxNumberInstructions.setVisible(!usernamesWithoutTaxNumber.isEmpty());
  }

  ///////////////////////////////////////////////////////////////// ACTION COMPONENT

  @Override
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

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    mainPanel = new JPanel();
    mainPanel.setLayout(new GridLayoutManager(9, 2, new Insets(0, 0, 0, 0), -1, -1));
    certificateFileLabel = new MgLabel();
    certificateFileLabel.setText("Certifikat za potrjevanje računov:");
    certificateFileLabel.setZz_i18n("FiscalisationSettingsWizard.CertFileLabel");
    mainPanel.add(certificateFileLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    certFileBrowseField = new MgFileBrowseField();
    mainPanel.add(certFileBrowseField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final MgLabel certPasswordLabel = new MgLabel();
    certPasswordLabel.setText("Geslo za certifikat:");
    certPasswordLabel.setZz_i18n("FiscalisationSettingsWizard.CertPassLabel");
    mainPanel.add(certPasswordLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    certPasswordTextField = new MgTextField();
    mainPanel.add(certPasswordTextField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    final MgTextPane certInstructionsTextPane = new MgTextPane();
    certInstructionsTextPane.setBackground(new Color(-65536));
    certInstructionsTextPane.setEditable(false);
    certInstructionsTextPane.setEnabled(true);
    certInstructionsTextPane.setForeground(new Color(-16777216));
    certInstructionsTextPane.setText("Ta verzija Examplekase je že pripravljena na davčno potrjevanje računov, ki se v Sloveniji uvaja 2.1.2016.\nZa nemoteno nadaljnje delo s programom,, morate vnesti nekaj podatkov, ki so potrebni za izvajanje davčnega potrjevanja računov.\nČe teh podatkov ne boste vnesli, po 1.1.2016 računov ne boste mogli izdajati!");
    certInstructionsTextPane.setZz_i18n("FiscalisationSettingsWizard.InstructionsLabel");
    mainPanel.add(certInstructionsTextPane, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, null, null, 0, false));
    orgUnitSettingsTabbedPane = new JSuperTabbedPane();
    mainPanel.add(orgUnitSettingsTabbedPane, new GridConstraints(7, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    tabbedPanel = new JPanel();
    tabbedPanel.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, -1));
    orgUnitSettingsTabbedPane.addTab("Untitled", tabbedPanel);
    usersWithoutTaxNumberLabel = new MgLabel();
    usersWithoutTaxNumberLabel.setText("Uporabniki brez davčne številke:");
    usersWithoutTaxNumberLabel.setZz_i18n("FiscalisationSettingsWizard.UserWithoutTaxNumberListLabel");
    mainPanel.add(usersWithoutTaxNumberLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    usersWithoutTaxNumberInstructions = new MgTextPane();
    usersWithoutTaxNumberInstructions.setCaretColor(new Color(-12828863));
    usersWithoutTaxNumberInstructions.setDisabledTextColor(new Color(-16777216));
    usersWithoutTaxNumberInstructions.setEditable(false);
    usersWithoutTaxNumberInstructions.setEnabled(true);
    usersWithoutTaxNumberInstructions.setForeground(new Color(-16777216));
    usersWithoutTaxNumberInstructions.setText("Vsaka oseba, ki izda račun, mora imeti v programu vpisano osebno davčno številko, saj se le ta posreduje poleg računa na davčni urad.\nSpodaj so našteti vaši uporabniki, ki nimajo vpisane davčne številke. \nČe te uporabniki izdajajo račune, nim morate vnesti davčno številko.");
    usersWithoutTaxNumberInstructions.setZz_i18n("FiscalisationSettingsWizard.UsersWithoutTaxNumberLabel");
    mainPanel.add(usersWithoutTaxNumberInstructions, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, 0, null, null, null, 0, false));
    final Spacer spacer1 = new Spacer();
    mainPanel.add(spacer1, new GridConstraints(8, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
    usersWithoutTaxNumberListLabel = new MgLabel();
    usersWithoutTaxNumberListLabel.setText("");
    mainPanel.add(usersWithoutTaxNumberListLabel, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    certificateClaimedFromCaManagerLabel = new MgLabel();
    certificateClaimedFromCaManagerLabel.setText("Certifikat se je uspešno naložil iz Examplesoftovega strežnika. ");
    certificateClaimedFromCaManagerLabel.setZz_i18n("FiscalisationSettingsWizard.CertClaimedFromCaManagerLabel");
    mainPanel.add(certificateClaimedFromCaManagerLabel, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    certDescriptionLabel = new MgLabel();
    certDescriptionLabel.setText("Cert description");
    mainPanel.add(certDescriptionLabel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    certificateFileLabel.setLabelFor(certFileBrowseField);
    certPasswordLabel.setLabelFor(certPasswordTextField);
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return mainPanel;
  }
}
