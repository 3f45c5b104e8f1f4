package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.advantik.cloud.certificate.ExpiredMetaData;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.FormCustomizer;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.order.gui.edit.DocumentFilterForm;
import si.quasara.blagajna.party.PartiesRegisterForm;
import si.quasara.blagajna.party.PartiesRegisterRenewalForm;
import si.quasara.blagajna.party.data.common.Branch;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType.HardcodedPartyRoleTypeType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRoleType;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.identifier.LabelOnReceiptValidator;
import si.quasara.blagajna.party.data.common.identifier.TaxNumberValidator;
import si.quasara.blagajna.party.data.common.identifier.TaxNumberValidatorFactory;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.party.register.PartyRegistryService;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.FieldValidationException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgEnumComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.mgwidget.MgSimpleDocumentListener;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.renderer.LocalizedListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.camanager.CertificateStorageService;

public abstract class PartyGeneralInfoPanel<PARTY extends Party> extends JPanel {

	private static final String CODE_FIELD_FORM_CUSTOMIZER_KEY = "codeField";

	private MgTextField firstNameField;
	private MgTextField nickNameField;
	private MgTextField lastNameField;
	private JSeparator separator2;
	private MgLabel nameLabel;
	private MgTextField nameField;
	private MgTextArea fullOrganizationNameTextArea;
	private MgTextField vatIdField;
	private MgLabel codeLabel;
	private MgTextField codeField;
	private JSeparator separator1;
	private JDateChooser birthDateChooser;
	private MgTextField placeOfBirthTextField;
	private MgComboBox genderComBox;
	private CountryField citizenshipField;
	private JPanel mainPanel;
	private MgButton partyDirectoryButton;
	private MgLabel taxNumberLabel;
	private MgCheckBox vatLiableCheckBox;
	private MgCheckBox foreignOperatorCheckBox;
	private MgCheckBox useFullNameAtRegisterUpdatesCheckBox;
	private MgTextField labelOnReceiptField;
	private MgLabel registrationNumberLabel;
	private MgTextField registrationNumberField;
	private MgEnumComboBox branchEnumComboBox;
	private MgButton partyCAInfoButton;

	private boolean isPerson;

	private boolean isPosMode;
	private boolean autoUpdateFullName;

	private boolean updatingFullName;
	private Long partyId;
	private String currentVatId;
	private Set<HardcodedPartyRoleTypeType> enabledHardcodedRoleTypes =
		new HashSet<HardcodedPartyRoleTypeType>();

	private boolean isVatTextFieldFocusLostEnabled = true;

	public PartyGeneralInfoPanel(boolean isPerson, boolean isPosMode) {
		super(new BorderLayout());

		$$$setupUI$$$();
		add(mainPanel);

		branchEnumComboBox.setEnumClass(Branch.class, true);

		birthDateChooser.setDayOfWeekEnabled(false);

		GlobalSettings globalSettings = GlobalSettings.getInstance();
		boolean isFiscalisation = globalSettings.isFiscalisationNeeded();
		this.isPerson = isPerson;
		this.isPosMode = isPosMode;

		genderComBox.addItems(Gender.values());
		genderComBox.setRenderer(new LocalizedListCellRenderer(""));
		genderComBox.setDefaultSelectedItem(Gender.NOTKNOWN);

		vatLiableCheckBox.addStateChangedListener(new GuiFieldListener() {
			@Override
			public void stateChanged(GuiField guiField) {
				taxNumberLabel.setWidgetI18n(vatLiableCheckBox.isSelected()
						? I18n.widgetI18n("PartyBasicsForm.VatIdLabel", "VAT ID:")
						: I18n.widgetI18n("PartyBasicsForm.TaxNumberLabel", "Tax ID:"));
			}
		});

		if (isPerson) {
			initPersonNameFields();
			taxNumberLabel.setWidgetI18n(I18n.widgetI18n("PartyBasicsForm.PersonTaxNumberLabel",
					"Tax ID:"));
		} else {
			initOrganizationNameFields();
		}
		useFullNameAtRegisterUpdatesCheckBox.setVisible(!isPerson);

		partyDirectoryButton.setVisible(!isPerson
				&& Party.isDefaultPartyInSlovenia()
				&& (Application.isPartiesRegisterEnabled()
						|| !globalSettings.isHidePartiesRegisterAfterExpire()));
		partyDirectoryButton.addActionListener(new OrganizationDirectoryButtonActionListener());

		firstNameField.setVisible(isPerson);
		lastNameField.setVisible(isPerson);
		nameField.setVisible(false);

		foreignOperatorCheckBox.setVisible(isPerson
				&& Party.isDefaultPartyInSlovenia()
				&& GlobalSettings.getInstance().isUseForeignOperators());

		FormCustomizer formCustomizer = FormCustomizer.getInstance(this,
				PartyGeneralInfoPanel.class.getName());

		boolean nickNameFieldVisible = isPerson && !isPosMode;
		boolean vatIdFieldVisible =
				!isPerson || (isFiscalisation && !isPosMode) || Party.defaultParty().isNjamko();

		placeOfBirthTextField.setVisible(false);
		citizenshipField.setVisible(false);
		genderComBox.setVisible(false);
		birthDateChooser.setVisible(false);

		nickNameField.setVisible(nickNameFieldVisible);
		if (nickNameFieldVisible) {
			formCustomizer.registerField("nickName", nickNameField);
		}
		vatIdField.setVisible(vatIdFieldVisible);
		if (vatIdFieldVisible) {
			formCustomizer.registerField("vatIdField", vatIdField);
		}
		boolean codeOnOrganizationOptionVisible = globalSettings.isCodeOnOrganizationOptionVisible();
		if (codeOnOrganizationOptionVisible) {
			formCustomizer.registerField(CODE_FIELD_FORM_CUSTOMIZER_KEY, codeField);
		}
		codeField.setVisible(codeOnOrganizationOptionVisible);
		codeField.setEnabled(OrganizationUnitSettings.getInstance().isCodeOnOrganizationOptionEnabled());

		vatLiableCheckBox.setVisible(!isPerson);
		fullOrganizationNameTextArea.setVisible(!isPerson);
		MgWidgetUtils.getScrollPane(fullOrganizationNameTextArea).setVisible(!isPerson);
		separator1.setVisible(isPerson && vatIdField.isVisible());
		separator2.setVisible(isPerson && (birthDateChooser.isVisible()
				|| placeOfBirthTextField.isVisible()
				|| citizenshipField.isVisible()
				|| genderComBox.isVisible()));

		vatIdField.addFocusListener(new FocusAdapter() {

			private String vatIdWhenFocusGained = "";

			@Override
			public void focusGained(FocusEvent e) {
				vatIdWhenFocusGained = vatIdField.getText();
			}

			@Override
			public void focusLost(FocusEvent e) {
				if (!vatIdWhenFocusGained.equals(vatIdField.getText())) {
					if (isVatTextFieldFocusLostEnabled) {
						checkDuplicatedVatNumbersAndShowDialog();
						findPartyByVatIdInPartyDirectory();
					} else {
						isVatTextFieldFocusLostEnabled = true;
					}
				}
			}
		});

		labelOnReceiptField.setVisible(!isPosMode);

		branchEnumComboBox.setVisible(!isPerson && Party.defaultParty().isQuasara());

		partyCAInfoButton.setVisible(Party.defaultParty().isQuasara());
		partyCAInfoButton.addActionListener(e -> {
			try {
				showDataFromCertificateStorage();
			} catch (KeyManagementException | NoSuchAlgorithmException keyManagementException) {
				keyManagementException.printStackTrace();
			}
		});
	}

	private void showDataFromCertificateStorage() throws KeyManagementException, NoSuchAlgorithmException {
		String caMessage = "Ni podatkov.";
		SimpleDateFormat dateFormat = I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD);
		if (!StringUtils.isEmptyOrNull(vatIdField.getText())) {
			String taxNumber = StringUtils.extractDigits(vatIdField.getText().trim());
			ExpiredMetaData metaData = CertificateStorageService.getInstance().getFursCertMetadata(taxNumber);
			if (metaData != null) {
				caMessage = "Datum potrdila v shrambi: " + (metaData.getValidTo() == null ? "ni podatka" : dateFormat.format(metaData.getValidTo())) +
					", na blagajni: " + (metaData.getLastReportedDate() == null ? "ni podatka" : dateFormat.format(metaData.getLastReportedDate())) + ".";
			}
		}
		MgOptionPane.showMessageDialog(this, caMessage);
	}

	private void findPartyByVatIdInPartyDirectory() {
		if (isPerson) {
			return;
		}

		String vatNumber = vatIdField.getText().trim();

		if (vatNumber.length() < 8 || !Application.isPartiesRegisterEnabled()) {
			return;
		}

		PartyRegisterData partyData = PartyRegistryService.getInstance().findPartyByVat(
				vatNumber);
		if (partyData != null) {
			MgOptionPaneAnswer answer = MgOptionPane
					.showConfirmDialog(
							this,
							I18n.i18n(
									"PartyBasicsForm.PartyFoundInPartiesRegisterDialog",
									"Would you like update form with data from party: {0}",
									partyData.getName()),
							I18n.i18n(
									"PartyBasicsForm.PartyFoundInPartiesRegisterDialogTitle",
									"Party found in party directory"), MgOptionPane.OptionType.YES_NO_OPTION);
			if (answer == MgOptionPaneAnswer.YES) {
				updateFormFromPartyDirectory(partyData);
			}
		}
	}

	private void initOrganizationNameFields() {
		nameLabel.setWidgetI18n(I18n.widgetI18n("PartyBasicsForm.NameLabel.Organization",
				"Short name:"));
		nameField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {

			@Override
			public void documentChanged(DocumentEvent e) {
				if (autoUpdateFullName) {
					updatingFullName = true;
					try {
						fullOrganizationNameTextArea.setText(nameField.getText());
					} finally {
						updatingFullName = false;
					}
				}
			}
		});

		fullOrganizationNameTextArea.getDocument().addDocumentListener(
				new MgSimpleDocumentListener() {
					@Override
					public void documentChanged(DocumentEvent e) {
						if (!updatingFullName) {
							autoUpdateFullName = false;
						}
					}
				});

		nameField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				autoUpdateFullName = nameField.getText().equals(fullOrganizationNameTextArea.getText());
			}
		});
	}

	private void initPersonNameFields() {
		nameLabel.setWidgetI18n(I18n.widgetI18n("PartyBasicsForm.NameLabel.Person", "Full name:"));
		MgSimpleDocumentListener firstAndLastNameFieldListener = new MgSimpleDocumentListener() {

			@Override
			public void documentChanged(DocumentEvent e) {
				if (autoUpdateFullName) {
					updatingFullName = true;
					try {
						nameField.setText(firstNameField.getText() + " " + lastNameField.getText());
						labelOnReceiptField.setText(firstNameField.getText() + " " + lastNameField.getText());
					} finally {
						updatingFullName = false;
					}
				}
			}
		};
		firstNameField.getDocument().addDocumentListener(firstAndLastNameFieldListener);
		lastNameField.getDocument().addDocumentListener(firstAndLastNameFieldListener);

		nameField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
			@Override
			public void documentChanged(DocumentEvent e) {
				if (!updatingFullName) {
					autoUpdateFullName = false;
				}
			}
		});
		labelOnReceiptField.getDocument().addDocumentListener(new MgSimpleDocumentListener() {
			@Override
			public void documentChanged(DocumentEvent e) {
				if (!updatingFullName) {
					autoUpdateFullName = false;
				}
			}
		});
		FocusAdapter firstAndLastNameFieldFocusListener = new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				JTextField textField = (JTextField)e.getSource();
				autoUpdateFullName = textField.getText().isEmpty()
						|| nameField.getText().equals(
								firstNameField.getText() + " " + lastNameField.getText());
			}
		};

		firstNameField.addFocusListener(firstAndLastNameFieldFocusListener);
		lastNameField.addFocusListener(firstAndLastNameFieldFocusListener);
	}

	public void updateFormFromPartyRegister(PartyRegisterData data) {
		if (!isSimilarString(nameField.getText(), data.getName())) {
			nameField.setText(data.getName());
		}

		if (!isSimilarString(fullOrganizationNameTextArea.getText(), data.getFullName())) {
			fullOrganizationNameTextArea.setText(data.getFullName());
		}

		vatIdField.setText(data.getVatNumber());
		vatLiableCheckBox.setSelected(data.isVatLiable());
	}

	private boolean isSimilarString(String string1, String string2) {
		return StringUtils.removeSpaces(string1).equalsIgnoreCase(
				StringUtils.removeSpaces(string2));
	}

	public void setPartyVatId(String partyVatId) {
		vatIdField.setText(partyVatId);
	}

	private void checkDuplicatedVatNumbersAndShowDialog() {
		TaxNumberValidatorFactory.getValidator(null).checkDuplicatesAndShowDialog(vatIdField.getText(), partyId);
	}

	private void checkAndUpdateVatLiable(Session session, Organization data, VatLiableType vatLiableType) {

		if ((data.getVatLiableType() == VatLiableType.YES && vatLiableType != VatLiableType.YES)
				|| (data.getVatLiableType() != VatLiableType.YES && vatLiableType == VatLiableType.YES)) {

			if (data.isDefaultParty()) {
				validateUninvoicedDispatchDocumentsExist(data);
			}

			boolean salesOrdersExist = salesOrdersWithWrongVatLiableExist(data, vatLiableType);
			if (salesOrdersExist) {
				MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this, I18n.i18n(
						"OrganizationBasicsForm.VatLiableChangedMessage", "Party's VAT liable status has changed. Would you "
								+ "like to update existing orders where this party is a purchaser?"), I18n.i18n(
						"OrganizationBasicsForm.VatLiableChangedTitle", "VAT Liable Changed"), MgOptionPane.OptionType.YES_NO_OPTION);
				if (answer == MgOptionPaneAnswer.YES) {
					updatePartySummariesVatNumberAndLiableType(session, data, vatIdField.getText(), vatLiableType);
				}
			}
			if (data.isDefaultParty() && vatLiableType == VatLiableType.NO) {
				MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this, I18n.i18n(
						"OrganizationBasicsForm.VatLiableChanged.TaxesOnProducts", "You changed default party not to be VAT "
								+ "liable.\nDo you want to remove output tax from all products?"), I18n.i18n(
						"OrganizationBasicsForm.VatLiableChangedTitle", "VAT Liable Changed"), MgOptionPane.OptionType.YES_NO_OPTION);
				if (answer == MgOptionPaneAnswer.YES) {
					removeTaxesFromProducts();
				}
			}
		}
	}

	private void validateUninvoicedDispatchDocumentsExist(Organization data) {
		Session session = MgWidgetUtils.getSession(this);
		Query query =
				session.createQuery("SELECT DISTINCT d FROM DispatchDocument d JOIN d.order o WHERE d.cancelled = false AND o.status <> 'CANCELLED' "
						+ DocumentFilterForm.createUninvoicedDispatchesCondition());
		List dispatchDocuments = query.list();
		if (!dispatchDocuments.isEmpty()) {
			throw new BusinessException(I18n.i18n("OrganizationBasicsForm.VatLiableChanged"
					+ ".DispatchDocumentsExist.Message", "VAT liable status cannot be changed because un-invoiced dispatch documents exits."));
		}
	}

	private void removeTaxesFromProducts() {
		Session session = HibernateUtils.createSession();
		Transaction tx = session.beginTransaction();
		try {
			List<CatalogProduct> allCatalogProducts = CatalogProductDAO.getInstance(session).findAll();
			for (CatalogProduct product : allCatalogProducts) {
				product.setTaxType(null);
			}
			tx.commit();
		} catch (Exception e) {
			tx.rollback();
			throw new RuntimeException(e);
		} finally {
			session.close();
		}
	}

	private boolean salesOrdersWithWrongVatLiableExist(Organization data, VatLiableType vatLiableType) {
		Integer count;
		Session session = HibernateUtils.createSession();
		try {
			count = (Integer)session
					.createQuery("SELECT 1 FROM SalesOrder so JOIN so.purchaser p WHERE so.purchaserParty = :party AND " +
							"p.vatLiable = :vatLiable")
					.setMaxResults(1)
					.setParameter("party", data)
					.setParameter("vatLiable", vatLiableType != VatLiableType.YES)
					.uniqueResult();
		} finally {
			session.close();
		}
		return count != null && count == 1;
	}

	private void updatePartySummariesVatNumberAndLiableType(Session session, Organization party, String vat, VatLiableType vatLiableType) {
		session.createQuery("UPDATE PartySummary ps SET ps.vatNumber = :vat, ps.vatLiable = :vatLiable WHERE ps.party = :party")
				.setParameter("vat", vat)
				.setParameter("vatLiable", vatLiableType.equals(VatLiableType.YES))
				.setParameter("party", party)
				.executeUpdate();
	}

	public void updateForm(PARTY data, boolean isClone) {
		if (data == null) {
			if (!isPerson) {
				vatLiableCheckBox.setSelected(false);
			}
			currentVatId = null;
			partyId = null;
		} else {
			if (isClone) {
				partyId = null;
			} else {
				partyId = data.getId();
			}

			codeField.setText(data.getCode());
			nameField.setText(data.getName());
			currentVatId = data.getVatNumber();
			vatIdField.setText(isClone ? "" : currentVatId);
			vatIdField.setEnabled(
					User.currentUser().isHardcoded() || !data.equals(Party.defaultParty()));
			partyDirectoryButton.setEnabled(User.currentUser().isHardcoded()
					|| !data.equals(Party.defaultParty()));
			registrationNumberField.setText(data.getRegistrationNumber());

			if (isPerson) {
				Person person = (Person)data;
				firstNameField.setText(person.getFirstName());
				lastNameField.setText(person.getLastName());
				nickNameField.setText(person.getNickName());
				labelOnReceiptField.setText(data.getLabelOnReceipt());
				birthDateChooser.setDate(person.getBirthDate());
				genderComBox.setSelectedItem(person.getGender());
				placeOfBirthTextField.setText(person.getPlaceOfBirth());
				citizenshipField.setSelectedItem(person.getCitizenship());
				foreignOperatorCheckBox.setSelected(person.isForeignOperator());

				boolean vatFieldEnabled = isClone || StringUtils.isEmptyOrNull(data.getVatNumber())
						|| User.currentUser().isHardcoded();
				vatIdField.setEnabled(vatFieldEnabled);
			} else {
				Organization organization = (Organization)data;
				fullOrganizationNameTextArea.setText(organization.getName());
				vatLiableCheckBox.setSelected(organization.isVatLiable());
				useFullNameAtRegisterUpdatesCheckBox
						.setSelected(organization.isUseFullNameAtRegisterUpdates());
				branchEnumComboBox.setSelectedItem(organization.getBranch());
			}

		}
		updateCodeLabel(data);
	}

	private void updateCodeLabel(PARTY data) {
		codeLabel.setText(I18n.i18n("Party.PersonBasicsForm.CodeLabel.Text", "Code:"));
	}

	public void validateForm(PARTY data) {
		if (isPerson) {
			checkNotOrganization(firstNameField.getText());
			checkNotOrganization(lastNameField.getText());
			checkNotOrganization(nameField.getText());
		}
	}

	/**
	 * Rejects a person name that contains a company form abbreviation (d.o.o., s.p., d.n.o., d.d.).
	 */
	private void checkNotOrganization(String text) {
		text = (" " + text.toLowerCase() + " ").replace(".", "").replaceAll("\\s+", " ");
		boolean containsOrganizationString = text.contains(" doo ") || text.contains(" sp ")
				|| text.contains(" dno ") || text.contains(" dd ");
		if (containsOrganizationString) {
			throw new ValidationException(
					I18n.i18n(
							"PartyGeneralInfoPanel.EnteringOrganizationAsPersonError",
							"You are trying to enter an organization as a person. Please add it as an organization instead."));
		}
	}

	public PARTY updateData(Session session, PARTY data) {
		String code = codeField.getText();
		String vatId = vatIdField.getText().trim();

		TaxNumberValidator validator;
		if (isPerson) {
			String firstName = firstNameField.getText().trim();
			String lastName = lastNameField.getText().trim();
			String name = StringUtils.build(" ", firstName, lastName);
			Gender gender = (Gender)genderComBox.getSelectedItem();

			Person person;
			if (data == null) {
				person = new Person(firstName, lastName, name, gender);
				data = (PARTY)person;
			} else {
				person = (Person)data;
				person.setFirstName(firstName);
				person.setLastName(lastName);
				data.setName(name);
				person.setGender(gender);
			}
			if (!isPosMode && enabledHardcodedRoleTypes.contains(HardcodedPartyRoleTypeType.USER)) {
				LabelOnReceiptValidator.validate(session, person, labelOnReceiptField);
			}
			data.setLabelOnReceipt(labelOnReceiptField.getText().trim());
			person.setForeignOperator(foreignOperatorCheckBox.isSelected());
			person.setBirthDate(birthDateChooser.getDate());
			validateNickNameNotInUse(session, person, nickNameField);
			person.setNickName(nickNameField.getText());
			person.setPlaceOfBirth(placeOfBirthTextField.getText());
			Country citizenship = (Country)citizenshipField.getSelectedItem();
			person.setCitizenship(citizenship == null ? getMainAddressCountry() : citizenship);

			validator = TaxNumberValidatorFactory.getValidator(getMainAddressCountry());
		} else {
			String fullName = fullOrganizationNameTextArea.getText();

			Organization organization;
			if (data == null) {
				organization = new Organization(code, fullName);
				data = (PARTY)organization;
			} else {
				organization = (Organization)data;
				validateCode(data, code);
				organization.setName(fullName);

				checkAndUpdateVatLiable(session, organization, vatLiableCheckBox.isSelected() ? VatLiableType.YES : VatLiableType.NO);
			}

			organization
					.setUseFullNameAtRegisterUpdates(useFullNameAtRegisterUpdatesCheckBox
							.isSelected());

			organization.setBranch(branchEnumComboBox.getSelectedItem() == null
					? null : (Branch)branchEnumComboBox.getSelectedItem());

			validator = TaxNumberValidatorFactory.getValidator(getMainAddressCountry());

			organization.setVatLiableType(vatLiableCheckBox.isSelected() ? VatLiableType.YES : VatLiableType.NO);
		}

		if (!Party.isBizBoxDemoVatNumber(vatId)) {
			validateTaxNumber(vatId, validator);
		}

		resetWorkstationsIdIfNecessary(data, vatId);

		data.setCode(code);
		data.setVatNumber(vatId);
		data.setRegistrationNumber(registrationNumberField.getText());
		return data;
	}

	private void resetWorkstationsIdIfNecessary(PARTY data, String vatId) {
		boolean isDefaultParty = data.getId() != null && data.getId().equals(Party.defaultParty().getId());
		boolean isTaxNumberChanged =
						!StringUtils.extractDigits(StringUtils.emptyIfNull(vatId)).equals(
				StringUtils.extractDigits(StringUtils.emptyIfNull(data.getVatNumber())));
		if (isDefaultParty && isTaxNumberChanged) {
			Session session = HibernateUtils.createSession();
			try {
				WorkstationDAO workstationDAO = WorkstationDAO.getInstance(session);
				session.beginTransaction();
				for (Workstation workstation : workstationDAO.findAll()) {
					workstation.setQuasaraUuid(UUID.randomUUID().toString());
					workstation.save(session);
				}
				session.getTransaction().commit();
			} finally {
				session.close();
			}
		}
	}

	private void validateNickNameNotInUse(Session session, Person person, MgTextField nickNameField) {
		String nickName = nickNameField.getText();
		if (nickName != null && !StringUtils.isEmptyOrNull(nickName)) {
			Query query = session.createQuery("SELECT p FROM Person p WHERE p.nickName = :nickname");
			query.setParameter("nickname", nickName);
			List<Person> sameNicnamePersons = query.list();
			for (Person sameNicnamePerson : sameNicnamePersons) {
				if (!sameNicnamePerson.getId().equals(person.getId())) {
					throw new FieldValidationException(I18n.i18n("PartyGeneralInfoPanel.NicnameAlreadyInUse",
							"Nicname is already in use by {0}", sameNicnamePerson.getFirstName() + " " + sameNicnamePerson.getLastName()), nickNameField);
				}
			}
		}
	}

	private void validateTaxNumber(String vatId, TaxNumberValidator validator) {
		try {
			validator.validate(vatId);
			validator.checkVatLiabilityAndNumber(vatId, vatLiableCheckBox.isSelected());
			validateTaxNumberDuplicatesInPosMode();
		} catch (ValidationException e) {
			throw new FieldValidationException(e.getLocalizedMessage(), vatIdField);
		}
	}

	private void validateTaxNumberDuplicatesInPosMode() {
		if (isPosMode) {
			isVatTextFieldFocusLostEnabled = false;
			TaxNumberValidatorFactory
					.getValidator(getMainAddressCountry())
					.validateNoDuplicates(vatIdField.getText(), partyId);
		}
	}

	private void validateCode(PARTY data, String code) {
	}

	public boolean isModified(PARTY data) {
		if (data == null) {
			if (codeField.isEntered()) {
				return true;
			}
			if (isPerson) {
				return firstNameField.isEntered() || lastNameField.isEntered()
						|| genderComBox.isModified() || birthDateChooser.isEntered()
						|| placeOfBirthTextField.isEntered() || nickNameField.isEntered()
						|| labelOnReceiptField.isEntered()
						|| citizenshipField.isModified();
			} else {
				return fullOrganizationNameTextArea.isEntered()
						|| useFullNameAtRegisterUpdatesCheckBox.isSelected();
			}
		} else {

			if (ObjectUtils.isDifferent(codeField.getText(), data.getCode())
					|| ObjectUtils.isDifferent(vatIdField.getText(), data.getVatNumber())) {
				return true;
			}
			if (isPerson) {
				Person person = (Person)data;

				return ObjectUtils.isDifferent(firstNameField.getText(), person.getFirstName())
						|| ObjectUtils.isDifferent(lastNameField.getText(), person.getLastName())
						|| ObjectUtils.isDifferent(genderComBox.getSelectedItem(),
								person.getGender())
						|| ObjectUtils.isDifferent(birthDateChooser.getDate(), person.getBirthDate())
						|| ObjectUtils.isDifferent(placeOfBirthTextField.getText(),
								person.getPlaceOfBirth())
						|| ObjectUtils.isDifferent(citizenshipField.getSelectedItem(),
								person.getCitizenship())
						|| ObjectUtils.isDifferent(nickNameField.getText(), person.getNickName())
						|| ObjectUtils.isDifferent(labelOnReceiptField.getText(), person.getLabelOnReceipt());
			} else {
				Organization organization = (Organization)data;
				return ObjectUtils.isDifferent(fullOrganizationNameTextArea.getText(),
						organization.getName())
						|| ObjectUtils.isDifferent(useFullNameAtRegisterUpdatesCheckBox.isSelected(),
								organization.isUseFullNameAtRegisterUpdates());
			}
		}
	}

	public String getPartyName() {
		return nameField.getText();
	}

	public String getPartyCode() {
		return codeField.getText();
	}

	public void setPartyName(String partyName) {
		if (isPerson) {
			if (partyName == null) {
				firstNameField.setText("");
				lastNameField.setText("");
				nameField.setText("");
			} else {
				partyName = StringUtils.toTitleCaseAllWords(partyName);
				int spaceIndex = partyName.indexOf(' ');
				firstNameField.setText(spaceIndex == -1 ? partyName : partyName.substring(0,
						spaceIndex));
				lastNameField.setText(spaceIndex == -1 ? "" : partyName
						.substring(spaceIndex + 1));
				nameField.setText(partyName);

			}
		} else {
			if (!checkIfNameIsVatNumber(partyName)) {
				fullOrganizationNameTextArea.setText(StringUtils.toTitleCase(partyName));
			} else {
				setPartyVatId(partyName);
				findPartyByVatIdInPartyDirectory();
			}

		}
	}

	private boolean checkIfNameIsVatNumber(String name) {
		if (Party.defaultParty().isInSlovenia() && Application.isPartiesRegisterEnabled()) {
			try {
				TaxNumberValidatorFactory.getValidator(Country.SLOVENIA).validate(name);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		return false;
	}

	public void updateForSelectedRoles(Set<PartyRoleType> enabledPartyRoleTypes) {
		enabledHardcodedRoleTypes.clear();
		for (PartyRoleType partyRoleType : enabledPartyRoleTypes) {
			if (partyRoleType.isHardcodedType(HardcodedPartyRoleTypeType.USER)) {
				enabledHardcodedRoleTypes.add(HardcodedPartyRoleTypeType.USER);
			} else if (partyRoleType.isHardcodedType(HardcodedPartyRoleTypeType.CUSTOMER)) {
				enabledHardcodedRoleTypes.add(HardcodedPartyRoleTypeType.CUSTOMER);
			}
		}
		labelOnReceiptField.setVisible(enabledHardcodedRoleTypes.contains(HardcodedPartyRoleTypeType.USER));
	}

	public void updateNameOnPartySummaries(PARTY data) {
		boolean hasChanges = false;
		for (PartySummary partySummary : data.getSummaries()) {
			if (ObjectUtils.isDifferent(partySummary.getName(), data.getName())) {
				hasChanges = true;
				break;
			}
		}

		if (hasChanges) {
			MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(this, I18n.i18n(
					"PartyBasicsForm.PartyNameChangedMessage", "Name has changed, would you like to update all existing "
							+ "invoices?"), I18n.i18n("PartyBasicsForm.PartyNameChangedTitle", "Name Changed"),
					MgOptionPane.OptionType.YES_NO_OPTION);
			if (answer == MgOptionPaneAnswer.YES) {
				for (PartySummary partySummary : data.getSummaries()) {

					partySummary.setName(data.getName());
				}
			}
		}
	}

	protected abstract void updateFormFromPartyDirectory(PartyRegisterData partyData);

	protected abstract Country getMainAddressCountry();

	public static boolean isCodeFieldVisible() {
		return FormCustomizer.isFieldVisible(PartyGeneralInfoPanel.class.getName(), CODE_FIELD_FORM_CUSTOMIZER_KEY);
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
		mainPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(17, 4, new Insets(0, 3, 3, 3), 5, 5));
		mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("First name:");
		mgLabel1.setZz_i18n("Party.PersonBasicsForm.FirstNameLabel");
		panel1.add(mgLabel1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		firstNameField = new MgTextField();
		firstNameField.setBoundProperty("firstName");
		firstNameField.setColumns(20);
		firstNameField.setRequired(true);
		panel1.add(firstNameField, new GridConstraints(4, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Nickname:");
		mgLabel2.setZz_i18n("Party.PersonBasicsForm.NicknameLabel");
		panel1.add(mgLabel2, new GridConstraints(9, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		nickNameField = new MgTextField();
		nickNameField.setBoundProperty("nickName");
		nickNameField.setColumns(7);
		panel1.add(nickNameField, new GridConstraints(9, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, -1), null, 0, false));
		separator2 = new JSeparator();
		panel1.add(separator2, new GridConstraints(13, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		nameLabel = new MgLabel();
		nameLabel.setText("Name:");
		nameLabel.setZz_i18n("PartyBasicsForm.OrganizationNameLabel");
		panel1.add(nameLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		nameField = new MgTextField();
		nameField.setBoundProperty("name");
		nameField.setRequired(true);
		nameField.setText("");
		panel1.add(nameField, new GridConstraints(6, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("Full name:");
		mgLabel3.setZz_i18n("PartyBasicsForm.FullOrganizationNameLabel");
		panel1.add(mgLabel3, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		final JScrollPane scrollPane1 = new JScrollPane();
		panel1.add(scrollPane1, new GridConstraints(8, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 70), null, 0, false));
		fullOrganizationNameTextArea = new MgTextArea();
		fullOrganizationNameTextArea.setBoundProperty("name");
		fullOrganizationNameTextArea.setColumns(20);
		fullOrganizationNameTextArea.setRows(3);
		scrollPane1.setViewportView(fullOrganizationNameTextArea);
		taxNumberLabel = new MgLabel();
		taxNumberLabel.setText("VAT ID:");
		taxNumberLabel.setZz_i18n("PartyBasicsForm.VatIdLabel");
		panel1.add(taxNumberLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		vatIdField = new MgTextField();
		vatIdField.setColumns(5);
		vatIdField.setEnabled(true);
		vatIdField.setRequired(false);
		vatIdField.setUpperCase(true);
		panel1.add(vatIdField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		separator1 = new JSeparator();
		panel1.add(separator1, new GridConstraints(3, 0, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel4 = new MgLabel();
		mgLabel4.setText("Date of birth:");
		mgLabel4.setZz_i18n("Party.PersonBasicsForm.DateOfBirthLabel");
		panel1.add(mgLabel4, new GridConstraints(15, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		birthDateChooser = new JDateChooser();
		panel1.add(birthDateChooser, new GridConstraints(15, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel5 = new MgLabel();
		mgLabel5.setText("Place of birth:");
		mgLabel5.setZz_i18n("Party.PersonBasicsForm.PlaceOfBirthLabel");
		panel1.add(mgLabel5, new GridConstraints(15, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		placeOfBirthTextField = new MgTextField();
		placeOfBirthTextField.setColumns(10);
		panel1.add(placeOfBirthTextField, new GridConstraints(15, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel6 = new MgLabel();
		mgLabel6.setText("Gender:");
		mgLabel6.setZz_i18n("Party.PersonBasicsForm.GenderLabel");
		panel1.add(mgLabel6, new GridConstraints(14, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		genderComBox = new MgComboBox();
		panel1.add(genderComBox, new GridConstraints(14, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel7 = new MgLabel();
		mgLabel7.setText("Citizenship:");
		mgLabel7.setZz_i18n("Party.PersonBasicsForm.CitizenshipLabel");
		panel1.add(mgLabel7, new GridConstraints(14, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		citizenshipField = new CountryField();
		panel1.add(citizenshipField, new GridConstraints(14, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		codeLabel = new MgLabel();
		codeLabel.setText("Code:");
		panel1.add(codeLabel, new GridConstraints(10, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		codeField = new MgTextField();
		codeField.setBoundProperty("code");
		codeField.setColumns(5);
		codeField.setEnabled(true);
		codeField.setRequired(false);
		panel1.add(codeField, new GridConstraints(10, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		vatLiableCheckBox = new MgCheckBox();
		vatLiableCheckBox.setText("Vat liable");
		vatLiableCheckBox.setZz_i18n("Party.OrganizationBasicsForm.VATLiableCheckBox");
		panel1.add(vatLiableCheckBox, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final Spacer spacer1 = new Spacer();
		panel1.add(spacer1, new GridConstraints(16, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		foreignOperatorCheckBox = new MgCheckBox();
		foreignOperatorCheckBox.setText("Foreign operator");
		foreignOperatorCheckBox.setZz_i18n("Party.OrganizationBasicsForm.ForeignOperatorCheckBox");
		panel1.add(foreignOperatorCheckBox, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		useFullNameAtRegisterUpdatesCheckBox = new MgCheckBox();
		useFullNameAtRegisterUpdatesCheckBox.setText("Use long name at register updates");
		useFullNameAtRegisterUpdatesCheckBox.setZz_i18n("Party.OrganizationBasicsForm.UseLongNamesAtRegisterUpdates");
		panel1.add(useFullNameAtRegisterUpdatesCheckBox, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel8 = new MgLabel();
		mgLabel8.setText("Label on receipt:");
		mgLabel8.setZz_i18n("UserSimpleForm.LabelOnReceiptLabel");
		panel1.add(mgLabel8, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		labelOnReceiptField = new MgTextField();
		labelOnReceiptField.setBoundProperty("labelOnReceipt");
		labelOnReceiptField.setColumns(7);
		panel1.add(labelOnReceiptField, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel9 = new MgLabel();
		mgLabel9.setText("Last name:");
		mgLabel9.setZz_i18n("Party.PersonBasicsForm.LastNameLabel");
		panel1.add(mgLabel9, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		lastNameField = new MgTextField();
		lastNameField.setBoundProperty("lastName");
		lastNameField.setColumns(20);
		panel1.add(lastNameField, new GridConstraints(5, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		registrationNumberField = new MgTextField();
		registrationNumberField.setColumns(5);
		registrationNumberField.setEnabled(true);
		registrationNumberField.setRequired(false);
		registrationNumberField.setUpperCase(true);
		panel1.add(registrationNumberField, new GridConstraints(11, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		registrationNumberLabel = new MgLabel();
		registrationNumberLabel.setText("Registration number:");
		registrationNumberLabel.setZz_i18n("PartyBasicsForm.RegistrationNumberLabel");
		panel1.add(registrationNumberLabel, new GridConstraints(11, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel10 = new MgLabel();
		mgLabel10.setText("Branch:");
		mgLabel10.setZz_i18n("PartyBasicsForm.BranchLabel");
		panel1.add(mgLabel10, new GridConstraints(12, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		branchEnumComboBox = new MgEnumComboBox<Branch>();
		panel1.add(branchEnumComboBox, new GridConstraints(12, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		panel1.add(panel2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		partyDirectoryButton = new MgButton();
		partyDirectoryButton.setText("Party directory");
		partyDirectoryButton.setZz_i18n("PartyForm.PartiesRegisterButton");
		panel2.add(partyDirectoryButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		partyCAInfoButton = new MgButton();
		partyCAInfoButton.setText("CA dates");
		partyCAInfoButton.setZz_i18n("PartyForm.PartiesCAInfoButton");
		panel2.add(partyCAInfoButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		mgLabel1.setLabelFor(firstNameField);
		mgLabel2.setLabelFor(nickNameField);
		nameLabel.setLabelFor(nameField);
		mgLabel3.setLabelFor(fullOrganizationNameTextArea);
		taxNumberLabel.setLabelFor(vatIdField);
		mgLabel4.setLabelFor(birthDateChooser);
		mgLabel5.setLabelFor(placeOfBirthTextField);
		mgLabel6.setLabelFor(genderComBox);
		mgLabel7.setLabelFor(citizenshipField);
		codeLabel.setLabelFor(codeField);
		mgLabel8.setLabelFor(labelOnReceiptField);
		mgLabel9.setLabelFor(lastNameField);
		registrationNumberLabel.setLabelFor(registrationNumberField);
		mgLabel10.setLabelFor(branchEnumComboBox);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}

	private class OrganizationDirectoryButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			if (!isPartyRegistryAccessible()) {
				showRenewalDialog();
			}
			if (isPartyRegistryAccessible()) {
				showPartyRegistryForm();
			}
		}

		private boolean isPartyRegistryAccessible() {
			return Application.isPartiesRegisterEnabled() || User.currentUser().isHardcoded();
		}

		private void showRenewalDialog() {
			final PartiesRegisterRenewalForm form = new PartiesRegisterRenewalForm();
			final MgDialog dialog = new MgDialog(PartyGeneralInfoPanel.this,
					form.getName(), true, form);
			dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
			form.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.dispose();
					if ("OK".equals(e.getActionCommand())) {
						if (!form.validateRenewalStringAndUpdateSetting()) {
							throw new UserException(form.getValidationErrorMessage());
						}
					} else {
						dialog.setVisible(false);
					}
				}
			});
			dialog.pack();
			dialog.setVisible(true);
		}

		private void showPartyRegistryForm() {
			final PartiesRegisterForm form = new PartiesRegisterForm();
			if (!vatIdField.getText().isEmpty()) {
				form.setSearchVatId(vatIdField.getText());
			} else if (!nameField.getText().isEmpty()) {
				form.setSearchName(nameField.getText());
			}
			final MgDialog dialog = new MgDialog(PartyGeneralInfoPanel.this,
					I18n.i18n("PartiesRegister.PartiesRegisterForm", "Parties register"), true,
					form);
			dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
			form.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					dialog.dispose();
					if ("OK".equals(e.getActionCommand())) {
						PartyRegisterData data = form.getSelectedParty();
						if (data != null) {
							updateFormFromPartyDirectory(data);
							checkDuplicatedVatNumbersAndShowDialog();
						}
					}
				}
			});
			dialog.pack();
			dialog.setVisible(true);
		}
	}


}
