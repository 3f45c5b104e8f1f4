/*
 * Builds a settings panel for application-wide options kept in the global settings, together with
 * per-workstation and per-organization-unit values reached through a SettingsBundle. updateForm
 * creates every widget and fills it from the shared data object. updateData writes the widget
 * values back and flags the global, workstation and organization-unit settings as modified.
 * isModified compares the same widget/value pairs without writing anything. Per-entity values go
 * through SettingsItemComponent instances whose editors are the nested panel classes; each editor
 * keeps an ordered components list whose positions line up with the property names passed next to
 * it, so updateForm must run before the other two methods.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.apache.log4j.Logger;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.AdvantikModuleGroup;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.JSelectListField;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.CertData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitBusinessType;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.VatPayerType;
import si.quasara.blagajna.common.workstation.gui.settingseditors.ApplicationUpgradeWorkstationEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.EntityAwareGuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.JPartialGuiFieldsPanel;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiFieldHelper;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.Entity;
import si.quasara.common.data.Language;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.date.JTimeChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.LocalizedListCellRenderer;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.SpringUtils;
import si.quasara.fiscalisation.cro.CroFiscalisationManager;
import si.quasara.ssl.BadPasswordException;
import si.quasara.ssl.SigningException;
import si.quasara.ssl.SslKey;

/**
 * The data field and the add(label, component, flag) method used throughout come from
 * SettingsPanel; every widget field below stays null until updateForm has run.
 */
public class ApplicationSettingsForm extends SettingsPanel {

	public static final Logger LOG = Logger.getLogger(ApplicationSettingsForm.class);

	/**
	 * Default party picker; updateData writes it back, and isModified counts it, only when the
	 * current user is hardcoded.
	 */
	private JPartyField partySelectorField;

	/**
	 * Offers every VatPayerType value; the selected item is cast back to VatPayerType in
	 * updateData, so it must only ever hold those values.
	 */
	private MgComboBox vatPayerType;

	/**
	 * Created and loaded for every user but placed on the form only when the current user passes
	 * the block-dialog check in updateForm.
	 */
	private JDateChooser blockDateChooser;

	private JDateChooser blockSilentToDateChooser;

	private JDateChooser partiesRegisterValidToDateChooser;

	private MgCheckBox hidePartiesRegisterAfterExpireField;

	private MgCheckBox showAdvantik40FeaturesField;

	private MgCheckBox showMemoryAndDatabaseConnectionsField;

	private MgCheckBox enableCustomerSupplierConnections;

	/**
	 * Multi-selection over AdvantikModelConstants.AVAILABLE_LANGUAGES; isModified wraps the
	 * selection in a HashSet, so selection order never counts as a change.
	 */
	private JSelectListField availableLanguagesList;

	private MgComboBox defaultLanguageComboBox;

	/**
	 * Loaded from and written back to the global default invoice time, and compared as the last
	 * term of isModified.
	 */
	private JTimeChooser defaultInvoiceTime;

	/**
	 * One JSelectField per AdvantikModuleGroup, appended in AdvantikModuleGroup.values() order by
	 * addModulesList; getSelectedModules reads all of them, so this list must be filled before
	 * updateData or isModified run.
	 */
	private List<JSelectField> modulesLists = new ArrayList<>();

	/**
	 * Edits organizationUnitBusinessType for each organization unit in the bundle through a
	 * BusinessTypeComponent editor.
	 */
	private SettingsItemComponent businessTypeComponent;

	private SettingsItemComponent externalInvoicingPluginComponent;

	/**
	 * Edits the versionUpgradeOption property of the bundle's workstations through
	 * ApplicationUpgradeWorkstationEditor.
	 */
	private SettingsItemComponent upgradeApplicationWorkstationField;

	/**
	 * Both SMS fields are always created, and read in updateData and isModified, but added to the
	 * panel only when the SMS_SENDER module is enabled.
	 */
	private MgTextField smsSenderIdTextField;
	private MgTextField smsSenderPasswordTextField;

	/**
	 * Holds the backup reminder day count; isModified compares its value with the stored count
	 * boxed through Integer.valueOf.
	 */
	private MgIntegerField databaseBackupReminderDaysIntegerField;

	/**
	 * Each of the following components binds one nested editor class to a fixed list of
	 * organization-unit property names; the same names in the same order appear in updateForm,
	 * updateData and isModified and must stay in step in all three places.
	 */
	private SettingsItemComponent monetaComponent;

	private SettingsItemComponent mbillsComponent;

	private SettingsItemComponent paywiserComponent;

	private SettingsItemComponent bankartComponent;

	private SettingsItemComponent myWorldComponent;

	private SettingsItemComponent goCryptoComponent;

	private SettingsItemComponent opalERPComponent;

	private SettingsItemComponent bentralComponent;

	public ApplicationSettingsForm() {
		super(I18n.i18n("ApplicationSettingsForm.Title", "Application settings"));
	}

	@Override
	protected void updateForm() {

		// Each call creates fresh widgets and overwrites the field references, taking values from
		// data.getGlobalSettings() as they are at that moment.
		partySelectorField = new JPartyField();
		partySelectorField.setData(data.getGlobalSettings().getDefaultParty(false));
		add(I18n.widgetI18n("ApplicationSettingsForm.DefaultParty", "Default party: "), partySelectorField, true);

		vatPayerType = new MgComboBox();
		vatPayerType.setRenderer(new MgListCellRenderer<VatPayerType>());
		vatPayerType.addItems(VatPayerType.values());
		vatPayerType.setSelectedItem(data.getGlobalSettings().getVatPayerType());

		// Created and loaded even when it is not shown, because updateData and isModified read it
		// unconditionally; a hidden chooser therefore hands back the date it was loaded with.
		blockDateChooser = new JDateChooser();
		blockDateChooser.setDate(data.getGlobalSettings().getBlockDate());
		if (User.currentUser().isQuasaraBlockDialogRemoverEmployee()) {
			add(I18n.widgetI18n("ApplicationSettingsForm.BlockDateChooserLabel", "Block date:"), blockDateChooser, true);
		}

		blockSilentToDateChooser = new JDateChooser();
		blockSilentToDateChooser.setDate(data.getGlobalSettings().getBlockSilentToDate());
		add(I18n.widgetI18n("ApplicationSettingsForm.BlockSilentToDateChooserLabel", "Block silent to:"),
				blockSilentToDateChooser, true);

		partiesRegisterValidToDateChooser = new JDateChooser();
		partiesRegisterValidToDateChooser.setDate(data.getGlobalSettings().getPartiesRegisterValidToDate());
		add(I18n.widgetI18n("ApplicationSettingsForm.PartiesRegisterValidToDateChooserLabel",
						"Parties register valid to:"), partiesRegisterValidToDateChooser, true);

		hidePartiesRegisterAfterExpireField = new MgCheckBox(
				I18n.widgetI18n("ApplicationSettingsForm.HidePartiesRegisterAfterExpireLabel",
						"Hide parties register after expire"));
		hidePartiesRegisterAfterExpireField.setData(data.getGlobalSettings().isHidePartiesRegisterAfterExpire());
		add(I18n.widgetI18n("ApplicationSettingsForm.LongNoteHidePartiesRegisterAfterExpireLabel", "Parties register: "),
				hidePartiesRegisterAfterExpireField, true);

		showAdvantik40FeaturesField = new MgCheckBox(
				I18n.widgetI18n("ApplicationSettingsForm.ShowAdvantik40Features",
						"Show Advantik 4.0 features"));
		showAdvantik40FeaturesField.setData(data.getGlobalSettings().isShowAdvantik40Features());
		add(I18n.widgetI18n("ApplicationSettingsForm.ShowNewFeaturesLabel", "New features: "),
				showAdvantik40FeaturesField, true);

		// The override ignores the entity argument and returns a new editor on every call, so no
		// editor instance is shared between calls.
		upgradeApplicationWorkstationField = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new ApplicationUpgradeWorkstationEditor();
			}
		};
		// This cast requires data to be a SettingsBundle, or it throws ClassCastException; the
		// same precondition applies to every SettingsBundle cast below.
		upgradeApplicationWorkstationField.setData(((SettingsBundle)data).getWorkstations(), "versionUpgradeOption");
		add(I18n.widgetI18n("ApplicationSettingsForm.ApplicationUpgradeLabel", "Application upgrade: "),
				upgradeApplicationWorkstationField, false);

		showMemoryAndDatabaseConnectionsField = new MgCheckBox(
				I18n.widgetI18n("ApplicationSettingsForm.ShowMemoryAndDatabaseConnectionsLabel",
						"Show memory and database connections"));
		showMemoryAndDatabaseConnectionsField
				.setData(data.getGlobalSettings().isShowMemoryAndDatabaseConnections());
		add(I18n.widgetI18n("ApplicationSettingsForm.MemoryAndDatabaseConnectionsLabel",
				"Memory and database connections:"), showMemoryAndDatabaseConnectionsField, true);

		enableCustomerSupplierConnections = new MgCheckBox(I18n
				.widgetI18n("ApplicationSettingsForm.EnableCustomerSupplierConnectionsLabel",
						"Enable customer/supplier connections"));
		enableCustomerSupplierConnections.setData(data.getGlobalSettings().isEnableCustomerSupplierConnections());
		add(I18n.widgetI18n("ApplicationSettingsForm.EnableCustomerSupplierConnectionsLabel",
				"Enable customer/supplier connections:"), enableCustomerSupplierConnections, true);

		smsSenderIdTextField = new MgTextField();
		smsSenderIdTextField.setText(data.getGlobalSettings().getSmsSenderId());

		smsSenderPasswordTextField = new MgTextField();
		smsSenderPasswordTextField.setText(data.getGlobalSettings().getSmsSenderPassword());
		// Visibility is decided through GlobalSettings.getInstance() rather than the settings
		// being edited, so toggling the module in this form does not show or hide the fields until
		// the form is rebuilt.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.SMS_SENDER)) {
			add(I18n.widgetI18n("ApplicationSettingsForm.SmsSenderIdLabel", "Sms sender id:"), smsSenderIdTextField, false);
			add(I18n.widgetI18n("ApplicationSettingsForm.SmsSenderPasswordLabel", "Sms sender password:"), smsSenderPasswordTextField, false);
		}

		// Places the integer field, a fixed 10-pixel gap and an explanatory label on one
		// horizontal row; the panel, not the field, is passed to add.
		JPanel backupReminderPanel = new JPanel();
		backupReminderPanel.setLayout(new BoxLayout(backupReminderPanel, BoxLayout.LINE_AXIS));

		JLabel label = new JLabel(
				I18n.i18n("ApplicationSettingsForm.DatabaseReminderDaysComment.Text", "zero (0) means no reminders"));
		databaseBackupReminderDaysIntegerField = new MgIntegerField(
				Integer.valueOf(data.getGlobalSettings().getDatabaseBackupReminderDays()), 2);

		backupReminderPanel.add(databaseBackupReminderDaysIntegerField);
		backupReminderPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		backupReminderPanel.add(label);

		add(I18n.widgetI18n("ApplicationSettingsForm.DatabaseReminderDays", "Remind if backup is not done for (days): "),
				backupReminderPanel, false);

		// The options are fixed by AVAILABLE_LANGUAGES, and the preselection is whatever language
		// collection the global settings currently hold.
		availableLanguagesList = new JSelectListField();
		availableLanguagesList.setOptions(Arrays.asList(AdvantikModelConstants.AVAILABLE_LANGUAGES));
		availableLanguagesList.setSelectedOptions(data.getGlobalSettings().getLanguages());
		add(I18n.widgetI18n("ApplicationSettingsForm.AvailableLanguagesLabel", "Available languages: "),
				availableLanguagesList, true);

		// Offers every entry of AVAILABLE_LANGUAGES regardless of what is selected in
		// availableLanguagesList, and the selected item is cast to Language in updateData.
		defaultLanguageComboBox = new MgComboBox();
		defaultLanguageComboBox.setRenderer(new MgListCellRenderer<Language>());
		defaultLanguageComboBox.addItems(AdvantikModelConstants.AVAILABLE_LANGUAGES);
		defaultLanguageComboBox.setSelectedItem(data.getGlobalSettings().getDefaultLanguage());
		add(I18n.widgetI18n("ApplicationSettingsForm.DefaultLanguageLabel", "Default language: "),
				defaultLanguageComboBox, true);

		defaultInvoiceTime = new JTimeChooser();
		defaultInvoiceTime.setTime(data.getGlobalSettings().getDefaultInvoiceTime());

		// Each organization unit gets a BusinessTypeComponent whose single position maps to the
		// organizationUnitBusinessType property.
		businessTypeComponent = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new BusinessTypeComponent();
			}
		};
		businessTypeComponent.setData(((SettingsBundle) data).getOrganizationUnitSettings(),
				"organizationUnitBusinessType");
		add(I18n.widgetI18n("ApplicationSettingsForm.BusinessType", "Business type: "), businessTypeComponent, true);

		// Every group list receives the complete enabled set rather than a per-group subset.
		Set<AdvantikModule> advantikModules = data.getGlobalSettings().getAdvantikModules();
		for (AdvantikModuleGroup advantikModuleGroup : AdvantikModuleGroup.values()) {
			addModulesList(advantikModuleGroup, advantikModules);
		}

		monetaComponent = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new MonetaComponent();
			}
		};

		// The names map by position to MonetaComponent.components: 0 is inUseCheckBox, 1
		// certFileField, 2 certificatePasswordTextField; the dotted names address values inside
		// monetaCert.
		monetaComponent.setData(((SettingsBundle) data).getOrganizationUnitSettings(),
				"monetaInUse", "monetaCert.certFile", "monetaCert.password");

		add(I18n.widgetI18n("ApplicationSettingsForm.LongNoteMonetaInUseLabel",
				"Val\u00fa: "), monetaComponent, true);

		mbillsComponent = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new MbillsComponent();
			}
		};

		// Positions follow MbillsComponent.components: 0 in-use box, 1 API key, 2 secret key, 3
		// quick-payments box, which is last here even though it is drawn at the top of the editor.
		mbillsComponent.setData(
				((SettingsBundle) data).getOrganizationUnitSettings(),
				"mbillsInUse",
				"mbillsApiKey",
				"mbillsSecretKey",
				"mbillsQuickPaymentsInUse"
		);

		add(I18n.widgetI18n("ApplicationSettingsForm.LongNoteMbillsInUseLabel",
				"mBills: "), mbillsComponent, true);


		paywiserComponent = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new PaywiserComponent();
			}
		};

		// Position 0 is the in-use box and position 1 the API key field of PaywiserComponent.
		paywiserComponent.setData(
				((SettingsBundle) data).getOrganizationUnitSettings(),
				"paywiserInUse",
				"paywiserApiKey"
		);

		add(I18n.widgetI18n("ApplicationSettingsForm.LongNotePaywiserInUseLabel",
				"Paywiser: "), paywiserComponent, true);

		bankartComponent = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new BankartComponent();
			}
		};

		// BankartComponent has a single checkbox, so one property name is enough.
		bankartComponent.setData(
				((SettingsBundle) data).getOrganizationUnitSettings(),
				"integratedWithBankart"
		);

		add(I18n.widgetI18n("ApplicationSettingsForm.LongNoteBankartIntegrationLabel",
				"Bankart: "), bankartComponent, true);

		myWorldComponent = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new MyWorldComponent();
			}
		};

		// Five names for MyWorldComponent's five positions: the in-use box followed by the four
		// text fields in the order they are added to components.
		myWorldComponent.setData(
			((SettingsBundle) data).getOrganizationUnitSettings(),
			"myWorldInUse",
			"myWorldDealerUsername",
			"myWorldDealerNumber",
			"myWorldSecret",
			"myWorldDealerToken"
		);

		add(I18n.widgetI18n("ApplicationSettingsForm.LongNoteMyWorldInUseLabel",
			"MyWorld: "), myWorldComponent, true);

		goCryptoComponent = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new GoCryptoComponent();
			}
		};

		// GoCryptoComponent positions: in-use box, username field, password field.
		goCryptoComponent.setData(
			((SettingsBundle) data).getOrganizationUnitSettings(),
			"goCryptoInUse",
			"goCryptoUsername",
			"goCryptoPassword"
		);

		add(I18n.widgetI18n("ApplicationSettingsForm.LongNoteGoCryptoInUseLabel",
			"GoCrypto: "), goCryptoComponent, true);

		opalERPComponent = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new OpalERPComponent();
			}
		};

		// OpalERPComponent positions: in-use box, hostname, username, password.
		opalERPComponent.setData(
			((SettingsBundle) data).getOrganizationUnitSettings(),
			"opalERPServiceInUse",
			"opalERPServiceHostname",
			"opalERPServiceUsername",
			"opalERPServicePassword"
		);

		add(I18n.widgetI18n("ApplicationSettingsForm.OpalERPServiceInUseLabel",
			"OpalERP service: "), opalERPComponent, true);

		bentralComponent = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new BentralComponent();
			}
		};

		// BentralComponent positions: in-use box, hostname, API key.
		bentralComponent.setData(
			((SettingsBundle) data).getOrganizationUnitSettings(),
			"bentralServiceInUse",
			"bentralApiHostname",
			"bentralApiKey"
		);

		add(I18n.widgetI18n("ApplicationSettingsForm.BentralServiceInUseLabel",
			"Bentral service: "), bentralComponent, true);

		externalInvoicingPluginComponent = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity entity) {
				return new ExternalInvoicingPluginComponent();
			}
		};
		// ExternalInvoicingPluginComponent has one position, its combo of plugin class options,
		// bound to externalInvoicingPluginClassName.
		externalInvoicingPluginComponent.setData(((SettingsBundle) data).getOrganizationUnitSettings(),
			"externalInvoicingPluginClassName");
		add(I18n.widgetI18n("ApplicationSettingsForm.ExternalInvoicingPlugin", "External invoicing plugin:"),
			externalInvoicingPluginComponent,
			true
		);
	}

	/**
	 * Builds one vertical multi-select list for a group, with options sorted by localized module
	 * name, preselects from the enabled set, labels it with the group's localized name plus a
	 * colon and registers it in modulesLists for getSelectedModules.
	 */
	private void addModulesList(AdvantikModuleGroup group, Set<AdvantikModule> advantikModules) {

		List<AdvantikModule> modulesInGroup = AdvantikModule.valuesSortedByLocalizedName(group);

		JSelectField modulesList = new JSelectField();
		modulesList.setVerticalLayout(true);
		modulesList.setMultipleSelection(true);
		modulesList.setOptions(modulesInGroup);
		modulesList.setSelectedOptions(advantikModules);

		add(group.toLocalizedString() + ":", modulesList, true);

		modulesLists.add(modulesList);
	}

	/**
	 * Returns a new HashSet holding the union of all group selections, so a module selected in
	 * several lists appears once; with no lists registered the result is empty.
	 */
	private Set<AdvantikModule> getSelectedModules() {

		Set<AdvantikModule> selectedOptions = new HashSet<>();

		for (JSelectField modulesList : modulesLists) {
			selectedOptions.addAll(modulesList.getSelectedOptions());
		}

		return selectedOptions;
	}

	/**
	 * Copies every widget value into the global settings and the bundle's entities, then sets all
	 * modified flags, so the bundle is marked as changed even when nothing differs.
	 */
	@Override
	protected void updateData() {

		GlobalSettings globalSettings = data.getGlobalSettings();

		// The default party is written only for hardcoded users; for others the picker's value is
		// ignored.
		if (User.currentUser().isHardcoded()) {

			// here default party is only set if hardcoded user
			if (ObjectUtils.isDifferent(globalSettings.getDefaultParty(), partySelectorField.
					getParty())) {
				MgOptionPane.showMessageDialog(this, I18n.i18n("ServiceSettingsForm.DefaultPartyChangedMessage",
						"You have changed the default party, please make sure workstations are set to valid organization units!"));
			}
			globalSettings.setDefaultParty(partySelectorField.getParty());
		}

		globalSettings.setVatPayerType((VatPayerType)vatPayerType.getSelectedItem());

		globalSettings.setChatEnabled(false);

		// Written even when the chooser is hidden, in which case it carries the value it was
		// loaded with.
		globalSettings.setBlockDate(blockDateChooser.getDate());

		globalSettings.setSmsSenderId(smsSenderIdTextField.getText());
		globalSettings.setSmsSenderPassword(smsSenderPasswordTextField.getText());

		globalSettings.setDatabaseBackupReminderDays(databaseBackupReminderDaysIntegerField.getValue());

		globalSettings.setBlockSilentToDate(blockSilentToDateChooser.getDate());

		globalSettings.setPartiesRegisterValidToDate(partiesRegisterValidToDateChooser.getDate());
		globalSettings.setHidePartiesRegisterButtonAfterExpire(
				hidePartiesRegisterAfterExpireField.isSelected());
		globalSettings.setShowAdvantik40Features(showAdvantik40FeaturesField.isSelected());

		globalSettings.setShowMemoryAndDatabaseConnections(showMemoryAndDatabaseConnectionsField.isSelected());
		globalSettings.setEnableCustomerSupplierConnections(enableCustomerSupplierConnections.isSelected());
		globalSettings.setEnableCustomerSupplierConnections(enableCustomerSupplierConnections.isSelected());

		// The selection is applied to the collection object the settings return rather than passed
		// to a setter.
		CollectionUtils.updateCollection(availableLanguagesList.getSelectedOptions(), globalSettings.getLanguages());

		// This check must run before the module collection is updated on the next statement, or
		// the old set would already contain FISCALISATION_CRO and the call would never happen.
		// Example: stored {A}, selected {A, FISCALISATION_CRO} calls updateNonFiscalInvoices;
		// stored {A, FISCALISATION_CRO} with the same selection does not.
		Set<AdvantikModule> selectedOptions = getSelectedModules();
		if (selectedOptions.contains(AdvantikModule.FISCALISATION_CRO)
				&& !globalSettings.getAdvantikModules().contains(AdvantikModule.FISCALISATION_CRO)) {
			CroFiscalisationManager.updateNonFiscalInvoices();
		}

		CollectionUtils.updateCollection(selectedOptions, globalSettings.getAdvantikModules());

		globalSettings.setDefaultLanguage((Language)defaultLanguageComboBox.getSelectedItem());

		// Same property name as in updateForm, writing each workstation editor's value back to the
		// bundle's workstations.
		upgradeApplicationWorkstationField.updateData(((SettingsBundle)data).getWorkstations(), "versionUpgradeOption");

		globalSettings.setDefaultInvoiceTime(defaultInvoiceTime.getTime());

		// The organization-unit editors write back with the same property lists used to load them;
		// a mismatch in order would put values into the wrong properties.
		businessTypeComponent.updateData(
				((SettingsBundle) data).getOrganizationUnitSettings(),
				"organizationUnitBusinessType"
		);

		externalInvoicingPluginComponent.updateData(((SettingsBundle) data).getOrganizationUnitSettings(),
			"externalInvoicingPluginClassName");

		monetaComponent.updateData(
				((SettingsBundle) data).getOrganizationUnitSettings(),
				"monetaInUse", "monetaCert.certFile", "monetaCert.password"
		);

		mbillsComponent.updateData(
				((SettingsBundle) data).getOrganizationUnitSettings(),
				"mbillsInUse",
				"mbillsApiKey",
				"mbillsSecretKey",
				"mbillsQuickPaymentsInUse"
		);

		paywiserComponent.updateData(
				((SettingsBundle) data).getOrganizationUnitSettings(),
				"paywiserInUse",
				"paywiserApiKey"
		);

		bankartComponent.updateData(
				((SettingsBundle) data).getOrganizationUnitSettings(),
				"integratedWithBankart"
		);

		myWorldComponent.updateData(
			((SettingsBundle) data).getOrganizationUnitSettings(),
			"myWorldInUse",
			"myWorldDealerUsername",
			"myWorldDealerNumber",
			"myWorldSecret",
			"myWorldDealerToken"
		);

		goCryptoComponent.updateData(
			((SettingsBundle) data).getOrganizationUnitSettings(),
			"goCryptoInUse",
			"goCryptoUsername",
			"goCryptoPassword"
		);

		opalERPComponent.updateData(
			((SettingsBundle) data).getOrganizationUnitSettings(),
			"opalERPServiceInUse",
			"opalERPServiceHostname",
			"opalERPServiceUsername",
			"opalERPServicePassword"
		);

		bentralComponent.updateData(
			((SettingsBundle) data).getOrganizationUnitSettings(),
			"bentralServiceInUse",
			"bentralApiHostname",
			"bentralApiKey"
		);

		// Flags are set unconditionally, without consulting isModified.
		data.setOrganizationUnitSettingsModified(true);
		data.setGlobalSettingsModified(true);
		data.setWorkstationsModified(true);
		data.setGlobalSettingsModified(true);
	}

	/**
	 * Reports whether any widget differs from the stored data; the terms are joined with ||, so
	 * evaluation stops at the first difference and later component checks do not run.
	 */
	@Override
	public boolean isModified() {
		// The default-party term only counts for hardcoded users, matching updateData. The block
		// date is passed through GlobalSettings.delayBlockDate before comparison, unlike the other
		// dates. Languages and modules are wrapped in HashSets so that membership, not order,
		// decides.
		return (User.currentUser().isHardcoded() && ObjectUtils.isDifferent(partySelectorField.getParty(), data.getGlobalSettings().getDefaultParty()))
				|| ObjectUtils.isDifferent(vatPayerType.getSelectedItem(), data.getGlobalSettings().getVatPayerType())
				|| ObjectUtils.isDifferent(GlobalSettings.delayBlockDate(blockDateChooser.getDate()), data.getGlobalSettings().getBlockDate())
				|| ObjectUtils.isDifferent(smsSenderIdTextField.getText(), data.getGlobalSettings().getSmsSenderId())
				|| ObjectUtils.isDifferent(smsSenderPasswordTextField.getText(), data.getGlobalSettings().getSmsSenderPassword())
				|| ObjectUtils.isDifferent(databaseBackupReminderDaysIntegerField.getValue(), Integer.valueOf(data.getGlobalSettings().getDatabaseBackupReminderDays()))
				|| ObjectUtils.isDifferent(blockSilentToDateChooser.getDate(), data.getGlobalSettings().getBlockSilentToDate())
				|| ObjectUtils.isDifferent(partiesRegisterValidToDateChooser.getDate(), data.getGlobalSettings().getPartiesRegisterValidToDate())
				|| ObjectUtils.isDifferent(hidePartiesRegisterAfterExpireField.isSelected(), data.getGlobalSettings().isHidePartiesRegisterAfterExpire())
				|| ObjectUtils.isDifferent(showAdvantik40FeaturesField.isSelected(), data.getGlobalSettings().isShowAdvantik40Features())
				|| upgradeApplicationWorkstationField.isModified(((SettingsBundle) data).getWorkstations(), "versionUpgradeOption")
				|| ObjectUtils.isDifferent(showMemoryAndDatabaseConnectionsField.isSelected(),
						data.getGlobalSettings().isShowMemoryAndDatabaseConnections())
				|| ObjectUtils.isDifferent(enableCustomerSupplierConnections.isSelected(),
						data.getGlobalSettings().isEnableCustomerSupplierConnections())
				|| ObjectUtils.isDifferent(new HashSet<>(availableLanguagesList.getSelectedOptions()), data.getGlobalSettings().getLanguages())
				|| ObjectUtils.isDifferent(new HashSet<>(getSelectedModules()), data.getGlobalSettings().getAdvantikModules())
				|| ObjectUtils.isDifferent(defaultLanguageComboBox.getSelectedItem(), data.getGlobalSettings().getDefaultLanguage())
				|| businessTypeComponent.isModified(((SettingsBundle)data).getOrganizationUnitSettings(), "organizationUnitBusinessType")
				|| externalInvoicingPluginComponent.isModified(((SettingsBundle)data).getOrganizationUnitSettings(), "externalInvoicingPluginClassName")
				|| monetaComponent.isModified(((SettingsBundle)data).getOrganizationUnitSettings(),"monetaInUse", "monetaCert.certFile", "monetaCert.password")
				|| mbillsComponent.isModified(((SettingsBundle)data).getOrganizationUnitSettings(),
				"mbillsInUse",
				"mbillsApiKey",
				"mbillsSecretKey",
				"mbillsQuickPaymentsInUse")
				|| paywiserComponent.isModified(((SettingsBundle)data).getOrganizationUnitSettings(),
				"paywiserInUse",
				"paywiserApiKey")
				|| bankartComponent.isModified(((SettingsBundle)data).getOrganizationUnitSettings(),"integratedWithBankart")
				|| myWorldComponent.isModified(((SettingsBundle)data).getOrganizationUnitSettings(),
					"myWorldInUse",
					"myWorldDealerUsername",
					"myWorldDealerNumber",
					"myWorldSecret",
					"myWorldDealerToken"
				)
				|| goCryptoComponent.isModified(((SettingsBundle)data).getOrganizationUnitSettings(),
					"goCryptoInUse",
					"goCryptoUsername",
					"goCryptoPassword"
				)
				|| opalERPComponent.isModified(((SettingsBundle)data).getOrganizationUnitSettings(),
					"opalERPServiceInUse",
					"opalERPServiceHostname",
					"opalERPServiceUsername",
					"opalERPServicePassword"
				)
				|| bentralComponent.isModified(((SettingsBundle)data).getOrganizationUnitSettings(),
					"bentralServiceInUse",
					"bentralApiHostname",
					"bentralApiKey"
				)
				|| ObjectUtils.isDifferent(defaultInvoiceTime.getTime(), data.getGlobalSettings().getDefaultInvoiceTime());
	}

	/**
	 * Single-combo editor for the business type; its one position, index 0, is the combo offering
	 * every OrganizationUnitBusinessType value.
	 */
	private static class BusinessTypeComponent extends JPartialGuiFieldsPanel implements PartialGuiField {

		private List<? extends GuiField> components;

		public BusinessTypeComponent() {

			setLayout(new SpringLayout());

			MgComboBox businessTypeComboBox = new MgComboBox();
			businessTypeComboBox.setRenderer(new LocalizedListCellRenderer());
			businessTypeComboBox.addItems(OrganizationUnitBusinessType.values());
			add(businessTypeComboBox);

			// Arranges the single child in a one-row, one-column grid with zero offsets and
			// padding.
			SpringUtils.makeCompactGrid(this, 1, 1, 0, 0, 0, 0);

			// Forwards combo changes as position 0, the combo's index in components.
			businessTypeComboBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));

			this.components = Arrays.asList(businessTypeComboBox);
		}

		/**
		 * Passes the position count, here 1; setPartialData and getPartialData index straight into
		 * components, so any higher position would throw IndexOutOfBoundsException.
		 */
		@Override
		public void setData(Object data) {
			PartialGuiFieldHelper.setData(this, data, components.size());
		}

		@Override
		public void setPartialData(Object data, int position) {
			components.get(position).setData(data);
		}

		@Override
		public Object getPartialData(int i) {
			return components.get(i).getData();
		}

		@Override
		public Object getData() {
			return PartialGuiFieldHelper.getData(this, components.size());
		}
	}

	/**
	 * Single-checkbox editor; unlike the multi-field editors it has no extra fields to show or
	 * hide.
	 */
	private static class BankartComponent extends JPartialGuiFieldsPanel implements PartialGuiField {

		private List<? extends GuiField> components;

		public BankartComponent() {

			setLayout(new SpringLayout());

			MgCheckBox checkBox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.BankartCheckBox",
				"use Bankart integration"));
			add(checkBox);

			SpringUtils.makeCompactGrid(this, 1, 1, 0, 0, 0, 0);

			checkBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));

			this.components = Arrays.asList(checkBox);
		}

		@Override
		public void setData(Object data) {
			PartialGuiFieldHelper.setData(this, data, components.size());
		}

		@Override
		public void setPartialData(Object data, int position) {
			components.get(position).setData(data);
		}

		@Override
		public Object getPartialData(int i) {
			return components.get(i).getData();
		}

		@Override
		public Object getData() {
			return PartialGuiFieldHelper.getData(this, components.size());
		}
	}

	/**
	 * Editor with one data position, the plugin class combo, shown inside a wrapper panel next to
	 * a fixed explanatory label that holds no data.
	 */
	private static class ExternalInvoicingPluginComponent extends JPartialGuiFieldsPanel implements PartialGuiField {

		private List<? extends GuiField> components;

		public ExternalInvoicingPluginComponent() {

			setLayout(new SpringLayout());

			// The wrapper with a 5-pixel horizontal gap keeps the combo on the west and the label
			// on the east, while the SpringLayout grid holds only the wrapper.
			JPanel externalInvoicingPluginPanel = new JPanel(new BorderLayout(5, 0));

			MgLabel externalInvoicingPluginLabel = new MgLabel();
			externalInvoicingPluginLabel.setText(I18n.i18n("ApplicationSettingsForm.ExternalInvoicingPluginLabel",
				"FidelityPlugin velja tudi za Hotelinco"));

			MgComboBox externalInvoicingPluginComboBox = new MgComboBox();
			externalInvoicingPluginComboBox.addItems(ExternalInvoicingPluginFactory.getAllAvailablePluginClassOptions());

			externalInvoicingPluginPanel.add(externalInvoicingPluginComboBox, BorderLayout.WEST);
			externalInvoicingPluginPanel.add(externalInvoicingPluginLabel, BorderLayout.EAST);

			add(externalInvoicingPluginPanel);

			SpringUtils.makeCompactGrid(this, 1, 1, 0, 0, 0, 0);

			externalInvoicingPluginComboBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));

			// Only the combo is listed, so the label never takes part in loading or saving.
			this.components = Arrays.asList(externalInvoicingPluginComboBox);
		}

		@Override
		public void setData(Object data) {
			// The literal 1 equals components.size(); if a second field is added to components,
			// this and getData must change with it.
			PartialGuiFieldHelper.setData(this, data, 1);
		}

		@Override
		public void setPartialData(Object data, int position) {
			components.get(position).setData(data);
		}

		@Override
		public Object getPartialData(int i) {
			return components.get(i).getData();
		}

		@Override
		public Object getData() {
			return PartialGuiFieldHelper.getData(this, 1);
		}
	}

	/**
	 * Certificate-based editor whose own labels and fields panels, not those of
	 * JPartialGuiMultiFieldsPanel, are hidden or shown by the in-use box.
	 */
	private class MonetaComponent extends PaymentPluginCertComponent implements PartialGuiField {

		private final JPanel labelsPanel;

		private final JPanel fieldsPanel;

		public MonetaComponent() {

			super();

			MgCheckBox inUseCheckBox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.MonetaInUseLabel",
					"Moneta is in use"));

			labelsPanel = new JPanel(new GridLayout(0, 1, 0, PADDING));

			fieldsPanel = new JPanel(new GridLayout(0, 1, 0, PADDING));

			// Both panels are single-column grids with the same padding, so the label in row n
			// lines up with the field in row n; adding to one panel requires adding to the other
			// in the same order.
			labelsPanel.add(currentCertLabel);
			labelsPanel.add(certificateFileLabel);
			labelsPanel.add(certificatePasswordLabel);

			fieldsPanel.add(currentCertDescriptionPanel);
			fieldsPanel.add(certFileField);
			fieldsPanel.add(certificatePasswordTextField);

			add(inUseCheckBox, BorderLayout.NORTH);
			add(labelsPanel, BorderLayout.WEST);
			add(fieldsPanel, BorderLayout.EAST);

			// Toggles visibility directly on each change; the loop below adds a second, forwarding
			// listener to the same checkbox.
			inUseCheckBox.addStateChangedListener(new GuiFieldListener() {
				@Override
				public void stateChanged(GuiField guiField) {
					Boolean isSelected = (Boolean) guiField.getData();
					updateAdditionalFieldsVisibility(isSelected);
				}
			});


			// currentCertDescriptionPanel is left out, so the three positions match the three
			// property names: in-use flag, certificate file, certificate password.
			this.components = Arrays.asList(inUseCheckBox, certFileField, certificatePasswordTextField);

			for (int i = 0; i < components.size(); i++) {
				components.get(i).addStateChangedListener(new ForwardingPartialGuiFieldListener(this, i));
			}
		}

		@Override
		protected void updateAdditionalFieldsVisibility(Boolean visible) {
			labelsPanel.setVisible(visible);
			fieldsPanel.setVisible(visible);
		}

		/**
		 * Supplies the certificate that setEntity describes: the monetaCert of the given
		 * organization unit.
		 */
		@Override
		protected CertData getCertData(OrganizationUnitSettings organizationUnitSettings) {
			return organizationUnitSettings.getMonetaCert();
		}
	}

	/**
	 * Editor with two checkboxes, an in-use box and a quick-payments box, that both control
	 * whether the key fields are shown.
	 */
	private class MbillsComponent extends JPartialGuiMultiFieldsPanel {

		public MbillsComponent() {

			super();

			// The base constructor only builds labelsPanel and textFieldsPanel, so each subclass
			// sets its own BorderLayout.
			setLayout(new BorderLayout(PADDING, PADDING));

			MgCheckBox inUseCheckBox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.MBillsInUseLabel",
					"mBills is in use"));

			MgCheckBox quickPaymentsCheckBox = new MgCheckBox(I18n.widgetI18n(
					"ApplicationSettingsForm.MBillsQuickPaymentsLabel",
					"quick payments are in use"));

			MgTextField apiKeyTextField = new MgTextField("", 25);
			MgTextField secretKeyTextField = new MgTextField("", 25);

			MgLabel apiKeyLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.MbillsPlugin.ApiKeyLabel.Text", "Api key:"));
			MgLabel secretLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.MbillsPlugin.SecretKeyLabel.Text", "Secret key:"));

			labelsPanel.add(apiKeyLabel);
			labelsPanel.add(secretLabel);

			textFieldsPanel.add(apiKeyTextField);
			textFieldsPanel.add(secretKeyTextField);

			JPanel innerPanel = new JPanel(new BorderLayout());
			innerPanel.add(inUseCheckBox, BorderLayout.NORTH);
			innerPanel.add(quickPaymentsCheckBox, BorderLayout.SOUTH);

			add(innerPanel, BorderLayout.NORTH);
			add(labelsPanel, BorderLayout.WEST);
			add(textFieldsPanel, BorderLayout.EAST);

			inUseCheckBox.addStateChangedListener(new GuiFieldListener() {
				@Override
				public void stateChanged(GuiField guiField) {
					// Fields stay visible while either box is ticked. Example: in-use just
					// cleared, quick payments still ticked: false || true gives true, so the key
					// fields remain shown.
					Boolean shouldShowApiKeyComponents = (Boolean) guiField.getData() || quickPaymentsCheckBox.isSelected();
					updateAdditionalFieldsVisibility(shouldShowApiKeyComponents);
				}
			});

			quickPaymentsCheckBox.addStateChangedListener(new GuiFieldListener() {
				@Override
				public void stateChanged(GuiField guiField) {
					Boolean shouldShowApiKeyComponents = (Boolean) guiField.getData() || inUseCheckBox.isSelected();
					updateAdditionalFieldsVisibility(shouldShowApiKeyComponents);
				}
			});

			// The quick-payments box is last here so its position, 3, matches
			// mbillsQuickPaymentsInUse; position 0 must stay the in-use box because setPartialData
			// drives visibility from position 0.
			this.components = Arrays.asList(inUseCheckBox, apiKeyTextField, secretKeyTextField, quickPaymentsCheckBox);

			for (int i = 0; i < components.size(); i++) {
				components.get(i).addStateChangedListener(new ForwardingPartialGuiFieldListener(this, i));
			}
		}
	}

	/**
	 * Editor with an in-use box and one API key field that is hidden while the box is cleared.
	 */
	private class PaywiserComponent extends JPartialGuiMultiFieldsPanel {

		public PaywiserComponent() {

			super();

			setLayout(new BorderLayout(PADDING, PADDING));

			MgCheckBox inUseCheckBox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.PaywiserInUseLabel",
					"Paywiser is in use"));

			// The two arguments of MgTextField are the initial text and a column count of 25,
			// shared by most text fields in these editors.
			MgTextField apiKeyTextField = new MgTextField("", 25);

			MgLabel apiKeyLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.PaywiserPlugin.ApiKeyLabel.Text", "Api key:"));

			labelsPanel.add(apiKeyLabel);

			textFieldsPanel.add(apiKeyTextField);

			add(inUseCheckBox, BorderLayout.NORTH);
			add(labelsPanel, BorderLayout.WEST);
			add(textFieldsPanel, BorderLayout.EAST);

			inUseCheckBox.addStateChangedListener(new GuiFieldListener() {
				@Override
				public void stateChanged(GuiField guiField) {
					Boolean isSelected = (Boolean) guiField.getData();
					updateAdditionalFieldsVisibility(isSelected);
				}
			});

			this.components = Arrays.asList(inUseCheckBox, apiKeyTextField);

			for (int i = 0; i < components.size(); i++) {
				components.get(i).addStateChangedListener(new ForwardingPartialGuiFieldListener(this, i));
			}
		}
	}

	/**
	 * Editor with an in-use box and four text fields; the order in which labels and fields are
	 * added to the two panels decides which label sits beside which field.
	 */
	private class MyWorldComponent extends JPartialGuiMultiFieldsPanel {

		public MyWorldComponent() {

			super();

			setLayout(new BorderLayout(PADDING, PADDING));

			MgCheckBox inUseCheckBox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.MyWorldInUseLabel",
				"MyWorld is in use"));

			MgTextField dealerUserNameTextField = new MgTextField("", 25);

			MgLabel dealerUserNameLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.MyWorld.DealerUserNameLabel.Text", "Dealer username:"));

			MgTextField dealerNumberTextField = new MgTextField("", 25);

			MgLabel dealerNumberLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.MyWorld.DealerNumberLabel.Text", "Dealer number:"));

			MgTextField secretTextField = new MgTextField("", 25);

			MgLabel secretLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.MyWorld.SecretLabel.Text", "Secret:"));

			MgTextField dealerTokenTextField = new MgTextField("", 25);

			MgLabel dealerTokenLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.MyWorld.DealerTokenLabel.Text", "Dealer token:"));

			labelsPanel.add(dealerUserNameLabel);
			labelsPanel.add(dealerNumberLabel);
			labelsPanel.add(secretLabel);
			labelsPanel.add(dealerTokenLabel);

			textFieldsPanel.add(dealerUserNameTextField);
			textFieldsPanel.add(dealerNumberTextField);
			textFieldsPanel.add(secretTextField);
			textFieldsPanel.add(dealerTokenTextField);

			add(inUseCheckBox, BorderLayout.NORTH);
			add(labelsPanel, BorderLayout.WEST);
			add(textFieldsPanel, BorderLayout.EAST);

			inUseCheckBox.addStateChangedListener(new GuiFieldListener() {
				@Override
				public void stateChanged(GuiField guiField) {
					Boolean isSelected = (Boolean) guiField.getData();
					updateAdditionalFieldsVisibility(isSelected);
				}
			});

			// Order must match the five property names passed for this editor in updateForm,
			// updateData and isModified.
			this.components = Arrays.asList(inUseCheckBox, dealerUserNameTextField, dealerNumberTextField, secretTextField, dealerTokenTextField);

			for (int i = 0; i < components.size(); i++) {
				components.get(i).addStateChangedListener(new ForwardingPartialGuiFieldListener(this, i));
			}
		}
	}

	/**
	 * Editor with an in-use box plus username and password fields.
	 */
	private class GoCryptoComponent extends JPartialGuiMultiFieldsPanel {

		public GoCryptoComponent() {

			super();

			setLayout(new BorderLayout(PADDING, PADDING));

			MgCheckBox inUseCheckBox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.GoCryptoInUseLabel",
				"GoCrypto is in use"));

			MgTextField usernameTextField = new MgTextField("", 25);

			MgLabel usernameLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.GoCrypto.DealerUserNameLabel.Text", "Username:"));

			MgTextField passwordTextField = new MgTextField("", 25);

			MgLabel passwordLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.GoCrypto.SecretLabel.Text", "Password:"));

			labelsPanel.add(usernameLabel);
			labelsPanel.add(passwordLabel);

			textFieldsPanel.add(usernameTextField);
			textFieldsPanel.add(passwordTextField);

			add(inUseCheckBox, BorderLayout.NORTH);
			add(labelsPanel, BorderLayout.WEST);
			add(textFieldsPanel, BorderLayout.EAST);

			inUseCheckBox.addStateChangedListener(new GuiFieldListener() {
				@Override
				public void stateChanged(GuiField guiField) {
					Boolean isSelected = (Boolean) guiField.getData();
					updateAdditionalFieldsVisibility(isSelected);
				}
			});

			this.components = Arrays.asList(inUseCheckBox, usernameTextField, passwordTextField);

			for (int i = 0; i < components.size(); i++) {
				components.get(i).addStateChangedListener(new ForwardingPartialGuiFieldListener(this, i));
			}
		}
	}

	/**
	 * Editor with an in-use box plus hostname, username and password fields.
	 */
	private class OpalERPComponent extends JPartialGuiMultiFieldsPanel {

		public OpalERPComponent() {

			super();

			setLayout(new BorderLayout(PADDING, PADDING));

			MgCheckBox inUseCheckBox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.OpalERP.InUseLabel",
				"OpalERP service is in use"));

			MgTextField hostnameTextField = new MgTextField("", 25);

			MgLabel hostnameLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.OpalERP.HostnameLabel.Text", "Hostname:"));

			MgTextField usernameTextField = new MgTextField("", 25);

			MgLabel usernameLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.OpalERP.UsernameLabel.Text", "Username:"));

			MgTextField passwordTextField = new MgTextField("", 25);

			MgLabel passwordLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.OpalERP.PasswordLabel.Text", "Password:"));

			labelsPanel.add(hostnameLabel);
			labelsPanel.add(usernameLabel);
			labelsPanel.add(passwordLabel);

			textFieldsPanel.add(hostnameTextField);
			textFieldsPanel.add(usernameTextField);
			textFieldsPanel.add(passwordTextField);

			add(inUseCheckBox, BorderLayout.NORTH);
			add(labelsPanel, BorderLayout.WEST);
			add(textFieldsPanel, BorderLayout.EAST);

			inUseCheckBox.addStateChangedListener(new GuiFieldListener() {
				@Override
				public void stateChanged(GuiField guiField) {
					Boolean isSelected = (Boolean) guiField.getData();
					updateAdditionalFieldsVisibility(isSelected);
				}
			});

			this.components = Arrays.asList(inUseCheckBox, hostnameTextField, usernameTextField, passwordTextField);
			// Registers forwarding through the inherited addForwardingListeners instead of the
			// explicit index loop the sibling editors use.
			addForwardingListeners(components);
		}
	}

	/**
	 * Editor with an in-use box plus hostname and API key fields.
	 */
	private class BentralComponent extends JPartialGuiMultiFieldsPanel {

		public BentralComponent() {

			super();

			setLayout(new BorderLayout(PADDING, PADDING));

			MgCheckBox inUseCheckBox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.Bentral.InUseLabel",
				"Bentral service is in use"));

			MgTextField hostnameTextField = new MgTextField("", 25);

			MgLabel hostnameLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.Bentral.HostnameLabel.Text", "Hostname:"));

			// The key field is given 40 columns instead of 25.
			MgTextField keyTextField = new MgTextField("", 40);

			MgLabel keyLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.Bentral.KeyLabel.Text", "API key:"));

			labelsPanel.add(hostnameLabel);
			labelsPanel.add(keyLabel);

			textFieldsPanel.add(hostnameTextField);
			textFieldsPanel.add(keyTextField);

			add(inUseCheckBox, BorderLayout.NORTH);
			add(labelsPanel, BorderLayout.WEST);
			add(textFieldsPanel, BorderLayout.EAST);

			inUseCheckBox.addStateChangedListener(new GuiFieldListener() {
				@Override
				public void stateChanged(GuiField guiField) {
					Boolean isSelected = (Boolean) guiField.getData();
					updateAdditionalFieldsVisibility(isSelected);
				}
			});

			this.components = Arrays.asList(inUseCheckBox, hostnameTextField, keyTextField);
			addForwardingListeners(components);
		}
	}

	/**
	 * Base for editors that also show the certificate currently stored on an organization unit;
	 * subclasses must assign components and implement getCertData and
	 * updateAdditionalFieldsVisibility.
	 */
	private abstract class PaymentPluginCertComponent extends JPartialGuiFieldsPanel implements PartialGuiField,
			EntityAwareGuiField {

		/**
		 * Shared gap for the BorderLayout and the grids of subclasses.
		 */
		static final int PADDING = 6;

		final MgLabel currentCertLabel;

		final JPanel currentCertDescriptionPanel;

		final MgLabel certificateFileLabel;

		final MgLabel certificatePasswordLabel;

		final MgTextField certificatePasswordTextField;

		final MgFileBrowseField certFileField;

		/**
		 * Left null here; a subclass constructor must assign it before setData, getData or the
		 * partial accessors are used.
		 */
		List<? extends GuiField> components;

		public PaymentPluginCertComponent() {
			setLayout(new BorderLayout(PADDING, PADDING));

			// The browse field is filtered to files with the p12 extension.
			certFileField = new MgFileBrowseField();
			certFileField.setFileFilter(new FileExtensionFilter("p12", "p12 certificate file"));

			certificatePasswordTextField = new MgTextField("", 20);

			certificateFileLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.PaymentPluginCertComponent.BrowseCertificate.Text",
					"Certificate file:"));

			certificatePasswordLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.PaymentPluginCertComponent.CertificatePassword.Text",
					"Certificate password:"));

			currentCertLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.PaymentPluginCertComponent.CurrentCert.Text",
					"Current cert:"));

			// Holds one label at a time, replaced through setCertDescription.
			currentCertDescriptionPanel = new JPanel(new GridLayout(0, 1, 0, PADDING));
		}

		/**
		 * Clears the panel before adding, so repeated calls replace the description instead of
		 * stacking labels.
		 */
		void setCertDescription(MgLabel comp) {
			currentCertDescriptionPanel.removeAll();
			currentCertDescriptionPanel.add(comp);
		}

		/**
		 * Describes the stored certificate of the given organization unit. A null entity is
		 * skipped; a certificate that is unset or empty shows a not-set message; any other
		 * Throwable, including a ClassCastException for an entity of another type, is caught by
		 * the outer handler and leaves the panel unchanged.
		 */
		@Override
		public void setEntity(Entity entity) {

			if (entity == null) {
				return;
			}

			try {
				OrganizationUnitSettings organizationUnitSettings = (OrganizationUnitSettings) entity;

				CertData cert = getCertData(organizationUnitSettings);

				// A certificate counts as set only when it is non-null and isEmpty() is false.
				boolean isCertSet = (cert != null && !cert.isEmpty());

				if (isCertSet) {
					try {
						// Opens the key with the stored certificate and password just to read its
						// description.
						SslKey key = new SslKey(cert.getCert(), cert.getPassword());
						setCertDescription(new MgLabel(key.getKeyDescription()));
					} catch (IOException e) {
						e.printStackTrace();
					} catch (SigningException e) {
						e.printStackTrace();
					}
				} else {
					setCertDescription(new MgLabel(I18n.i18n("ApplicationSettingsForm.MappsyPlugin.NoCert.Text",
							"Certificate is not set.")));
				}
			} catch (BadPasswordException ex) {
				// Reached when a BadPasswordException propagates out of the loading above.
				setCertDescription(new MgLabel("Bad password set."));
			} catch (Throwable throwable) {
			}
		}

		@Override
		public void setData(Object data) {
			PartialGuiFieldHelper.setData(this, data, components.size());
		}

		/**
		 * Position 0 is the in-use flag and also drives visibility; any non-Boolean value, null
		 * included, counts as false and hides the extra fields.
		 */
		@Override
		public void setPartialData(Object data, int position) {
			if (position == 0) {
				boolean booleanValue = (data instanceof Boolean) ? (boolean) data : false;
				updateAdditionalFieldsVisibility(booleanValue);
			}
			components.get(position).setData(data);
		}

		/**
		 * File-browse positions yield a path string instead of the field's own data: null when
		 * nothing has been entered, otherwise the absolute path of the chosen file.
		 */
		@Override
		public Object getPartialData(int i) {
			GuiField guiField = components.get(i);
			JComponent component = guiField.getFieldComponent();

			if (component instanceof MgFileBrowseField) {
				MgFileBrowseField fileBrowseField = (MgFileBrowseField)component;

				if (!fileBrowseField.isEntered()) {
					return null;
				}

				return fileBrowseField.getFile().getAbsolutePath();
			}

			return components.get(i).getData();
		}

		@Override
		public Object getData() {
			return PartialGuiFieldHelper.getData(this, components.size());
		}

		protected abstract CertData getCertData(OrganizationUnitSettings organizationUnitSettings);

		protected abstract void updateAdditionalFieldsVisibility(Boolean visible);
	}

	/**
	 * Base for the text-field editors: a single-column labels panel beside a single-column fields
	 * panel, with components ordered so position 0 is the in-use checkbox.
	 */
	private abstract class JPartialGuiMultiFieldsPanel extends JPartialGuiFieldsPanel {

		protected static final int PADDING = 6;

		protected List<? extends GuiField> components;

		protected final JPanel labelsPanel;

		protected final JPanel textFieldsPanel;

		public JPartialGuiMultiFieldsPanel() {
			// Subclasses add rows to both grids in the same order so each label lines up with its
			// field.
			labelsPanel = new JPanel(new GridLayout(0, 1, 0, PADDING));
			textFieldsPanel = new JPanel(new GridLayout(0, 1, 0, PADDING));
		}

		@Override
		public Object getPartialData(int i) {
			return components.get(i).getData();
		}

		/**
		 * As in the certificate base, position 0 also sets visibility, with any non-Boolean value
		 * treated as false; other positions only store their value.
		 */
		@Override
		public void setPartialData(Object data, int position) {
			if (position == 0) {
				boolean booleanValue = (data instanceof Boolean) ? (boolean) data : false;
				updateAdditionalFieldsVisibility(booleanValue);
			}
			components.get(position).setData(data);
		}

		/**
		 * Hides or shows both panels while the in-use checkbox, placed outside them, always stays
		 * visible.
		 */
		protected void updateAdditionalFieldsVisibility(Boolean visible) {
			labelsPanel.setVisible(visible);
			textFieldsPanel.setVisible(visible);
		}

		@Override
		public Object getData() {
			return PartialGuiFieldHelper.getData(this, components.size());
		}

		/**
		 * Hands the composite value and the position count to PartialGuiFieldHelper; components
		 * must already be assigned.
		 */
		@Override
		public void setData(Object data) {
			PartialGuiFieldHelper.setData(this, data, components.size());
		}
	}
}
