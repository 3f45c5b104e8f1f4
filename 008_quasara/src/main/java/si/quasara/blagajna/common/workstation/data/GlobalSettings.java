/*
 * Holds installation-wide settings as a Hibernate entity. Dozens of on/off options are packed into
 * one BitSet column, alongside bookkeeping account links, document numbering affixes, languages,
 * enabled modules, block dates and a free-form string map for workstation, certificate and timeout
 * values. Most callers read the instance cached by Globals through getInstance(), while
 * getInstance(Session) goes through the DAO for a copy bound to a given session. The static save
 * helpers open their own session, load the cached instance into it, change it and commit, and only
 * then ask Globals to refresh. Several getters combine a stored flag with the default party's
 * country or VAT status, or with Mediator's invoicing checks.
 */
package si.quasara.blagajna.common.workstation.data;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.MapKey;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.AdditionalProperties;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.dao.GlobalSettingsDAO;
import si.quasara.blagajna.order.data.DocumentNumbering;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.data.Language;
import si.quasara.common.data.NotDeletable;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.ValidationUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

/**
 * The selectBeforeUpdate option makes Hibernate read the stored row before updating a reattached
 * instance and skip the UPDATE when no column changed. This matters because the static helpers
 * save the cached instance after loading it into a fresh session.
 */
@Entity
@org.hibernate.annotations.Entity(selectBeforeUpdate = true)
public class GlobalSettings extends si.quasara.common.data.Entity implements NotDeletable {

    private static final Logger LOG = Logger.getLogger(GlobalSettings.class);

    /**
     * The key comes from the generator registered as mggenerator. It is stored as a 4-byte int
     * column although the Java type is Long, so only values within int range fit.
     */
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    /**
     * These are bit positions inside flags, and each isX/setX pair reads or writes exactly one of
     * them. Renumbering a constant would reinterpret the values already stored in existing rows.
     */
    public static final int SALES_POINTS_ENABLED = 3;
    /**
     * Bit 4 stays reserved under this name; giving the index a new meaning would make existing
     * rows report whatever value they already hold there.
     */
    @Deprecated
    public static final int MULTIPLE_CATALOGS_ENABLED = 4;

    public static final int PACKAGE_TYPE_OPTIONS_VISIBLE = 5;
    public static final int PRODUCT_TYPES_VISIBLE = 6;
    public static final int PRICE_VISIBLE_ON_ORDER_PREPARATION_LINES = 7;
    public static final int GENERATE_BARCODES = 9;
    public static final int RECORD_ORDER_HISTORY = 10;
    public static final int PRINT_BARCODE_LABELS = 12;
    public static final int PRINT_A4_LABELS = 13;
    public static final int PRODUCT_TYPE_GROUPS_ENABLED = 17; // default for Croatia.
    public static final int MEASUREMENT_HISTORY_ENABLED = 18;
    public static final int ALLOW_MANUALLY_ADDING_BANK_TRANSACTIONS = 19;
    public static final int PRODUCT_TYPE_CATALOG_VISIBILITY_ENABLED = 20;
    public static final int CHAT_ENABLED = 21;
    public static final int COURSES_ENABLED = 22;
    public static final int HIDE_PARTIESREGISTER_AFTER_EXPIRE = 25;
    public static final int INVENTORY_VALUE_CALCULATED_PER_ORGANIZATION_UNIT = 27;
    public static final int POS_BUTTONS_ALIGNED_TO_TOP = 28;
    public static final int CODE_ON_PRODUCT_TYPES_VISIBLE = 29;
    public static final int DESCRIPTION_ON_PRODUCT_TYPES_VISIBLE = 30;
    public static final int CODE_ON_ORGANIZATION_VISIBLE = 31;
    public static final int Z_REPORT_ORDER_LINE_ROUNDING_MODE = 32;
    public static final int SALES_INTERVALS_ENABLED = 33;
    public static final int HIGHLIGHT_OCCUPIED_SERVICE_POINTS = 34;
    public static final int LIMIT_ORDER_PRINTING = 35;
    public static final int TOGGLING_ORDER_PRINTERS_IN_POS = 36;
    public static final int USER_DATE_PERIOD_RESTRICTION_ENABED = 37;
    public static final int USE_PURCHASE_PRICE_FOR_REPRESENTATION = 38;
    public static final int USE_ADVANCED_USER_FORM = 39;
    public static final int USE_WORKSTATION_GROUPS = 40;
    public static final int USE_CRITICAL_STOCK = 41;
    public static final int USE_CUSTOM_CATALOG_PRODUCTS_SORTING = 42;
    public static final int USE_TLS_1_2_FOR_FISCALISATION = 43;
    public static final int INTERNAL_COMMENT_ON_PRODUCT_TYPES_VISIBLE = 44;
    public static final int BARCODE_ON_PRODUCT_TYPES_VISIBLE = 45;
    public static final int PURCHASE_PRICE_ON_PRODUCT_TYPES_VISIBLE = 46;
    public static final int QUANTITY_SET_AT_SALE = 47;
    public static final int COMMENT_ON_CATALOG_PRODUCT_VISIBLE = 48;
    public static final int FOOD_INVENTORY_AS_CONSUMPTION = 49;
    public static final int SHOW_MEMORY_AND_DATABASE_CONNECTIONS = 50;
    public static final int PRINT_POINTS_ONLY_WHEN_ISSUED_INVOICE = 51;
    public static final int FOREIGN_OPERATORS = 52;
    public static final int ENABLE_CUSTOMER_SUPPLIER_CONNECTIONS = 53;
    public static final int USE_PERSONS = 54;
    public static final int USE_MORE_ADDRESSES_FOR_PARTY = 55;
    public static final int TOURIST_TAXATION_ENABLED = 56;
    public static final int SHOW_VAT_DEDUCTIBLE = 57;
    public static final int SHOW_FLOOR_PLAN = 58;
    public static final int USE_NONTAXABLE_SELLING_TAX_RATE = 59;
    public static final int SHOW_NEW_FEATURES = 60;
    public static final int SHOW_ORDER_HISTORY_BUTTON = 61;
    public static final int TRANSIENTLY_STOCK_IN_USE = 62;
    public static final int USE_VISIBILITY_IN_POS_STATISTICS_AND_INVENTORY = 63;
    public static final int USE_QUASARA_PROXY_FOR_DPR = 64;
    public static final int NEW_CARD_READER_FOR_AUT_FISCALISATION_IN_USE = 65;
    public static final int SHOW_SALES_STATISTICS_FOR_WORKSTATION_BUTTON = 66;
    public static final int CAN_STOP_TIME_PRODUCTS_MANUALLY = 67;

    /**
     * All option bits live in this one non-null column, mapped by BitSetUserType. An index that
     * was never set reads as false, so every plain isX getter returns false for an option a row
     * has never stored.
     */
    @Type(type = "si.quasara.common.BitSetUserType")
    @Column(nullable = false, columnDefinition = "boolean[]")
    private BitSet flags;

    /**
     * Defaults to GROSS, and setPriceInputOption refuses null. The enum is stored by name, so
     * renaming a constant would break the mapping of existing rows.
     */
    @Enumerated(EnumType.STRING)
    private PriceInputOption priceInputOption = PriceInputOption.GROSS;

    /**
     * The column is declared non-null, while the setter accepts any string, null included.
     */
    @Column(nullable = false)
    private String pointsCalculatorClass;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private PaymentMethod defaultPaymentMethod;

    /**
     * Primitive int with no range check in its setter; a new instance starts at 0.
     */
    @Basic
    private int amountMinimumFractionDigits;

    /**
     * 1 means: only one catalog may be used (default in most cases).
     * 2 means: two catalogs may be used, etc.
     */
    @Basic
    private int maxNumberOfCatalogs = 1;

    @Basic
    private Integer bookKeepingAccountSelectableLenght;

    /**
     * The column is limited to 30 characters, and setBarcodePrefix runs a length check before
     * assigning.
     */
    @Column(length = 30)
    private String barcodePrefix;

    /**
     * Selectable accounts:
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount expensesClosingAccount;

    /**
     * Like every BookKeepingAccount field here, this is a lazy, optional link.
     * isBookKeepingAccountUsedInSettings finds these fields by reflection, so adding another
     * account field needs no change there.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount expensesBalanceAccount;

    /**
     * Accounts used for book keeping transactions:
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount expensesFromAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount expensesToAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount incomeFromAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount incomeToAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount outflowFromAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount outflowToAccount;

    /**
     * The join column is named explicitly instead of using the default derived from the field
     * name.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "inout_closing_account_id")
    private BookKeepingAccount inOutClosingAccount;

    /**
     * New instances start with DefaultBankTransferReferenceGenerator stored as a plain class-name
     * string.
     */
    @Basic
    private String bankTransferReferenceGeneratorClass = "DefaultBankTransferReferenceGenerator";

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount inventoryFromAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount inventoryToAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount depreciationFromAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount depreciationToAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount laborCostFromAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount laborCostToAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount employeeBenefitsFromAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount employeeBenefitsToAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private PaymentMethod bankTransactionPaymentMethod;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount adjustedOutflowFromAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount adjustedOutflowToAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount costOfConsumedInventoryFromAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount costOfConsumedInventoryToAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private BookKeepingAccount defaultBookKeepingAccount;

    /**
     * Free-form string map kept in its own join table and loaded eagerly with a separate select.
     * It holds the workstation service points, the per-workstation AES and PIN values, the
     * MicroPos checksum, the Adyen certificate, the FURS timeouts and the time product limits,
     * each under its own string key.
     */
    @CollectionOfElements(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "global_settings_additional_properties", joinColumns = @JoinColumn(name = "global_settings_id"))
    @MapKey(columns = @Column(name = "key", nullable = false))
    @Column(name = "value")
    private Map<String, String> additionalProperties = new HashMap<>();

    /**
     * Holds one prefix per DocumentNumbering, one row per numbering in its own table.
     * setDocumentNumberPrefix applies the no-dash rule, and a numbering without a row reads as
     * null.
     */
    @CollectionOfElements(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "global_settings_document_numbering_prefixes", joinColumns = @JoinColumn(name = "global_settings_id"))
    @MapKey(columns = @Column(name = "document_numbering",nullable = false), type = @Type(type = "org.hibernate.type.EnumType", parameters = {
            @Parameter(name = "enumClass", value = "si.quasara.blagajna.order.data.DocumentNumbering"),
            @Parameter(name = "type", value = "12")
    }))
    @Column(name = "prefix")
    private Map<DocumentNumbering, String> documentNumberPrefixes = new HashMap<>();

    /**
     * Holds one suffix per DocumentNumbering, in a table parallel to the prefixes.
     * setDocumentNumberSuffix enforces the leading-digit rule.
     */
    @CollectionOfElements(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "global_settings_document_numbering_suffixes", joinColumns = @JoinColumn(name = "global_settings_id"))
    @MapKey(columns = @Column(name = "document_numbering",nullable = false), type = @Type(type = "org.hibernate.type.EnumType", parameters = {
            @Parameter(name = "enumClass", value = "si.quasara.blagajna.order.data.DocumentNumbering"),
            @Parameter(name = "type", value = "12")
    }))
    @Column(name = "suffix")
    private Map<DocumentNumbering, String> documentNumberSuffixes = new HashMap<>();

    /**
     * Only REFRESH cascades, so refreshing the settings refreshes the party, while saving or
     * deleting the settings is not passed on to it.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = CascadeType.REFRESH)
    private Party defaultParty;

    /**
     * Cache for getDefaultCountry, never persisted. setDefaultParty clears it so that the next
     * read recomputes it from the new party.
     */
    private transient Country defaultCountry;

    /**
     * Impose a block from this date:
     */
    @Basic
    private Date blockDate;

    /**
     * If blocked, do not display the message, until this date is reached.
     */
    @Basic
    private Date blockSilentToDate;

    /**
     * Parties Register is valid until this date.
     */
    @Basic
    private Date partiesRegisterValidToDate;

    /**
     * Stored as a date without a time part.
     */
    @Temporal(TemporalType.DATE)
    private Date manualInventoryCalculationFromDate;

    /**
     * Eagerly loaded set of languages, each stored through LanguageUserType in a 5-character
     * column. The default language is kept separately and need not be a member.
     */
    @CollectionOfElements(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "global_settings_languages", joinColumns = @JoinColumn(name = "global_settings_id"))
    @Type(type = "si.quasara.blagajna.common.data.LanguageUserType")
    @Column(name = "language", length = 5, nullable = false)
    private Set<Language> languages = new HashSet<>();

    /**
     * May be absent from languages; getSortedLanguages still puts it first.
     */
    @Basic
    @Type(type = "si.quasara.blagajna.common.data.LanguageUserType")
    @Column(length = 5)
    private Language defaultLanguage;

    @Type(type = "org.joda.time.contrib.hibernate.PersistentTimeOfDay")
    private TimeOfDay defaultGoodsReceptionTime;

    @Type(type = "org.joda.time.contrib.hibernate.PersistentTimeOfDay")
    private TimeOfDay defaultInvoiceTime;

    /**
     * Non-optional and defaulting to ONE_MONTH; setVatPayerType rejects null, so the field stays
     * set.
     */
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private VatPayerType vatPayerType = VatPayerType.ONE_MONTH;

    /**
     * Enabled modules, stored by enum name in advantik_modules. Every module check in this class
     * goes through isModuleEnabled against this set, so a module counts as on exactly when its
     * name has a row here.
     */
    @CollectionOfElements(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "advantik_modules",
            joinColumns = @JoinColumn(name = "global_settings_id"))
    @Enumerated(EnumType.STRING)
    @Column(name = "advantik_module_id", nullable = false)
    private Set<AdvantikModule> advantikModules = new HashSet<>();

    /**
     * Stored through CurrencyUserType in a 3-character column.
     */
    @Type(type = "si.quasara.blagajna.common.data.CurrencyUserType")
    @Column(length = 3)
    private Currency accountingInventoryCurrency;

    /**
     * Used for SMS sending module.
     */
    @Basic
    private String smsSenderId;

    @Basic
    private String smsSenderPassword;

    @Basic(optional = false)
    private Date zdavp2fTimestamp;

    /**
     * Course names kept as one multi-line string. getCourses splits it into a list, and
     * getCoursesAsString returns it raw.
     */
    @Basic
    private String courses;

    /**
     * Compact string form of the fiscalisation CertData. getFiscalistionCertData wraps it in a new
     * CertData on every call.
     */
    @Basic
    private String certData;

    /**
     * Non-optional primitive; setDatabaseBackupReminderDays caps it at 20.
     */
    @Basic(optional = false)
    private int databaseBackupReminderDays;

    /**
     * delayBlockDate adds this many hours to both stored block dates before any block check uses
     * them. As a result, the stored blockDate takes effect 6 hours later than written.
     */
    private static final int BLOCKED_DIALOG_HOURS_DELAY = 6;


    /**
     * Starts with an empty BitSet, so every option is off, then switches on order history and
     * sales intervals. These defaults apply only to instances created in code; for a loaded row,
     * Hibernate assigns the stored flags column over them, because the mapping uses field access.
     */
    public GlobalSettings() {
        flags = new BitSet();
        setRecordOrderHistory(true);
        setSalesIntervalsEnabled(true);
    }

    /**
     * Opens a dedicated session, loads the cached global instance into it, stores the date (null
     * means today) and commits. Globals is refreshed only after the commit, so a failed commit
     * leaves the cached copy as it was, and the finally block closes the session in both cases.
     */
    public static void saveRecalculateFromDate(Date date) {
        if (date == null) {
            date = DateUtils.today();
        }
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            GlobalSettings globalSettings = HibernateUtils.loadInSession(session, getInstance());
            globalSettings.setManualInventoryCalculationFromDate(date);
            globalSettings.save(session);
            tx.commit();
            Globals.getInstance().refreshGlobalSettings();
        } finally {
            session.close();
        }
    }

    /**
     * Writes only when the certificate differs. An existing value that is non-empty and equal to
     * data just logs and opens no transaction; otherwise a transaction is opened for the update,
     * committed and followed by a Globals refresh. The session is closed in finally either way.
     */
    public static void saveFiscalisationCertData(CertData data) {
        Session session = HibernateUtils.createSession();
        try {
            final GlobalSettings globalSettings = HibernateUtils.loadInSession(session, getInstance());
            final CertData existingCertData = globalSettings.getFiscalistionCertData();
            // An empty stored certificate never counts as a match, so even an equal empty data is
            // written again.
            if (existingCertData != null && !existingCertData.isEmpty() && existingCertData.equals(data)) {
                LOG.info("Fiscalisation certificate from CA server matches existing one.");
            } else {
                LOG.info("Updating fiscalisation certificate.");
                Transaction tx = session.beginTransaction();
                // data must be non-null, because the setter serializes it with toCompactString.
                globalSettings.setFiscalistionCertData(data);
                globalSettings.save(session);
                tx.commit();
                Globals.getInstance().refreshGlobalSettings();
            }
        } finally {
            session.close();
        }
    }
    /**
     * Each plain is/set pair below reads or writes a single bit of flags and touches no other
     * field.
     */
    public boolean isPackageTypeOptionVisible() {
        return flags.get(PACKAGE_TYPE_OPTIONS_VISIBLE);
    }

    public void setPackageTypeOptionVisible(boolean packageTypeOptionVisible) {
        flags.set(PACKAGE_TYPE_OPTIONS_VISIBLE, packageTypeOptionVisible);
    }

    public boolean isCodeOnProductTypeOptionVisible() {
        // Also true whenever either invoicing integration checked through Mediator is enabled, so
        // clearing the flag does not hide the code while one of them is on.
        return flags.get(CODE_ON_PRODUCT_TYPES_VISIBLE) || Mediator.getInstance().isProtelInvoicingEnabled() || Mediator.getInstance().isGastrodatInvoicingEnabled();
    }

    public void setCodeOnProductTypeOptionVisible(boolean codeOnProductTypeOptionVisible) {
        flags.set(CODE_ON_PRODUCT_TYPES_VISIBLE, codeOnProductTypeOptionVisible);
    }

    public boolean isBarcodeOnProductTypeOptionVisible() {
        return flags.get(BARCODE_ON_PRODUCT_TYPES_VISIBLE);
    }

    public void setBarcodeOnProductTypeOptionVisible(boolean barcodeOnProductTypeOptionVisible) {
        flags.set(BARCODE_ON_PRODUCT_TYPES_VISIBLE, barcodeOnProductTypeOptionVisible);
    }


    public boolean isDescriptionOnProductTypeOptionVisible() {
        return flags.get(DESCRIPTION_ON_PRODUCT_TYPES_VISIBLE);
    }

    public void setDescriptionOnProductTypeOptionVisible(boolean descriptionOnProductTypeOptionVisible) {
        flags.set(DESCRIPTION_ON_PRODUCT_TYPES_VISIBLE, descriptionOnProductTypeOptionVisible);
    }

    public boolean isCodeOnOrganizationOptionVisible() {
        // The same override as for the product type code option: the flag is ORed with both
        // Mediator invoicing checks.
        return flags.get(CODE_ON_ORGANIZATION_VISIBLE) || Mediator.getInstance().isProtelInvoicingEnabled() || Mediator.getInstance().isGastrodatInvoicingEnabled();
    }

    public void setCodeOnOrganizationOptionVisible(boolean codeOnOrganizationOptionVisible) {
        flags.set(CODE_ON_ORGANIZATION_VISIBLE, codeOnOrganizationOptionVisible);
    }

    public PriceInputOption getPriceInputOption() {
        return priceInputOption;
    }

    public void setPriceInputOption(PriceInputOption priceInputOption) {
        // Refusing null means the GROSS default can only be replaced by another option.
        if (priceInputOption == null) {
            throw new NullPointerException("priceInputOption should not be null!");
        }
        this.priceInputOption = priceInputOption;
    }

    public boolean isProductTypesVisible() {
        return flags.get(PRODUCT_TYPES_VISIBLE);
    }

    public void setProductTypesVisible(boolean productTypesVisible) {
        flags.set(PRODUCT_TYPES_VISIBLE, productTypesVisible);
    }

    public boolean isPurchasePriceOnProductVisible() {
        return flags.get(PURCHASE_PRICE_ON_PRODUCT_TYPES_VISIBLE);
    }

    public void setPurchasePriceOnProductVisible(boolean purchasePriceOnProductVisible) {
        flags.set(PURCHASE_PRICE_ON_PRODUCT_TYPES_VISIBLE, purchasePriceOnProductVisible);
    }

    public boolean isInternalCommentOnProductTypeOptionVisible() {
        return flags.get(INTERNAL_COMMENT_ON_PRODUCT_TYPES_VISIBLE);
    }

    public void setInternalCommentOnProductTypeOptionVisible(boolean internalCommentOnProductTypeOptionVisible) {
        flags.set(INTERNAL_COMMENT_ON_PRODUCT_TYPES_VISIBLE, internalCommentOnProductTypeOptionVisible);
    }

    public boolean isCommentOnCatalogProductVisible() {
        return flags.get(COMMENT_ON_CATALOG_PRODUCT_VISIBLE);
    }

    public void setCommentOnCatalogProductVisible(boolean commentOnCatalogProduct) {
        flags.set(COMMENT_ON_CATALOG_PRODUCT_VISIBLE, commentOnCatalogProduct);
    }

    public boolean isFoodInventoryAsConsumption() {
        return flags.get(FOOD_INVENTORY_AS_CONSUMPTION);
    }

    public void setFoodInventoryAsConsumption(boolean foodInventory) {
        flags.set(FOOD_INVENTORY_AS_CONSUMPTION, foodInventory);
    }

    public boolean isShowMemoryAndDatabaseConnections() {
        return flags.get(SHOW_MEMORY_AND_DATABASE_CONNECTIONS);
    }

    public void setShowMemoryAndDatabaseConnections(boolean showMemoryAndDatabaseConnections) {
        flags.set(SHOW_MEMORY_AND_DATABASE_CONNECTIONS, showMemoryAndDatabaseConnections);
    }

    public boolean isEnableCustomerSupplierConnections() {
        return flags.get(ENABLE_CUSTOMER_SUPPLIER_CONNECTIONS);
    }

    public void setEnableCustomerSupplierConnections(boolean enableCustomerSupplierConnections) {
        flags.set(ENABLE_CUSTOMER_SUPPLIER_CONNECTIONS, enableCustomerSupplierConnections);
    }

    public boolean isUsePersons() {
        return flags.get(USE_PERSONS);
    }

    public void setUsePersons(boolean enableUsePersons) {
        flags.set(USE_PERSONS, enableUsePersons);
    }

    public boolean isUseMoreAddressesForParty() {
        return flags.get(USE_MORE_ADDRESSES_FOR_PARTY);
    }

    public void setUseMoreAddressesForParty(boolean enableUseMoreAddressesForParty) {
        flags.set(USE_MORE_ADDRESSES_FOR_PARTY, enableUseMoreAddressesForParty);
    }

    public boolean isTouristTaxationEnabled() {
        return flags.get(TOURIST_TAXATION_ENABLED);
    }

    public void setTouristTaxationEnabled(boolean enabled) {
        flags.set(TOURIST_TAXATION_ENABLED, enabled);
    }

    public boolean isShowVatDeductible() {
        return flags.get(SHOW_VAT_DEDUCTIBLE);
    }

    public void setShowVatDeductible(boolean enabled) {
        flags.set(SHOW_VAT_DEDUCTIBLE, enabled);
    }

    public boolean isShowFloorPlan() {
        return flags.get(SHOW_FLOOR_PLAN);
    }

    public void setShowFloorPlan(boolean enabled) {
        flags.set(SHOW_FLOOR_PLAN, enabled);
    }

    public int getMaxNumberOfCatalogs() {
        return maxNumberOfCatalogs;
    }

    public void setMaxNumberOfCatalogs(int maxNumberOfCatalogs) {
        // No range check is made, so values below 1 are stored as given.
        this.maxNumberOfCatalogs = maxNumberOfCatalogs;
    }

    public boolean isPriceVisibleOnOrderPreparationLines() {
        return flags.get(PRICE_VISIBLE_ON_ORDER_PREPARATION_LINES);
    }

    public void setPriceVisibleOnOrderPreparationLines(boolean priceVisibleOnOrderPreparationLines) {
        flags.set(PRICE_VISIBLE_ON_ORDER_PREPARATION_LINES, priceVisibleOnOrderPreparationLines);
    }

    /**
     * The bit is named SALES_POINTS_ENABLED while the accessors speak of points; both refer to
     * index 3.
     */
    public boolean isUsePoints() {
        return flags.get(SALES_POINTS_ENABLED);
    }

    public void setUsePoints(boolean usePoints) {
        flags.set(SALES_POINTS_ENABLED, usePoints);
    }

    public String getPointsCalculatorClass() {
        return pointsCalculatorClass;
    }

    public void setPointsCalculatorClass(String pointsCalculatorClass) {
        this.pointsCalculatorClass = pointsCalculatorClass;
    }

    /**
     * Runs the base pre-save first, then broadcasts GLOBAL_SETTINGS_UPDATED with this row's id
     * over the entity's session. Before Mediator reports the application as initialized, no event
     * is sent, so saves made during startup broadcast nothing.
     */
    @Override
    public void onPreSave() {
        super.onPreSave();

        if (Mediator.getInstance().isApplicationInitialized()) {
            BroadcastingSystem.getInstance().sendEvent(getSession(), BroadcastEventType.GLOBAL_SETTINGS_UPDATED, getId());
        }
    }

    public boolean isGenerateBarcodes() {
        return flags.get(GENERATE_BARCODES);
    }

    public void setGenerateBarcodes(boolean generateBarcodes) {
        flags.set(GENERATE_BARCODES, generateBarcodes);
    }

    public String getBarcodePrefix() {
        return barcodePrefix;
    }

    public void setBarcodePrefix(String barcodePrefix) {
        // The length check runs before the assignment, using the localized message whose {0}
        // placeholder receives the limit.
        ValidationUtils.checkFieldLength(this, "barcodePrefix", barcodePrefix, I18n.i18n("GlobalSettings.BarcodePrefixTooLong", "Barcode Prefix may contain only up to {0} characters"));
        this.barcodePrefix = barcodePrefix;
    }

    public PaymentMethod getDefaultPaymentMethod() {
        return defaultPaymentMethod;
    }

    public void setDefaultPaymentMethod(PaymentMethod defaultPaymentMethod) {
        this.defaultPaymentMethod = defaultPaymentMethod;
    }

    public boolean isRecordOrderHistory() {
        return flags.get(RECORD_ORDER_HISTORY);
    }

    /**
     * The constructor calls this with true, so new instances record order history unless it is
     * later switched off.
     */
    public void setRecordOrderHistory(boolean recordOrderHistory) {
        flags.set(RECORD_ORDER_HISTORY, recordOrderHistory);
    }

    /**
     * Fixed result; no flag, module or field feeds it.
     */
    public boolean isUsingNutritionCalculation() {
        return false;
    }

    /**
     * Driven by the ORDERMAN module rather than a flag bit, like the other module-based checks.
     */
    public boolean isUsingOrdermans() {
        return isModuleEnabled(AdvantikModule.ORDERMAN);
    }

    public boolean isPrintBarcodeLabels() {
        return flags.get(PRINT_BARCODE_LABELS);
    }

    public void setPrintBarcodeLabels(boolean printBarcodeLabels) {
        flags.set(PRINT_BARCODE_LABELS, printBarcodeLabels);
    }

    public boolean isPrintA4Labels() {
        return flags.get(PRINT_A4_LABELS);
    }

    public void setPrintA4Labels(boolean printA4Labels) {
        flags.set(PRINT_A4_LABELS, printA4Labels);
    }

    public boolean isCustomCatalogProductsSortingEnabled() {
        return flags.get(USE_CUSTOM_CATALOG_PRODUCTS_SORTING);
    }

    public void setCustomCatalogProductsSortingEnabled(boolean set) {
        flags.set(USE_CUSTOM_CATALOG_PRODUCTS_SORTING, set);
    }

    public boolean isTogglingOrderPrintersInPos() {
        return flags.get(TOGGLING_ORDER_PRINTERS_IN_POS);
    }

    public void setTogglingOrderPrintersInPos(boolean togglingInPos) {
        flags.set(TOGGLING_ORDER_PRINTERS_IN_POS, togglingInPos);
    }

    public int getAmountMinimumFractionDigits() {
        return amountMinimumFractionDigits;
    }

    public void setAmountMinimumFractionDigits(int amountMinimumFractionDigits) {
        this.amountMinimumFractionDigits = amountMinimumFractionDigits;
    }

    public boolean isUseProductTypesGroups() {
        // True for any installation whose default party is in Croatia, whatever the flag says, so
        // the setter has no visible effect there.
        return Party.isDefaultPartyInCroatia() || flags.get(PRODUCT_TYPE_GROUPS_ENABLED);
    }

    public void setUseProductTypesGroups(boolean useProductTypesGroups) {
        flags.set(PRODUCT_TYPE_GROUPS_ENABLED, useProductTypesGroups);
    }

    public Integer getBookKeepingAccountSelectableLenght() {
        return bookKeepingAccountSelectableLenght;
    }

    public void setBookKeepingAccountSelectableLenght(Integer bookKeepingAccountSelectableLenght) {
        this.bookKeepingAccountSelectableLenght = bookKeepingAccountSelectableLenght;
    }

    public boolean isKeepMeasurementHistory() {
        return flags.get(MEASUREMENT_HISTORY_ENABLED);
    }

    public void setKeepMeasurementHistory(boolean keepMeasurementHistory) {
        flags.set(MEASUREMENT_HISTORY_ENABLED, keepMeasurementHistory);
    }

    public BookKeepingAccount getExpensesClosingAccount() {
        return expensesClosingAccount;
    }

    public void setExpensesClosingAccount(BookKeepingAccount expensesClosingAccount) {
        this.expensesClosingAccount = expensesClosingAccount;
    }

    public BookKeepingAccount getExpensesBalanceAccount() {
        return expensesBalanceAccount;
    }

    public void setExpensesBalanceAccount(BookKeepingAccount expensesBalanceAccount) {
        this.expensesBalanceAccount = expensesBalanceAccount;
    }

    public BookKeepingAccount getExpensesFromAccount() {
        return expensesFromAccount;
    }

    public void setExpensesFromAccount(BookKeepingAccount expensesFromAccount) {
        this.expensesFromAccount = expensesFromAccount;
    }

    public BookKeepingAccount getExpensesToAccount() {
        return expensesToAccount;
    }

    public void setExpensesToAccount(BookKeepingAccount expensesToAccount) {
        this.expensesToAccount = expensesToAccount;
    }

    public BookKeepingAccount getIncomeFromAccount() {
        return incomeFromAccount;
    }

    public void setIncomeFromAccount(BookKeepingAccount incomeFromAccount) {
        this.incomeFromAccount = incomeFromAccount;
    }

    public BookKeepingAccount getIncomeToAccount() {
        return incomeToAccount;
    }

    public void setIncomeToAccount(BookKeepingAccount incomeToAccount) {
        this.incomeToAccount = incomeToAccount;
    }

    public BookKeepingAccount getOutflowFromAccount() {
        return outflowFromAccount;
    }

    public void setOutflowFromAccount(BookKeepingAccount outflowFromAccount) {
        this.outflowFromAccount = outflowFromAccount;
    }

    public BookKeepingAccount getOutflowToAccount() {
        return outflowToAccount;
    }

    public void setOutflowToAccount(BookKeepingAccount outflowToAccount) {
        this.outflowToAccount = outflowToAccount;
    }

    public BookKeepingAccount getInOutClosingAccount() {
        return inOutClosingAccount;
    }

    public void setInOutClosingAccount(BookKeepingAccount inOutClosingAccount) {
        this.inOutClosingAccount = inOutClosingAccount;
    }

    public BookKeepingAccount getDefaultBookKeepingAccount() {
        return defaultBookKeepingAccount;
    }

    public void setDefaultBookKeepingAccount(BookKeepingAccount defaultBookKeepingAccount) {
        this.defaultBookKeepingAccount = defaultBookKeepingAccount;
    }

    public String getBankTransferReferenceGeneratorClass() {
        return bankTransferReferenceGeneratorClass;
    }

    public void setBankTransferReferenceGeneratorClass(String bankTransferReferenceGeneratorClass) {
        this.bankTransferReferenceGeneratorClass = bankTransferReferenceGeneratorClass;
    }

    public BookKeepingAccount getInventoryFromAccount() {
        return inventoryFromAccount;
    }

    public void setInventoryFromAccount(BookKeepingAccount inventoryFromAccount) {
        this.inventoryFromAccount = inventoryFromAccount;
    }

    public BookKeepingAccount getInventoryToAccount() {
        return inventoryToAccount;
    }

    public void setInventoryToAccount(BookKeepingAccount inventoryToAccount) {
        this.inventoryToAccount = inventoryToAccount;
    }

    public BookKeepingAccount getDepreciationFromAccount() {
        return depreciationFromAccount;
    }

    public void setDepreciationFromAccount(BookKeepingAccount depreciationFromAccount) {
        this.depreciationFromAccount = depreciationFromAccount;
    }

    public BookKeepingAccount getDepreciationToAccount() {
        return depreciationToAccount;
    }

    public void setDepreciationToAccount(BookKeepingAccount depreciationToAccount) {
        this.depreciationToAccount = depreciationToAccount;
    }

    public BookKeepingAccount getLaborCostFromAccount() {
        return laborCostFromAccount;
    }

    public void setLaborCostFromAccount(BookKeepingAccount laborCostFromAccount) {
        this.laborCostFromAccount = laborCostFromAccount;
    }

    public BookKeepingAccount getLaborCostToAccount() {
        return laborCostToAccount;
    }

    public void setLaborCostToAccount(BookKeepingAccount laborCostToAccount) {
        this.laborCostToAccount = laborCostToAccount;
    }

    public BookKeepingAccount getEmployeeBenefitsFromAccount() {
        return employeeBenefitsFromAccount;
    }

    public void setEmployeeBenefitsFromAccount(BookKeepingAccount employeeBenefitsFromAccount) {
        this.employeeBenefitsFromAccount = employeeBenefitsFromAccount;
    }

    public BookKeepingAccount getEmployeeBenefitsToAccount() {
        return employeeBenefitsToAccount;
    }

    public void setEmployeeBenefitsToAccount(BookKeepingAccount employeeBenefitsToAccount) {
        this.employeeBenefitsToAccount = employeeBenefitsToAccount;
    }

    public boolean isAllowManualAddingOfBankTransactions() {
        return flags.get(ALLOW_MANUALLY_ADDING_BANK_TRANSACTIONS);
    }

    public void setAllowManualAddingOfBankTransactions(boolean allowManualAddingOfBankTransactions) {
        this.flags.set(ALLOW_MANUALLY_ADDING_BANK_TRANSACTIONS, allowManualAddingOfBankTransactions);
    }

    public PaymentMethod getBankTransactionPaymentMethod() {
        return bankTransactionPaymentMethod;
    }

    public void setBankTransactionPaymentMethod(PaymentMethod bankTransactionPaymentMethod) {
        this.bankTransactionPaymentMethod = bankTransactionPaymentMethod;
    }

    public BookKeepingAccount getAdjustedOutflowFromAccount() {
        return adjustedOutflowFromAccount;
    }

    public void setAdjustedOutflowFromAccount(BookKeepingAccount adjustedOutflowFromAccount) {
        this.adjustedOutflowFromAccount = adjustedOutflowFromAccount;
    }

    public BookKeepingAccount getAdjustedOutflowToAccount() {
        return adjustedOutflowToAccount;
    }

    public void setAdjustedOutflowToAccount(BookKeepingAccount adjustedOutflowToAccount) {
        this.adjustedOutflowToAccount = adjustedOutflowToAccount;
    }

    public BookKeepingAccount getCostOfConsumedInventoryFromAccount() {
        return costOfConsumedInventoryFromAccount;
    }

    public void setCostOfConsumedInventoryFromAccount(BookKeepingAccount costOfConsumedInventoryFromAccount) {
        this.costOfConsumedInventoryFromAccount = costOfConsumedInventoryFromAccount;
    }

    public BookKeepingAccount getCostOfConsumedInventoryToAccount() {
        return costOfConsumedInventoryToAccount;
    }

    public void setCostOfConsumedInventoryToAccount(BookKeepingAccount costOfConsumedInventoryToAccount) {
        this.costOfConsumedInventoryToAccount = costOfConsumedInventoryToAccount;
    }

    /**
     * Scans the fields declared on the runtime class by reflection and skips any whose value is
     * not a BookKeepingAccount, null links included. It returns true at the first field equal to
     * account. account must not be null once any account link is set, because equals is called on
     * it. A field that reflection may not read raises IllegalAccessException and is skipped
     * instead of failing the whole scan.
     */
    public boolean isBookKeepingAccountUsedInSettings(BookKeepingAccount account) {
        for (Field field : this.getClass().getDeclaredFields()) {
            try {
                Object value = field.get(this);
                if (!(value instanceof BookKeepingAccount)) {
                    continue;
                }
                BookKeepingAccount accountValue = ((BookKeepingAccount) value);
                if (!account.equals(accountValue)) {
                    continue;
                }
                return true;
            } catch (IllegalAccessException ignored) {
            }
        }
        return false;
    }

    /**
     * Wraps the live map in a new AdditionalProperties on every call; the typed timeout and time
     * product accessors go through such a wrapper.
     */
    public AdditionalProperties getAdditionalProperties() {
        return new AdditionalProperties(additionalProperties);
    }

    /**
     * Throwing variant; callers that can cope with a missing default party use
     * getDefaultParty(false).
     */
    public Party getDefaultParty() {
        return getDefaultParty(true);
    }

    /**
     * With throwExceptionWhenNull set, an unset party raises a UserException with a localized
     * message; otherwise null is returned.
     */
    public Party getDefaultParty(boolean throwExceptionWhenNull) {
        if (defaultParty == null && throwExceptionWhenNull) {
            throw new UserException(I18n.i18n("ServiceSettings.NoDefaultPartySet", "There is no default party set. Please set it."));
        }
        return defaultParty;
    }

    public void setDefaultParty(Party defaultParty) {
        // Clearing the cached country makes getDefaultCountry recompute it from the new party.
        this.defaultParty = defaultParty;
        defaultCountry = null;
    }

    /**
     * Caches the country lazily in the transient field. A null result is not remembered, so the
     * lookup repeats until a country is found or setDefaultParty resets the cache.
     */
    public Country getDefaultCountry() {
        if (defaultCountry == null) {
            defaultCountry = findDefaultCountry();
        }
        return defaultCountry;
    }

    public boolean isChatEnabled() {
        return flags.get(CHAT_ENABLED);
    }

    public void setChatEnabled(boolean chatEnabled) {
        flags.set(CHAT_ENABLED, chatEnabled);
    }

    public boolean isIButtonEnabled() {
        return isModuleEnabled(AdvantikModule.IBUTTON);
    }

    public boolean isInventoryValueCalculatedPerOrganizationUnit() {
        return flags.get(INVENTORY_VALUE_CALCULATED_PER_ORGANIZATION_UNIT);
    }

    public void setInventoryValueCalculatedPerOrganizationUnit(boolean inventoryValueCalculatedPerOrganizationUnit) {
        flags.set(INVENTORY_VALUE_CALCULATED_PER_ORGANIZATION_UNIT, inventoryValueCalculatedPerOrganizationUnit);
    }

    public boolean isPosButtonsAlignedToTop() {
        return flags.get(POS_BUTTONS_ALIGNED_TO_TOP);
    }

    public void setPosButtonsAlignedToTop(boolean posButtonsAlignedToTop) {
        flags.set(POS_BUTTONS_ALIGNED_TO_TOP, posButtonsAlignedToTop);
    }

    public boolean isProductTypeCatalogVisibilityEnabled() {
        return flags.get(PRODUCT_TYPE_CATALOG_VISIBILITY_ENABLED);
    }

    public void setProductTypeCatalogVisibilityEnabled(boolean productTypeCatalogVisibilityEnabled) {
        flags.set(PRODUCT_TYPE_CATALOG_VISIBILITY_ENABLED, productTypeCatalogVisibilityEnabled);
    }

    public boolean isTransientlyStockInUse() {
        return flags.get(TRANSIENTLY_STOCK_IN_USE);
    }

    public void setTransientlyStockInUse(boolean transientlyStockInUse) {
        flags.set(TRANSIENTLY_STOCK_IN_USE, transientlyStockInUse);
    }

    public boolean isUseVisibilityInPosStatisticsAndInventory() {
        return flags.get(USE_VISIBILITY_IN_POS_STATISTICS_AND_INVENTORY);
    }

    public void setUseVisibilityInPosStatisticsAndInventory(boolean useVisibilityInPosStatisticsAndInventory) {
        flags.set(USE_VISIBILITY_IN_POS_STATISTICS_AND_INVENTORY, useVisibilityInPosStatisticsAndInventory);
    }

    public boolean isCoursesEnabled() {
        return flags.get(COURSES_ENABLED);
    }

    public void setCoursesEnabled(boolean coursesEnabled) {
        this.flags.set(COURSES_ENABLED, coursesEnabled);
    }

    public String getCoursesAsString() {
        return courses;
    }

    public void setCoursesAsString(String courses) {
        this.courses = courses;
    }

    /**
     * Trims the stored text before splitting it with StringUtils.splitMultiLineString and returns
     * a read-only list; a null value yields an empty list.
     */
    public List<String> getCourses() {
        return courses == null ? Collections.<String>emptyList() : Collections.unmodifiableList(StringUtils.splitMultiLineString(courses.trim()));
    }

    /**
     * Zero-based lookup: an index inside the list returns that name, and any larger index falls
     * back to the localized label built from the index itself. With two stored names, getCourse(1)
     * returns the second and getCourse(2) returns the label filled with 2; a negative index
     * reaches courses.get and throws.
     */
    public String getCourse(int course) {
        final List<String> courses = getCourses();
        return course < courses.size() ? courses.get(course) :
                I18n.i18n("OrderLinesTable.CourseLabel.Text", "Course {0}", course);

    }

    /**
     * Asks for the party with throwExceptionWhenNull false, so a missing default party yields null
     * instead of an exception. It prefers the MAIN geographic address.
     */
    private Country findDefaultCountry() {
        Party defaultParty = getDefaultParty(false);
        if (defaultParty == null) {
            return null;
        }
        GeographicAddress mainAddress = defaultParty.getGeographicAddress(GeographicAddressType.MAIN);
        if (mainAddress != null) {
            return mainAddress.getCountry();
        }
        // The loop returns on its first element, so only the first address in the party's
        // iteration order is used when no MAIN address exists.
        for (GeographicAddress geographicAddress : defaultParty.getGeographicAddresses()) {
            return geographicAddress.getCountry();
        }
        return null;
    }

    public boolean isCustomPropertiesEnabled() {
        return isModuleEnabled(AdvantikModule.CUSTOM_PROPERTIES);
    }

    /**
     * Returns the stored date shifted by the block delay, not the raw column; every block check in
     * this class uses this shifted value.
     */
    public Date getBlockDate() {
        return delayBlockDate(blockDate);
    }

    public void setBlockDate(Date blockDate) {
        this.blockDate = blockDate;
    }

    /**
     * Shifted by the same 6 hours as the block date, so a silence period also ends 6 hours after
     * the stored value.
     */
    public Date getBlockSilentToDate() {
        return delayBlockDate(blockSilentToDate);
    }

    public void setBlockSilentToDate(Date blockSilentToDate) {
        this.blockSilentToDate = blockSilentToDate;
    }

    /**
     * Adds BLOCKED_DIALOG_HOURS_DELAY hours and keeps null as null; a stored 08:00 becomes 14:00
     * the same day.
     */
    public static Date delayBlockDate(Date date) {
        return date == null ? null : DateUtils.addHours(date, BLOCKED_DIALOG_HOURS_DELAY);
    }

    public Date getPartiesRegisterValidToDate() {
        return partiesRegisterValidToDate;
    }

    public void setPartiesRegisterValidToDate(Date partiesRegisterValidToDate) {
        this.partiesRegisterValidToDate = partiesRegisterValidToDate;
    }

    public Date getManualInventoryCalculationFromDate() {
        return manualInventoryCalculationFromDate;
    }

    public void setManualInventoryCalculationFromDate(Date manualInventoryCalculationFromDate) {
        this.manualInventoryCalculationFromDate = manualInventoryCalculationFromDate;
    }

    /**
     * Blocked once the shifted block date has passed, unless a silence period is still running;
     * with no block date, nothing is blocked.
     */
    public boolean isManagerMenuBlocked() {
        return !isBlockedInSilence() && getBlockDate() != null && getBlockDate().before(new Date());
    }

    /**
     * POS blocking starts 15 days after the shifted block date. A block date of the 1st at 00:00
     * becomes 06:00 after the shift, so the POS counts as blocked from the 16th at 06:00, again
     * unless silenced.
     */
    public boolean isPOSBlocked() {
        // The local named sevenDays holds 15 days in milliseconds (1,296,000,000). The L on the
        // last factor makes that multiplication long; 15 × 24 × 60 × 60 alone is 1,296,000 and
        // fits in int.
        long sevenDays = 15 * 24 * 60 * 60 * 1000L;
        return !isBlockedInSilence() && getBlockDate() != null && new Date(getBlockDate().getTime() + sevenDays).before(new Date());
    }

    /**
     * Requires at least one whole day past the 20-day mark after the shifted block date, as
     * counted by getDaysOverFullBlockDate; a running silence period suspends this as well.
     */
    public boolean isFullyBlocked() {
        return !isBlockedInSilence() && getBlockDate() != null && getDaysOverFullBlockDate() > 0;
    }

    /**
     * True while now is before the shifted silent-to date.
     */
    public boolean isBlockedInSilence() {
        return getBlockSilentToDate() != null && new Date().before(getBlockSilentToDate());
    }

    /**
     * Counts whole days since the shifted block date plus 20 days, truncated toward zero by
     * integer division. At 21.5 days after the shifted date, (21.5 - 20) = 1.5 truncates to 1; at
     * 20.5 days the result is 0, and a negative fraction above -1 also truncates to 0. Callers
     * must check getBlockDate() for null first.
     */
    private int getDaysOverFullBlockDate() {
        // The local named twoWeeks holds 20 days in milliseconds (1,728,000,000), computed in long
        // for the same reason as in isPOSBlocked.
        long twoWeeks = 20 * 24 * 60 * 60 * 1000L;
        return (int) ((System.currentTimeMillis() - (getBlockDate().getTime() + twoWeeks)) / (24*60*60*1000L));
    }

    /**
     * Returns 0 for a hardcoded user or when not fully blocked, 3 when isShortenedBlock holds, and
     * otherwise 5 per day over the full block. For example, 4 days over on a day that is neither
     * Friday nor a non-work day gives 20.
     */
    public int getBlockSeconds() {
        if (User.currentUser().isHardcoded() || !isFullyBlocked()) {
            return 0;
        }
        return isShortenedBlock() ? 3 : getDaysOverFullBlockDate() * 5;
    }

    /**
     * The shortened value applies on Fridays and on days DateUtils does not count as work days,
     * but only while DateUtils.getDaysDiff from the shifted block date to now is below 30. From
     * day 30 on, the per-day rule applies every day.
     */
    private boolean isShortenedBlock() {
        final int daysBlocked = DateUtils.getDaysDiff(getBlockDate(), new Date());
        return (DateUtils.isFriday() || !DateUtils.isWorkDay(new Date())) && daysBlocked < 30;
    }

    public boolean isBookKeepingEnabled() {
        return isModuleEnabled(AdvantikModule.BOOKKEEPING);
    }

    public boolean isHidePartiesRegisterAfterExpire() {
        return flags.get(HIDE_PARTIESREGISTER_AFTER_EXPIRE);
    }

    public void setHidePartiesRegisterButtonAfterExpire(boolean hidePartiesRegisterButtonExpire) {
        flags.set(HIDE_PARTIESREGISTER_AFTER_EXPIRE, hidePartiesRegisterButtonExpire);
    }

    public boolean isInventoryKeepingEnabled() {
        return isModuleEnabled(AdvantikModule.INVENTORY_KEEPING);
    }

    public boolean isWeighingInventoryEnabled() {
        return isModuleEnabled(AdvantikModule.WEIGHING_INVENTORY);
    }

    public boolean isInventoryReorderingEnabled() {
        return isModuleEnabled(AdvantikModule.INVENTORY_REORDERING);
    }

    public Set<AdvantikModule> getAdvantikModules() {
        return advantikModules;
    }

    public Set<Language> getLanguages() {
        return languages;
    }

    /**
     * Builds a new list with the default language first and every other configured language after
     * it in natural order; the stored set is left unchanged. The default is placed first even when
     * it is not in languages, and is left out when null. With languages A, B and C and default B,
     * the result is B followed by A and C in sort order.
     */
    public List<Language> getSortedLanguages() {
        List<Language> list = new ArrayList<>();
        for (Language language : languages) {
            if (!language.equals(defaultLanguage)) {
                list.add(language);
            }
        }
        // Sorting happens before the default is inserted, so the default stays at index 0.
        Collections.sort(list);
        if (defaultLanguage != null) {
            list.add(0, defaultLanguage);
        }
        return list;
    }

    public Language getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(Language defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public TimeOfDay getDefaultGoodsReceptionTime() {
        return defaultGoodsReceptionTime;
    }

    public void setDefaultGoodsReceptionTime(TimeOfDay defaultGoodsReceptionTime) {
        this.defaultGoodsReceptionTime = defaultGoodsReceptionTime;
    }

    public TimeOfDay getDefaultInvoiceTime() {
        return defaultInvoiceTime;
    }

    public void setDefaultInvoiceTime(TimeOfDay defaultInvoiceTime) {
        this.defaultInvoiceTime = defaultInvoiceTime;
    }

    public VatPayerType getVatPayerType() {
        return vatPayerType;
    }

    public void setVatPayerType(VatPayerType vatPayerType) {
        // Null is refused, which keeps the non-optional column filled.
        if (vatPayerType == null) {
            throw new NullPointerException("vatPayerType should not be null!");
        }
        this.vatPayerType = vatPayerType;
    }

    /**
     * Fixed result, independent of any stored setting.
     */
    public boolean isAllowedToReturnCashForOverpaidNonCashPayments() {
        return true;
    }

    public boolean isManufacturingEnabled() {
        return isModuleEnabled(AdvantikModule.MANUFACTURING);
    }

    public String getSmsSenderId() {
        return smsSenderId;
    }

    public void setSmsSenderId(String smsSenderId) {
        this.smsSenderId = smsSenderId;
    }

    public String getSmsSenderPassword() {
        return smsSenderPassword;
    }

    public void setSmsSenderPassword(String smsSenderPassword) {
        this.smsSenderPassword = smsSenderPassword;
    }

    /**
     * True when FISCALISATION_CRO or FISCALISATION_AUT is enabled, or when
     * isSlovenianFiscalisation holds; the last case needs no module at all.
     */
    public boolean isFiscalisationNeeded() {
        return isModuleEnabled(AdvantikModule.FISCALISATION_CRO) || isModuleEnabled(AdvantikModule.FISCALISATION_AUT) || isSlovenianFiscalisation();
    }

    /**
     * Depends only on the default party: it must be in Slovenia and not marked non-fiscal.
     */
    public boolean isSlovenianFiscalisation() {
        return Party.isDefaultPartyInSlovenia() && !Party.isDefaultPartyNonFIscal();
    }

    /**
     * Every module check in this class goes through here, reading advantikModules via its getter.
     */
    public boolean isModuleEnabled(AdvantikModule module) {
        return getAdvantikModules().contains(module);
    }

    /**
     * Returns the instance cached by Globals. The static save helpers load this object into their
     * own session before changing it.
     */
    public static GlobalSettings getInstance() {
        return Globals.getInstance().getGlobalSettings2();
    }

    /**
     * Session-bound lookup through GlobalSettingsDAO; setWorkstationServicePoint uses it with the
     * workstation's session.
     */
    public static GlobalSettings getInstance(Session session) {
        return GlobalSettingsDAO.getInstance(session).getGlobalSettings();
    }

    public void setDocumentNumberPrefix(DocumentNumbering documentNumbering, String prefix) {
        // Rejects any prefix containing '-', such as "INV-". Null is allowed and stored as a null
        // entry for that numbering.
        if (prefix != null && prefix.indexOf('-') != -1) {
            throw new IllegalArgumentException("prefix shouldn't contain a '-'");
        }
        documentNumberPrefixes.put(documentNumbering, prefix);
    }

    public void setDocumentNumberSuffix(DocumentNumbering documentNumbering, String suffix) {
        // Rejects suffixes that begin with a digit, or with '-' followed by a digit: "7A" and
        // "-5X" fail, while "A7" and "-A" pass. Null is allowed.
        if (suffix != null && suffix.matches("^([0-9]|-[0-9]).*")) {
            throw new IllegalArgumentException("suffix should not start with a digit or a minus, followed by a digit!");
        }
        documentNumberSuffixes.put(documentNumbering, suffix);
    }

    /**
     * Null when no prefix is stored for the numbering.
     */
    public String getDocumentNumberPrefix(DocumentNumbering documentNumbering) {
        return documentNumberPrefixes.get(documentNumbering);
    }

    public String getDocumentNumberSuffix(DocumentNumbering documentNumbering) {
        return documentNumberSuffixes.get(documentNumbering);
    }

    public Currency getAccountingInventoryCurrency() {
        return accountingInventoryCurrency;
    }

    public void setAccountingInventoryCurrency(Currency accountingInventoryCurrency) {
        this.accountingInventoryCurrency = accountingInventoryCurrency;
    }

    public Date getZdavp2fTimestamp() {
        return zdavp2fTimestamp;
    }

    public void setZdavp2fTimestamp(Date zdavp2fTimestamp) {
        this.zdavp2fTimestamp = zdavp2fTimestamp;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The constructor switches this on, so new instances start with sales intervals enabled.
     */
    public boolean isSalesIntervalsEnabled() {
        return flags.get(SALES_INTERVALS_ENABLED);
    }

    public void setSalesIntervalsEnabled(boolean enabled) {
        this.flags.set(SALES_INTERVALS_ENABLED, enabled);
    }


    public boolean isQuantitySetAtSale() {
        return flags.get(QUANTITY_SET_AT_SALE);
    }

    public void setQuantitySetAtSale(boolean quantitySetAtSale) {
        flags.set(QUANTITY_SET_AT_SALE, quantitySetAtSale);
    }

    public boolean isHighlightOccupiedServicePoints() {
        return flags.get(HIGHLIGHT_OCCUPIED_SERVICE_POINTS);
    }

    public void setHighlightOccupiedServicePoints(boolean highlight) {
        flags.set(HIGHLIGHT_OCCUPIED_SERVICE_POINTS, highlight);
    }

    /**
     * Wraps the stored string, null included, in a new CertData on every call, so callers must
     * compare with equals rather than by identity.
     */
    public CertData getFiscalistionCertData() {

        return new CertData(certData);
    }

    public void setFiscalistionCertData(CertData data) {
        // data must be non-null; only its compact string form is kept.
        certData = data.toCompactString();
    }

    public boolean isLimitOrderPrinting() {
        return flags.get(LIMIT_ORDER_PRINTING);
    }

    public void setLimitOrderPrinting(boolean limit) {
        flags.set(LIMIT_ORDER_PRINTING, limit);
    }

    public boolean isUserDatePeriodRestrictionEnabled() {
        return flags.get(USER_DATE_PERIOD_RESTRICTION_ENABED);
    }

    public void setUserDatePeriodRestrictionEnabedEnabled(boolean enabled) {
        flags.set(USER_DATE_PERIOD_RESTRICTION_ENABED, enabled);
    }

    public boolean isUseAdvancedUserForm() {
        return flags.get(USE_ADVANCED_USER_FORM);
    }

    public void setUseAdvancedUserForm(boolean use) {
        flags.set(USE_ADVANCED_USER_FORM, use);
    }

    public boolean isPrintPointsOnlyWhenIssuedInvoice() {
        return flags.get(PRINT_POINTS_ONLY_WHEN_ISSUED_INVOICE);
    }

    public void setPrintPointsOnlyWhenIssuedInvoice(boolean use) {
        flags.set(PRINT_POINTS_ONLY_WHEN_ISSUED_INVOICE, use);
    }

    public boolean isUseForeignOperators() {
        return flags.get(FOREIGN_OPERATORS);
    }

    public void setUseForeignOperators(boolean use) {
        flags.set(FOREIGN_OPERATORS, use);
    }

    public boolean isUseWorkstationGroups() {
        return flags.get(USE_WORKSTATION_GROUPS);
    }

    public void setUseWorkstationGroups(boolean use) {
        flags.set(USE_WORKSTATION_GROUPS, use);
    }

    public boolean isUseCriticalStock() {
        return flags.get(USE_CRITICAL_STOCK);
    }

    public void setUseCriticalStock(boolean use) {
        flags.set(USE_CRITICAL_STOCK, use);
    }

    public boolean isUseTls12ForFiscalisation() {
            return flags.get(USE_TLS_1_2_FOR_FISCALISATION);
        }

    public void setUseTls12ForFiscalistion(boolean use) {
        flags.set(USE_TLS_1_2_FOR_FISCALISATION, use);
    }

    public int getDatabaseBackupReminderDays() {
        return databaseBackupReminderDays;
    }

    public void setDatabaseBackupReminderDays(int databaseBackupReminderDays) {
        // The upper bound of 20 is inclusive: 20 is stored, while 21 raises a localized
        // ValidationException and leaves the old value. No lower bound is checked.
        if (databaseBackupReminderDays > 20) {
            throw new ValidationException(I18n.i18n("GlobalSettings.DatabaseBackupReminderDaysUpperLimitReached",
                    "You can not set database backup reminder to more than 20 days."));
        }
        this.databaseBackupReminderDays = databaseBackupReminderDays;
    }

    /**
     * Looks the id up through the additional properties wrapper, under the key
     * WorkstationServicePointKey derives from the workstation.
     */
    public Long getWorkstationServicePointId(Workstation workstation) {
        return getAdditionalProperties().getLongProperty(new WorkstationServicePointKey(workstation).getKey());
    }

    /**
     * Works on the instance returned for the workstation's session, not necessarily on this
     * object. A non-null service point stores its id as a string under the workstation key, a null
     * one removes an existing key, and otherwise nothing changes. The method does not save.
     */
    void setWorkstationServicePoint(Workstation workstation, ServicePoint servicePoint) {
        final String key = new WorkstationServicePointKey(workstation).getKey();
        final GlobalSettings globalSettings = getInstance(workstation.getSession());
        if (servicePoint != null || globalSettings.additionalProperties.containsKey(key)) {
            if (servicePoint != null) {
                globalSettings.additionalProperties.put(key, String.valueOf(servicePoint.getId()));
            } else if (globalSettings.additionalProperties.containsKey(key)) {
                globalSettings.additionalProperties.remove(key);
            }
        }
    }

    /**
     * The raw string stored under the workstation's AES key, or null when none is stored.
     */
    public String getWorkstationAes(Workstation workstation) {
        return additionalProperties.get(new WorkstationAesKey(workstation).getKey());
    }

    /**
     * Stores through updateAutFiscalisationProperty, which commits at once.
     */
    public void setWorkstationAes(Workstation workstation, String aes) {
        updateAutFiscalisationProperty(workstation, aes, new WorkstationAesKey(workstation).getKey());
    }

    public String getWorkstationSmartCardPIN(Workstation workstation) {
        return additionalProperties.get(new WorkstationSmartCardPinKey(workstation).getKey());
    }

    /**
     * Uses the same immediate-commit path as the AES value, under the workstation's PIN key.
     */
    public void setWorkstationSmartCardPIN(Workstation workstation, String pin) {
        updateAutFiscalisationProperty(workstation, pin, new WorkstationSmartCardPinKey(workstation).getKey());
    }

    /**
     * Checks that the workstation and its number prefix are present, then writes the value under
     * key in a transaction on the session returned by getSession() and commits at once. The
     * parameter named aes also carries the smart card PIN.
     */
    private void updateAutFiscalisationProperty(Workstation workstation, String aes, String key) {
        if (workstation == null) {
            throw new IllegalArgumentException("Workstation should not be null");
        }
        if (workstation.getNumberPrefix() == null) {
            throw new IllegalArgumentException("No number prefix on workstation with id = " + workstation.getId());
        }
        final Session session = getSession();
        final Transaction tx = session.beginTransaction();
        // An existing value under the same key is overwritten.
        additionalProperties.put(key, aes);
        save(session);
        tx.commit();
    }

    public boolean isMicroPosProtectionDataInitialized() {
        // Only the key's presence decides, whatever value it holds.
        return additionalProperties.containsKey("MicroPos.COUNTER_CHECKSUM");
    }

    public MicroPosProtectionData getMicroPosProtectionData() {
        // Wraps the stored string, which is null before the data has been set.
        return new MicroPosProtectionData(additionalProperties.get("MicroPos.COUNTER_CHECKSUM"));
    }

    /**
     * Serializes data and commits it right away in a transaction on the session returned by
     * getSession().
     */
    public void setMicroPosProtectionData(MicroPosProtectionData data) {
        final Session session = getSession();
        final Transaction tx = session.beginTransaction();
        additionalProperties.put("MicroPos.COUNTER_CHECKSUM", data.serialize());
        save(session);
        tx.commit();
    }

    public boolean isUsePurchasePriceForRepresentation() {
        return flags.get(USE_PURCHASE_PRICE_FOR_REPRESENTATION);
    }

    public void setUsePurchasePriceForRepresentation(boolean use) {
        flags.set(USE_PURCHASE_PRICE_FOR_REPRESENTATION, use);
    }

    public boolean isUseNonTaxableSellingTaxRate() {
        // True when the flag is set or the default party is not VAT liable, so the flag cannot
        // switch it off for a party that is not VAT liable.
        return flags.get(USE_NONTAXABLE_SELLING_TAX_RATE) || !Party.defaultParty().isVatLiable();
    }

    public void setUseNonTaxableSellingTaxRate(boolean use) {
        flags.set(USE_NONTAXABLE_SELLING_TAX_RATE, use);
    }

    public boolean isShowAdvantik40Features() {
        // Backed by the SHOW_NEW_FEATURES bit.
        return flags.get(SHOW_NEW_FEATURES);
    }

    public void setShowAdvantik40Features(boolean show) {
        flags.set(SHOW_NEW_FEATURES, show);
    }

    public boolean isShowOrderHistoryButton() {
        return flags.get(SHOW_ORDER_HISTORY_BUTTON);
    }

    public void setShowOrderHistoryButton(boolean show) {
        flags.set(SHOW_ORDER_HISTORY_BUTTON, show);
    }

    public boolean isUseQuasaraProxyForDPR() {
        return flags.get(USE_QUASARA_PROXY_FOR_DPR);
    }

    public void setUseQuasaraProxyForDPR(boolean use) {
        flags.set(USE_QUASARA_PROXY_FOR_DPR, use);
    }

    public boolean isNewCardReaderForAUTFiscalisationInUse() {
        return flags.get(NEW_CARD_READER_FOR_AUT_FISCALISATION_IN_USE);
    }

    public void setNewCardReaderForAUTFiscalisationInUse(boolean use) {
        flags.set(NEW_CARD_READER_FOR_AUT_FISCALISATION_IN_USE, use);
    }

    public boolean isShowSalesStatisticsForWorkstationButton() {
        return flags.get(SHOW_SALES_STATISTICS_FOR_WORKSTATION_BUTTON);
    }

    public void setShowSalesStatisticsForWorkstationButton(boolean show) {
        flags.set(SHOW_SALES_STATISTICS_FOR_WORKSTATION_BUTTON, show);
    }

    public boolean isCanStopTimeProductsManually() {
        return flags.get(CAN_STOP_TIME_PRODUCTS_MANUALLY);
    }

    public void setCanStopTimeProductsManually(boolean canStop) {
        flags.set(CAN_STOP_TIME_PRODUCTS_MANUALLY, canStop);
    }

    /**
     * The FURS timeouts and the time product limits are kept in additionalProperties; a missing
     * timeout reads as null.
     */
    public Integer getFursConnectionTimeoutMs() {
        return getAdditionalProperties().getIntegerProperty("FursConnectionTimeoutMs");
    }

    public void setFursConnectionTimeoutMs(Integer timeoutMs) {
        // Writes through a new AdditionalProperties wrapper and does not save the entity itself.
        getAdditionalProperties().setProperty("FursConnectionTimeoutMs", timeoutMs);
    }

    public Integer getFursSocketTimeoutMs() {
        return getAdditionalProperties().getIntegerProperty("FursSocketTimeoutMs");
    }

    public void setFursSocketTimeoutMs(Integer timeoutMs) {
        getAdditionalProperties().setProperty("FursSocketTimeoutMs", timeoutMs);
    }

    public int getTimeProductsMinMinutes() {
        // A missing key reads as 0, for both the minimum and the maximum.
        return getAdditionalProperties().getIntProperty("TimeProducts.MIN_MINUTES", 0);
    }

    public void setTimeProductsMinMinutes(int minutes) {
        getAdditionalProperties().setProperty("TimeProducts.MIN_MINUTES", minutes);
    }

    public int getTimeProductsMaxMinutes() {
        return getAdditionalProperties().getIntProperty("TimeProducts.MAX_MINUTES", 0);
    }

    public void setTimeProductsMaxMinutes(int minutes) {
        getAdditionalProperties().setProperty("TimeProducts.MAX_MINUTES", minutes);
    }

    /**
     * Null when no Adyen certificate is stored.
     */
    public CertData getAdyenCertificate() {
        // Reads the map directly rather than through the wrapper: absence gives null, and presence
        // gives a new CertData.
        String data = additionalProperties.get("Adyen.CERTIFICATE");
        return data == null ? null : new CertData(data);
    }

    /**
     * Like saveFiscalisationCertData: writes only when the stored Adyen certificate is missing or
     * differs from data.
     */
    public static void saveAdyenCertificateIfNecessary(CertData data) {
        Session session = HibernateUtils.createSession();
        try {
            final GlobalSettings globalSettings = HibernateUtils.loadInSession(session, getInstance());
            // data must be non-null, since equals is called on it. When nothing is stored, the
            // argument is null and the equals contract yields false, so a missing certificate is
            // always written.
            if (data.equals(globalSettings.getAdyenCertificate())) {
                LOG.info("Adyen certificate from CA server matches existing one.");
            } else {
                LOG.info("Updating Adyen certificate.");
                Transaction tx = session.beginTransaction();
                // Stored in the additional properties map in compact string form, inside the
                // transaction begun just before.
                globalSettings.additionalProperties.put("Adyen.CERTIFICATE", data.toCompactString());
                globalSettings.save(session);
                tx.commit();
                // The refresh runs only after the commit, as in the other static save helpers.
                Globals.getInstance().refreshGlobalSettings();
            }
        } finally {
            session.close();
        }
    }
}
