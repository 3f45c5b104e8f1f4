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
import java.security.cert.X509Certificate;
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
import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgTextPane;
import si.quasara.common.gui.widget.MgPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.FileUtils;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.fiscalisation.slo.SigningException;
import si.quasara.fiscalisation.slo.SigningHelper;

public class FiscalisationSettingsWizardForm extends JPanel implements ActionComponent {
    private MgFileBrowseField certFileBrowseField;
    private MgTextField certPasswordTextField;
    private JSuperTabbedPane orgUnitSettingsTabbedPane;
    private JPanel mainPanel;
    private JPanel tabbedPanel;
    private MgLabel certificateFileLabel;
    private MgLabel certificateClaimedFromCaManagerLabel;
    private MgPanel certDescriptionPanel;
    private List<OrgUnitSettingsWizardPanel> orgUnitPanels = new ArrayList<OrgUnitSettingsWizardPanel>();
    private boolean isCertSet;

    public FiscalisationSettingsWizardForm() {
        super(new BorderLayout(5, 5));
        $$$setupUI$$$();
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        isCertSet = FiscalisationWizardSettingsChecker.isCertSet();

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
        if (organizationUnits.size() == 1)
            return false;
        Session session = HibernateUtils.createSession();
        try {
            for (Workstation workstation : WorkstationDAO.getInstance(session).findAll(orgUnit)) {
                if (! (workstation.isDeleted() || workstation.isDisabled()))
                    return false;
            }
        } finally {
            session.close();
        }
        return true;
    }

    private void updateForm() {
        handleCertFields();
    }

    void validateForm() {
        if (!isCertSet) {
            try {
                new SigningHelper(certFileBrowseField.getFile(), certPasswordTextField.getText(), Party.defaultParty().getTaxNumber());
            } catch (Exception e) {
                throw new BusinessException(I18n.i18n("FiscalisationSettingsWizard.InvalidCertificate", "Vnesite veljavno namensko digitalno potrdilo in geslo.") + "\n" + e.getMessage());
            }
        }

        Set<String> businessPremiseIds = new HashSet<String>();
        for (OrgUnitSettingsWizardPanel panel : orgUnitPanels) {
            panel.validateForm();
            String businessPremiseId = panel.getBusinessPremiseId();
            if (businessPremiseIds.contains(businessPremiseId)) {
                throw new BusinessException(I18n.i18n("FiscalisationSettingsWizard.DuplicatedBusinessPremiseIds", "Vnesli ste podvojene oznake poslovnih prostorov."));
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
                throw new UserException(e, "Ne morem brati datoteke " + this.certFileBrowseField.getFile().getName());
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

    public void saveAlreadyRegisterBusinessPremises() {
        registerBusinessPremises(true);
    }

    public void registerBusinessPremises() {
        registerBusinessPremises(false);
    }


    private void registerBusinessPremises(boolean alreadyRegistered) {
        for (OrgUnitSettingsWizardPanel orgUnitPanel : orgUnitPanels) {
            FiscalisationManagerFactory.getInstance().registerOrganisationUnitIfNeeded(orgUnitPanel.getOrgUnit(), alreadyRegistered);
        }
        MgOptionPane pane = MgOptionPane.createPane(this,
                getFinishedMessage(alreadyRegistered), "Opozorilo",
                null,MgOptionPane.OptionType.OK_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE,
                null, null);
        pane.getDialog().setVisible(true);
    }

    private String getFinishedMessage(boolean alreadyRegistered) {
        if (alreadyRegistered) {
            return I18n.i18n("FiscalisationSettingsWizard.FinishedWithAlreadyRegisteredAction",
                    "Data about business premises was saved successfully. If you are operating on multiple workstations, please restart them.");
        } else {
            return I18n.i18n("FiscalisationSettingsWizard.PleaseRestartWorkstations",
                    "Če imate še druge blagajne ali pisarne, morate povsod program ugasniti in ponovno zagnati.");
        }
    }

    private void handleCertFields() {
        certFileBrowseField.setVisible(!isCertSet);
        certPasswordTextField.setVisible(!isCertSet);
        certificateFileLabel.setVisible(!isCertSet);

        certificateClaimedFromCaManagerLabel.setVisible(isCertSet);
        certDescriptionPanel.setVisible(isCertSet);

        certificateClaimedFromCaManagerLabel.setText(certificateClaimedFromCaManagerLabel.getText());

        certDescriptionPanel.add(new MultiLineLabelPanel(getCertificateDescription()));
    }

    private String getCertificateDescription() {
        if (isCertSet) {
            CertData certData = GlobalSettings.getInstance().getFiscalistionCertData();
            try {
                SigningHelper signingHelper = new SigningHelper(certData.getCert(), certData.getPassword(), Party.defaultParty().getTaxNumber());
                X509Certificate certificate = signingHelper.getX509Certificate();
                return certificate.getSubjectDN().getName() + "\n" +
                        "Veljavnost namenskega digitalnega potrdila od " + I18n.i18n(certificate.getNotBefore(), DateFormatKey.SHORT_DATE_ZEROPAD)
                        + " do " + I18n.i18n(certificate.getNotAfter(), DateFormatKey.SHORT_DATE_ZEROPAD) + ".";
            } catch (SigningException ex) {
                throw new UserException(ex.getMessage());
            } catch (IOException e) {
                throw new UserException(e, e.getMessage());
            }
        } else {
            return "";
        }
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this,
                ActionEvent.ACTION_PERFORMED,
                actionCommand);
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
        mainPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1));
        certificateFileLabel = new MgLabel();
        certificateFileLabel.setText("Namensko digitalno potrdilo za dav. potrjevanje:");
        certificateFileLabel.setZz_i18n("FiscalisationSettingsWizard.CertFileLabel");
        mainPanel.add(certificateFileLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        certFileBrowseField = new MgFileBrowseField();
        mainPanel.add(certFileBrowseField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final MgLabel certPasswordLabel = new MgLabel();
        certPasswordLabel.setText("Geslo za namensko digitalno potrdilo:");
        certPasswordLabel.setZz_i18n("FiscalisationSettingsWizard.CertPassLabel");
        mainPanel.add(certPasswordLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        certPasswordTextField = new MgTextField();
        mainPanel.add(certPasswordTextField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgTextPane instructionsTextPane = new MgTextPane();
        instructionsTextPane.setBackground(new Color(-65536));
        instructionsTextPane.setEditable(false);
        instructionsTextPane.setEnabled(true);
        instructionsTextPane.setForeground(new Color(-1));
        instructionsTextPane.setText("Da se lahko računi davčno potrjujejo, morate naložiti namensko digitalno potrdilo in prijaviti poslovni prostor.");
        instructionsTextPane.setZz_i18n("FiscalisationSettingsWizard.InstructionsLabel");
        mainPanel.add(instructionsTextPane, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        orgUnitSettingsTabbedPane = new JSuperTabbedPane();
        mainPanel.add(orgUnitSettingsTabbedPane, new GridConstraints(5, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        tabbedPanel = new JPanel();
        tabbedPanel.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, -1));
        orgUnitSettingsTabbedPane.addTab("Untitled", tabbedPanel);
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(6, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        certificateClaimedFromCaManagerLabel = new MgLabel();
        certificateClaimedFromCaManagerLabel.setText("Namensko digitalno potrdilo se je uspešno naložilo iz strežnika podjetja Example.");
        certificateClaimedFromCaManagerLabel.setZz_i18n("FiscalisationSettingsWizard.CertClaimedFromCaManagerLabel");
        mainPanel.add(certificateClaimedFromCaManagerLabel, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1, false));
        certDescriptionPanel = new MgPanel();
        mainPanel.add(certDescriptionPanel, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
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
