/*
 * This Swing form sets up fiscal signing for the default party. It covers the signing certificate
 * and one settings tab for each organisation unit that is kept. The isCertSet flag drives the
 * form: updateForm re-reads it and shows either the file and password fields with the upload
 * button, or a description of the stored certificate with the delete button. Validation of the
 * certificate fields and of the panels should come before saving, because updateData stores the
 * certificate before the panels write their data in a single transaction. Registering business
 * premises then goes through the fiscalisation manager for each panel and ends with a restart
 * notice.
 */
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
import si.quasara.blagajna.common.util.dbfixes.DeleteFiscalizationCertData;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.CertData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.gui.MultiLineLabelPanel;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgTextPane;
import si.quasara.common.gui.widget.MgPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.FileUtils;
import si.quasara.fiscalisation.FiscalisationManagerFactory;
import si.quasara.fiscalisation.slo.CertificateValidityTimeBoundaryException;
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
	private MgButton deleteCertButton;
	private MgTextPane certificateNotClaimedFromCaManagerLabel;
	private MgButton uploadCertButton;

	/**
	 * Holds one panel per tab, in tab order. validateForm, updateData and registerBusinessPremises
	 * all go through this list.
	 */
	private List<OrgUnitSettingsWizardPanel> orgUnitPanels = new ArrayList<OrgUnitSettingsWizardPanel>();
	/**
	 * Mirrors FiscalisationWizardSettingsChecker.isCertSet() as of the last updateForm call. The
	 * validate and save methods do nothing for the certificate while this flag is true.
	 */
	private boolean isCertSet;

	public FiscalisationSettingsWizardForm() {
		super(new BorderLayout(5, 5));
		$$$setupUI$$$();
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// Removes the "Untitled" placeholder tab that $$$setupUI$$$ adds, so that only real
		// organisation-unit tabs remain.
		orgUnitSettingsTabbedPane.removeAll();
		Set<Party> organizationUnits = Party.defaultParty().getOrganizationUnits();
		for (Party orgUnit : organizationUnits) {
			if (skipPartyAsOrgUnit(organizationUnits, orgUnit)) continue;
			OrgUnitSettingsWizardPanel orgUnitPanel = new OrgUnitSettingsWizardPanel(orgUnit);
			orgUnitSettingsTabbedPane.addTab(orgUnit.getName(), orgUnitPanel);
			orgUnitPanels.add(orgUnitPanel);
		}

		// Must run after $$$setupUI$$$ has created the fields it toggles.
		updateForm();

		deleteCertButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
						FiscalisationSettingsWizardForm.this,
						I18n.i18n(
								"FiscalisationSettingsWizard.DeleteConfirmation.Message",
								"Do you really want to delete the certificate?"
						),
						I18n.i18n(
								"FiscalisationSettingsWizard.DeleteConfirmation.Title",
								"Confirmation"
						),
						MgOptionPane.OptionType.YES_NO_OPTION,
						MgOptionPane.MessageType.QUESTION_MESSAGE
				);

				// After a deletion, global settings are refreshed before updateForm re-reads the
				// certificate state and shows the upload fields again.
				if (answer == MgOptionPaneAnswer.YES) {
					new DeleteFiscalizationCertData().run(null);
					Globals.getInstance().refreshGlobalSettings();
					updateForm();
				}
			}
		});

		uploadCertButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// If validation fails it throws a BusinessException, so nothing is stored or
				// refreshed.
				validateCertFileds();
				updateCertData();
				Globals.getInstance().refreshGlobalSettings();
				updateForm();
			}
		});

		add(mainPanel);
	}

	/**
	 * Keeps the unit when it is the only one. Otherwise it keeps the unit only when at least one
	 * of its workstations is neither deleted nor disabled. For example, with two units where one
	 * has just a disabled workstation, that unit is skipped. A unit with no workstations is
	 * skipped too. Each call opens a database session and closes it.
	 */
	public static boolean skipPartyAsOrgUnit(Set<Party> organizationUnits, Party orgUnit) {
		if (organizationUnits.size() == 1) return false;
		final Session session = HibernateUtils.createSession();
		try {
			final WorkstationDAO workstationDAO = WorkstationDAO.getInstance(session);
			for (Workstation workstation : workstationDAO.findAll(orgUnit)) {
				if (workstation.isDeleted() || workstation.isDisabled())
					continue;
				return false;
			}
			return true;
		} finally {
			session.close();
		}
	}

	/**
	 * Also rebuilds the certificate description, so it is called again after each upload or
	 * delete.
	 */
	private void updateForm() {
		isCertSet = FiscalisationWizardSettingsChecker.isCertSet();
		certificateNotClaimedFromCaManagerLabel.setVisible(!isCertSet);
		deleteCertButton.setVisible(isCertSet);
		uploadCertButton.setVisible(!isCertSet);
		handleCertFields();
	}

	/**
	 * Checks the certificate fields first, then checks each panel in order. Business-premise IDs
	 * must be distinct across panels: if two tabs both give "P1", the second one throws. Two null
	 * IDs also count as a duplicate, because the HashSet holds null.
	 */
	void validateForm() {
		validateCertFileds();

		Set<String> businessPremiseIds = new HashSet<String>();
		for (OrgUnitSettingsWizardPanel panel : orgUnitPanels) {
			panel.validateForm();
			String businessPremiseId = panel.getBusinessPremiseId();
			if (businessPremiseIds.contains(businessPremiseId))
				throw new BusinessException(
						I18n.i18n(
								"FiscalisationSettingsWizard.DuplicatedBusinessPremiseIds",
								"Vnesli ste podvojene oznake poslovnih prostorov."
						)
				);
			businessPremiseIds.add(businessPremiseId);
		}

	}

	/**
	 * Building a SigningHelper from the chosen file, the password and the party's tax number is
	 * the test. Any exception it raises is rethrown as a BusinessException with the cause message
	 * appended, or with nothing appended when the message is null.
	 */
	void validateCertFileds() {
		if (!isCertSet) {
			try {
				new SigningHelper(
						certFileBrowseField.getFile(),
						certPasswordTextField.getText(),
						Party.defaultParty().getTaxNumber()
				);
			} catch (Exception e) {
				throw new BusinessException(
						I18n.i18n(
								"FiscalisationSettingsWizard.InvalidCertificate",
								"Vnesite veljavno namensko digitalno potrdilo in geslo."
						) + "\n" + (e.getMessage() == null ? "" : e.getMessage())
				);
			}
		}
	}

	/**
	 * The certificate is saved outside the transaction and before it. If a panel throws, the
	 * organisation-unit changes are not committed and the settings are not refreshed, but the
	 * certificate data stays stored.
	 */
	void updateData() {
		updateCertData();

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

	/**
	 * Does nothing when a certificate is already set. The file bytes and the password, taken
	 * as UTF-8 bytes as CertData reads them, are stored as URL-safe Base64 without
	 * padding.
	 */
	void updateCertData() {
		if (!isCertSet) {
			try {
				CertData data = new CertData(
						Base64.encodeBase64URLSafeString(FileUtils.readBinaryFile(certFileBrowseField.getFile())),
						Base64.encodeBase64URLSafeString(certPasswordTextField.getText().getBytes("UTF-8"))
				);
				GlobalSettings.saveFiscalisationCertData(data);
			} catch (IOException e) {
				// The read failure is reported by the chosen file's name, wrapped as a
				// UserException.
				throw new UserException(e, "Ne morem brati datoteke " + certFileBrowseField.getFile().getName());
			}
		}
	}

	public void saveAlreadyRegisterBusinessPremises() {
		registerBusinessPremises(true);
	}

	public void registerBusinessPremises() {
		registerBusinessPremises(false);
	}

	/**
	 * Runs registerOrganisationUnitIfNeeded for every panel's unit, passing alreadyRegistered
	 * unchanged. When every registration call returns, it shows a modal warning with the matching
	 * restart message.
	 */
	private void registerBusinessPremises(boolean alreadyRegistered) {
		for (OrgUnitSettingsWizardPanel orgUnitPanel : orgUnitPanels) {
			FiscalisationManagerFactory.getInstance().registerOrganisationUnitIfNeeded(
					orgUnitPanel.getOrgUnit(), alreadyRegistered);
		}

		final MgOptionPane pane = MgOptionPane.createPane(
				this,
				getFinishedMessage(alreadyRegistered),
				"Opozorilo",
				null,
				MgOptionPane.OptionType.OK_OPTION,
				MgOptionPane.MessageType.WARNING_MESSAGE,
				null,
				null
		);
		pane.getDialog().setVisible(true);
	}

	/**
	 * With alreadyRegistered true, the message says the data was saved. Otherwise it only asks for
	 * the other workstations to be restarted.
	 */
	private String getFinishedMessage(boolean alreadyRegistered) {
		if (alreadyRegistered)
			return I18n.i18n("FiscalisationSettingsWizard.FinishedWithAlreadyRegisteredAction",
					"Data about business premises was saved successfully. If you are operating on multiple workstations, please restart them."
			);

		return I18n.i18n("FiscalisationSettingsWizard.PleaseRestartWorkstations",
				"Če imate še druge blagajne ali pisarne, morate povsod program ugasniti in ponovno zagnati."
		);
	}

	/**
	 * Shows exactly one of two groups: the file and password inputs, or the claimed label with the
	 * certificate description.
	 */
	private void handleCertFields() {
		certFileBrowseField.setVisible(!isCertSet);
		certPasswordTextField.setVisible(!isCertSet);
		certificateFileLabel.setVisible(!isCertSet);
		certificateClaimedFromCaManagerLabel.setVisible(isCertSet);
		certDescriptionPanel.setVisible(isCertSet);
		certificateClaimedFromCaManagerLabel.setText(certificateClaimedFromCaManagerLabel.getText());
		// Cleared before adding, so repeated calls replace the description instead of stacking new
		// panels.
		certDescriptionPanel.removeAll();
		certDescriptionPanel.add(new MultiLineLabelPanel(getCertificateDescription()));
	}

	/**
	 * Loads the stored certificate back through SigningHelper and builds a subject line plus a
	 * validity range in short zero-padded dates. Signing and validity errors return their message
	 * as the text. An IOException, or a certificate that is not set, returns an empty string.
	 */
	private String getCertificateDescription() {
		if (isCertSet) {
			CertData certData = GlobalSettings.getInstance().getFiscalistionCertData();
			try {
				SigningHelper signingHelper = new SigningHelper(
						certData.getCert(),
						certData.getPassword(),
						Party.defaultParty().getTaxNumber()
				);
				X509Certificate certificate = signingHelper.getX509Certificate();
				return certificate.getSubjectDN().getName() + "\n" +
						"Veljavnost namenskega digitalnega potrdila od " +
						I18n.i18n(certificate.getNotBefore(), DateFormatKey.SHORT_DATE_ZEROPAD) +
						" do " +
						I18n.i18n(certificate.getNotAfter(), DateFormatKey.SHORT_DATE_ZEROPAD) + ".";
			} catch (SigningException | CertificateValidityTimeBoundaryException ex) {
				return ex.getMessage();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/**
	 * Listeners go into the listenerList inherited from JComponent, which fireActionPerformed
	 * reads.
	 */
	@Override
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	/**
	 * Every registered listener gets the same event, with this form as its source.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(
				this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(
				ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(7, 3, new Insets(0, 0, 0, 0), -1, -1));
		certificateFileLabel = new MgLabel();
		certificateFileLabel.setText("Namensko digitalno potrdilo za dav. potrjevanje:");
		certificateFileLabel.setZz_i18n("FiscalisationSettingsWizard.CertFileLabel");
		mainPanel.add(certificateFileLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		certFileBrowseField = new MgFileBrowseField();
		mainPanel.add(certFileBrowseField, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel certificatePasswordLabel = new MgLabel();
		certificatePasswordLabel.setText("Geslo za namensko digitalno potrdilo:");
		certificatePasswordLabel.setZz_i18n("FiscalisationSettingsWizard.CertPassLabel");
		mainPanel.add(certificatePasswordLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		certPasswordTextField = new MgTextField();
		mainPanel.add(certPasswordTextField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		certificateNotClaimedFromCaManagerLabel = new MgTextPane();
		certificateNotClaimedFromCaManagerLabel.setBackground(new Color(-65536));
		certificateNotClaimedFromCaManagerLabel.setEditable(false);
		certificateNotClaimedFromCaManagerLabel.setEnabled(true);
		certificateNotClaimedFromCaManagerLabel.setForeground(new Color(-1));
		certificateNotClaimedFromCaManagerLabel.setText("Da se lahko računi davčno potrjujejo, morate naložiti namensko digitalno potrdilo in prijaviti poslovni prostor.");
		certificateNotClaimedFromCaManagerLabel.setZz_i18n("FiscalisationSettingsWizard.InstructionsLabel");
		mainPanel.add(certificateNotClaimedFromCaManagerLabel, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		orgUnitSettingsTabbedPane = new JSuperTabbedPane();
		mainPanel.add(orgUnitSettingsTabbedPane, new GridConstraints(5, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		tabbedPanel = new JPanel();
		tabbedPanel.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, -1));
		// Placeholder tab only; the constructor removes it before adding the organisation-unit
		// tabs.
		orgUnitSettingsTabbedPane.addTab("Untitled", tabbedPanel);
		final Spacer spacer1 = new Spacer();
		mainPanel.add(spacer1, new GridConstraints(6, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		certificateClaimedFromCaManagerLabel = new MgLabel();
		certificateClaimedFromCaManagerLabel.setText("Namensko digitalno potrdilo se je uspešno naložilo iz Acmesoftovega strežnika.");
		certificateClaimedFromCaManagerLabel.setZz_i18n("FiscalisationSettingsWizard.CertClaimedFromCaManagerLabel");
		mainPanel.add(certificateClaimedFromCaManagerLabel, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel1, new GridConstraints(2, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		deleteCertButton = new MgButton();
		deleteCertButton.setText("Izbriši dig. potrdilo");
		deleteCertButton.setZz_i18n("FiscalisationSettingsWizard.DeleteCertDataButton");
		panel1.add(deleteCertButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_SOUTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		certDescriptionPanel = new MgPanel();
		panel1.add(certDescriptionPanel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		uploadCertButton = new MgButton();
		uploadCertButton.setText("Naloži dig. potrdilo");
		uploadCertButton.setZz_i18n("FiscalisationSettingsWizard.UploadCertDataButton");
		mainPanel.add(uploadCertButton, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_SOUTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		certificateFileLabel.setLabelFor(certFileBrowseField);
		certificatePasswordLabel.setLabelFor(certPasswordTextField);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		// Returns the designer grid panel, which the constructor adds into this form's
		// BorderLayout.
		return mainPanel;
	}
}
