/*
 * Builds the application-wide settings panel. updateForm creates one widget per setting, fills it
 * from the bundle's GlobalSettings, workstations or organization unit settings, and adds it under
 * a localized label. updateData copies each widget's value back and marks the global, workstation
 * and organization unit settings as modified, while isModified compares widget values with the
 * stored ones. Three settings go through SettingsItemComponent with editors built in
 * createGuiField, two of them the multi-part nested components defined here. The widget fields are
 * assigned only in updateForm, so it must run before updateData or isModified.
 */
package si.quasara.blagajna.common.workstation.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.apache.log4j.Logger;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.gui.JSelectListField;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitBusinessType;
import si.quasara.blagajna.common.workstation.data.VatPayerType;
import si.quasara.blagajna.common.workstation.gui.settingseditors.ApplicationUpgradeWorkstationEditor;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.JPartialGuiFieldsPanel;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiField;
import si.quasara.blagajna.common.workstation.gui.settingseditors.PartialGuiFieldHelper;
import si.quasara.blagajna.common.workstation.gui.settingseditors.SettingsItemComponent;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.order.invoice.BankTransferReferenceGeneratorFactory;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.Entity;
import si.quasara.common.data.Language;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.date.JTimeChooser;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.LocalizedListCellRenderer;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.SpringUtils;
import si.quasara.fiscalisation.cro.CroFiscalisationManager;

public class ApplicationSettingsForm extends SettingsPanel {

	public static final Logger LOG = Logger.getLogger(ApplicationSettingsForm.class);

	private JPartyField partySelectorField;
	private MgComboBox vatPayerType;
	private JDateChooser blockDateChooser;
	private JDateChooser blockSilentToDateChooser;
	private JDateChooser partiesRegisterValidToDateChooser;
	private MgCheckBox hidePartiesRegisterAfterExpireField;
	private JSelectListField availableLanguagesList;
	private MgComboBox defaultLanguageComboBox;
	private JTimeChooser defaultReceptionTime;
	private JTimeChooser defaultInvoiceTime;
	private MgComboBox bankTransferReferenceGeneratorClassField;
	private JSelectField advantikModulesList;
	private SettingsItemComponent businessTypeComponent;
	private SettingsItemComponent externalInvoicingPluginComponent;
	private SettingsItemComponent upgradeApplicationWorkstationField;

	private MgTextField smsSenderIdTextField;
	private MgTextField smsSenderPasswordTextField;

	private MgIntegerField databaseBackupReminderDaysIntegerField;

	public ApplicationSettingsForm() {
		super(I18n.i18n("ApplicationSettingsForm.Title", "Application settings"));
	}

	@Override
	protected void updateForm() {
		partySelectorField = new JPartyField();
		partySelectorField.setData(data.getGlobalSettings().getDefaultParty(false));
		add(I18n.widgetI18n("ApplicationSettingsForm.DefaultParty", "Default party: "), partySelectorField, true);

		vatPayerType = new MgComboBox();
		vatPayerType.setRenderer(new MgListCellRenderer<VatPayerType>());
		vatPayerType.addItems(VatPayerType.values());
		vatPayerType.setSelectedItem(data.getGlobalSettings().getVatPayerType());
		add(I18n.widgetI18n("ApplicationSettingsForm.VatPayerType", "VAT payer type: "),
				vatPayerType, true);

        // The chooser is always created and loaded, but only users with the block-dialog-remover
        // flag see it; updateData still writes its date back for everyone.
        blockDateChooser = new JDateChooser();
        blockDateChooser.setDate(data.getGlobalSettings().getBlockDate());
		if (User.currentUser().isQuasaraBlockDialogRemoverEmployee()) {
			add(I18n.widgetI18n("ApplicationSettingsForm.BlockDateChooserLabel", "Block date:"), blockDateChooser, true);
		}

		blockSilentToDateChooser = new JDateChooser();
		blockSilentToDateChooser.setDate(data.getGlobalSettings().getBlockSilentToDate());
		add(I18n.widgetI18n("ApplicationSettingsForm.BlockSilentToDateChooserLabel", "Block silent to:"), blockSilentToDateChooser, true);

		partiesRegisterValidToDateChooser = new JDateChooser();
		partiesRegisterValidToDateChooser.setDate(data.getGlobalSettings().getPartiesRegisterValidToDate());
		add(I18n.widgetI18n("ApplicationSettingsForm.PartiesRegisterValidToDateChooserLabel", "Parties register valid to:"), partiesRegisterValidToDateChooser, true);

		hidePartiesRegisterAfterExpireField = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.HidePartiesRegisterAfterExpireLabel", "Hide parties register after expire"));
		hidePartiesRegisterAfterExpireField.setData(data.getGlobalSettings().isHidePartiesRegisterAfterExpire());
		add(I18n.widgetI18n("ApplicationSettingsForm.LongNoteHidePartiesRegisterAfterExpireLabel", "Parties register: "), hidePartiesRegisterAfterExpireField, true);

		upgradeApplicationWorkstationField = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity data) {
				return new ApplicationUpgradeWorkstationEditor();
			}
		};
		// The property name "versionUpgradeOption" must match the one passed in updateData and
		// isModified, or the editor would load one property and save another.
		upgradeApplicationWorkstationField.setData(((SettingsBundle) data).getWorkstations(), "versionUpgradeOption");
		add(I18n.widgetI18n("ApplicationSettingsForm.ApplicationUpgradeLabel", "Application upgrade: "), upgradeApplicationWorkstationField, false);

		// Both SMS fields are built and loaded even when the SMS_SENDER module is off, because
		// updateData and isModified read them unconditionally; only adding them to the panel
		// depends on the module.
		smsSenderIdTextField = new MgTextField();
		smsSenderIdTextField.setText(data.getGlobalSettings().getSmsSenderId());

		smsSenderPasswordTextField = new MgTextField();
		smsSenderPasswordTextField.setText(data.getGlobalSettings().getSmsSenderPassword());

		// The module check uses GlobalSettings.getInstance() rather than the bundle's settings
		// being edited here.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.SMS_SENDER)) {
			add(I18n.widgetI18n("ApplicationSettingsForm.SmsSenderIdLabel", "Sms sender id:"), smsSenderIdTextField, false);
			add(I18n.widgetI18n("ApplicationSettingsForm.SmsSenderPasswordLabel", "Sms sender password:"), smsSenderPasswordTextField, false);
		}

		databaseBackupReminderDaysIntegerField = new MgIntegerField(
				data.getGlobalSettings().getDatabaseBackupReminderDays(), 2);
		add(I18n.widgetI18n("ApplicationSettingsForm.DatabaseReminderDays",
				"Remind if backup is not done for (days): "), databaseBackupReminderDaysIntegerField, false);

		availableLanguagesList = new JSelectListField();
		availableLanguagesList.setOptions(Arrays.asList(AdvantikModelConstants.AVAILABLE_LANGUAGES));

		// The selectable options come from AVAILABLE_LANGUAGES; the stored languages only decide
		// which of them start selected.
		availableLanguagesList.setSelectedOptions(data.getGlobalSettings().getLanguages());
		add(I18n.widgetI18n("ApplicationSettingsForm.AvailableLanguagesLabel", "Available languages: "), availableLanguagesList, true);

		defaultLanguageComboBox = new MgComboBox();
		defaultLanguageComboBox.setRenderer(new MgListCellRenderer<Language>());
		// The default-language box offers every available language, not just the ones ticked in
		// the list above.
		defaultLanguageComboBox.addItems(AdvantikModelConstants.AVAILABLE_LANGUAGES);
		defaultLanguageComboBox.setSelectedItem(data.getGlobalSettings().getDefaultLanguage());
		add(I18n.widgetI18n("ApplicationSettingsForm.DefaultLanguageLabel", "Default language: "), defaultLanguageComboBox, true);

		defaultReceptionTime = new JTimeChooser();
		defaultReceptionTime.setTime(data.getGlobalSettings().getDefaultGoodsReceptionTime());
		add(I18n.widgetI18n("ApplicationSettingsForm.DefaultGoodsReceptionTime", "Default goods reception time: "), defaultReceptionTime, true);

		defaultInvoiceTime = new JTimeChooser();
		defaultInvoiceTime.setTime(data.getGlobalSettings().getDefaultInvoiceTime());

		bankTransferReferenceGeneratorClassField = new MgComboBox();
		// The leading null entry lets the user pick no generator; updateData then stores null as
		// the generator class.
		bankTransferReferenceGeneratorClassField.addItem(null);
		bankTransferReferenceGeneratorClassField.addItems(BankTransferReferenceGeneratorFactory.getClassNames());
		bankTransferReferenceGeneratorClassField.setSelectedItem(data.getGlobalSettings().getBankTransferReferenceGeneratorClass());
		add(I18n.widgetI18n("ApplicationSettingsForm.BankTransferReferenceGeneratorClassLabel", "Bank transfer reference generator: "), bankTransferReferenceGeneratorClassField, true);

		businessTypeComponent = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity data) {
				return new BusinessTypeComponent();
			}
		};
		businessTypeComponent.setData(((SettingsBundle) data).getOrganizationUnitSettings(), "organizationUnitBusinessType");
		add(I18n.widgetI18n("ApplicationSettingsForm.BusinessType", "Business type: "), businessTypeComponent, true);

		advantikModulesList = new JSelectField();
		advantikModulesList.setVerticalLayout(true);
		advantikModulesList.setMultipleSelection(true);
		advantikModulesList.setOptions(AdvantikModule.valuesSortedByLocalizedName());
		Set<AdvantikModule> advantikModules = data.getGlobalSettings().getAdvantikModules();
		// When ABSOLUTE_READ is stored, SUPPLIER_PRICELISTS is shown selected too, e.g. a stored
		// {ABSOLUTE_READ} displays as {ABSOLUTE_READ, SUPPLIER_PRICELISTS}; updateData applies the
		// same rule on save.
		if (advantikModules.contains(AdvantikModule.ABSOLUTE_READ)) {
			advantikModules.add(AdvantikModule.SUPPLIER_PRICELISTS);
		}
		advantikModulesList.setSelectedOptions(advantikModules);
		add(I18n.widgetI18n("ApplicationSettingsForm.Modules", "Application modules: "), advantikModulesList, true);

		externalInvoicingPluginComponent = new SettingsItemComponent() {
			@Override
			protected GuiField createGuiField(Entity data) {
				return new ExternalInvoicingPluginComponent();
			}
		};
		// The three property names map by position to the nested component's parts: plugin combo
		// box, username field, password field.
		externalInvoicingPluginComponent.setData(((SettingsBundle) data).getOrganizationUnitSettings(), "externalInvoicingPluginClassName", "monetaUsername", "monetaPassword");
		add(I18n.widgetI18n("ApplicationSettingsForm.ExternalInvoicingPlugin", "External invoicing plugin:"),
				externalInvoicingPluginComponent, true);
	}

	/**
	 * Reads back from every widget that updateForm created, including those never added to the
	 * panel.
	 */
	@Override
	protected void updateData() {
		GlobalSettings globalSettings = data.getGlobalSettings();

		// Only hardcoded users may change the default party. The comparison runs before the setter
		// so it still sees the old party, and the warning is shown but does not stop the change.
		if (User.currentUser().isHardcoded()) {
			if (ObjectUtils.isDifferent(globalSettings.getDefaultParty(), partySelectorField.getParty())) {
				MgOptionPane.showMessageDialog(this, I18n.i18n("ServiceSettingsForm.DefaultPartyChangedMessage",
						"You have changed the default party, please make sure workstations are set to valid organization units!"));
			}
			globalSettings.setDefaultParty(partySelectorField.getParty());
		}
		globalSettings.setVatPayerType((VatPayerType) vatPayerType.getSelectedItem());
		// Chat is switched off on every save, whatever the form shows.
		globalSettings.setChatEnabled(false);

		globalSettings.setBlockDate(blockDateChooser.getDate());

		globalSettings.setSmsSenderId(smsSenderIdTextField.getText());
		globalSettings.setSmsSenderPassword(smsSenderPasswordTextField.getText());

		globalSettings.setDatabaseBackupReminderDays(databaseBackupReminderDaysIntegerField.getValue());

		globalSettings.setBlockSilentToDate(blockSilentToDateChooser.getDate());

		globalSettings.setPartiesRegisterValidToDate(partiesRegisterValidToDateChooser.getDate());

		globalSettings.setHidePartiesRegisterButtonAfterExpire(hidePartiesRegisterAfterExpireField.isSelected());

		CollectionUtils.updateCollection(availableLanguagesList.getSelectedOptions(), globalSettings.getLanguages());

		Set<AdvantikModule> selectedOptions = advantikModulesList.getSelectedOptions();
		// Same rule as in updateForm: choosing ABSOLUTE_READ implies SUPPLIER_PRICELISTS.
		if (selectedOptions.contains(AdvantikModule.ABSOLUTE_READ)) {
			selectedOptions.add(AdvantikModule.SUPPLIER_PRICELISTS);
		}
		// The stored module set is read here, before updateCollection is called with it below. So
		// updateNonFiscalInvoices runs only when FISCALISATION_CRO is newly selected: stored
		// without it and selected now triggers the update, while saving again with it already
		// stored skips it.
		if (selectedOptions.contains(AdvantikModule.FISCALISATION_CRO)
				&& !globalSettings.getAdvantikModules().contains(AdvantikModule.FISCALISATION_CRO)) {
			CroFiscalisationManager.updateNonFiscalInvoices();
		}
		CollectionUtils.updateCollection(selectedOptions, globalSettings.getAdvantikModules());

		globalSettings.setDefaultLanguage((Language) defaultLanguageComboBox.getSelectedItem());

		upgradeApplicationWorkstationField.updateData(((SettingsBundle) data).getWorkstations(), "versionUpgradeOption");

		globalSettings.setDefaultGoodsReceptionTime(defaultReceptionTime.getTime());
		globalSettings.setDefaultInvoiceTime(defaultInvoiceTime.getTime());

		// A null selection (the empty first entry) is stored as null.
		data.getGlobalSettings().setBankTransferReferenceGeneratorClass((String)
				bankTransferReferenceGeneratorClassField.getSelectedItem());

		businessTypeComponent.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), "organizationUnitBusinessType");
		externalInvoicingPluginComponent.updateData(((SettingsBundle) data).getOrganizationUnitSettings(), "externalInvoicingPluginClassName", "monetaUsername", "monetaPassword");

		// Every save flags all three setting groups as modified, regardless of which widgets
		// actually changed.
		data.setOrganizationUnitSettingsModified(true);
		data.setGlobalSettingsModified(true);
		data.setWorkstationsModified(true);
		data.setGlobalSettingsModified(true);
	}

	@Override
	public boolean isModified() {
		// Because && binds tighter than ||, the party comparison counts only for hardcoded users,
		// matching updateData. The block date passes through GlobalSettings.delayBlockDate before
		// it is compared. The multi-selection results are copied into HashSets so they are
		// compared as sets with the stored collections.
		return
				User.currentUser().isHardcoded() && ObjectUtils.isDifferent(partySelectorField.getParty(), data.getGlobalSettings().getDefaultParty())
						|| ObjectUtils.isDifferent(vatPayerType.getSelectedItem(), data.getGlobalSettings().getVatPayerType())
						|| ObjectUtils.isDifferent(GlobalSettings.delayBlockDate(blockDateChooser.getDate()), data.getGlobalSettings().getBlockDate())
						|| ObjectUtils.isDifferent(smsSenderIdTextField.getText(), data.getGlobalSettings().getSmsSenderId())
						|| ObjectUtils.isDifferent(smsSenderPasswordTextField.getText(), data.getGlobalSettings().getSmsSenderPassword())
						|| ObjectUtils.isDifferent(databaseBackupReminderDaysIntegerField.getValue(), data.getGlobalSettings().getDatabaseBackupReminderDays())
						|| ObjectUtils.isDifferent(blockSilentToDateChooser.getDate(), data.getGlobalSettings().getBlockSilentToDate())
						|| ObjectUtils.isDifferent(partiesRegisterValidToDateChooser.getDate(), data.getGlobalSettings().getPartiesRegisterValidToDate())
						|| ObjectUtils.isDifferent(hidePartiesRegisterAfterExpireField.isSelected(), data.getGlobalSettings().isHidePartiesRegisterAfterExpire())
						|| upgradeApplicationWorkstationField.isModified(((SettingsBundle) data).getWorkstations(), "versionUpgradeOption")
						|| ObjectUtils.isDifferent(new HashSet<>(availableLanguagesList.getSelectedOptions()), data.getGlobalSettings().getLanguages())
						|| ObjectUtils.isDifferent(new HashSet<>(advantikModulesList.getSelectedOptions()), data.getGlobalSettings().getAdvantikModules())
						|| ObjectUtils.isDifferent(defaultLanguageComboBox.getSelectedItem(), data.getGlobalSettings().getDefaultLanguage())
						|| businessTypeComponent.isModified(((SettingsBundle) data).getOrganizationUnitSettings(), "organizationUnitBusinessType")
						|| externalInvoicingPluginComponent.isModified(((SettingsBundle) data).getOrganizationUnitSettings(), "externalInvoicingPluginClassName", "monetaUsername", "monetaPassword")
						|| ObjectUtils.isDifferent(defaultReceptionTime.getTime(), data.getGlobalSettings().getDefaultGoodsReceptionTime())
						|| ObjectUtils.isDifferent(defaultInvoiceTime.getTime(), data.getGlobalSettings().getDefaultInvoiceTime())
						|| ObjectUtils.isDifferent(bankTransferReferenceGeneratorClassField.getSelectedItem(), data.getGlobalSettings().getBankTransferReferenceGeneratorClass());
	}

	/**
	 * Single-part editor for an organization unit's business type. Its components list holds one
	 * combo box, so PartialGuiFieldHelper treats the value as one part at position 0.
	 */
	private static class BusinessTypeComponent extends JPartialGuiFieldsPanel implements PartialGuiField {

		private List<? extends GuiField> components;

		public BusinessTypeComponent() {
			setLayout(new SpringLayout());
			MgComboBox businessTypeComboBox = new MgComboBox();
			businessTypeComboBox.setRenderer(new LocalizedListCellRenderer());
			businessTypeComboBox.addItems(OrganizationUnitBusinessType.values());
			add(businessTypeComboBox);
			// A 1x1 compact grid with zero padding lets the combo box fill the panel.
			SpringUtils.makeCompactGrid(this, 1, 1, 0, 0, 0, 0);

			// Forwards the combo box's changes as changes to part 0 of this composite field.
			businessTypeComboBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));

			components = Arrays.asList(businessTypeComboBox);
		}

		@Override
		public void setData(Object data) {
			// Delegates to PartialGuiFieldHelper with the part count. setPartialData and
			// getPartialData below address parts by the same index as the components list.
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
	 * Three-part editor: plugin class combo box, username and password. Its part order must match
	 * the property order passed by the enclosing form.
	 */
	private static class ExternalInvoicingPluginComponent extends JPartialGuiFieldsPanel implements PartialGuiField {

		private static final int PADDING = 6;
		private List<? extends GuiField> components;

		public ExternalInvoicingPluginComponent() {
			// The combo box goes in NORTH, labels in WEST and text fields in EAST, with PADDING
			// pixels between regions.
			setLayout(new BorderLayout(PADDING, PADDING));

			MgComboBox externalInvoicingPluginComboBox = new MgComboBox();
			externalInvoicingPluginComboBox.addItems(ExternalInvoicingPluginFactory.getAllAvailablePluginClassOptions());
			MgTextField usernameTextField = new MgTextField("", 10);
			MgTextField passwordTextField = new MgTextField("", 10);

			MgLabel usernameLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.EposPlugin.MonetaUsernameLabel.Text", "Username:"));
			MgLabel passwordLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.EposPlugin.MonetaPasswordLabel.Text", "Password:"));

			// Zero rows with one column stacks any number of rows vertically, with PADDING pixels
			// between them.
			JPanel labelsPanel = new JPanel(new GridLayout(0, 1, 0, PADDING));
			JPanel textFieldsPanel = new JPanel(new GridLayout(0, 1, 0, PADDING));

			labelsPanel.add(usernameLabel);
			labelsPanel.add(passwordLabel);
			textFieldsPanel.add(usernameTextField);
			textFieldsPanel.add(passwordTextField);

			add(externalInvoicingPluginComboBox, BorderLayout.NORTH);
			add(labelsPanel, BorderLayout.WEST);
			add(textFieldsPanel, BorderLayout.EAST);

			// Credential fields are shown only for the EposPlugin
			externalInvoicingPluginComboBox.addStateChangedListener(new GuiFieldListener() {
				@Override
				public void stateChanged(GuiField guiField) {
					String selectedPlugin = (String) guiField.getData();
					// The comparison ignores case, so "eposplugin" also shows the fields, and a
					// null selection hides them. Until the first state change, both panels keep
					// Swing's default visible state.
					boolean visible = selectedPlugin != null && selectedPlugin.equalsIgnoreCase("EposPlugin");
					labelsPanel.setVisible(visible);
					textFieldsPanel.setVisible(visible);
				}
			});

			// The list order fixes the part index: 0 is the plugin class, 1 the username, 2 the
			// password.
			components = Arrays.asList(externalInvoicingPluginComboBox, usernameTextField, passwordTextField);

			// Each part's changes are forwarded with its index, so the composite field reports
			// which part changed.
			for (int i = 0; i < components.size(); i++) {
				components.get(i).addStateChangedListener(new ForwardingPartialGuiFieldListener(this, i));
			}
		}

		@Override
		public void setData(Object data) {
			// The part count (3) tells PartialGuiFieldHelper how many positions to fill through
			// setPartialData.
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
			// Collects the three parts through getPartialData, in list order.
			return PartialGuiFieldHelper.getData(this, components.size());
		}
	}

}
