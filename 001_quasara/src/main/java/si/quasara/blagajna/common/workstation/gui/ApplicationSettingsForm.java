/*
 * Edits application-wide settings in one Swing form: global flags, dates, languages and module
 * selections held in the bundle's GlobalSettings, plus organization-unit and workstation values
 * edited through SettingsItemComponent rows. updateForm builds every widget from the current
 * bundle, isModified compares each widget with its stored value, and updateData writes the widgets
 * back and then marks the global, organization-unit and workstation parts of the bundle as
 * modified. Each integration row is a nested panel that keeps its fields in a position-indexed
 * components list, and the property names bound to that row are given in the same order. Several
 * rows open modal pairing dialogs that fill disabled text fields from a remote selection.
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
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.apache.log4j.Logger;

import si.quasara.advantik.cloud.client.ecr.dto.v1.OrgUnitDerivedVenue;
import si.quasara.advantik.cloud.client.ecr.dto.v1.WoltVenue;
import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.AdvantikModuleGroup;
import si.quasara.blagajna.cloud.client.QuasaraClientServiceException;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
import si.quasara.blagajna.common.cashregister.slorder.SlorderInitialSync;
import si.quasara.blagajna.common.cashregister.slorder.SlorderServiceException;
import si.quasara.blagajna.common.cashregister.slorder.gui.SlorderPairingForm;
import si.quasara.blagajna.common.cashregister.wolt.gui.WoltPairingForm;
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
import si.quasara.blagajna.inventory.service.InventoryRevisionService;
import si.quasara.blagajna.inventory.service.InventoryRevisionServiceException;
import si.quasara.blagajna.inventory.service.gui.InventoryRevisionServicePairingForm;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.user.data.User;
import si.quasara.cloud.inventory.revision.ecr.v1.PairingToken;
import si.quasara.common.UserException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.Entity;
import si.quasara.common.data.Language;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.date.JTimeChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.renderer.LocalizedListCellRenderer;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.gui.widget.MgPanel;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.SpringUtils;
import si.quasara.slorder.ecr.v1.InitializationResponse;
import si.quasara.ssl.BadPasswordException;
import si.quasara.ssl.SigningException;
import si.quasara.ssl.SslKey;

/**
 * A settings page built on SettingsPanel, which supplies the data bundle and the add(label,
 * component, flag) call that lays out each row. Every widget field below is assigned in updateForm
 * and read in updateData and isModified, so those two methods need updateForm to have run first or
 * they meet null fields. The property-name lists passed to each SettingsItemComponent are repeated
 * verbatim in all three methods and have to be kept in step when a field is added or removed.
 */
public class ApplicationSettingsForm extends SettingsPanel {

    /**
     * Public and shared with the nested panels, which log pairing failures and certificate read
     * errors through it before raising a UserException or showing an error label.
     */
    public final static Logger LOG = Logger.getLogger(ApplicationSettingsForm.class);

    /**
     * Editable only for first-level hardcoded users (see updateForm); updateData writes its party
     * back only when the current user is hardcoded, and isModified compares it under the same
     * condition.
     */
    private JPartyField partySelectorField;
    private MgComboBox vatPayerType;
    /**
     * blockDateChooser is shown only to users who may remove the block dialog, but it is created
     * for everyone, so updateData and isModified can read it whether or not it was added to the
     * form.
     */
    private JDateChooser blockDateChooser, 
                         blockSilentToDateChooser,
                         partiesRegisterValidToDateChooser;
    private MgCheckBox hidePartiesRegisterAfterExpireField;
    private MgCheckBox showAdvantikNewFeaturesField;
    private MgCheckBox showMemoryAndDatabaseConnectionsField;
    private MgCheckBox enableCustomerSupplierConnections;
    private JSelectListField availableLanguagesList;
    private MgComboBox defaultLanguageComboBox;
    private JTimeChooser defaultInvoiceTime;
    /**
     * Holds one multi-select list per AdvantikModuleGroup, in the order of
     * AdvantikModuleGroup.values(); getSelectedModules joins their selections into one set.
     */
    private List<JSelectField> modulesLists = new ArrayList<>();
    /**
     * Each SettingsItemComponent below is bound to named properties of the organization-unit
     * settings (or, for the upgrade field, of the workstations) and builds its editor through an
     * anonymous createGuiField override in updateForm.
     */
    private SettingsItemComponent localeComponent;
    private SettingsItemComponent businessTypeComponent;
    private SettingsItemComponent externalInvoicingPluginComponent;
    private SettingsItemComponent upgradeApplicationWorkstationField;
    /**
     * Both SMS fields are created in every case but are added to the form only when the SMS sender
     * module is enabled; updateData still writes their text back either way.
     */
    private MgTextField smsSenderIdTextField, smsSenderPasswordTextField;
    private MgIntegerField databaseBackupReminderDaysIntegerField;
    private SettingsItemComponent valuComponent;
    private SettingsItemComponent mbillsComponent;
    private SettingsItemComponent bankartComponent;
    private SettingsItemComponent sixComponent;
    private SettingsItemComponent adyenComponent;
    private SettingsItemComponent opalERPComponent;
    private SettingsItemComponent bentralComponent;
    private SettingsItemComponent bizBoxComponent;
    private SettingsItemComponent talvaVioComponent;
    private SettingsItemComponent woltComponent;
    private SettingsItemComponent slorderComponent;
    private SettingsItemComponent inventoryRevisionServiceComponent;
    /**
     * One array per service is shared by setData, updateData and isModified, so the three calls
     * cannot drift apart. Entry positions pair with the field positions in the matching component:
     * for BizBoxComponent, 0 is the in-use checkbox, 1 the username, 2 the password, 3 document
     * sending and 4 document receiving.
     */
    private final static String[] BIZBOX_PROPERTY_NAMES = new String[] {"bizBoxServiceInUse", "bizBoxUsername", "bizBoxPassword", "bizBoxDocumentsSendingInUse", "bizBoxDocumentsReceivingInUse"};
    /**
     * Order must match TalvaVioComponent, which has the same five-field layout as bizBox.
     */
    private final static String[] TALVAVIO_PROPERTY_NAMES = new String[] {"talvaVioServiceInUse", "talvaVioServiceUsername", "talvaVioServicePassword", "talvaVioDocumentsSendingInUse", "talvaVioDocumentsReceivingInUse"};

    /**
     * Passes the localized page title to SettingsPanel; widgets are not built here but in
     * updateForm.
     */
    public ApplicationSettingsForm() {
        super(I18n.i18n("ApplicationSettingsForm.Title", "Application settings"));
    }

    /**
     * Builds every widget from the current bundle and adds the visible rows in display order. Each
     * integration row gets an anonymous SettingsItemComponent whose createGuiField returns the
     * matching nested panel; its setData call then binds that row to property names listed in the
     * same order as the panel's fields.
     */
    @Override
    protected void updateForm() {
        partySelectorField = new JPartyField();
        partySelectorField.setData(data.getGlobalSettings().getDefaultParty(false));
        add(I18n.widgetI18n("ApplicationSettingsForm.DefaultParty", "Default party: "), partySelectorField, true);
        // Even users who can see the party selector can only change it when isHardcodedFirstLevel
        // is true.
        partySelectorField.setEnabled(User.currentUser().isHardcodedFirstLevel());
        vatPayerType = new MgComboBox();
        // MgListCellRenderer draws each VatPayerType; the combo box starts on the stored payer
        // type, and updateData casts its selection back to VatPayerType.
        vatPayerType.setRenderer(new MgListCellRenderer<>());
        vatPayerType.addItems(VatPayerType.values());
        vatPayerType.setSelectedItem(data.getGlobalSettings().getVatPayerType());
        blockDateChooser = new JDateChooser();
        blockDateChooser.setDate(data.getGlobalSettings().getBlockDate());
        // Only this permission decides whether the block date row appears; the chooser itself
        // already holds the stored date either way.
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
        showAdvantikNewFeaturesField = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.ShowAdvantikNewFeatures", "Show Advantik new features"));
        showAdvantikNewFeaturesField.setData(data.getGlobalSettings().isShowAdvantik40Features());
        // The createGuiField override ignores its entity argument and returns a new
        // ApplicationUpgradeWorkstationEditor, and the row is bound to each workstation's
        // versionUpgradeOption rather than to organization-unit settings.
        upgradeApplicationWorkstationField = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new ApplicationUpgradeWorkstationEditor();
            }
        };
        upgradeApplicationWorkstationField.setData(data.getWorkstations(), "versionUpgradeOption");
        add(I18n.widgetI18n("ApplicationSettingsForm.ApplicationUpgradeLabel", "Application upgrade: "), upgradeApplicationWorkstationField, true);
        showMemoryAndDatabaseConnectionsField = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.ShowMemoryAndDatabaseConnectionsLabel", "Show memory and database connections"));
        showMemoryAndDatabaseConnectionsField.setData(data.getGlobalSettings().isShowMemoryAndDatabaseConnections());
        add(I18n.widgetI18n("ApplicationSettingsForm.MemoryAndDatabaseConnectionsLabel", "Memory and database connections:"), showMemoryAndDatabaseConnectionsField, true);
        enableCustomerSupplierConnections = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.EnableCustomerSupplierConnectionsLabel", "Enable customer/supplier connections"));
        enableCustomerSupplierConnections.setData(data.getGlobalSettings().isEnableCustomerSupplierConnections());
        add(I18n.widgetI18n("ApplicationSettingsForm.EnableCustomerSupplierConnectionsLabel", "Enable customer/supplier connections:"), enableCustomerSupplierConnections, true);
        smsSenderIdTextField = new MgTextField();
        smsSenderIdTextField.setText(data.getGlobalSettings().getSmsSenderId());
        smsSenderPasswordTextField = new MgTextField();
        smsSenderPasswordTextField.setText(data.getGlobalSettings().getSmsSenderPassword());
        // The module check reads the GlobalSettings singleton, not data.getGlobalSettings(), so it
        // reflects the modules already in force rather than the selections being edited in the
        // module lists further down.
        if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.SMS_SENDER)) {
            add(I18n.widgetI18n("ApplicationSettingsForm.SmsSenderIdLabel", "Sms sender id:"), smsSenderIdTextField, false);
            add(I18n.widgetI18n("ApplicationSettingsForm.SmsSenderPasswordLabel", "Sms sender password:"), smsSenderPasswordTextField, false);
        }
        // Lays the reminder-day field, a 10-pixel gap and a hint out in one horizontal row; the
        // hint states that zero turns reminders off.
        JPanel backupReminderPanel = new JPanel();
        backupReminderPanel.setLayout(new BoxLayout(backupReminderPanel, BoxLayout.LINE_AXIS));
        JLabel label = new JLabel(I18n.i18n("ApplicationSettingsForm.DatabaseReminderDaysComment.Text", "zero (0) means no reminders"));
        databaseBackupReminderDaysIntegerField = new MgIntegerField(data.getGlobalSettings().getDatabaseBackupReminderDays(), 2);
        backupReminderPanel.add(databaseBackupReminderDaysIntegerField);
        backupReminderPanel.add(Box.createRigidArea(new Dimension(10,0)));
        backupReminderPanel.add(label);
        add(I18n.widgetI18n("ApplicationSettingsForm.DatabaseReminderDays", "Remind if backup is not done for (days): "), backupReminderPanel, false);
        availableLanguagesList = new JSelectListField();
        // Offers every language in AVAILABLE_LANGUAGES and preselects the stored ones; the same
        // constant feeds the default language combo box below.
        availableLanguagesList.setOptions(Arrays.asList(AdvantikModelConstants.AVAILABLE_LANGUAGES));
        availableLanguagesList.setSelectedOptions(data.getGlobalSettings().getLanguages());
        add(I18n.widgetI18n("ApplicationSettingsForm.AvailableLanguagesLabel", "Available languages for selling product names: "), availableLanguagesList, true);
        defaultLanguageComboBox = new MgComboBox();
        defaultLanguageComboBox.setRenderer(new MgListCellRenderer<>());
        defaultLanguageComboBox.addItems(AdvantikModelConstants.AVAILABLE_LANGUAGES);
        defaultLanguageComboBox.setSelectedItem(data.getGlobalSettings().getDefaultLanguage());
        add(I18n.widgetI18n("ApplicationSettingsForm.DefaultLanguageLabel", "Default language: "), defaultLanguageComboBox, true);
        // The login-screen language is edited per organization unit through LocaleComponent and
        // bound to the locale property.
        localeComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new LocaleComponent();
            }
        };
        localeComponent.setData(data.getOrganizationUnitSettings(), "locale");
        add(I18n.widgetI18n("ApplicationSettingsForm.DefaultLocaleLabel", "Language of login screen: "), localeComponent, true);
        // The invoice-time chooser is preset from the stored value; updateData writes its time
        // back and isModified compares it last in its chain.
        defaultInvoiceTime = new JTimeChooser();
        defaultInvoiceTime.setTime(data.getGlobalSettings().getDefaultInvoiceTime());
        businessTypeComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new BusinessTypeComponent();
            }
        };
        // Business type is stored per organization unit, so it goes through a
        // SettingsItemComponent bound to organizationUnitBusinessType.
        businessTypeComponent.setData(data.getOrganizationUnitSettings(), "organizationUnitBusinessType");
        add(I18n.widgetI18n("ApplicationSettingsForm.BusinessType", "Business type: "), businessTypeComponent, true);
        // Adds one module row per group; each row is handed the full stored module set, not only
        // that group's modules.
        Set<AdvantikModule> advantikModules = data.getGlobalSettings().getAdvantikModules();
        for (AdvantikModuleGroup advantikModuleGroup : AdvantikModuleGroup.values()) {
            addModulesList(advantikModuleGroup, advantikModules);
        }
        valuComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new ValuComponent();
            }
        };
        // Property order pairs with ValuComponent's components list: monetaInUse goes to the
        // in-use checkbox, valuCert.certFile to the file field and valuCert.password to the
        // password field.
        valuComponent.setData(data.getOrganizationUnitSettings(), "monetaInUse", "valuCert.certFile", "valuCert.password");
        add(I18n.widgetI18n("ApplicationSettingsForm.LongNoteMonetaInUseLabel", "Valú: "), valuComponent, true);

        mbillsComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new MbillsComponent();
            }
        };
        // Order pairs with MbillsComponent's field positions: 0 in-use checkbox, 1 API key, 2
        // secret key, 3 quick-payments checkbox, which is the second checkbox that can show the
        // key fields.
        mbillsComponent.setData(data.getOrganizationUnitSettings(), "mbillsInUse", "mbillsApiKey", "mbillsSecretKey", "mbillsQuickPaymentsInUse");
        add(I18n.widgetI18n("ApplicationSettingsForm.LongNoteMbillsInUseLabel", "mBills: "), mbillsComponent, true);

        bankartComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new BankartComponent();
            }
        };
        // integratedWithBankart pairs with the in-use checkbox at position 0, and bankartPrintSlip
        // with the slip checkbox at position 1.
        bankartComponent.setData(data.getOrganizationUnitSettings(), "integratedWithBankart", "bankartPrintSlip");
        add(I18n.widgetI18n("ApplicationSettingsForm.LongNoteBankartIntegrationLabel", "Bankart: "), bankartComponent, true);

        sixComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new SixComponent();
            }
        };
        // A single property bound to SixComponent's only checkbox.
        sixComponent.setData(data.getOrganizationUnitSettings(), "integratedWithSix");
        add(I18n.widgetI18n("ApplicationSettingsForm.LongNoteSixIntegrationLabel", "Six: "), sixComponent, true);

        adyenComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new AdyenComponent();
            }
        };
        // Order pairs with AdyenComponent: in-use checkbox, merchant ID text, store ID text, then
        // the slip checkbox bound to printSlip.
        adyenComponent.setData(data.getOrganizationUnitSettings(), "integratedWithAdyen", "adyenMerchantId", "adyenStoreId", "printSlip");
        add(I18n.widgetI18n("ApplicationSettingsForm.AdyenIntegrationLabel", "Adyen: "), adyenComponent, true);

        opalERPComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new OpalERPComponent();
            }
        };
        // The first three names fill the in-use checkbox, username and password built by
        // UsernamePasswordComponent; the hostname is the field OpalERPComponent appends after
        // them.
        opalERPComponent.setData(data.getOrganizationUnitSettings(), "opalERPServiceInUse", "opalERPServiceUsername", "opalERPServicePassword", "opalERPServiceHostname");
        add(I18n.widgetI18n("ApplicationSettingsForm.OpalERPServiceInUseLabel", "OpalERP service: "), opalERPComponent, true);

        bentralComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new BentralComponent();
            }
        };
        // Order pairs with BentralComponent: in-use checkbox, hostname field, then API key field.
        bentralComponent.setData(data.getOrganizationUnitSettings(), "bentralServiceInUse", "bentralApiHostname", "bentralApiKey");
        add(I18n.widgetI18n("ApplicationSettingsForm.BentralServiceInUseLabel", "Bentral service: "), bentralComponent, true);

        bizBoxComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new BizBoxComponent();
            }
        };
        bizBoxComponent.setData(data.getOrganizationUnitSettings(), BIZBOX_PROPERTY_NAMES);
        add(I18n.widgetI18n("ApplicationSettingsForm.BizBoxServiceInUseLabel", "bizBox service: "), bizBoxComponent, true);

        talvaVioComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new TalvaVioComponent();
            }
        };
        talvaVioComponent.setData(data.getOrganizationUnitSettings(), TALVAVIO_PROPERTY_NAMES);
        add(I18n.widgetI18n("ApplicationSettingsForm.TalvaVioServiceInUseLabel", "TalvaVio service: "), talvaVioComponent, true);

        woltComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new WoltComponent();
            }
        };
        // Six names for six positions in WoltComponent: in-use checkbox, order API key, venue ID,
        // then three option checkboxes in the order they are appended.
        woltComponent.setData(data.getOrganizationUnitSettings(), "woltIntegrated", "woltOrderApiKey", "woltVenueId", "addWoltPayment", "showWoltDeliveryLocation", "issueInvoiceWhenWoltOrderReceived");
        add(I18n.widgetI18n("ApplicationSettingsForm.WoltIntegrationLabel", "Wolt: "), woltComponent, true);

        // Unlike the simpler rows, this factory casts the entity to OrganizationUnitSettings and
        // passes it in, so the pairing sync can send that unit's settings.
        slorderComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new SlorderComponent((OrganizationUnitSettings) entity);
            }
        };
        // Order pairs with SlorderComponent: in-use checkbox, venue ID returned by the sync, HMAC
        // key, then the venue ID chosen in the pairing dialog.
        slorderComponent.setData(data.getOrganizationUnitSettings(), "slorderIntegrated", "slorderVenueId", "slorderHmacKey", "clientServiceSlorderVenueId");
        add(I18n.widgetI18n("ApplicationSettingsForm.SlorderIntegrationLabel", "Slorder: "), slorderComponent, true);

        // Also receives its entity cast to OrganizationUnitSettings, keeping the construction
        // pattern used for SlorderComponent.
        inventoryRevisionServiceComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new InventoryRevisionServiceComponent((OrganizationUnitSettings) entity);
            }
        };
        // Order pairs with InventoryRevisionServiceComponent: in-use checkbox, client ID,
        // revision-service unit ID, then HMAC key.
        inventoryRevisionServiceComponent.setData(data.getOrganizationUnitSettings(), "inventoryRevisionServiceIntegrated",
                "inventoryRevisionServiceMgClientId", "inventoryRevisionServiceVenueId", "inventoryRevisionServiceHmacKey");
        add(I18n.widgetI18n("ApplicationSettingsForm.InventoryRevisionServiceLabel", "Inventory revision service:"), inventoryRevisionServiceComponent, true);

        externalInvoicingPluginComponent = new SettingsItemComponent() {
            @Override
            protected GuiField createGuiField(Entity entity) {
                return new ExternalInvoicingPluginComponent();
            }
        };
        // A single property holding the plugin class name chosen in
        // ExternalInvoicingPluginComponent's combo box.
        externalInvoicingPluginComponent.setData(data.getOrganizationUnitSettings(), "externalInvoicingPluginClassName");
        add(I18n.widgetI18n("ApplicationSettingsForm.ExternalInvoicingPlugin", "External invoicing plugin:"), externalInvoicingPluginComponent, true);
    }

    /**
     * Adds one labelled, vertical, multi-select list for a module group and keeps it in
     * modulesLists so getSelectedModules can read it later.
     */
    private void addModulesList(AdvantikModuleGroup group, Set<AdvantikModule> advantikModules) {
        // Options are the group's modules sorted by their localized names, so the order on screen
        // follows the user's language.
        List<AdvantikModule> modulesInGroup = AdvantikModule.valuesSortedByLocalizedName(group);
        JSelectField modulesList = new JSelectField();
        modulesList.setVerticalLayout(true);
        modulesList.setMultipleSelection(true);
        modulesList.setOptions(modulesInGroup);
        // Receives the whole stored module set; only modules that are also options of this list
        // can show as selected.
        modulesList.setSelectedOptions(advantikModules);
        add(group.toLocalizedString() + ":", modulesList, true);
        modulesLists.add(modulesList);
    }

    /**
     * Joins the selections of every group list into one HashSet. For example, with X ticked in the
     * first group and Y and Z in the second, the result is {X, Y, Z}; a module picked in two lists
     * appears once.
     */
    private Set<AdvantikModule> getSelectedModules() {
        Set<AdvantikModule> selectedOptions = new HashSet<AdvantikModule>();
        for (JSelectField modulesList : modulesLists) {
            selectedOptions.addAll(modulesList.getSelectedOptions());
        }
        return selectedOptions;
    }

    /**
     * Copies every widget value back into the bundle, then marks its global, organization-unit and
     * workstation parts as modified regardless of what changed. SettingsItemComponent rows write
     * back through updateData with the same property names used to load them in updateForm.
     */
    @Override
    protected void updateData() {
        GlobalSettings globalSettings = data.getGlobalSettings();
        // The party is written only for hardcoded users. When it differs from the stored party, a
        // message dialog asks the user to check the workstations' organization units before the
        // new party is saved.
        if (User.currentUser().isHardcoded()) {   
            if (ObjectUtils.isDifferent(globalSettings.getDefaultParty(), partySelectorField.getParty())) {
                MgOptionPane.showMessageDialog(this, I18n.i18n("ServiceSettingsForm.DefaultPartyChangedMessage", "You have changed the default party, please make sure workstations are set to valid organization units!"));
            }
            globalSettings.setDefaultParty(partySelectorField.getParty());
        }
        globalSettings.setVatPayerType((VatPayerType) vatPayerType.getSelectedItem());
        // Chat is set to false on every save, whatever value was stored before.
        globalSettings.setChatEnabled(false);
        globalSettings.setBlockDate(blockDateChooser.getDate());
        globalSettings.setSmsSenderId(smsSenderIdTextField.getText());
        globalSettings.setSmsSenderPassword(smsSenderPasswordTextField.getText());
        // The reminder-day value is written as MgIntegerField returns it; the form's hint treats
        // zero as no reminders.
        globalSettings.setDatabaseBackupReminderDays(databaseBackupReminderDaysIntegerField.getValue());
        globalSettings.setBlockSilentToDate(blockSilentToDateChooser.getDate());
        globalSettings.setPartiesRegisterValidToDate(partiesRegisterValidToDateChooser.getDate());
        globalSettings.setHidePartiesRegisterButtonAfterExpire(hidePartiesRegisterAfterExpireField.isSelected());
        globalSettings.setShowAdvantik40Features(showAdvantikNewFeaturesField.isSelected());
        globalSettings.setShowMemoryAndDatabaseConnections(showMemoryAndDatabaseConnectionsField.isSelected());
        globalSettings.setEnableCustomerSupplierConnections(enableCustomerSupplierConnections.isSelected());
        globalSettings.setEnableCustomerSupplierConnections(enableCustomerSupplierConnections.isSelected());
        // The selection and the stored collection are passed to CollectionUtils.updateCollection,
        // so the stored language collection is handed over as it is rather than replaced through a
        // setter; the modules below follow the same pattern.
        CollectionUtils.updateCollection(availableLanguagesList.getSelectedOptions(), globalSettings.getLanguages());
        Set<AdvantikModule> selectedOptions = getSelectedModules();
        CollectionUtils.updateCollection(selectedOptions, globalSettings.getAdvantikModules());
        globalSettings.setDefaultLanguage((Language) defaultLanguageComboBox.getSelectedItem());
        // Each SettingsItemComponent writes its editor's values back to the bound entities under
        // the same property names it was loaded with.
        localeComponent.updateData(data.getOrganizationUnitSettings(), "locale");
        upgradeApplicationWorkstationField.updateData(data.getWorkstations(), "versionUpgradeOption");
        globalSettings.setDefaultInvoiceTime(defaultInvoiceTime.getTime());
        businessTypeComponent.updateData(data.getOrganizationUnitSettings(), "organizationUnitBusinessType");
        externalInvoicingPluginComponent.updateData(data.getOrganizationUnitSettings(), "externalInvoicingPluginClassName");
        valuComponent.updateData(data.getOrganizationUnitSettings(), "monetaInUse", "valuCert.certFile", "valuCert.password");
        mbillsComponent.updateData(data.getOrganizationUnitSettings(), "mbillsInUse", "mbillsApiKey", "mbillsSecretKey", "mbillsQuickPaymentsInUse");
        bankartComponent.updateData(data.getOrganizationUnitSettings(), "integratedWithBankart", "bankartPrintSlip");
        sixComponent.updateData(data.getOrganizationUnitSettings(), "integratedWithSix");
        adyenComponent.updateData(data.getOrganizationUnitSettings(), "integratedWithAdyen", "adyenMerchantId", "adyenStoreId", "printSlip");
        opalERPComponent.updateData(data.getOrganizationUnitSettings(), "opalERPServiceInUse", "opalERPServiceUsername", "opalERPServicePassword", "opalERPServiceHostname");
        bentralComponent.updateData(data.getOrganizationUnitSettings(), "bentralServiceInUse", "bentralApiHostname", "bentralApiKey");
        bizBoxComponent.updateData(data.getOrganizationUnitSettings(), BIZBOX_PROPERTY_NAMES);
        talvaVioComponent.updateData(data.getOrganizationUnitSettings(), TALVAVIO_PROPERTY_NAMES);
        woltComponent.updateData(data.getOrganizationUnitSettings(), "woltIntegrated", "woltOrderApiKey", "woltVenueId", "addWoltPayment", "showWoltDeliveryLocation", "issueInvoiceWhenWoltOrderReceived");
        slorderComponent.updateData(data.getOrganizationUnitSettings(), "slorderIntegrated", "slorderVenueId", "slorderHmacKey", "clientServiceSlorderVenueId");
        inventoryRevisionServiceComponent.updateData(data.getOrganizationUnitSettings(),
                "inventoryRevisionServiceIntegrated", "inventoryRevisionServiceMgClientId", "inventoryRevisionServiceVenueId", "inventoryRevisionServiceHmacKey");
         
        // Set unconditionally, so a save marks all three parts of the bundle as modified even when
        // no widget changed.
        data.setOrganizationUnitSettingsModified(true);
        data.setGlobalSettingsModified(true);
        data.setWorkstationsModified(true);
        data.setGlobalSettingsModified(true);
        
        // Runs after every integration flag has been written, so PaymentPluginsHelper checks each
        // organization unit against the values just saved rather than the old ones.
        for (OrganizationUnitSettings organizationUnitSettings : data.getOrganizationUnitSettings()) {
            PaymentPluginsHelper.checkMoreThenOnePosIntegrationEnabled(organizationUnitSettings);
        }
    }

    /**
     * Reports whether any widget differs from the bundle, using a short-circuit OR chain that
     * stops at the first difference. The default party counts only for hardcoded users, and the
     * block date is passed through GlobalSettings.delayBlockDate before it is compared. Language
     * and module selections are wrapped in a HashSet so two sets are compared rather than an
     * ordered list against a set. Each SettingsItemComponent compares its editor against the bound
     * entities under the same property names.
     */
    @Override
    public boolean isModified() {
        return (User.currentUser().isHardcoded() && ObjectUtils.isDifferent(partySelectorField.getParty(), data.getGlobalSettings().getDefaultParty()))
                || ObjectUtils.isDifferent(vatPayerType.getSelectedItem(), data.getGlobalSettings().getVatPayerType()) 
                || ObjectUtils.isDifferent(GlobalSettings.delayBlockDate(blockDateChooser.getDate()), data.getGlobalSettings().getBlockDate())
                || ObjectUtils.isDifferent(smsSenderIdTextField.getText(), data.getGlobalSettings().getSmsSenderId()) 
                || ObjectUtils.isDifferent(smsSenderPasswordTextField.getText(), data.getGlobalSettings().getSmsSenderPassword())
                || ObjectUtils.isDifferent(databaseBackupReminderDaysIntegerField.getValue(), data.getGlobalSettings().getDatabaseBackupReminderDays()) 
                || ObjectUtils.isDifferent(blockSilentToDateChooser.getDate(), data.getGlobalSettings().getBlockSilentToDate())
                || ObjectUtils.isDifferent(partiesRegisterValidToDateChooser.getDate(), data.getGlobalSettings().getPartiesRegisterValidToDate())
                || ObjectUtils.isDifferent(hidePartiesRegisterAfterExpireField.isSelected(), data.getGlobalSettings().isHidePartiesRegisterAfterExpire())
                || ObjectUtils.isDifferent(showAdvantikNewFeaturesField.isSelected(), data.getGlobalSettings().isShowAdvantik40Features())
                || upgradeApplicationWorkstationField.isModified(data.getWorkstations(), "versionUpgradeOption")
                || ObjectUtils.isDifferent(showMemoryAndDatabaseConnectionsField.isSelected(), data.getGlobalSettings().isShowMemoryAndDatabaseConnections())
                || ObjectUtils.isDifferent(enableCustomerSupplierConnections.isSelected(), data.getGlobalSettings().isEnableCustomerSupplierConnections())
                || ObjectUtils.isDifferent(new HashSet(availableLanguagesList.getSelectedOptions()), data.getGlobalSettings().getLanguages())
                || ObjectUtils.isDifferent(new HashSet(getSelectedModules()), data.getGlobalSettings().getAdvantikModules())
                || ObjectUtils.isDifferent(defaultLanguageComboBox.getSelectedItem(), data.getGlobalSettings().getDefaultLanguage())
                || businessTypeComponent.isModified(data.getOrganizationUnitSettings(), "organizationUnitBusinessType")
                || localeComponent.isModified(data.getOrganizationUnitSettings(), "locale")
                || externalInvoicingPluginComponent.isModified(data.getOrganizationUnitSettings(), "externalInvoicingPluginClassName")
                || valuComponent.isModified(data.getOrganizationUnitSettings(), "monetaInUse", "valuCert.certFile", "valuCert.password")
                || mbillsComponent.isModified(data.getOrganizationUnitSettings(), "mbillsInUse", "mbillsApiKey", "mbillsSecretKey", "mbillsQuickPaymentsInUse")
                || bankartComponent.isModified(data.getOrganizationUnitSettings(), "integratedWithBankart", "bankartPrintSlip")
                || sixComponent.isModified(data.getOrganizationUnitSettings(), "integratedWithSix")
                || adyenComponent.isModified(data.getOrganizationUnitSettings(), "integratedWithAdyen", "adyenMerchantId", "adyenStoreId", "printSlip")
                || opalERPComponent.isModified(data.getOrganizationUnitSettings(), "opalERPServiceInUse", "opalERPServiceUsername", "opalERPServicePassword", "opalERPServiceHostname")
                || bentralComponent.isModified(data.getOrganizationUnitSettings(), "bentralServiceInUse", "bentralApiHostname", "bentralApiKey")
                || bizBoxComponent.isModified(data.getOrganizationUnitSettings(), BIZBOX_PROPERTY_NAMES)
                || talvaVioComponent.isModified(data.getOrganizationUnitSettings(), TALVAVIO_PROPERTY_NAMES)
                || woltComponent.isModified(data.getOrganizationUnitSettings(), "woltIntegrated", "woltOrderApiKey", "woltVenueId", "addWoltPayment", "showWoltDeliveryLocation", "issueInvoiceWhenWoltOrderReceived")
                || slorderComponent.isModified(data.getOrganizationUnitSettings(), "slorderIntegrated", "slorderVenueId", "slorderHmacKey", "clientServiceSlorderVenueId")
                || inventoryRevisionServiceComponent.isModified(data.getOrganizationUnitSettings(),
                        "inventoryRevisionServiceIntegrated", "inventoryRevisionServiceMgClientId", "inventoryRevisionServiceVenueId", "inventoryRevisionServiceHmacKey")
                || ObjectUtils.isDifferent(defaultInvoiceTime.getTime(), data.getGlobalSettings().getDefaultInvoiceTime());
    }

    /**
     * One-field partial panel for the business type: a combo box over every
     * OrganizationUnitBusinessType value, drawn with LocalizedListCellRenderer, sits at position 0
     * of components.
     */
    private static class BusinessTypeComponent extends JPartialGuiFieldsPanel implements PartialGuiField {

        private List<? extends GuiField> components;

        public BusinessTypeComponent() {
            // SpringLayout with a one-by-one compact grid and zero padding makes the combo box
            // fill the panel.
            this.setLayout(new SpringLayout());
            MgComboBox businessTypeComboBox = new MgComboBox();
            businessTypeComboBox.setRenderer(new LocalizedListCellRenderer());
            businessTypeComboBox.addItems(OrganizationUnitBusinessType.values());
            this.add(businessTypeComboBox);
            SpringUtils.makeCompactGrid(this, 1, 1, 0, 0, 0, 0);
            // The forwarding listener is registered with index 0, the combo box's position in
            // components, so a change is reported as a change to part 0.
            businessTypeComboBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
            this.components = Arrays.asList(businessTypeComboBox);
        }

        @Override
        public void setData(Object data) {
            // The count given to PartialGuiFieldHelper is components.size(), which keeps it equal
            // to the number of positions that setPartialData and getPartialData can index.
            PartialGuiFieldHelper.setData(this, data, components.size());
        }

        @Override
        public void setPartialData(Object data, int position) {
            // Writes the part straight into the field at that position; an index outside
            // components throws.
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
     * One-field partial panel for the login-screen locale, laid out the same way as
     * BusinessTypeComponent, with the combo box at position 0.
     */
    private static class LocaleComponent extends JPartialGuiFieldsPanel implements PartialGuiField {

        private List<? extends GuiField> components;

        public LocaleComponent() {
            this.setLayout(new SpringLayout());
            MgComboBox locale = new MgComboBox();
            locale.addItems(AdvantikModelConstants.AVAILABLE_LOCALES);
            // The renderer shows AdvantikModelConstants.getLocaleName for each Locale instead of
            // the Locale's own string form.
            locale.setRenderer(new MgListCellRenderer<Locale>() {
                @Override
                public String getDisplayedText(Locale value, int index) {
                    return AdvantikModelConstants.getLocaleName(value);
                }
            });
            this.add(locale);
            SpringUtils.makeCompactGrid(this, 1, 1, 0, 0, 0, 0);
            locale.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
            this.components = Arrays.asList(locale);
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
     * Partial panel with a Bankart in-use checkbox at position 0 and a slip-print checkbox at
     * position 1; the slip row is visible only while the in-use box is ticked.
     */
    private class BankartComponent extends JPartialAdditionalComponentsHidingPanel {

        public BankartComponent() {
            super();
            this.addVisibilityHandlingCheckBox(new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.BankartCheckBox", "use Bankart integration")));
            this.addAdditionalComponent(new MgLabel(I18n.widgetI18n("ApplicationSettingsForm.Bankart.PrintSlipLabel", "Slip print:")), new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.Bankart.PrintSlipCheckBox", "always print slip")));
            // Called last, after both fields are in components, so the forwarding listeners cover
            // every position.
            addForwardingListeners();
        }
    }

    /**
     * One-field partial panel holding the Six in-use checkbox at position 0; it has no extra
     * fields to hide.
     */
    private static class SixComponent extends JPartialGuiFieldsPanel implements PartialGuiField {

        private List<? extends GuiField> components;

        public SixComponent() {
            this.setLayout(new SpringLayout());
            MgCheckBox checkBox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.SixCheckBox", "use Six integration"));
            this.add(checkBox);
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
     * Partial panel with the in-use checkbox at 0, merchant ID and store ID text fields at 1 and
     * 2, and the slip checkbox at 3; fields 1 to 3 show only while the checkbox is ticked.
     */
    private class AdyenComponent extends JPartialAdditionalComponentsHidingPanel {

        public AdyenComponent() {
            super();
            this.addVisibilityHandlingCheckBox(new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.AdyenCheckBox", "use Adyen integration")));
            this.addAdditionalComponent(new MgLabel(I18n.widgetI18n("ApplicationSettingsForm.Adyen.MerchantId", "Account holder code:")), new MgTextField("", 25));
            this.addAdditionalComponent(new MgLabel(I18n.widgetI18n("ApplicationSettingsForm.Adyen.StoreId", "Store ID:")), new MgTextField("", 25));
            this.addAdditionalComponent(new MgLabel(I18n.widgetI18n("ApplicationSettingsForm.Adyen.PrintSlipLabel", "Slip print:")), new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.Adyen.PrintSlipCheckBox", "always print slip")));
            addForwardingListeners();
        }
    }

    /**
     * One-field partial panel: the plugin combo box on the left and a fixed localized hint label
     * on the right, with only the combo box in components.
     */
    private static class ExternalInvoicingPluginComponent extends JPartialGuiFieldsPanel implements PartialGuiField {

        private List<? extends GuiField> components;

        public ExternalInvoicingPluginComponent() {
            this.setLayout(new SpringLayout());
            JPanel externalInvoicingPluginPanel = new JPanel(new BorderLayout(5, 0));
            MgLabel externalInvoicingPluginLabel = new MgLabel();
            externalInvoicingPluginLabel.setText(I18n.i18n("ApplicationSettingsForm.ExternalInvoicingPluginLabel", "FidelityPlugin velja tudi za Hotelinco"));
            MgComboBox externalInvoicingPluginComboBox = new MgComboBox();
            // Options come from ExternalInvoicingPluginFactory.getAllAvailablePluginClassOptions;
            // the selected option is what is stored as externalInvoicingPluginClassName.
            externalInvoicingPluginComboBox.addItems(ExternalInvoicingPluginFactory.getAllAvailablePluginClassOptions());
            externalInvoicingPluginPanel.add(externalInvoicingPluginComboBox, BorderLayout.WEST);
            externalInvoicingPluginPanel.add(externalInvoicingPluginLabel, BorderLayout.EAST);
            this.add(externalInvoicingPluginPanel);
            SpringUtils.makeCompactGrid(this, 1, 1, 0, 0, 0, 0);
            externalInvoicingPluginComboBox.addStateChangedListener(new ForwardingPartialGuiFieldListener(this, 0));
            this.components = Arrays.asList(externalInvoicingPluginComboBox);
        }

        @Override
        public void setData(Object data) {
            // Uses the literal 1 where the other panels use components.size(); both equal one
            // here, and the literal has to change with the list if a field is added.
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
     * Certificate panel with a Moneta in-use checkbox on top and, under it, aligned label and
     * field columns for the current certificate, the file and the password. Positions are 0
     * checkbox, 1 file path, 2 password; the current-certificate description is filled from the
     * entity by setEntity and is not part of the data.
     */
    private class ValuComponent extends PaymentPluginCertComponent implements PartialGuiField {

        private final JPanel labelsPanel, fieldsPanel;

        public ValuComponent() {
            super();
            MgCheckBox inUseCheckBox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.MonetaInUseLabel", "Moneta is in use"));
            // Both columns use the same single-column GridLayout with PADDING as the vertical gap,
            // so each label lines up with the field in the same row.
            labelsPanel = new JPanel(new GridLayout(0, 1, 0, PaymentPluginCertComponent.PADDING));
            fieldsPanel = new JPanel(new GridLayout(0, 1, 0, PaymentPluginCertComponent.PADDING));
            labelsPanel.add(currentCertLabel);
            labelsPanel.add(certificateFileLabel);
            labelsPanel.add(certificatePasswordLabel);

            fieldsPanel.add(currentCertDescriptionPanel);
            fieldsPanel.add(certFileField);
            fieldsPanel.add(certificatePasswordTextField);
            // BorderLayout placement puts the checkbox on top, the labels on the left and the
            // fields on the right, filling the base class's BorderLayout.
            add(inUseCheckBox, BorderLayout.NORTH);
            add(labelsPanel, BorderLayout.WEST);
            add(fieldsPanel, BorderLayout.EAST);
            // Ticking or clearing the checkbox hides or shows both columns at once; setPartialData
            // does the same for position 0 when data is loaded.
            inUseCheckBox.addStateChangedListener(new GuiFieldListener() {
                @Override
                public void stateChanged(GuiField guiField) {
                    Boolean isSelected = (Boolean) guiField.getData();
                    updateAdditionalFieldsVisibility(isSelected);
                }
            });
            // Assigned here because the base constructor leaves components unset; setData and
            // getData need it before they are called.
            components = Arrays.asList(inUseCheckBox, certFileField, certificatePasswordTextField);
            // Each field gets a forwarding listener carrying its own index, so a change in the
            // password field is reported as part 2.
            for (int i = 0; i < components.size(); i++) {
                components.get(i).addStateChangedListener(new ForwardingPartialGuiFieldListener(this, i));
            }
        }

        /**
         * Hides the two column panels as a whole, not field by field.
         */
        @Override
        protected void updateAdditionalFieldsVisibility(Boolean visible) {
            labelsPanel.setVisible(visible);
            fieldsPanel.setVisible(visible);
        }

        /**
         * Tells the base class which stored certificate setEntity should describe, here the Valu
         * certificate of the organization unit.
         */
        @Override
        protected CertData getCertData(OrganizationUnitSettings organizationUnitSettings) {
            return organizationUnitSettings.getValuCert();
        }
    }

    /**
     * Partial panel with two handling checkboxes: the in-use box at 0 and the quick-payments box
     * at 3, with the API key and secret key fields at 1 and 2. Both checkboxes sit in the top row,
     * and the key fields are shown while either one is ticked.
     */
    private class MbillsComponent extends JPartialAdditionalComponentsHidingPanel {

        public MbillsComponent() {
            super();
            this.addVisibilityHandlingCheckBox(new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.MBillsInUseLabel", "mBills is in use")));
            this.addAdditionalComponent(new MgLabel(I18n.i18n("ApplicationSettingsForm.MbillsPlugin.ApiKeyLabel.Text", "Api key:")), new MgTextField("", 25));
            this.addAdditionalComponent(new MgLabel(I18n.i18n("ApplicationSettingsForm.MbillsPlugin.SecretKeyLabel.Text", "Secret key:")), new MgTextField("", 25));
            // Added after the two text fields, so this checkbox takes position 3, matching
            // mbillsQuickPaymentsInUse in the property list.
            this.addVisibilityHandlingCheckBox(new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.MBillsQuickPaymentsLabel", "quick payments are in use")));
            addForwardingListeners();
        }
    }

    /**
     * Adds a hostname field at position 3 after the in-use checkbox, username and password
     * provided by UsernamePasswordComponent.
     */
    private class OpalERPComponent extends UsernamePasswordComponent {

        public OpalERPComponent() {
            super(I18n.widgetI18n("ApplicationSettingsForm.OpalERP.InUseLabel", "OpalERP service is in use"),
                    I18n.i18n("ApplicationSettingsForm.OpalERP.UsernameLabel.Text", "Username:"),
                    I18n.i18n("ApplicationSettingsForm.OpalERP.PasswordLabel.Text", "Password:")
            );
            this.addAdditionalComponent(new MgLabel(I18n.i18n("ApplicationSettingsForm.OpalERP.HostnameLabel.Text", "Hostname:")), new MgTextField("", 25));
            // Called after the hostname field is added so position 3 is forwarded as well.
            addForwardingListeners();
        }
    }

    /**
     * Adds the document-sending and document-receiving checkboxes at positions 3 and 4, in the
     * order given by BIZBOX_PROPERTY_NAMES; both have empty captions because the label column
     * names them.
     */
    private class BizBoxComponent extends UsernamePasswordComponent {

        public BizBoxComponent() {
            super(I18n.widgetI18n("ApplicationSettingsForm.BizBox.InUseLabel", "bizBox service is in use"),
                    I18n.i18n("ApplicationSettingsForm.BizBox.UsernameLabel.Text", "Username:"),
                    I18n.i18n("ApplicationSettingsForm.BizBox.PasswordLabel.Text", "Password:")
            );
             this.addAdditionalComponent(new MgLabel(I18n.widgetI18n("ApplicationSettingsForm.BizBox.DocumentsSendingLabel", "Document sending:")), new MgCheckBox(""));
             this.addAdditionalComponent(new MgLabel(I18n.widgetI18n("ApplicationSettingsForm.BizBox.DocumentsReceivingLabel", "Document receiving:")), new MgCheckBox(""));
             addForwardingListeners();
        }
    }

    /**
     * Same five-position layout as BizBoxComponent, paired with TALVAVIO_PROPERTY_NAMES.
     */
    private class TalvaVioComponent extends UsernamePasswordComponent {

        public TalvaVioComponent() {
            super(I18n.widgetI18n("ApplicationSettingsForm.TalvaVio.InUseLabel", "TalvaVio service is in use"),
                    I18n.i18n("ApplicationSettingsForm.TalvaVio.UsernameLabel.Text", "Username:"),
                    I18n.i18n("ApplicationSettingsForm.TalvaVio.PasswordLabel.Text", "Password:")
            );
             this.addAdditionalComponent(new MgLabel(I18n.widgetI18n("ApplicationSettingsForm.TalvaVio.DocumentsSendingLabel", "Document sending:")), new MgCheckBox(""));
             this.addAdditionalComponent(new MgLabel(I18n.widgetI18n("ApplicationSettingsForm.TalvaVio.DocumentsReceivingLabel", "Document receiving:")), new MgCheckBox(""));
             addForwardingListeners();
        }
    }

    /**
     * Integration panel whose key and venue fields are filled only by a pairing dialog and emptied
     * only by the unpair button. Positions are 0 in-use checkbox, 1 order API key, 2 venue ID, 3
     * add-payment, 4 show delivery location and 5 issue invoice on receipt.
     */
    private class WoltComponent extends JPartialAdditionalComponentsHidingPanel {

        public WoltComponent() {
            super();
            // The venue ID and API key fields are disabled, so typing cannot change them; only the
            // button handlers below set their text.
            MgTextField venueIdTextField = new MgTextField("", 40);
            venueIdTextField.setEnabled(false);
            MgCheckBox woltIntegrationInUseCheckBox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.Wolt.InUseLabel", "Wolt integration in use"));
            MgButton pairButton = new MgButton("Poveži");
            pairButton.setVisible(false);
            MgButton unpairButton = new MgButton("Odstrani povezavo");
            unpairButton.setVisible(false);
            MgTextField apiKeyTextField = new MgTextField("", 40);
            apiKeyTextField.setEnabled(false);
            // When the key text changes, exactly one button shows while the checkbox is ticked:
            // unpair if a key is entered, pair if not. With the checkbox cleared, both buttons are
            // hidden.
            apiKeyTextField.addStateChangedListener(guiField -> {
                unpairButton.setVisible(apiKeyTextField.isEntered() && woltIntegrationInUseCheckBox.isSelected());
                pairButton.setVisible(!apiKeyTextField.isEntered() && woltIntegrationInUseCheckBox.isSelected());
            });
            // When the checkbox changes, both buttons are enabled only while it is ticked, and
            // their visibility follows the key alone, so one of them stays visible but disabled
            // after the box is cleared.
            woltIntegrationInUseCheckBox.addStateChangedListener(guiField -> {
                pairButton.setEnabled(woltIntegrationInUseCheckBox.isSelected());
                unpairButton.setEnabled(woltIntegrationInUseCheckBox.isSelected());
                unpairButton.setVisible(apiKeyTextField.isEntered());
                pairButton.setVisible(!apiKeyTextField.isEntered());
            });
            // Clears both fields; the API key listener then swaps the unpair button for the pair
            // button.
            unpairButton.addActionListener(e -> {
                venueIdTextField.setText("");
                apiKeyTextField.setText("");
            });
            // Opens a modal venue picker owned by the settings form; building WoltPairingForm can
            // throw QuasaraClientServiceException, which is logged and rethrown as a
            // UserException.
            pairButton.addActionListener(e -> {
                try {
                    WoltPairingForm woltPairingForm = new WoltPairingForm();
                    MgDialog dialog = new MgDialog(ApplicationSettingsForm.this, "Izberi Wolt lokacijo", true, woltPairingForm);
                    woltPairingForm.addActionListener(e1 -> {
                        // Only the OK command copies the selection; any other command just closes
                        // the dialog below.
                        if (e1.getActionCommand().equals("OK")) {
                            // Venue IDs and order API keys are joined with commas in the order
                            // getSelectedVenues returns, so the Nth ID pairs with the Nth key. For
                            // venues V1 with key K1 and V2 with key K2, the fields become V1,V2
                            // and K1,K2.
                            venueIdTextField.setText(woltPairingForm.getSelectedVenues().stream().map(WoltVenue::getVenueId).collect(Collectors.joining(",")));
                            apiKeyTextField.setText(woltPairingForm.getSelectedVenues().stream().map(WoltVenue::getOrderApiKey).collect(Collectors.joining(",")));
                        }
                        // Disposed after both OK and any other command, ending the modal
                        // setVisible call below.
                        dialog.dispose();
                    });
                    dialog.setVisible(true);
                } catch (QuasaraClientServiceException ex) {
                    String message = "Ne morem dostopati do podatkov o Wolt lokacijah na quasara servisu.";
                    LOG.error(message, ex);
                    throw new UserException(ex, message);
                }
            });
            // Wraps the checkbox with the pair button in the centre and the unpair button on the
            // right, so all three share the top row.
            JPanel wrapper = new JPanel(new BorderLayout());
            wrapper.add(woltIntegrationInUseCheckBox, BorderLayout.WEST);
            wrapper.add(pairButton, BorderLayout.CENTER);
            wrapper.add(unpairButton, BorderLayout.EAST);
            // The wrapper is what gets shown, but only the checkbox is registered as a handling
            // checkbox and as component 0.
            this.addVisibilityHandlingCheckBox(woltIntegrationInUseCheckBox, wrapper);
            // The API key is added before the venue ID, so it takes position 1 and the venue ID
            // position 2, matching woltOrderApiKey and woltVenueId.
            this.addAdditionalComponent(new MgLabel(I18n.i18n("ApplicationSettingsForm.Wolt.OrderApiKey.Text", "Order API key:")), apiKeyTextField);
            this.addAdditionalComponent(new MgLabel(I18n.i18n("ApplicationSettingsForm.Wolt.VenueId.Text", "Venue ID:")), venueIdTextField);
            this.addAdditionalComponent(new MgLabel(I18n.widgetI18n("ApplicationSettingsForm.Wolt.AddWoltPaymentLabel", "Wolt payment:")), new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.Wolt.AddWoltPaymentCheckBox", "add payment when creating order")));
            this.addAdditionalComponent(new MgLabel(I18n.widgetI18n("ApplicationSettingsForm.Wolt.ShowDeliveryLocationLabel", "Wolt delivery location:")), new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.Wolt.ShowDeliveryLocationCheckBox", "show delivery location on receipt")));
            this.addAdditionalComponent(new MgLabel(I18n.widgetI18n("ApplicationSettingsForm.Wolt.IssueInvoiceWhenOrderReceivedLabel", "Wolt invoice:")), new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.Wolt.IssueInvoiceWhenOrderReceivedCheckBox", "issue invoice when order received")));
            addForwardingListeners();
        }
    }

    /**
     * Integration panel paired through a modal venue picker followed by an initial sync. Positions
     * are 0 in-use checkbox, 1 Slorder venue ID returned by the sync, 2 HMAC key, 3 venue ID
     * chosen in the picker; all three text fields are disabled and set only by the handlers.
     */
    private class SlorderComponent extends JPartialAdditionalComponentsHidingPanel {

        /**
         * The organization unit this editor was created for; it is the settings sent by the
         * initial sync, with the singleton as the fallback.
         */
        private final OrganizationUnitSettings organizationUnitSettings;

        public SlorderComponent(OrganizationUnitSettings organizationUnitSettings) {
            super();
            this.organizationUnitSettings = organizationUnitSettings;
            MgTextField venueIdTextField = new MgTextField("", 40);
            venueIdTextField.setEnabled(false);
            MgTextField clientServiceVenueIdTextField = new MgTextField("", 40);
            clientServiceVenueIdTextField.setEnabled(false);
            MgCheckBox slorderIntegrationInUseCheckBox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.Slorder.InUseLabel", "Slorder integration in use"));
            MgButton pairButton = new MgButton("Poveži");
            pairButton.setVisible(false);
            MgButton unpairButton = new MgButton("Odstrani povezavo");
            unpairButton.setVisible(false);
            MgTextField hmacKeyTextField = new MgTextField("", 40);
            hmacKeyTextField.setEnabled(false);
            // Same button rule as the Wolt panel, keyed on the HMAC field: with the checkbox
            // ticked, unpair shows when a key is entered, pair when it is empty.
            hmacKeyTextField.addStateChangedListener(guiField -> {
                unpairButton.setVisible(hmacKeyTextField.isEntered() && slorderIntegrationInUseCheckBox.isSelected());
                pairButton.setVisible(!hmacKeyTextField.isEntered() && slorderIntegrationInUseCheckBox.isSelected());
            });
            slorderIntegrationInUseCheckBox.addStateChangedListener(guiField -> {
                pairButton.setEnabled(slorderIntegrationInUseCheckBox.isSelected());
                unpairButton.setEnabled(slorderIntegrationInUseCheckBox.isSelected());
                unpairButton.setVisible(hmacKeyTextField.isEntered());
                pairButton.setVisible(!hmacKeyTextField.isEntered());
            });
            // Clears all three ID and key fields, which brings back the pair button through the
            // HMAC listener.
            unpairButton.addActionListener(e -> {
                venueIdTextField.setText("");
                clientServiceVenueIdTextField.setText("");
                hmacKeyTextField.setText("");
            });
            pairButton.addActionListener(e -> {
                try {
                    SlorderPairingForm slorderPairingForm = new SlorderPairingForm();
                    MgDialog dialog = new MgDialog(ApplicationSettingsForm.this, "Izberi Slorder lokacijo", true, slorderPairingForm);
                    // On OK, syncs first and fills the fields only after sync returns, so a failed
                    // sync leaves the previous values in place.
                    slorderPairingForm.addActionListener(e1 -> {
                        if (e1.getActionCommand().equals("OK")) {
                            // initial sync with the selected venue, then store the returned and selected venue ids
                            OrgUnitDerivedVenue selectedVenue = slorderPairingForm.getSelectedVenue();
                            try {
                                // The unit's settings are passed through ObjectUtils.coalesce with
                                // OrganizationUnitSettings.getInstance(), so a missing entity
                                // still syncs using the singleton's settings.
                                InitializationResponse response = new SlorderInitialSync().sync(
                                        selectedVenue.getId(),
                                        ObjectUtils.coalesce(organizationUnitSettings, OrganizationUnitSettings.getInstance())
                                );
                                // The stored Slorder venue ID comes from the sync response, while
                                // the client-service venue ID and the HMAC key come from the venue
                                // picked in the dialog.
                                venueIdTextField.setText(response.getSlorderVenueId());
                                clientServiceVenueIdTextField.setText(selectedVenue.getId());
                                hmacKeyTextField.setText(selectedVenue.getHmacKey());
                            } catch (SlorderServiceException ex) {
                                String message = "Ne morem poslati podatkov na Slorder storitev.";
                                LOG.error(message, ex);
                                throw new UserException(ex, message);
                            }
                        }
                        dialog.dispose();
                    });
                    dialog.setVisible(true);
                } catch (QuasaraClientServiceException ex) {
                    String message = "Ne morem dostopati do podatkov o Slorder lokacijah na quasara servisu.";
                    LOG.error(message, ex);
                    throw new UserException(ex, message);
                }
            });
            // Same top-row arrangement as WoltComponent: checkbox left, pair centre, unpair right.
            JPanel wrapper = new JPanel(new BorderLayout());
            wrapper.add(slorderIntegrationInUseCheckBox, BorderLayout.WEST);
            wrapper.add(pairButton, BorderLayout.CENTER);
            wrapper.add(unpairButton, BorderLayout.EAST);
            this.addVisibilityHandlingCheckBox(slorderIntegrationInUseCheckBox, wrapper);
            // Order of these calls sets positions 1 to 3 and has to match the slorder property
            // names in updateForm, updateData and isModified.
            this.addAdditionalComponent(new MgLabel(I18n.i18n("ApplicationSettingsForm.Slorder.VenueId.Text", "Slorder venue ID:")), venueIdTextField);
            this.addAdditionalComponent(new MgLabel(I18n.i18n("ApplicationSettingsForm.Slorder.HmacKey.Text", "HMAC key:")), hmacKeyTextField);
            this.addAdditionalComponent(new MgLabel(I18n.i18n("ApplicationSettingsForm.Slorder.QuasaraClientServiceVenueId.Text", "Quasara Client Service venue ID:")), clientServiceVenueIdTextField);
            addForwardingListeners();
        }
    }

    /**
     * Integration panel for the inventory revision service with three buttons: pair picks a unit,
     * unpair clears the fields, and pair terminal fetches a short-lived pairing token for the
     * inventory app. Positions are 0 in-use checkbox, 1 client ID, 2 unit ID, 3 HMAC key.
     */
    private class InventoryRevisionServiceComponent extends JPartialAdditionalComponentsHidingPanel {

        private final OrganizationUnitSettings organizationUnitSettings;

        public InventoryRevisionServiceComponent(OrganizationUnitSettings organizationUnitSettings) {
            super();
            this.organizationUnitSettings = organizationUnitSettings;

            MgTextField inventoryRevisionServiceMgClientIdTextField = new MgTextField("", 40);
            inventoryRevisionServiceMgClientIdTextField.setEnabled(false);
            MgTextField inventoryRevisionServiceVenueIdTextField = new MgTextField("", 40);
            inventoryRevisionServiceVenueIdTextField.setEnabled(false);
            MgCheckBox serviceIntegrationInUseCheckBox = new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.InventoryRevisionService.InUseLabel",
                    "Inventory revision service integrated"));
            MgButton pairButton = new MgButton("Poveži");
            pairButton.setVisible(false);
            MgButton unpairButton = new MgButton("Odstrani povezavo");
            unpairButton.setVisible(false);
            // The terminal pairing button is meant for an already paired unit, so it follows the
            // same visibility as the unpair button.
            MgButton pairTerminalButton = new MgButton("Poveži terminal");
            pairTerminalButton.setVisible(false);
            MgTextField hmacKeyTextField = new MgTextField("", 40);
            hmacKeyTextField.setEnabled(false);
            // With the checkbox ticked, an entered HMAC key shows unpair and pair terminal, and an
            // empty key shows pair; with it cleared, all three are hidden.
            hmacKeyTextField.addStateChangedListener(guiField -> {
                unpairButton.setVisible(hmacKeyTextField.isEntered() && serviceIntegrationInUseCheckBox.isSelected());
                pairTerminalButton.setVisible(hmacKeyTextField.isEntered() && serviceIntegrationInUseCheckBox.isSelected());
                pairButton.setVisible(!hmacKeyTextField.isEntered() && serviceIntegrationInUseCheckBox.isSelected());
            });
            // The checkbox enables or disables all three buttons, while visibility follows the
            // HMAC key alone.
            serviceIntegrationInUseCheckBox.addStateChangedListener(guiField -> {
                pairButton.setEnabled(serviceIntegrationInUseCheckBox.isSelected());
                unpairButton.setEnabled(serviceIntegrationInUseCheckBox.isSelected());
                unpairButton.setVisible(hmacKeyTextField.isEntered());
                pairTerminalButton.setEnabled(serviceIntegrationInUseCheckBox.isSelected());
                pairTerminalButton.setVisible(hmacKeyTextField.isEntered());
                pairButton.setVisible(!hmacKeyTextField.isEntered());
            });
            unpairButton.addActionListener(e -> {
                inventoryRevisionServiceMgClientIdTextField.setText("");
                inventoryRevisionServiceVenueIdTextField.setText("");
                hmacKeyTextField.setText("");
            });
            // Shows the token in its own modal dialog; any InventoryRevisionServiceException
            // becomes a UserException carrying the service's message, without logging.
            pairTerminalButton.addActionListener(e -> {
                try {
                    MgDialog dialog = new MgDialog(ApplicationSettingsForm.this,
                            I18n.i18n("ApplicationSettingsForm.InventoryRevisionService.PairingTerminalDialog.Title", "Terminal pairing"), true);
                    InventoryRevisionService service = InventoryRevisionService.getInstance();
                    // The token is requested with the values now shown in the fields, which may be
                    // pairing data not yet saved.
                    PairingToken pairingToken = service.getTerminalPairingToken(
                        inventoryRevisionServiceMgClientIdTextField.getText(),
                        hmacKeyTextField.getText(),
                        inventoryRevisionServiceVenueIdTextField.getText()
                    );
                    MgPanel panel = new MgPanel(new BorderLayout());
                    // The HTML label shows the token value as a centred heading, its creation time
                    // formatted with SHORT_DATETIMESECONDS_ZEROPAD, and its validity in minutes.
                    panel.add(new MgLabel(
                            "<html>"
                            + "V aplikaciji za inventuro vpišite šifro:"
                            + "<center><h1>" + pairingToken.getValue() + "</h1></center>"
                            + "<br />"
                            + "Po zaključku lahko to okno zaprete s klikom na X."
                            + "<br />"
                            + "<br />Čas nastanka šifre: "
                            + I18n.i18n(pairingToken.getCreatedTimestamp(), DateFormatKey.SHORT_DATETIMESECONDS_ZEROPAD)
                            + "<br />Veljavnost šifre: "
                            +pairingToken.getExpireInMinutes() + " minut"
                            + "</html>"
                    ));
                    dialog.setContentPane(panel);
                    // DISPOSE_ON_CLOSE lets the window's close button end the dialog, since the
                    // panel has no buttons of its own.
                    dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
                    dialog.setResizable(false);
                    dialog.setVisible(true);
                } catch (InventoryRevisionServiceException ex) {
                    throw new UserException(ex, "Ne morem dostopati do servisa za inventure.\n" + ex.getMessage());
                }
            });
            // On OK, the chosen unit's client ID, unit ID and HMAC key are copied into the three
            // disabled fields.
            pairButton.addActionListener(e -> {
                try {
                    InventoryRevisionServicePairingForm form = new InventoryRevisionServicePairingForm();
                    MgDialog dialog = new MgDialog(ApplicationSettingsForm.this, "Izberi enoto", true, form);
                    form.addActionListener(e1 -> {
                        if (e1.getActionCommand().equals("OK")) {
                            OrgUnitDerivedVenue selectedVenue = form.getSelectedVenue();
                            inventoryRevisionServiceMgClientIdTextField.setText(selectedVenue.getQuasaraClientId());
                            inventoryRevisionServiceVenueIdTextField.setText(selectedVenue.getId());
                            hmacKeyTextField.setText(selectedVenue.getHmacKey());
                        }
                        dialog.dispose();
                    });
                    dialog.setVisible(true);
                } catch (QuasaraClientServiceException ex) {
                    String message = "Ne morem dostopati do podatkov o organizacijskih enotah na quasara servisu.";
                    LOG.error(message, ex);
                    throw new UserException(ex, message);
                }
            });
            // Nests the pair-terminal and unpair buttons in one panel on the right, so both sit
            // beside the pair button in the top row.
            JPanel wrapper = new JPanel(new BorderLayout());
            wrapper.add(serviceIntegrationInUseCheckBox, BorderLayout.WEST);
            wrapper.add(pairButton, BorderLayout.CENTER);

            JPanel whenPairedButtonsPanel = new JPanel(new BorderLayout());
            whenPairedButtonsPanel.add(pairTerminalButton, BorderLayout.CENTER);
            whenPairedButtonsPanel.add(unpairButton, BorderLayout.EAST);
            wrapper.add(whenPairedButtonsPanel, BorderLayout.EAST);

            this.addVisibilityHandlingCheckBox(serviceIntegrationInUseCheckBox, wrapper);
            this.addAdditionalComponent(new MgLabel(I18n.i18n("ApplicationSettingsForm.InventoryRevisionService.MgClientId.Text", "Quasara client ID:")), inventoryRevisionServiceMgClientIdTextField);
            this.addAdditionalComponent(new MgLabel(I18n.i18n("ApplicationSettingsForm.InventoryRevisionService.OrgUnitId.Text", "Revision service org unit ID:")), inventoryRevisionServiceVenueIdTextField);
            this.addAdditionalComponent(new MgLabel(I18n.i18n("ApplicationSettingsForm.InventoryRevisionService.HmacKey.Text", "HMAC key:")), hmacKeyTextField);
            addForwardingListeners();
        }
    }

    /**
     * Base for service panels with an in-use checkbox at 0, username at 1 and password at 2, both
     * 25 columns wide. Subclasses append their own fields and then call addForwardingListeners,
     * which this constructor leaves out so the listeners also cover the appended fields.
     */
    private abstract class UsernamePasswordComponent extends JPartialAdditionalComponentsHidingPanel {

        public UsernamePasswordComponent(WidgetI18n inUseCheckboxLabel, String usernameLabelText, String passwordLabelText) {
            super();
            this.addVisibilityHandlingCheckBox(new MgCheckBox(inUseCheckboxLabel));
            this.addAdditionalComponent(new MgLabel(usernameLabelText), new MgTextField("", 25));
            this.addAdditionalComponent(new MgLabel(passwordLabelText), new MgTextField("", 25));
        }
    }

    /**
     * Partial panel with the in-use checkbox at 0, hostname at 1 and a wider 40-column API key
     * field at 2; both fields show only while the box is ticked.
     */
    private class BentralComponent extends JPartialAdditionalComponentsHidingPanel {

        public BentralComponent() {
            super();
            this.addVisibilityHandlingCheckBox(new MgCheckBox(I18n.widgetI18n("ApplicationSettingsForm.Bentral.InUseLabel", "Bentral service is in use")));
            this.addAdditionalComponent(new MgLabel(I18n.i18n("ApplicationSettingsForm.Bentral.HostnameLabel.Text", "Hostname:")), new MgTextField("", 25));
            this.addAdditionalComponent(new MgLabel(I18n.i18n("ApplicationSettingsForm.Bentral.KeyLabel.Text", "API key:")), new MgTextField("", 40));
            addForwardingListeners();
        }
    }

    /**
     * Base for panels that edit a payment plugin's certificate. It builds the shared labels, file
     * field, password field and description panel, while each subclass arranges them, fills
     * components and chooses which stored certificate setEntity describes.
     */
    private abstract class PaymentPluginCertComponent extends JPartialGuiFieldsPanel implements PartialGuiField, EntityAwareGuiField {

        /**
         * Gap in pixels used by the BorderLayout here and by the grid columns of subclasses.
         */
        static final int PADDING = 6;
        final MgLabel currentCertLabel,
                      certificateFileLabel,
                      certificatePasswordLabel;
        final JPanel currentCertDescriptionPanel;
        final MgTextField certificatePasswordTextField;
        final MgFileBrowseField certFileField;

        /**
         * Left null by this constructor; a subclass has to assign it before setData,
         * setPartialData, getPartialData or getData run.
         */
        List<? extends GuiField> components;

        public PaymentPluginCertComponent() {
            super();
            setLayout(new BorderLayout(PADDING, PADDING));
            certFileField = new MgFileBrowseField();
            // The file chooser is limited to files with the p12 extension.
            certFileField.setFileFilter(new FileExtensionFilter("p12", "p12 certificate file"));
            certificatePasswordTextField = new MgTextField("", 20);
            certificateFileLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.PaymentPluginCertComponent.BrowseCertificate.Text", "Certificate file:"));
            certificatePasswordLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.PaymentPluginCertComponent.CertificatePassword.Text", "Certificate password:"));
            currentCertLabel = new MgLabel(I18n.i18n("ApplicationSettingsForm.PaymentPluginCertComponent.CurrentCert.Text", "Current cert:"));
            currentCertDescriptionPanel = new JPanel(new GridLayout(0, 1, 0, PADDING));
        }

        /**
         * Swaps the single description label; removeAll first keeps the panel to one label across
         * repeated setEntity calls.
         */
        void setCertDescription(MgLabel comp) {
            currentCertDescriptionPanel.removeAll();
            currentCertDescriptionPanel.add(comp);
        }

        /**
         * Describes the certificate stored on the entity. A null entity leaves the current
         * description as it is. A set certificate is opened with its stored password and its key
         * description shown; an empty or missing one shows a not-set label. Read failures are
         * logged and shown as an unreadable-certificate label, while a BadPasswordException shows
         * its own label without logging.
         */
        @Override
        public void setEntity(Entity entity) {
            if (entity == null) {
                return;
            }
            try {
                OrganizationUnitSettings organizationUnitSettings = (OrganizationUnitSettings) entity;
                CertData cert = getCertData(organizationUnitSettings);
                // Counts as set only when the CertData exists and reports it is not empty.
                boolean isCertSet = cert != null && !cert.isEmpty();
                if (isCertSet) {
                    try {
                        SslKey key = new SslKey(cert.getCert(),
                                cert.getPassword());
                        setCertDescription(new MgLabel(key.getKeyDescription()));
                    } catch (IOException | SigningException ex) {
                        LOG.error("Cannot read stored certificate.", ex);
                        setCertDescription(new MgLabel(I18n.i18n("ApplicationSettingsForm.PaymentPluginCertComponent.CertReadError.Text", "Certificate cannot be read.")));
                    }
                } else {
                    setCertDescription(new MgLabel(I18n.i18n("ApplicationSettingsForm.MappsyPlugin.NoCert.Text", "Certificate is not set.")));
                }
            } catch (BadPasswordException ex) {
                setCertDescription(new MgLabel("Bad password set."));
            } catch (Throwable ex) {
                LOG.error("Cannot describe stored certificate.", ex);
                setCertDescription(new MgLabel(I18n.i18n("ApplicationSettingsForm.PaymentPluginCertComponent.CertReadError.Text", "Certificate cannot be read.")));
            }
        }

        @Override
        public void setData(Object data) {
            PartialGuiFieldHelper.setData(this, data, components.size());
        }

        /**
         * Position 0 is the in-use flag, so it also decides whether the extra fields are shown;
         * anything that is not a Boolean, including null, counts as false and hides them.
         */
        @Override
        public void setPartialData(Object data, int position) {
            if (position == 0) {
                boolean booleanValue = data instanceof Boolean ? (boolean) data : false;
                updateAdditionalFieldsVisibility(booleanValue);
            }
            components.get(position).setData(data);
        }

        /**
         * The file part is returned as the absolute path of the chosen file, or null when no file
         * is entered; every other part comes from the field's getData.
         */
        @Override
        public Object getPartialData(int i) {
            GuiField guiField = components.get(i);
            JComponent component = guiField.getFieldComponent();
            if (component instanceof MgFileBrowseField) { // file fields yield the absolute path of the chosen file
                MgFileBrowseField fileBrowseField = (MgFileBrowseField) component;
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

        /**
         * Implemented by each subclass to show or hide whichever panels it built for the extra
         * fields.
         */
        protected abstract void updateAdditionalFieldsVisibility(Boolean visible);

        /**
         * Returns the certificate that setEntity should describe, or null when the unit has none.
         */
        protected abstract CertData getCertData(OrganizationUnitSettings organizationUnitSettings);
    }

    /**
     * Base for integration panels whose extra fields show only while a handling checkbox is
     * ticked. Fields go into components in the order addVisibilityHandlingCheckBox and
     * addAdditionalComponent are called, and that order is the part order used by setData and
     * getData.
     */
    private abstract class JPartialAdditionalComponentsHidingPanel extends JPartialGuiFieldsPanel {

        protected static final int PADDING = 6;
        /**
         * Handling checkboxes and extra fields share this list, so a checkbox added after some
         * fields takes the next index, as in MbillsComponent.
         */
        protected List<GuiField> components = new ArrayList<>();
        /**
         * The three panels are placed north, west and east; the label and field columns use the
         * same grid so rows line up.
         */
        private final JPanel visibilityHandlingCheckBoxesPanel = new JPanel(new GridLayout(0, 1, 0, PADDING));
        private final JPanel additionalLabelsPanel = new JPanel(new GridLayout(0, 1, 0, PADDING));
        private final JPanel additionalGuidFieldsPanel = new JPanel(new GridLayout(0, 1, 0, PADDING));
        /**
         * Used only to decide visibility; each checkbox here is also in components.
         */
        private ArrayList<MgCheckBox> handlingCheckboxes = new ArrayList<>();

        public JPartialAdditionalComponentsHidingPanel() {
            setLayout(new BorderLayout(PADDING, PADDING));
            add(visibilityHandlingCheckBoxesPanel, BorderLayout.NORTH);
            add(additionalLabelsPanel, BorderLayout.WEST);
            add(additionalGuidFieldsPanel, BorderLayout.EAST);
        }

        @Override
        public Object getPartialData(int i) {
            return components.get(i).getData();
        }

        /**
         * Registers forwarding listeners for the components list; each subclass calls it once,
         * after its last field is added.
         */
        public void addForwardingListeners() {
            addForwardingListeners(components);
        }

        protected void addVisibilityHandlingCheckBox(MgCheckBox checkBox) {
            addVisibilityHandlingCheckBox(checkBox, null);
        }

        /**
         * When a wrapper is given, the wrapper is laid out in place of the checkbox, letting it
         * carry extra buttons, while only the checkbox is tracked.
         */
        protected void addVisibilityHandlingCheckBox(MgCheckBox checkBox, JPanel wrapper) {
            if (wrapper != null) {
                visibilityHandlingCheckBoxesPanel.add(wrapper);
            } else {
                visibilityHandlingCheckBoxesPanel.add(checkBox);
            }
            handlingCheckboxes.add(checkBox);
            // A state change shows the extra fields when any handling checkbox is ticked, not only
            // this one.
            checkBox.addStateChangedListener((GuiField guiField) -> {
                setAdditionalComponentsVisibility(isAnyHandlingCheckboxSelected());
            });
            components.add(checkBox);
        }

        /**
         * Returns true at the first ticked checkbox; with no handling checkboxes it returns false.
         */
        private boolean isAnyHandlingCheckboxSelected() {
            for (MgCheckBox handlingCheckbox : handlingCheckboxes) {
                if (handlingCheckbox.isSelected()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Loads one part and, for a handling checkbox, first sets visibility from that value
         * alone. GuiField.UNDEFINED keeps the fields shown; any other value is cast to Boolean, so
         * it has to be a non-null Boolean.
         */
        @Override
        public void setPartialData(Object data, int position) {
            GuiField guiField = components.get(position);
            if (handlingCheckboxes.contains(guiField)) {
                setAdditionalComponentsVisibility(data == GuiField.UNDEFINED || (Boolean) data);
            }
            guiField.setData(data);
        }

        /**
         * The bound type requires the field to be both a JComponent, so it can be laid out, and a
         * GuiField, so it can be stored in components.
         */
        protected <FIELD extends JComponent & GuiField> void addAdditionalComponent(MgLabel label, FIELD field) {
            additionalLabelsPanel.add(label);
            additionalGuidFieldsPanel.add(field);
            components.add(field);
        }

        /**
         * Hides the label and field columns together so labels never show without their fields.
         */
        protected void setAdditionalComponentsVisibility(Boolean visible) {
            additionalLabelsPanel.setVisible(visible);
            additionalGuidFieldsPanel.setVisible(visible);
        }

        @Override
        public Object getData() {
            return PartialGuiFieldHelper.getData(this, components.size());
        }

        @Override
        public void setData(Object data) {
            PartialGuiFieldHelper.setData(this, data, components.size());
        }
    }

    /**
     * Variant of the hiding panel driven by a disabled status checkbox and a show/hide button pair
     * rather than a checkbox the user ticks. The same components list and position rules apply.
     */
    private abstract class JPartialAdditionalComponentsToggleButtonHidingPanel extends JPartialGuiFieldsPanel {

        protected static final int PADDING = 6;
        protected List<GuiField> components = new ArrayList<>();
        /**
         * Two columns: the status checkbox on the left and its button pair on the right, one row
         * per call to addVisibilityHandlingButtons.
         */
        private final JPanel buttonsPanel = new JPanel(new GridLayout(0, 2, 0, PADDING));
        private final JPanel additionalLabelsPanel = new JPanel(new GridLayout(0, 1, 0, PADDING));
        private final JPanel additionalGuidFieldsPanel = new JPanel(new GridLayout(0, 1, 0, PADDING));
        private ArrayList<MgCheckBox> handlingCheckboxes = new ArrayList<>();

        public JPartialAdditionalComponentsToggleButtonHidingPanel() {
            setLayout(new BorderLayout(PADDING, PADDING));
            add(buttonsPanel, BorderLayout.NORTH);
            add(additionalLabelsPanel, BorderLayout.WEST);
            add(additionalGuidFieldsPanel, BorderLayout.EAST);
        }

        @Override
        public Object getPartialData(int i) {
            return components.get(i).getData();
        }

        public void addForwardingListeners() {
            addForwardingListeners(components);
        }

        /**
         * Adds a status checkbox with its show and hide buttons; only the checkbox goes into
         * components, and the button actions are left to the caller.
         */
        protected void addVisibilityHandlingButtons(MgButton showButton, MgButton hideButton, MgCheckBox statusCheckBox) {
            buttonsPanel.add(statusCheckBox);
            JPanel panel = new JPanel(new BorderLayout());
            panel.add(showButton, BorderLayout.WEST);
            panel.add(hideButton, BorderLayout.EAST);
            buttonsPanel.add(panel);
            // Disabled so the user cannot tick it directly; its value changes through setData or
            // the caller's button handlers.
            statusCheckBox.setEnabled(false);
            handlingCheckboxes.add(statusCheckBox);
            // On each status change the extra fields follow the any-ticked rule, and only one
            // button is visible: show while the status box is clear, hide while it is ticked.
            statusCheckBox.addStateChangedListener((GuiField guiField) -> {
                setAdditionalComponentsVisibility(isAnyHandlingCheckboxSelected());
                showButton.setVisible(!statusCheckBox.isSelected());
                hideButton.setVisible(statusCheckBox.isSelected());
            });
            components.add(statusCheckBox);
        }

        private boolean isAnyHandlingCheckboxSelected() {
            for (MgCheckBox handlingCheckbox : handlingCheckboxes) {
                if (handlingCheckbox.isSelected()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same loading rule as the checkbox-driven panel: UNDEFINED keeps the fields shown, and
         * any other value for a status checkbox must be a non-null Boolean.
         */
        @Override
        public void setPartialData(Object data, int position) {
            GuiField guiField = components.get(position);
            if (handlingCheckboxes.contains(guiField)) {
                setAdditionalComponentsVisibility(data == GuiField.UNDEFINED || (Boolean) data);
            }
            guiField.setData(data);
        }

        protected <FIELD extends JComponent & GuiField> void addAdditionalComponent(MgLabel label, FIELD field) {
            additionalLabelsPanel.add(label);
            additionalGuidFieldsPanel.add(field);
            components.add(field);
        }

        protected void setAdditionalComponentsVisibility(Boolean visible) {
            additionalLabelsPanel.setVisible(visible);
            additionalGuidFieldsPanel.setVisible(visible);
        }

        @Override
        public Object getData() {
            return PartialGuiFieldHelper.getData(this, components.size());
        }

        @Override
        public void setData(Object data) {
            PartialGuiFieldHelper.setData(this, data, components.size());
        }
    }
}
