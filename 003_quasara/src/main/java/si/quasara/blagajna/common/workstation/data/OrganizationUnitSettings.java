/*
 * Stores the settings of one organization unit as a Hibernate entity: plain columns, element
 * collections, logos kept as cascaded binary entities, and one BitSet whose bit positions are the
 * int constants declared in the class. Most on/off options are getter and setter pairs over that
 * bit set, while a few values sit in generic zzString and zzLong slots inherited by the class,
 * some of them as JSON. Integration credentials live in transient fields that are read lazily from
 * the shared AdditionalProperties of GlobalSettings under keys ending in this entity's id. Both
 * save methods write those values back after the entity itself is stored and then ask Globals to
 * refresh. Before each save, onPreSave turns the transient certificate object into its compact
 * string and, once the application is initialized, broadcasts an update event for this id.
 */
package si.quasara.blagajna.common.workstation.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.Columns;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.MapKey;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.jetbrains.annotations.Nullable;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.AdditionalProperties;
import si.quasara.blagajna.common.data.BinaryEntity;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.inventory.data.ResourceType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.OrganizationUnitGroup;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.JsonSerDeserializer;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.data.Language;
import si.quasara.common.data.ZzEntity;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.ValidationUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ImageUtils;
import si.quasara.common.util.StringUtils;

/**
 * Hibernate's selectBeforeUpdate makes it read the current row before updating a detached
 * instance, so an UPDATE is issued only when the state really differs from the database. The
 * constructors set defaults that field initializers cannot express, such as flag bits that start
 * out set and the midnight day boundary.
 */
@Entity
@org.hibernate.annotations.Entity(selectBeforeUpdate = true)
public class OrganizationUnitSettings extends ZzEntity {

	/**
	 * Key of the client property in which a BinaryEntity keeps the temp File holding its extracted
	 * logo. getLogoFile reads it as a cache, and setLogoFile resets it when a logo is removed.
	 */
	public static final String LOGO_CACHED_FILE = "cached_file";
	/**
	 * Primary key, produced by the generator named mggenerator and stored in a 4-byte integer
	 * column although the Java type is Long. Every additional-property key built in the class
	 * appends this id, so those keys only pick out this unit's values once an id has been
	 * assigned.
	 */
	@Id
	@GeneratedValue(generator = "mggenerator")
	@javax.persistence.Column(columnDefinition = "int4")
	private Long id;

	private static final Logger LOG = Logger.getLogger(OrganizationUnitSettings.class);

	@Deprecated public static final int CONSUMPTION_ENABLED = 1;
	public static final int COURSES_ENABLED = 2;
	public static final int BARCODES_ENABLED = 3;
	public static final int SALES_ORDER_PAYMENT_RECEIVER_ENABLED = 4;
	public static final int SALES_ORDER_ORDER_INITIATOR_ENABLED = 5;
	public static final int SALES_ORDERLINE_DELIVERY_RECEIVER_ENABLED = 6;
	public static final int SALES_ORDERLINE_DELIVERY_INSTRUCTIONS_ENABLED = 7;
	@Deprecated public static final int PURCHASE_ORDER_PAYMENT_RECEIVER_ENABLED = 8;
	@Deprecated public static final int PURCHASE_ORDER_ORDER_INITIATOR_ENABLED = 9;
	public static final int PURCHASE_ORDER_PURCHASE_AGENT_ENABLED = 10;
	@Deprecated public static final int PURCHASE_ORDERLINE_DELIVERY_RECEIVER_ENABLED = 11;
	public static final int PRODUCT_BUTTON_PRICE_VISIBLE = 12;
	public static final int NUMBER_OF_GUESTS_BUTTON_VISIBLE = 13;
	public static final int SALE_FINISH_DESPITE_OPEN_ORDERS_ALLOWED = 14;
	public static final int CLOCK_OUT_DESPITE_OPEN_ORDERS_ALLOWED = 15;
	public static final int DAILY_24H_SALES_SHOWN_IN_STATISTICS_FOR_TODAY_FORM = 16;
	public static final int SHOW_ROOT_CATEGORY_ON_ENTERING_CATALOG_IN_POS = 17;
	@Deprecated public static final int DELIVERY_RECEIVER_SETTABLE_IN_CASH_REGISTER = 18; // if to show or hide *Deliver to.* sale order comboboxes on the cash register form
	public static final int RECEIPT_SHOW_QUASARA_LOGO = 19;
	public static final int RECEIPT_PRINT_A4_INSTEAD_OF_POS = 20;
	public static final int RECEIPT_LINE_MERGING_ENABLED = 21;
	public static final int POS_RECEIPT_SHOW_LOGO = 22;
	public static final int POS_RECEIPT_SHOW_SALES_AGENT = 23;
	public static final int A4_RECEIPT_SHOW_LOGO = 24;
	public static final int A4_RECEIPT_SHOW_SALES_AGENT = 25;
	public static final int A4_RECEIPT_SHOW_BARCODES_AND_CODES = 26;
	public static final int POS_RECEIPT_SHOW_SERVICE_POINT = 28;
	public static final int GROUP_INVOICE_SHOW_ORDERLINES = 29;
	public static final int GROUP_INVOICE_SHOW_DISPATCH_DATES_AND_DOCUMENT_NUMBERS = 30;
	public static final int DISPATCH_DOCUMENT_SHOW_VEHICLE_LABEL = 31;
	public static final int TRANSFER_PRODUCT_TYPE_NAME_TO_COMMENT = 32;
	public static final int SET_SALES_CODE_VISIBLE = 33;
	public static final int ALLOW_CHANGING_CATALOG_PRICES_IN_PURCHASE_ORDER_FORM = 34; //alternatively the user has to select one of the prices that are declared in the catalog
	public static final int PURCHASE_ORDER_SHOW_SALE_PRICES_AND_MARGINS = 35;
	public static final int VOIDED_INVOICE_PRINTED_AUTOMATICALLY = 37;
	public static final int REPRESENTATION_AUTHORISER_SET_AS_PURCHASER = 38; //if by default the receiving party that authorises representation becomes the purchaser on the order
	public static final int PRINT_INTERNAL_DOCUMENT = 39; //internal document is printed on service point close if barcode is read with fast browsing
	public static final int PRODUCT_RETURN_ALLOWED = 40;
	public static final int PRINT_SPLIT_PREPARATION_LINES_REPORT = 41;
	public static final int Z_REPORT_PRINT_AT_END_OF_SALE = 42;
	public static final int Z_REPORT_SHOW_REVENUE = 43;
	public static final int Z_REPORT_SHOW_SALES_INTERVAL = 44;
	public static final int Z_REPORT_SHOW_INTERNAL_ORDERS = 45;
	public static final int Z_REPORT_SHOW_DISPATCH_DOCUMENTS = 46;
	public static final int Z_REPORT_SHOW_CANCELLED_ORDERS = 47;
	public static final int Z_REPORT_SHOW_CANCELLED_INVOICES = 48;
	public static final int Z_REPORT_SHOW_CANCELLED_INVOICE_DETAILS = 49;
	public static final int Z_REPORT_SHOW_STAFF_DATA = 50;
	public static final int Z_REPORT_SHOW_TAXES_BY_PAYMENT_METHODS = 51;
	public static final int CHECK_CLOCKED_IN_USERS_BEFORE_SALE_FINISH = 52;
	@Deprecated public static final int USING_SPECIAL_NAMES_FOR_PREPARATION_PRINTS = 53;
	public static final int Z_REPORT_SHOW_PRODUCT_TYPE_GROUPS_REPORT = 54;
	public static final int SORT_PREPARATION_LINES_BY_POSITION_IN_CATALOG = 55;
	public static final int SUBMIT_OF_INVALID_WORK_LOG_EVENTS_PREVENTED = 56;
	public static final int Z_REPORT_SHOW_REPRESENTATION = 57;
	public static final int VENDING_MACHINE_IN_USE = 58;
	public static final int CANCEL_DRINKOMATIC_CREDIT = 59;
	public static final int SHOW_BALANCE_ON_TILL_RETURN_REPORT = 60;
	public static final int SHOW_REPRESENTATION_ON_TILL_RETURN_REPORT = 61;
	public static final int SHOW_INTERNAL_CONSUMPTION_ON_TILL_RETURN_REPORT = 62;
	public static final int INACTIVE_PRODUCTS_VISIBLE_IN_POS_CATALOG = 63;
	public static final int Z_REPORT_SHOW_WRITE_OFF = 64;
	public static final int ORDERMAN_PAYMENT_METHOD_SELECTION_ON_RECEIPT = 68;
	public static final int USE_PAYER_PARTY_RELATIONSHIP = 69;
	public static final int A4_RECEIPT_SHOW_PAYMENT_DUE_DATE = 70;
	public static final int POS_RECEIPT_ALWAYS_SHOW_CUSTOMER_INFO = 71;
	public static final int Z_REPORT_PRINT_RECEIPT_DISCOUNTS_WITH_USER_DATA = 72;
	public static final int Z_REPORT_PRINT_INVOICE_NUMBERS = 73;
	public static final int PREPARATION_LINES_REPORT_BIGGER_PRODUCT = 74;
	public static final int PREPARATION_LINES_REPORT_BIGGER_TIME = 75;
	public static final int PREPARATION_LINES_REPORT_BIGGER_DATE = 76;
	public static final int PREPARATION_LINES_REPORT_BIGGER_TABLE = 77;
	public static final int PRINT_ONLY_SINGLE_DOCUMENT_COPY = 78;
	public static final int A4_RECEIPT_SHOW_METRICS = 79;
	public static final int Z_REPORT_PRINT_PRINT_PRODUCT_TYPES = 80;
	public static final int INVOICE_DISPATCH_DOCUMENTS_ENABLED = 81;
	public static final int ENTER_RECEIVED_INVOICES = 82;
	public static final int PRINT_REPORT_WHEN_TILL_RETURNED = 83;
	public static final int HIDE_CASH_PAYMENTS_ON_Z_REPORT = 84;
	public static final int SHOW_INTERNAL_DOCUMENT_NUMBER_ON_A4_RECEIPT = 85;
	public static final int DO_NOT_ALLOW_DISPATCH_DOC_BY_DEFAULT = 86;
	public static final int PREPARATION_LINES_REPORT_MERGE_SAME_LINES = 87;
	public static final int POS_RECEIPT_SHOW_PAYMENT_METHOD = 99;
	public static final int MEAL_REGISTRATIONS_AUTO_ORDER_CREATION = 100;
	public static final int MEAL_REGISTRATIONS_SEPARATE_PRINTS = 101;
	public static final int MEAL_REGISTRATIONS_EXPOSE_BUTTON_ON_POSFORM = 102;
	public static final int MEAL_DISPATCHING_SHOW_REGISTRATIONS_FORM = 103;
	public static final int Z_REPORT_SPECIFIY_VAT_LIABLE_NON_LIABLE_DETAILS = 104;
	public static final int VALIDATE_WORKING_HOURS = 105;
	public static final int SALES_ORDER_TRANSFER_WITHOUT_CONFIRMATION = 106;
	public static final int MONETA_IN_USE = 108;
	public static final int MBILLS_IN_USE = 109;
	public static final int USE_TILLS = 110;
	public static final int SHOW_CLOCKED_OUT_USERS_ON_LOGIN = 111;
	public static final int ALLOW_MULTIPLE_SERVICE_POINTS_SELECTTION = 112;
	public static final int MAPPSY_IN_USE = 113;
	public static final int DISPATCH_DOCUMENTS_AMOUNT_LIMITS = 114;
	public static final int DISPATCH_DOCUMENT_SHOW_DELIVERER_AND_RECEIVER = 115;
	@Deprecated public static final int PAYWISER_IN_USE = 116;
	public static final int HANDLE_SALES_INTERVAL_TOO_OLD_SILENTLY = 117;
	public static final int BANKART_INTEGRATED = 118;
	public static final int MBILLS_QUICK_PAYMENTS_IN_USE = 119;
	public static final int SELLS_SERVICE = 121;
	public static final int SELLS_PRODUCT = 122;
	public static final int GO_CRYPTO_IN_USE = 123;
	public static final int PRINT_COUPON_FOR_TOILLETE = 124;
	public static final int FOREIGN_GUESTS_SELECTION = 125;
	public static final int OPALERP_SERVICE_IN_USE = 126;
	public static final int BENTRAL_SERVICE_IN_USE = 127;
	public static final int SIX_INTEGRATED = 128;
	public static final int ERACUNI_SERVICE_IN_USE = 129;
	public static final int WOOCOMMERCE_SERVICE_IN_USE = 130;
	public static final int PRIMARY_PREPARATION_POINT_IN_USE = 131;
	public static final int EDAVKI_BON_IN_USE = 132;
	public static final int ISSUE_POSRECEIPT_WITHOUT_PRINT = 134;
	public static final int QUICK_ISSUE_POSRECEIPT_WITHOUT_PRINT = 135;
	public static final int ADYEN_INTEGRATED = 136;
	public static final int ISSUE_TIP_INVOICE_FOR_TIP_ON_POS_TERMINAL = 137;
	public static final int PRINT_SLIP = 138;
	public static final int USE_WORK_LOG_ZEPDSVA = 139;
	public static final int BIZBOX_SERVICE_IN_USE = 140;
	public static final int NIGHT_SHIFT_IN_USE = 141;
	public static final int INTERNAL_CONSUMPTION_DOCUMENT_SHOW_DELIVERER_AND_RECEIVER = 142;
	public static final int MANUALLY_TRIGGER_COURSES = 143;
	public static final int ALLOW_ONLY_ORGANIZATIONS_ON_INTERNAL_CONSUMPTION_DOCUMENT = 144;
	public static final int PRINT_INTERNAL_CONSUMPTION_DOCUMENT_WITHOUT_PRICE = 145;
	public static final int USING_WORKSTATION_TO_SHOW_WORKING_PERSONS = 146;
	public static final int WORK_LOG_TYPE_LEAVE_CAN_BE_ENTERED_IN_MINUTES = 147;
	public static final int WORK_LOG_TYPE_BREAK_USED_IN_USE = 148;
	public static final int WORK_LOG_TYPE_AT_SPECIAL_WORK_IN_USE = 149;
	public static final int WORK_LOG_TYPE_WORK_FROM_HOME_IN_USE = 150;
	public static final int WOLT_INTEGRATED = 151;
	public static final int SIMPLE_TIPS_CALCULATOR_IN_USE = 152;
	public static final int SLORDER_INTEGRATED = 153;
	public static final int BANKART_PRINT_SLIP = 154;
	public static final int INVENTORY_REVISION_SERVICE_INTEGRATED = 155;
	public static final int PRINT_COUPON_FOR_PARKING = 156;
	public static final int TALVAVIO_SERVICE_IN_USE = 157;
	public static final int TALVAVIO_DOCUMENTS_SENDING_IN_USE = 158;
	public static final int TALVAVIO_DOCUMENTS_RECEIVING_IN_USE = 159;
	public static final int BIZBOX_DOCUMENTS_SENDING_IN_USE = 160;
	public static final int BIZBOX_DOCUMENTS_RECEIVING_IN_USE = 161;

	/**
	 * Holds every on/off option, indexed by the constants above. A clear bit reads as false, so an
	 * option never set is off unless a constructor sets it. BitSetUserType maps the set to a
	 * non-null boolean[] column, and most is/set pairs in the class read or write exactly one bit
	 * of it.
	 */
	@javax.persistence.Column(nullable = false, columnDefinition = "boolean[]")
	@Type(type = "si.quasara.common.BitSetUserType")
	private BitSet flags = new BitSet();

	/**
	 * Enum options like this one are stored by constant name (EnumType.STRING), so renaming an
	 * enum constant would leave existing rows pointing at a name that no longer exists; the
	 * default here is ALLOWED.
	 */
	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private NegativeStockSaleOption negativeStockSaleOption = NegativeStockSaleOption.ALLOWED;

	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private StockUpdateTimestampOption stockUpdateTimestampOption = StockUpdateTimestampOption.BEFORE_MIDNIGHT;

	/**
	 * Main currency, stored through CurrencyUserType in a 3-character column. setCurrency rejects
	 * null, and both getVisibleCurrencies and getOtherCurrency are computed from this value.
	 */
	@Type(type = "si.quasara.blagajna.common.data.CurrencyUserType")
	@Column(length = 3)
	private Currency currency;

	@Basic
	private int minPasswordLength;

	/**
	 * A new instance allows passwords of up to 16 characters, with a minimum of 0 from the int
	 * default; neither setter compares the two limits.
	 */
	@Basic
	private int maxPasswordLength = 16;

	/**
	 * Size of the service point grid, 9 lines by 5 columns for a new instance; the setters accept
	 * any int as given.
	 */
	@Basic
	private int numberOfServicePointLines = 9;

	@Basic
	private int numberOfServicePointColumns = 5;

	/**
	 * Number of days until payment is due, 8 for a new instance.
	 */
	@Basic
	private int defaultPaymentDueDays = 8;

	/**
	 * Party these settings belong to. The unique join column allows one settings row per party,
	 * and setOrganizationUnit rejects null.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(unique = true)
	private Party organizationUnit;

	@Basic
	private String receiptHeader;

	@Basic
	private String receiptFooter;

	@Basic
	private String a4ReceiptHeader;

	@Basic
	private String a4ReceiptFooter;

	/**
	 * Summary texts for A4 documents, at most one per DocumentType, kept in their own table keyed
	 * by settings id and document type and loaded eagerly with a separate select. The map object
	 * lives as long as the entity: setA4DocumentSummaryTextsMap refills it in place instead of
	 * swapping in another map.
	 */
	@CollectionOfElements(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinTable(name = "organization_unit_settings_a4_document_summary_texts", joinColumns = @JoinColumn(name = "organization_unit_settings_id"))
	@MapKey(columns = @javax.persistence.Column(name = "document_type", nullable = false),
			type = @Type(type = "org.hibernate.type.EnumType", parameters = {
					@Parameter(name = "enumClass", value = "si.quasara.blagajna.sale.DocumentType"),
					@Parameter(name = "type", value = "12")}))
	private Map <DocumentType, DocumentSummaryText> a4DocumentSummaryTexts = new HashMap<>();

	/**
	 * Header that getReceiptHeader(Language, boolean) returns in PDF mode. The field is spelled
	 * pfd, and its setter passes that same spelling to the length check.
	 */
	@Basic
	private String pfdReceiptHeader;

	@Basic
	private String pdfReceiptFooter;

	@Enumerated(EnumType.STRING)
	private ServicePointSelectionOption servicePointSelectionOption = ServicePointSelectionOption.OPTIONAL;

	/**
	 * Loaded lazily; getOrganizationUnitGroup returns this same catalog, so a Catalog is also an
	 * OrganizationUnitGroup.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private Catalog catalog;

	/**
	 * Price list for receipt documents, joined through the pricelist_id column and loaded lazily.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pricelist_id")
	private PriceList receiptDocumentPriceList;

	@CollectionOfElements(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinTable(name = "visible_currencies", joinColumns = @JoinColumn(name = "organization_unit_settings_id"))
	@Type(type = "si.quasara.blagajna.common.data.CurrencyUserType")
	@javax.persistence.Column(name = "currency", nullable = false, length = 3)
	private Set <Currency> visibleCurrencies;

	/**
	 * Quick login button grid stored as width and height in two non-null columns; a new instance
	 * uses width 6 and height 1, and setQuickLoginButtonGridSize rejects null.
	 */
	@Type(type = "si.quasara.blagajna.common.data.DimensionUserType")
	@Columns(columns = {
			@javax.persistence.Column(name = "quick_login_grid_width", nullable = false),
			@javax.persistence.Column(name = "quick_login_grid_height", nullable = false)})
	private Dimension quickLoginButtonGridSize = new Dimension(6, 1);

	/**
	 * Embedded Discount whose percentage column is renamed to default_discount_percentage so it
	 * cannot clash with the suggested discount below. It starts at zero and setDefaultDiscount
	 * rejects null with a BusinessException.
	 */
	@Embedded
	@AttributeOverrides(@AttributeOverride(name="percentage", column = @javax.persistence.Column(name = "default_discount_percentage")))
	private Discount defaultDiscount = new Discount(BigDecimal.ZERO);

	/**
	 * Starts at 0 days; setDefaultQuotationValidityDays accepts 0 and rejects any negative value.
	 */
	@Basic
	private int defaultQuotationValidityDays;

	/**
	 * Logo data for A4 output. With CascadeType.ALL, saving the settings also saves the
	 * BinaryEntity, and null means no logo has ever been loaded.
	 */
	@ManyToOne(optional = true, cascade = CascadeType.ALL)
	private BinaryEntity a4LogoBinaryEntity;

	/**
	 * Logo data for POS receipts, handled exactly like the A4 logo above through the shared
	 * getLogoFile and setLogoFile helpers.
	 */
	@ManyToOne(optional = true, cascade = CascadeType.ALL)
	private BinaryEntity posLogoBinaryEntity;

	/**
	 * Alignment of the A4 logo, CENTER for a new instance, stored by enum name in a non-null
	 * column.
	 */
	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	@javax.persistence.Column(name = "a4logo_horizontal_alignment")
	private HorizontalAlignment a4LogoHorizontalAlignment = HorizontalAlignment.CENTER;

	/**
	 * Currencies accepted for payment, loaded eagerly from their own table. The set starts empty,
	 * and setPaymentCurrencies replaces the reference rather than copying the elements.
	 */
	@CollectionOfElements(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinTable(name = "organization_unit_payment_currencies", joinColumns = @JoinColumn(name = "organization_unit_settings_id"))
	@Type(type = "si.quasara.blagajna.common.data.CurrencyUserType")
	@javax.persistence.Column(name = "currency", nullable = false, length = 3)
	private Set <Currency> paymentCurrencies = new HashSet<>();

	/**
	 * Dispatch documents print one copy unless changed.
	 */
	@Basic
	private int numberOfDispatchDocumentCopies = 1;

	@Basic
	private int numberOfBillInvoiceCopies = 1;

	/**
	 * Unlike the other copy counts, this one starts at 0.
	 */
	@Basic
	private int numberOfPartialDispatchDocumentCopies = 0;  // zztodo: using for preparation lines report, not very desired -> rename (most probably to use unused field)

	@Basic
	private int numberOfRepresentationCopies = 1;

	/**
	 * First number used when sales intervals are numbered, 1 for a new instance.
	 */
	@Basic
	private int startingNumberForSalesIntervalNumbering = 1;

	/**
	 * Locale stored in a non-null column of up to 40 characters. The public constructor takes it
	 * from Mediator's default locale, and setLocale rejects null.
	 */
	@javax.persistence.Column(length = 40, nullable = false)
	private Locale locale;

	@Basic
	private int pageHeight;

	@Basic
	private String ordermanServerUrl;

	/**
	 * Inverse side of a one-to-one owned by PrepaidCardSettings through its
	 * organizationUnitSettings field. It is created with a back reference to this instance and
	 * cascaded on every operation, and getPrepaidCardSettings recreates it when it is null.
	 */
	@OneToOne(mappedBy = "organizationUnitSettings", cascade = CascadeType.ALL)
	private PrepaidCardSettings prepaidCardSettings = new PrepaidCardSettings(this);

	/**
	 * Kept as a plain string next to fileServerWorkstation below; neither setter checks one
	 * against the other.
	 */
	@Basic
	private String fileServerIp;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "workstation_id")
	private Workstation fileServerWorkstation;

	/**
	 * Business type, RESTAURANT for a new instance and non-null in the database. isRestaurant and
	 * isStore compare against it.
	 */
	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private OrganizationUnitBusinessType organizationUnitBusinessType = OrganizationUnitBusinessType.RESTAURANT;

	/**
	 * A4 invoices start with the NEVER option for printing payments.
	 */
	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private A4InvoicePaymentsPrintOption a4InvoicePaymentsPrintOption = A4InvoicePaymentsPrintOption.NEVER;

	@Basic
	private Date salesDataLockedUntilDate;

	@Basic
	private Date salesDataOpenForBookKeepingUntilDate;

	/**
	 * Languages of this unit, loaded eagerly from their own table as codes of up to 5 characters.
	 * The set starts empty, and setLanguages replaces the reference.
	 */
	@CollectionOfElements(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@JoinTable(name = "organization_unit_settings_languages", joinColumns = @JoinColumn(name = "organization_unit_settings_id"))
	@Type(type = "si.quasara.blagajna.common.data.LanguageUserType")
	@javax.persistence.Column(name = "language", length = 5, nullable = false)
	private Set<Language> languages = new HashSet<>();

	@Basic
	@Type(type = "si.quasara.blagajna.common.data.LanguageUserType")
	@javax.persistence.Column(length = 5)
	private Language defaultLanguage;

	/**
	 * Time of day at which one business day ends and the next starts, mapped through the Joda-Time
	 * contrib Hibernate type. The protected constructor sets midnight, and setDayBoundary rejects
	 * null.
	 */
	@Type(type = "org.joda.time.contrib.hibernate.PersistentTimeOfDay")
	private TimeOfDay dayBoundary;

	/**
	 * Product used by the registration module: isRegistrationModuleEnabled is true exactly when
	 * this is set, and getDefaultCatalogProductId throws when it is not.
	 */
	@ManyToOne(optional = true, fetch = FetchType.LAZY)
	private CatalogProduct defaultCatalogProduct;

	@Basic
	private String cardPluginClassName;

	@Basic
	private String externalInvoicingPluginClassName;

	/**
	 * Nullable Integer, so an unset value stays distinct from 0 minutes.
	 */
	@Basic
	private Integer orderHighlightMinutes;

	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private CustomerEntryInPosOption customerEntryInPosOption = CustomerEntryInPosOption.PURCHASER;

	/**
	 * Extra space at the top of A4 receipts, 0 for a new instance.
	 */
	@Basic //use it to update the top margin of your a4 printer
	private int a4ReceiptTopMargin = 0;

	/**
	 * Second embedded Discount, with its own column name plus precision 19 and scale 2; unlike the
	 * default discount, its setter accepts null.
	 */
	@Embedded
	@AttributeOverrides(@AttributeOverride(name="percentage", column = @javax.persistence.Column(name = "suggested_discount_percentage", scale = 2, precision = 19)))
	private Discount suggestedDiscount = new Discount(BigDecimal.ZERO);

	/**
	 * A stored non-empty checksum is the only test isRegisteredToFinancialAdministration applies.
	 */
	@Basic
	private String fiscalOrganizationDataChecksum;

	@Basic
	private String fiscalizationBusinessUnitCode;

	/**
	 * A non-empty value is the only test isMobileType applies.
	 */
	@Basic
	private String fiscalizationBusinessUnitType;

	/**
	 * Address of the business unit for fiscalization, loaded eagerly with the entity.
	 */
	@ManyToOne(optional = true, fetch = FetchType.EAGER)
	private GeographicAddress fiscalizationBusinessUnitAddress;

	@Basic
	private String fiscalizationRealEstateIdentifier;

	@Basic
	private String fiscalizationOpeningTimes;

	@Basic
	private String fiscalizationCustomProperties;

	/**
	 * Eagerly loaded workstation, written in its own transaction by
	 * saveWorkstationIdForBackgroundTaxReferenceAcquirer.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "workstation_for_background_tax_reference_acquirer_id")
	private Workstation workstationForBackgroundTaxReferenceAcquirer;

	@Basic
	private String monetaUsername;

	@Basic
	private String monetaPassword;

	/**
	 * Nullable; getMealRegistrationDisabledDays reports null as 0.
	 */
	@Basic
	private Integer mealRegistrationDisabledDays;

	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private PriceOnButtonSize priceOnButtonSize = PriceOnButtonSize.NORMAL;

	@Basic
	private String nabisClientId;

	@Basic
	private String mbillsApiKey;

	@Basic
	private String mbillsSecretKey;

	@Basic
	private String valuCert;

	@Basic
	private String myworldDealerNumber;

	@Basic
	private String myworldDealerUsername;

	@Basic
	private String myworldDealerToken;

	@Basic
	private String myworldSecret;

	@Basic
	private String goCryptoUsername;

	@Basic
	private String goCryptoPassword;

	@Basic
	private String opalerpServiceHostname;

	@Basic
	private String opalerpServiceUsername;

	@Basic
	private String opalerpServicePassword;

	@Basic
	private String bentralApiHostname;

	@Basic
	private String bentralApiKey;

	@Basic
	private String eracuniServiceUsername;

	@Basic
	private String eracuniServicePassword;

	@Basic
	private String eracuniServiceToken;

	@Basic
	private int numberOfInternalConsumptionCopies = 1;

	@Basic
	private String wooCommerceApiHostname;

	@Basic
	private String wooCommerceApiKey;

	@Basic
	private String wooCommerceApiSecret;

	@Basic
	private String pmsServiceIp;

	/**
	 * Nullable Integer, so "no port configured" is kept separate from port 0.
	 */
	@Basic
	private Integer pmsServicePort;

	/**
	 * Non-optional primitive flags kept as their own columns instead of bits in flags; each is
	 * false for a new instance.
	 */
	@Basic(optional = false)
	private boolean pmsServiceProductTransfer;

	@Basic(optional = false)
	private boolean pmsServiceMirrorDocuments;

	@Basic(optional = false)
	private boolean pmsServiceMirrorService;

	@Basic
	private String pmsServiceUnikumToken;

	@Basic
	private String pmsServiceUnikumObject;

	@Basic
	private String pmsServiceUnikumUsercode;

	@Basic
	private String pmsServiceUnikumSellingPoint;

	@Basic
	private String pmsServiceGastrodatBelegungFilename;

	@Basic
	private String pmsServiceGastrodatLeistungFilename;

	@Basic
	private String pmsServiceGastrodatLeistungGrouping;

	@Basic
	private String vecerId;

	private static Properties translatedDocumentTextProperties;

	/**
	 * Not mapped to columns. valuCertData is built from the valuCert string on the first
	 * getValuCert call and written back into it by onPreSave. sharedTipParameters and woltSettings
	 * are the decoded JSON of zzString4 and zzString9.
	 */
	private transient CertData valuCertData;
	private transient SharedTipParameters sharedTipParameters;

	private transient WoltSettings woltSettings;

	/**
	 * Transient caches for values kept in GlobalSettings' AdditionalProperties instead of this
	 * table. Null means not read yet; once read, a missing property comes back as an empty string,
	 * so each lookup runs at most once per instance. The setters only change the cache, and the
	 * values reach the store when save writes them all back.
	 */
	private transient String slorderHmacKey;
	private transient String slorderVenueId;
	private transient String clientServiceSlorderVenueId;

	private transient String inventoryRevisionServiceHmacKey;
	private transient String inventoryRevisionServiceVenueId;
	private transient String inventoryRevisionServiceMgClientId;

	private transient String talvavioUsername;
	private transient String talvavioPassword;

	private transient String rentlioApiKey;
	private transient String rentlioPropertyId;

	private transient String msDynamicsUri;
	private transient String msDynamicsUsername;
	private transient String msDynamicsPassword;
	private transient String msDynamicsBusCode;
	/**
	 * Boxed Boolean so that null can mean "not read yet"; isMSDynamicsPostDocument falls back to
	 * false when the property is missing.
	 */
	private transient Boolean msDynamicsPostDocument;

	private transient String clockApiUser;
	private transient String clockApiKey;
	private transient String clockSubscriptionId;
	private transient String clockAccountId;
	private transient String clockChargeTemplateId;

	/**
	 * Used by Hibernate and, through this(), by the public constructor. It sets the bits for group
	 * invoice order lines, dispatch dates and document numbers, the payment due date on A4
	 * receipts, and invoice numbers on Z reports, so these options start enabled, and it puts the
	 * day boundary at midnight. When Hibernate loads a row it overwrites these defaults with the
	 * stored values.
	 */
	protected OrganizationUnitSettings() {
		setPrintOrderLinesOnGroupInvoice(true);
		setPrintDispatchDatesAndDocumentNumbersOnGroupInvoice(true);
		setShowPaymentDueDateOnA4Receipt(true);
		setDayBoundary(new TimeOfDay(0, 0, 0, 0));
		setPrintInvoiceNumbersOnZReport(true);
	}

	/**
	 * Calls this() first so the defaults are in place, then assigns the unit and currency, whose
	 * setters throw NullPointerException on null, and takes the locale from Mediator's default.
	 */
	public OrganizationUnitSettings(Party organizationUnit, Currency currency) {
		this();
		setOrganizationUnit(organizationUnit);
		setCurrency(currency);
		setLocale(Mediator.getInstance().getDefaultLocale());
	}

	/**
	 * Walks getVisibleCurrencies and returns the first entry that is not equal to the main
	 * currency, or null when every entry equals it or the set is empty.
	 */
	public Currency getOtherCurrency() {
		for (Currency currency : getVisibleCurrencies()) {
			if (!currency.equals(getCurrency())) {
				return currency;
			}
		}
		return null;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		if(currency==null) {
			throw new NullPointerException("currency should not be null!");
		}
		this.currency = currency;
	}

	public boolean isUseOrderInitiatorOnSalesOrders() {
		// Like most getters in the class, this returns the bit for its constant, and BitSet.get
		// returns false for a bit never set.
		return flags.get(OrganizationUnitSettings.SALES_ORDER_ORDER_INITIATOR_ENABLED);
	}

	public void setUseOrderInitiatorOnSalesOrders(
			boolean useOrderInitiatorOnSalesOrders) {
		// BitSet.set with a boolean either sets or clears the bit, so one call covers both
		// directions.
		flags.set(OrganizationUnitSettings.SALES_ORDER_ORDER_INITIATOR_ENABLED,
				useOrderInitiatorOnSalesOrders);
	}

	public boolean isUsePaymentReceiverOnSalesOrders() {
		return flags.get(OrganizationUnitSettings.SALES_ORDER_PAYMENT_RECEIVER_ENABLED);
	}

	public void setUsePaymentReceiverOnSalesOrders(
			boolean usePaymentReceiverOnSalesOrders) {
		flags.set(OrganizationUnitSettings.SALES_ORDER_PAYMENT_RECEIVER_ENABLED,
				usePaymentReceiverOnSalesOrders);
	}

	public boolean isEnterReceivedInvoices() {
		return flags.get(OrganizationUnitSettings.ENTER_RECEIVED_INVOICES);
	}

	public void setEnterReceivedInvoices(
			boolean enterReceivedInvoices) {
		flags.set(OrganizationUnitSettings.ENTER_RECEIVED_INVOICES,
				enterReceivedInvoices);
	}

	public NegativeStockSaleOption getNegativeStockSaleOption() {
		return negativeStockSaleOption;
	}

	public void setNegativeStockSaleOption(
			NegativeStockSaleOption negativeStockSaleOption) {
		this.negativeStockSaleOption = negativeStockSaleOption;
	}

	public StockUpdateTimestampOption getStockUpdateTimestampOption() {
		return stockUpdateTimestampOption;
	}

	public void setStockUpdateTimestampOption(
			StockUpdateTimestampOption stockUpdateTimestampOption) {
		this.stockUpdateTimestampOption = stockUpdateTimestampOption;
	}

	public int getMinPasswordLength() {
		return minPasswordLength;
	}

	public void setMinPasswordLength(int minPasswordLength) {
		this.minPasswordLength = minPasswordLength;
	}

	public int getMaxPasswordLength() {
		return maxPasswordLength;
	}

	public void setMaxPasswordLength(int maxPasswordLength) {
		this.maxPasswordLength = maxPasswordLength;
	}

	public int getNumberOfServicePointLines() {
		return numberOfServicePointLines;
	}

	public void setNumberOfServicePointLines(int numberOfServicePointLines) {
		this.numberOfServicePointLines = numberOfServicePointLines;
	}

	public int getNumberOfServicePointColumns() {
		return numberOfServicePointColumns;
	}

	public void setNumberOfServicePointColumns(int numberOfServicePointColumns) {
		this.numberOfServicePointColumns = numberOfServicePointColumns;
	}

	public boolean isPriceOnProductButtonVisible() {
		return flags.get(PRODUCT_BUTTON_PRICE_VISIBLE);
	}

	public void setPriceOnProductButtonVisible(boolean priceOnProductButtonVisible) {
		flags.set(PRODUCT_BUTTON_PRICE_VISIBLE, priceOnProductButtonVisible);
	}

	public Party getOrganizationUnit() {
		return organizationUnit;
	}

	public void setOrganizationUnit(Party organizationUnit) {
		// The null check runs before assignment, so a rejected call leaves the previous party in
		// place.
		if(organizationUnit==null) {
			throw new NullPointerException("organizationUnit should not be null!");
		}
		this.organizationUnit = organizationUnit;
	}

	public boolean isAllowMultipleServicePointsSelection() {
		return flags.get(ALLOW_MULTIPLE_SERVICE_POINTS_SELECTTION);
	}

	public void setAllowMultipleServicePointsSelection(boolean set) {
		flags.set(ALLOW_MULTIPLE_SERVICE_POINTS_SELECTTION, set);
	}

	public String getReceiptHeader() {
		return receiptHeader;
	}

	public void setReceiptHeader(String receiptHeader) {
		// The length check runs before the assignment, so if it throws the previous header stays.
		ValidationUtils.checkFieldLength(this, "receiptHeader", receiptHeader, I18n.i18n("OrganizationUnitSettings.ReceiptHeaderTooLong", "Receipt header should be shorter than {0} characters."));
		this.receiptHeader = receiptHeader;
	}

	public String getReceiptFooter() {
		return receiptFooter;
	}

	public void setReceiptFooter(String receiptFooter) {
		this.receiptFooter = receiptFooter;
	}

	public boolean isLogoUsedOnReceipt() {
		return flags.get(OrganizationUnitSettings.POS_RECEIPT_SHOW_LOGO);
	}

	public void setLogoUsedOnReceipt(boolean logoUsedOnReceipt) {
		flags.set(OrganizationUnitSettings.POS_RECEIPT_SHOW_LOGO, logoUsedOnReceipt);
	}

	public boolean isSaleFinishDespiteOpenedOrdersAllowed() {
		return flags.get(OrganizationUnitSettings.SALE_FINISH_DESPITE_OPEN_ORDERS_ALLOWED);
	}

	public void setSaleFinishDespiteOpenedOrdersAllowed(boolean saleFinishDespiteOpenedOrdersAllowed) {
		flags.set(OrganizationUnitSettings.SALE_FINISH_DESPITE_OPEN_ORDERS_ALLOWED, saleFinishDespiteOpenedOrdersAllowed);
	}

	public boolean isClockOutDespiteOpenedOrdersAllowed() {
		return flags.get(OrganizationUnitSettings.CLOCK_OUT_DESPITE_OPEN_ORDERS_ALLOWED);
	}

	public void setClockOutDespiteOpenedOrdersAllowed(boolean clockOutDespiteOpenedOrdersAllowed) {
		flags.set(OrganizationUnitSettings.CLOCK_OUT_DESPITE_OPEN_ORDERS_ALLOWED, clockOutDespiteOpenedOrdersAllowed);
	}

	public boolean isShowClockedOutUsersOnLogin() {
		return flags.get(OrganizationUnitSettings.SHOW_CLOCKED_OUT_USERS_ON_LOGIN);
	}

	public void setShowClockedOutUsersOnLogin(boolean showClockedOutUsersOnLogin) {
		flags.set(OrganizationUnitSettings.SHOW_CLOCKED_OUT_USERS_ON_LOGIN, showClockedOutUsersOnLogin);
	}

	public boolean isSalesAgentShownOnReceipt() {
		// Unlike most flag getters, the value does not come straight from the bit: the overrides
		// provider receives the whole bit set and the index and decides what to return. The setter
		// still writes the plain bit.
		return OrganizationUnitSettingsOverridesProvider.getInstance().getFlagSettingValue(flags, OrganizationUnitSettings.POS_RECEIPT_SHOW_SALES_AGENT);
	}

	public void setSalesAgentShownOnReceipt(boolean salesAgentShownOnReceipt) {
		flags.set(OrganizationUnitSettings.POS_RECEIPT_SHOW_SALES_AGENT, salesAgentShownOnReceipt);
	}

	public boolean isDaily24hSaleShownInStatisticsForTodayForm() {
		return flags.get(OrganizationUnitSettings.DAILY_24H_SALES_SHOWN_IN_STATISTICS_FOR_TODAY_FORM);
	}

	public void setDaily24hSaleShownInStatisticsForTodayForm(boolean daily24hSaleShownInStatisticsForTodayForm) {
		flags.set(OrganizationUnitSettings.DAILY_24H_SALES_SHOWN_IN_STATISTICS_FOR_TODAY_FORM, daily24hSaleShownInStatisticsForTodayForm);
	}

	public ServicePointSelectionOption getServicePointSelectionOption() {
		return servicePointSelectionOption;
	}

	public void setServicePointSelectionOption(ServicePointSelectionOption servicePointSelectionOption) {
		this.servicePointSelectionOption = servicePointSelectionOption;
	}

	public boolean isNumberOfGuestsButtonVisible() {
		return flags.get(OrganizationUnitSettings.NUMBER_OF_GUESTS_BUTTON_VISIBLE);
	}

	public void setNumberOfGuestsButtonVisible(boolean numberOfGuestsButtonVisible) {
		flags.set(OrganizationUnitSettings.NUMBER_OF_GUESTS_BUTTON_VISIBLE, numberOfGuestsButtonVisible);
	}

	public boolean isForeignGuestsSelectionVisible() {
		return flags.get(OrganizationUnitSettings.FOREIGN_GUESTS_SELECTION);
	}

	public void setForeignGuestsSelectionVisible(boolean foreignGuestsSelectionVisible) {
		flags.set(OrganizationUnitSettings.FOREIGN_GUESTS_SELECTION, foreignGuestsSelectionVisible);
	}

	public boolean isSalesCodeVisible() {
		return flags.get(OrganizationUnitSettings.SET_SALES_CODE_VISIBLE);
	}

	public void setSalesCodeVisible(boolean salesChannelVisible) {
		this.flags.set(OrganizationUnitSettings.SET_SALES_CODE_VISIBLE, salesChannelVisible);
	}

	public boolean isPrintA4InPosMode() {
		return flags.get(OrganizationUnitSettings.RECEIPT_PRINT_A4_INSTEAD_OF_POS);
	}

	public void setPrintA4InPosMode(boolean printA4InPosMode) {
		flags.set(OrganizationUnitSettings.RECEIPT_PRINT_A4_INSTEAD_OF_POS, printA4InPosMode);
	}

	public Set<Currency> getVisibleCurrencies() {
		return Collections.singleton(currency); // visibleCurrencies is currently ignored
	}

	public void setVisibleCurrencies(Set<Currency> visibleCurrencies) {
		this.visibleCurrencies = visibleCurrencies;
	}

	public Catalog getCatalog() {
		return catalog;
	}

	public void setCatalog(Catalog catalog) {
		this.catalog = catalog;
	}

	public Dimension getQuickLoginButtonGridSize() {
		return quickLoginButtonGridSize;
	}

	public void setQuickLoginButtonGridSize(Dimension quickLoginButtonGridSize) {
		// Rejects null before assignment, so the grid size always holds a Dimension.
		if(quickLoginButtonGridSize==null) {
			throw new NullPointerException("quickLoginButtonGridSize should not be null!");
		}
		this.quickLoginButtonGridSize = quickLoginButtonGridSize;
	}

	public boolean isUseDeliveryReceiverOnSalesOrderLine() {
		return flags.get(OrganizationUnitSettings.SALES_ORDERLINE_DELIVERY_RECEIVER_ENABLED);
	}

	public void setUseDeliveryReceiverOnSalesOrderLine(boolean useDeliveryReceiverOnSalesOrderLine) {
		flags.set(OrganizationUnitSettings.SALES_ORDERLINE_DELIVERY_RECEIVER_ENABLED,
				useDeliveryReceiverOnSalesOrderLine);
	}

	public boolean isUseDeliveryInstructionsOnSalesOrderLine() {
		return flags.get(OrganizationUnitSettings.SALES_ORDERLINE_DELIVERY_INSTRUCTIONS_ENABLED);
	}

	public void setUseDeliveryInstructionsOnSalesOrderLine(boolean useDeliveryInstructionsOnSalesOrderLine) {
		flags.set(OrganizationUnitSettings.SALES_ORDERLINE_DELIVERY_INSTRUCTIONS_ENABLED,
				useDeliveryInstructionsOnSalesOrderLine);
	}

	public boolean isUseBarcode() {
		return flags.get(OrganizationUnitSettings.BARCODES_ENABLED);
	}

	public void setUseBarcode(boolean useBarcode) {
		flags.set(OrganizationUnitSettings.BARCODES_ENABLED, useBarcode);
	}

	public Discount getDefaultDiscount() {
		return defaultDiscount;
	}

	public void setDefaultDiscount(Discount defaultDiscount) {
		// Null is reported as a BusinessException with a translated message, not the
		// NullPointerException that several other setters throw.
		if(defaultDiscount==null) {
			throw new BusinessException(I18n.i18n("OrganizationUnitSettings.DefaultDiscountNull", "Default discount should not be empty!"));
		}
		this.defaultDiscount = defaultDiscount;
	}

	public boolean isTransferProductTypeNameToComment() {
		return flags.get(OrganizationUnitSettings.TRANSFER_PRODUCT_TYPE_NAME_TO_COMMENT);
	}

	public void setTransferProductTypeNameToComment(boolean transferProductTypeNameToComment) {
		flags.set(OrganizationUnitSettings.TRANSFER_PRODUCT_TYPE_NAME_TO_COMMENT, transferProductTypeNameToComment);
	}

	public int getDefaultQuotationValidityDays() {
		return defaultQuotationValidityDays;
	}

	public void setDefaultQuotationValidityDays(int defaultQuotationValidityDays) {
		// Zero is allowed, meaning quotations get no validity days by default; only negative
		// values throw.
		if(defaultQuotationValidityDays<0) {
			throw new BusinessException(I18n.i18n("OrganizationUnitSettings.QuotationValidityDaysException", "Default quotation validity should be 0 or more days"));
		}
		this.defaultQuotationValidityDays = defaultQuotationValidityDays;
	}

	public boolean isPrintOrderLinesOnGroupInvoice() {
		return flags.get(OrganizationUnitSettings.GROUP_INVOICE_SHOW_ORDERLINES);
	}

	public void setPrintOrderLinesOnGroupInvoice(boolean printOrderLinesOnGroupInvoice) {
		flags.set(OrganizationUnitSettings.GROUP_INVOICE_SHOW_ORDERLINES, printOrderLinesOnGroupInvoice);
	}

	public String getA4ReceiptHeader() {
		return a4ReceiptHeader;
	}

	public void setA4ReceiptHeader(String a4ReceiptHeader) {
		ValidationUtils.checkFieldLength(this, "a4ReceiptHeader", a4ReceiptHeader, I18n.i18n("OrganizationUnitSettings.A4ReceiptHeaderTooLong", "A4 receipt header should be shorter than {0} characters."));
		this.a4ReceiptHeader = a4ReceiptHeader;
	}

	public String getA4ReceiptFooter() {
		return a4ReceiptFooter;
	}

	public void setA4ReceiptFooter(String a4ReceiptFooter) {
		ValidationUtils.checkFieldLength(this, "a4ReceiptFooter", a4ReceiptFooter, I18n.i18n("OrganizationUnitSettings.A4ReceiptFooterTooLong", "A4 receipt footer should be shorter than {0} characters."));
		this.a4ReceiptFooter = a4ReceiptFooter;
	}

	// ideally documentType should be part of the PK
	public DocumentSummaryText getA4DocumentSummaryText(@Nullable Language language, DocumentType documentType) {
		// Looks up by document type alone; a type without an entry gives null.
		return a4DocumentSummaryTexts.containsKey(documentType) ? a4DocumentSummaryTexts.get(documentType) : null;
	}

	public Map<DocumentType,DocumentSummaryText> getA4DocumentSummaryTextsMap() {
		return a4DocumentSummaryTexts;
	}

	/**
	 * Refills the existing map instead of replacing it, so the object returned by
	 * getA4DocumentSummaryTextsMap stays the live collection. Do not pass that same map back in:
	 * clear runs first, so putAll would find nothing to copy and the texts would end up empty.
	 */
	public void setA4DocumentSummaryTextsMap(Map <DocumentType,DocumentSummaryText> map) {
		a4DocumentSummaryTexts.clear();
		a4DocumentSummaryTexts.putAll(map);
	}

	public boolean isLogoUsedOnA4Receipt() {
		return flags.get(OrganizationUnitSettings.A4_RECEIPT_SHOW_LOGO);
	}

	public void setLogoUsedOnA4Receipt(boolean logoUsedOnA4Receipt) {
		flags.set(OrganizationUnitSettings.A4_RECEIPT_SHOW_LOGO, logoUsedOnA4Receipt);
	}

	public boolean isSalesAgentShownOnA4Receipt() {
		// Goes through the overrides provider in the same way as isSalesAgentShownOnReceipt; the
		// setter writes the raw bit.
		return OrganizationUnitSettingsOverridesProvider.getInstance().getFlagSettingValue(flags, OrganizationUnitSettings.A4_RECEIPT_SHOW_SALES_AGENT);
	}

	public void setSalesAgentShownOnA4Receipt(boolean salesAgentShownOnA4Receipt) {
		flags.set(OrganizationUnitSettings.A4_RECEIPT_SHOW_SALES_AGENT, salesAgentShownOnA4Receipt);
	}

	// the language is not taken into account; the same texts are used for all languages
	public String getReceiptHeader(Language language, boolean isPdfMode) {
		// true selects the PDF header field and false the A4 header; the POS receiptHeader is
		// never returned by this overload.
		return isPdfMode ? getPfdReceiptHeader() : getA4ReceiptHeader();
	}

	// the language is not taken into account; the same texts are used for all languages
	public String getReceiptFooter(Language language, boolean isPdfMode) {
		// Same choice as the header overload: PDF footer when true, A4 footer otherwise.
		return isPdfMode ? getPdfReceiptFooter() : getA4ReceiptFooter();
	}

	public String getPfdReceiptHeader() {
		return pfdReceiptHeader;
	}

	public void setPfdReceiptHeader(String pfdReceiptHeader) {
		// The field-name argument uses the pfd spelling of the declared field.
		ValidationUtils.checkFieldLength(this, "pfdReceiptHeader", pfdReceiptHeader, I18n.i18n("OrganizationUnitSettings.PfdReceiptHeaderTooLong", "PDF receipt header should be shorter than {0} characters."));
		this.pfdReceiptHeader = pfdReceiptHeader;
	}

	public String getPdfReceiptFooter() {
		return pdfReceiptFooter;
	}

	public void setPdfReceiptFooter(String pdfReceiptFooter) {
		ValidationUtils.checkFieldLength(this, "pdfReceiptFooter", pdfReceiptFooter, I18n.i18n("OrganizationUnitSettings.PdfReceiptFooterTooLong", "PDF receipt footer should be shorter than {0} characters."));
		this.pdfReceiptFooter = pdfReceiptFooter;
	}

	public File getA4LogoFile() {
		return getLogoFile(a4LogoBinaryEntity);
	}

	public File getPosLogoFile() {
		return getLogoFile(posLogoBinaryEntity);
	}

	/**
	 * No entity, or an empty one, gives null. Otherwise the first call writes the bytes to a new
	 * temp file named logo*.dat and remembers it in the entity's client properties under
	 * LOGO_CACHED_FILE; later calls return that same file without writing it again. An IOException
	 * while writing is rethrown unchecked.
	 */
	private File getLogoFile(BinaryEntity binaryEntity) {
		if(binaryEntity==null) {
			return null;
		}
		if(binaryEntity.isEmpty()) {
			return null;
		}
		File file = (File) binaryEntity.getClientProperty(LOGO_CACHED_FILE);
		if (file == null) {
			try {
				file = File.createTempFile("logo", ".dat");
				binaryEntity.saveToDisk(file);
				binaryEntity.putClientProperty(LOGO_CACHED_FILE, file);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return file;
	}

	private void setA4LogoFile(File file) {
		a4LogoBinaryEntity = setLogoFile(a4LogoBinaryEntity, file);
	}

	private void setPosLogoFile(File file) {
		posLogoBinaryEntity = setLogoFile(posLogoBinaryEntity, file);
	}

	/**
	 * A null file empties the existing entity in place, forgets its cached temp file and returns
	 * the same reference. A non-null file builds a new BinaryEntity loaded from disk and returns
	 * it to replace the field; a missing file becomes a UserException naming its absolute path.
	 * For example, setA4LogoFileName("") arrives here with null and clears the A4 logo.
	 */
	private BinaryEntity setLogoFile(BinaryEntity logoBinaryEntity, File file) {
		if(file==null) {
			if(logoBinaryEntity!=null) {
				logoBinaryEntity.putClientProperty(LOGO_CACHED_FILE, null);
				logoBinaryEntity.clear();
			}
		} else {
			logoBinaryEntity = new BinaryEntity();
			try {
				logoBinaryEntity.loadFromDisk(file);
			} catch (FileNotFoundException e) {
				throw new UserException(I18n.i18n("OrganizationUnitSettings.LogoFileNotFound", "Logo file not found: {0}", file.getAbsolutePath()));
			}
		}
		return logoBinaryEntity;
	}

	/**
	 * Null or empty names become a null File in toFile and so remove the logo rather than load
	 * one.
	 */
	public void setA4LogoFileName(String logoFileName) {
		setA4LogoFile(toFile(logoFileName));
	}

	/**
	 * Returns the path of the cached temp file made by getLogoFile, not the path the logo was
	 * first loaded from, or null when there is no logo.
	 */
	public String getA4LogoFileName() {
		return getAbsolutePath(getA4LogoFile());
	}

	private File toFile(String logoFileName) {
		// Treats null and empty the same, so callers can clear a logo with either.
		return StringUtils.isEmptyOrNull(logoFileName) ? null : new File(logoFileName);
	}

	private String getAbsolutePath(File logoFile) {
		return logoFile == null ? null : logoFile.getAbsolutePath();
	}

	public void setPosLogoFileName(String logoFileName) {
		setPosLogoFile(toFile(logoFileName));
	}

	public String getPosLogoFileName() {
		return getAbsolutePath(getPosLogoFile());
	}

	public Dimension getA4LogoSize() {
		return getLogoSize(getA4LogoFile());
	}

	public Dimension getPosLogoSize() {
		return getLogoSize(getPosLogoFile());
	}

	/**
	 * Decodes the logo file again on every call. AWT's Image reports -1 for a width or height that
	 * is not known yet, and such a value would go straight into the returned Dimension.
	 */
	private Dimension getLogoSize(File logoFile) {
		if(logoFile==null) {
			return null;
		}
		Image image = ImageUtils.getImage(logoFile);
		return new Dimension(image.getWidth(null), image.getHeight(null));
	}

	public boolean isAllowChangingCatalogPricesInPurchaseOrderForm() {
		return flags.get(OrganizationUnitSettings.ALLOW_CHANGING_CATALOG_PRICES_IN_PURCHASE_ORDER_FORM);
	}

	public void setAllowChangingCatalogPricesInPurchaseOrderForm(boolean allowChangingCatalogPricesInPurchaseOrderForm) {
		flags.set(OrganizationUnitSettings.ALLOW_CHANGING_CATALOG_PRICES_IN_PURCHASE_ORDER_FORM, allowChangingCatalogPricesInPurchaseOrderForm);
	}

	public boolean isPrintSalesPriceAndMarginOnPurchaseOrders() {
		return flags.get(OrganizationUnitSettings.PURCHASE_ORDER_SHOW_SALE_PRICES_AND_MARGINS);
	}

	public void setPrintSalesPriceAndMarginOnPurchaseOrders(boolean printSalesPriceAndMarginOnPurchaseOrders) {
		flags.set(OrganizationUnitSettings.PURCHASE_ORDER_SHOW_SALE_PRICES_AND_MARGINS, printSalesPriceAndMarginOnPurchaseOrders);
	}

	public PriceList getReceiptDocumentPriceList() {
		return receiptDocumentPriceList;
	}

	public void setReceiptDocumentPriceList(PriceList receiptDocumentPriceList) {
		this.receiptDocumentPriceList = receiptDocumentPriceList;
	}

	public Set<Currency> getPaymentCurrencies() {
		return paymentCurrencies;
	}

	public void setPaymentCurrencies(Set<Currency> paymentCurrencies) {
		this.paymentCurrencies = paymentCurrencies;
	}

	public int getNumberOfDispatchDocumentCopies() {
		return numberOfDispatchDocumentCopies;
	}

	public void setNumberOfDispatchDocumentCopies(int numberOfDispatchDocumentCopies) {
		this.numberOfDispatchDocumentCopies = numberOfDispatchDocumentCopies;
	}

	public int getNumberOfBillInvoiceCopies() {
		return numberOfBillInvoiceCopies;
	}

	public void setNumberOfBillInvoiceCopies(int numberOfBillInvoiceCopies) {
		this.numberOfBillInvoiceCopies = numberOfBillInvoiceCopies;
	}

	public int getNumberOfPartialDispatchDocumentCopies() {
		return 0; //zztodo: using for preparation lines report
	}

	public void setNumberOfPartialDispatchDocumentCopies(int numberOfPartialDispatchDocumentCopies) {
		this.numberOfPartialDispatchDocumentCopies = numberOfPartialDispatchDocumentCopies;
	}

	public int getNumberOfRepresentationCopies() {
		return numberOfRepresentationCopies;
	}

	public void setNumberOfRepresentationCopies(int numberOfRepresentationCopies) {
		this.numberOfRepresentationCopies = numberOfRepresentationCopies;
	}

	public int getStartingNumberForSalesIntervalNumbering() {
		return startingNumberForSalesIntervalNumbering;
	}

	public void setStartingNumberForSalesIntervalNumbering(int startingNumberForSalesIntervalNumbering) {
		this.startingNumberForSalesIntervalNumbering = startingNumberForSalesIntervalNumbering;
	}

	public boolean isPrintPaymentMethodOnPos() {
		return flags.get(OrganizationUnitSettings.POS_RECEIPT_SHOW_PAYMENT_METHOD);
	}

	public void setPrintPaymentMethodOnPos(boolean printPaymentMethodOnPos) {
		flags.set(OrganizationUnitSettings.POS_RECEIPT_SHOW_PAYMENT_METHOD, printPaymentMethodOnPos);
	}

	public CustomerEntryInPosOption getCustomerEntryInPosOption() {
		return customerEntryInPosOption;
	}

	public void setCustomerEntryInPosOption(CustomerEntryInPosOption customerEntryInPosOption) {
		this.customerEntryInPosOption = customerEntryInPosOption;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		if(locale==null) {
			throw new NullPointerException("locale should not be null!");
		}
		this.locale = locale;
	}

	public int getPageHeight() {
		return pageHeight;
	}

	public void setPageHeight(int pageHeight) {
		this.pageHeight = pageHeight;
	}

	public boolean isVoidedInvoicePrintedAutomatically() {
		return flags.get(OrganizationUnitSettings.VOIDED_INVOICE_PRINTED_AUTOMATICALLY);
	}

	public void setVoidedInvoicePrintedAutomatically(boolean voidedInvoicePrintedAutomatically) {
		flags.set(OrganizationUnitSettings.VOIDED_INVOICE_PRINTED_AUTOMATICALLY, voidedInvoicePrintedAutomatically);
	}

	public boolean isRepresentationAuthoriserSetAsPurchaser() {
		return flags.get(OrganizationUnitSettings.REPRESENTATION_AUTHORISER_SET_AS_PURCHASER);
	}

	public void setRepresentationAuthoriserSetAsPurchaser(boolean representationAuthoriserSetAsPurchaser) {
		flags.set(OrganizationUnitSettings.REPRESENTATION_AUTHORISER_SET_AS_PURCHASER,
				representationAuthoriserSetAsPurchaser);
	}

	public boolean isShowServicePointOnPosReceipt() {
		return flags.get(OrganizationUnitSettings.POS_RECEIPT_SHOW_SERVICE_POINT);
	}

	public void setShowServicePointOnPosReceipt(boolean showServicePointOnPosReceipt) {
		flags.set(OrganizationUnitSettings.POS_RECEIPT_SHOW_SERVICE_POINT, showServicePointOnPosReceipt);
	}

	public String getOrdermanServerUrl() {
		return ordermanServerUrl;
	}

	public void setOrdermanServerUrl(String ordermanServerUrl) {
		ValidationUtils.checkFieldLength(this, "ordermanServerUrl", ordermanServerUrl, I18n.i18n("OrganizationUnitSettings.OrdermanServerUrlTooLong", "Orderman Server URL should be shorter than {0} characters."));
		this.ordermanServerUrl = ordermanServerUrl;
	}

	public boolean isPrintInternalDocument() {
		return flags.get(OrganizationUnitSettings.PRINT_INTERNAL_DOCUMENT);
	}

	public void setPrintInternalDocument(boolean printInternalDocument) {
		flags.set(OrganizationUnitSettings.PRINT_INTERNAL_DOCUMENT, printInternalDocument);
	}

	public boolean isPrintSalesIntervalOnZReport() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_SHOW_SALES_INTERVAL);
	}

	public void setPrintSalesIntervalOnZReport(boolean printSalesIntervalOnZReport) {
		flags.set(OrganizationUnitSettings.Z_REPORT_SHOW_SALES_INTERVAL, printSalesIntervalOnZReport);
	}

	public boolean isShowRootCategoryOnEnteringCatalogInPos() {
		return flags.get(OrganizationUnitSettings.SHOW_ROOT_CATEGORY_ON_ENTERING_CATALOG_IN_POS);
	}

	public void setShowRootCategoryOnEnteringCatalogInPos(boolean showRootCategoryOnEnteringCatalogInPos) {
		flags.set(OrganizationUnitSettings.SHOW_ROOT_CATEGORY_ON_ENTERING_CATALOG_IN_POS, showRootCategoryOnEnteringCatalogInPos);
	}

	public String getCardPluginClassName() {
		return cardPluginClassName;
	}

	public boolean isCardPluginSet() {
		// Any non-empty class name counts as a configured plugin; the name is not checked here.
		return !StringUtils.isEmptyOrNull(cardPluginClassName);
	}

	public void setCardPluginClassName(String cardPluginClassName) {
		this.cardPluginClassName = cardPluginClassName;
	}

	public String getExternalInvoicingPluginClassName() {
		return externalInvoicingPluginClassName;
	}

	public void setExternalInvoicingPluginClassName(String externalInvoicingPluginClassName) {
		this.externalInvoicingPluginClassName = externalInvoicingPluginClassName;
	}

	public boolean isShowRevenueOnZReport() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_SHOW_REVENUE);
	}

	public void setShowRevenueOnZReport(boolean show) {
		flags.set(OrganizationUnitSettings.Z_REPORT_SHOW_REVENUE, show);
	}

	public void setPrintInvoiceNumbersOnZReport(boolean printInvoiceNumbersOnZReport) {
		flags.set(OrganizationUnitSettings.Z_REPORT_PRINT_INVOICE_NUMBERS, printInvoiceNumbersOnZReport);
	}

	public boolean isPrintInvoiceNumbersOnZReport() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_PRINT_INVOICE_NUMBERS);
	}

	public void setPrintProductTypesOnTheEndOfZReport(boolean printProductTypesOnTheEndOfZReport) {
		flags.set(OrganizationUnitSettings.Z_REPORT_PRINT_PRINT_PRODUCT_TYPES, printProductTypesOnTheEndOfZReport);
	}

	public boolean isPrintProductTypesOnTheEndOfZReport() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_PRINT_PRINT_PRODUCT_TYPES);
	}

	public boolean isPrintZReportAtEndOfSale() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_PRINT_AT_END_OF_SALE);
	}

	public void setPrintZReportAtEndOfSale(boolean printZReportAtEndOfSale) {
		flags.set(OrganizationUnitSettings.Z_REPORT_PRINT_AT_END_OF_SALE, printZReportAtEndOfSale);
	}

	public boolean isUseCourses() {
		return flags.get(OrganizationUnitSettings.COURSES_ENABLED);
	}

	public void setUseCourses(boolean useCourses) {
		flags.set(OrganizationUnitSettings.COURSES_ENABLED, useCourses);
	}

	public boolean isDoNotAllowDispatchDocumentByDefault() {
		return flags.get(OrganizationUnitSettings.DO_NOT_ALLOW_DISPATCH_DOC_BY_DEFAULT);
	}

	public void setDoNotAllowDispatchDocumentByDefault(boolean doNotAllow) {
		flags.set(OrganizationUnitSettings.DO_NOT_ALLOW_DISPATCH_DOC_BY_DEFAULT, doNotAllow);
	}

	public boolean isProductReturnAllowed() {
		return flags.get(OrganizationUnitSettings.PRODUCT_RETURN_ALLOWED);
	}

	public void setProductReturnAllowed(boolean productReturnAllowed) {
		flags.set(OrganizationUnitSettings.PRODUCT_RETURN_ALLOWED, productReturnAllowed);
	}

	public boolean isPrintSplitPreparationLinesReport() {
		return flags.get(OrganizationUnitSettings.PRINT_SPLIT_PREPARATION_LINES_REPORT);
	}

	public void setPrintSplitPreparationLinesReport(boolean printSplitPreparationLinesReport) {
		flags.set(OrganizationUnitSettings.PRINT_SPLIT_PREPARATION_LINES_REPORT, printSplitPreparationLinesReport);
	}

	public boolean isPrintCancelledOrdersOnZReport() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_SHOW_CANCELLED_ORDERS);
	}

	public void setPrintCancelledOrdersOnZReport(boolean printCancelledOrdersOnZReport) {
		flags.set(OrganizationUnitSettings.Z_REPORT_SHOW_CANCELLED_ORDERS, printCancelledOrdersOnZReport);
	}

	public boolean isPrintCancelledInvoicesOnZReport() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_SHOW_CANCELLED_INVOICES);
	}

	public void setPrintCancelledInvoicesOnZReport(boolean printCancelledInvoicesOnZReport) {
		flags.set(OrganizationUnitSettings.Z_REPORT_SHOW_CANCELLED_INVOICES, printCancelledInvoicesOnZReport);
	}

	public boolean isPrintInternalOrdersOnZReport() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_SHOW_INTERNAL_ORDERS);
	}

	public void setPrintInternalOrdersOnZReport(boolean printInternalOrdersOnZReport) {
		flags.set(OrganizationUnitSettings.Z_REPORT_SHOW_INTERNAL_ORDERS, printInternalOrdersOnZReport);
	}

	public boolean isPrintDispatchDocumentsOnZReport() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_SHOW_DISPATCH_DOCUMENTS);
	}

	public void setPrintDispatchDocumentsOnZReport(boolean printDispatchDocumentsOnZReport) {
		flags.set(OrganizationUnitSettings.Z_REPORT_SHOW_DISPATCH_DOCUMENTS, printDispatchDocumentsOnZReport);
	}

	public boolean isPrintUsersDataOnZReport() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_SHOW_STAFF_DATA);
	}

	public void setPrintUsersDataOnZReport(boolean printUsersDataOnZReport) {
		flags.set(OrganizationUnitSettings.Z_REPORT_SHOW_STAFF_DATA, printUsersDataOnZReport);
	}

	public boolean isPrintTaxesByPaymentMethodsOnZReport() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_SHOW_TAXES_BY_PAYMENT_METHODS);
	}

	public void setPrintTaxesByPaymentMethodsOnZReport(boolean printTaxesByPaymentMethodsOnZReport) {
		flags.set(OrganizationUnitSettings.Z_REPORT_SHOW_TAXES_BY_PAYMENT_METHODS, printTaxesByPaymentMethodsOnZReport);
	}

	public boolean isPrintProductTypeGroupsReportOnZReport() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_SHOW_PRODUCT_TYPE_GROUPS_REPORT);
	}

	public void setPrintProductTypeGroupsReportOnZReport(boolean printProductTypeGroupsReportOnZReport) {
		flags.set(OrganizationUnitSettings.Z_REPORT_SHOW_PRODUCT_TYPE_GROUPS_REPORT, printProductTypeGroupsReportOnZReport);
	}

	public boolean isPrintCancelledInvoicesDetailsOnZReport() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_SHOW_CANCELLED_INVOICE_DETAILS);
	}

	public void setPrintCancelledInvoicesDetailsOnZReport(boolean printCancelledInvoicesDetailsOnZReport) {
		flags.set(OrganizationUnitSettings.Z_REPORT_SHOW_CANCELLED_INVOICE_DETAILS, printCancelledInvoicesDetailsOnZReport);
	}

	public boolean isSpecifyDetailsForVatLiableOrNotLiableOnZReport() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_SPECIFIY_VAT_LIABLE_NON_LIABLE_DETAILS);
	}

	public void setSpecifyDetailsForVatLiableOrNotLiableOnZReport(boolean specifyDetails) {
		flags.set(OrganizationUnitSettings.Z_REPORT_SPECIFIY_VAT_LIABLE_NON_LIABLE_DETAILS, specifyDetails);
	}

	public PrepaidCardSettings getPrepaidCardSettings() {
		// When the field is null, for instance after loading a row with no linked
		// PrepaidCardSettings, a new one is built with a back reference; the cascade then stores
		// it on the next save.
		if(prepaidCardSettings==null) {
			prepaidCardSettings = new PrepaidCardSettings(this);
		}
		return prepaidCardSettings;
	}

	public boolean isPrintAdvantikLogoText() {
		return flags.get(OrganizationUnitSettings.RECEIPT_SHOW_QUASARA_LOGO);
	}

	public void setPrintAdvantikLogoText(boolean printAdvantikLogoText) {
		flags.set(OrganizationUnitSettings.RECEIPT_SHOW_QUASARA_LOGO, printAdvantikLogoText);
	}

	public boolean isReceiptLineMergingEnabled() {
		return flags.get(OrganizationUnitSettings.RECEIPT_LINE_MERGING_ENABLED);
	}

	public void setReceiptLineMergingEnabled(boolean receiptLineMergingEnabled) {
		flags.set(OrganizationUnitSettings.RECEIPT_LINE_MERGING_ENABLED, receiptLineMergingEnabled);
	}

	public boolean isInvoiceDispatchDocumentsEnabled() {
		return flags.get(OrganizationUnitSettings.INVOICE_DISPATCH_DOCUMENTS_ENABLED);	}

	public void setInvoiceDispatchDocumentsEnabled(boolean enabled) {
		flags.set(OrganizationUnitSettings.INVOICE_DISPATCH_DOCUMENTS_ENABLED, enabled);
	}

	public boolean isPrintDispatchDatesAndDocumentNumbersOnGroupInvoice() {
		return flags.get(OrganizationUnitSettings.GROUP_INVOICE_SHOW_DISPATCH_DATES_AND_DOCUMENT_NUMBERS);
	}

	public void setPrintDispatchDatesAndDocumentNumbersOnGroupInvoice(boolean printDispatchDatesAndDocumentNumbersOnGroupInvoice) {
		flags.set(OrganizationUnitSettings.GROUP_INVOICE_SHOW_DISPATCH_DATES_AND_DOCUMENT_NUMBERS, printDispatchDatesAndDocumentNumbersOnGroupInvoice);
	}

	public boolean isShowVehicleLabelOnDispatchDocument() {
		return flags.get(OrganizationUnitSettings.DISPATCH_DOCUMENT_SHOW_VEHICLE_LABEL);
	}

	public void setShowVehicleLabelOnDispatchDocument(boolean showVehicleLabelOnDispatchDocument) {
		flags.set(OrganizationUnitSettings.DISPATCH_DOCUMENT_SHOW_VEHICLE_LABEL, showVehicleLabelOnDispatchDocument);
	}

	public boolean isShowDelivererAndReceiverOnDispatchDocument() {
		return flags.get(OrganizationUnitSettings.DISPATCH_DOCUMENT_SHOW_DELIVERER_AND_RECEIVER);
	}

	public void setShowDelivererAndReceiverOnDispatchDocument(boolean showDelivererAndReceiverOnDispatchDocument) {
		flags.set(OrganizationUnitSettings.DISPATCH_DOCUMENT_SHOW_DELIVERER_AND_RECEIVER, showDelivererAndReceiverOnDispatchDocument);
	}

	public boolean isShowDelivererAndReceiverOnInternalConsumptionDocument() {
		return flags.get(OrganizationUnitSettings.INTERNAL_CONSUMPTION_DOCUMENT_SHOW_DELIVERER_AND_RECEIVER);
	}

	public void setShowDelivererAndReceiverOnInternalConsumptionDocument(boolean showDelivererAndReceiverOnInternalConsumptionDocument) {
		flags.set(OrganizationUnitSettings.INTERNAL_CONSUMPTION_DOCUMENT_SHOW_DELIVERER_AND_RECEIVER, showDelivererAndReceiverOnInternalConsumptionDocument);
	}

	public boolean isAllowOnlyOrganizationsOnInternalConsumptionDocument() {
		return flags.get(OrganizationUnitSettings.ALLOW_ONLY_ORGANIZATIONS_ON_INTERNAL_CONSUMPTION_DOCUMENT);
	}

	public void setAllowOnlyOrganizationsOnInternalConsumptionDocument(boolean allow) {
		flags.set(OrganizationUnitSettings.ALLOW_ONLY_ORGANIZATIONS_ON_INTERNAL_CONSUMPTION_DOCUMENT, allow);
	}

	public boolean isPrintInternalConsumptionDocumentWithoutPrice() {
		return flags.get(OrganizationUnitSettings.PRINT_INTERNAL_CONSUMPTION_DOCUMENT_WITHOUT_PRICE);
	}

	public void setPrintInternalConsumptionDocumentWithoutPrice(boolean printInternalConsumptionDocumentWithoutPrice) {
		flags.set(OrganizationUnitSettings.PRINT_INTERNAL_CONSUMPTION_DOCUMENT_WITHOUT_PRICE, printInternalConsumptionDocumentWithoutPrice);
	}

	/**
	 * Runs before the entity is written, after the superclass hook. valuCert is only rewritten
	 * when a certificate object was loaded or set, so an untouched string stays as stored. The
	 * update broadcast carries this entity's id and is skipped until Mediator reports the
	 * application initialized.
	 */
	@Override
	public void onPreSave() {
		super.onPreSave();

		if(valuCertData!=null) {
			valuCert = valuCertData.toCompactString();
		}

		// notify clients that the settings have been updated
		if(Mediator.getInstance().isApplicationInitialized()) {
			BroadcastingSystem.getInstance().sendEvent(getSession(), BroadcastEventType.ORGANIZATION_UNIT_SETTINGS_UPDATED, getId());
		}
	}

	public String getFileServerIp() {
		return fileServerIp;
	}

	public void setFileServerIp(String fileServerIp) {
		this.fileServerIp = fileServerIp;
	}

	public Workstation getFileServerWorkstation() {
		return fileServerWorkstation;
	}

	public void setFileServerWorkstation(Workstation fileServerWorkstation) {
		this.fileServerWorkstation = fileServerWorkstation;
	}

	public boolean isPrintBarcodesAndCodesOnA4Receipt() {
		return flags.get(OrganizationUnitSettings.A4_RECEIPT_SHOW_BARCODES_AND_CODES);
	}

	public void setPrintBarcodesAndCodesOnA4Receipt(boolean printBarcodesAndCodesOnA4Receipt) {
		flags.set(OrganizationUnitSettings.A4_RECEIPT_SHOW_BARCODES_AND_CODES, printBarcodesAndCodesOnA4Receipt);
	}

	public boolean isShowMetricsOnA4Receipt() {
		return flags.get(OrganizationUnitSettings.A4_RECEIPT_SHOW_METRICS);
	}

	public void setShowMetricsOnA4Receipt(boolean showMetricsOnA4Receipt) {
		flags.set(OrganizationUnitSettings.A4_RECEIPT_SHOW_METRICS, showMetricsOnA4Receipt);
	}

	public OrganizationUnitBusinessType getOrganizationUnitBusinessType() {
		return organizationUnitBusinessType;
	}

	public void setOrganizationUnitBusinessType(OrganizationUnitBusinessType organizationUnitBusinessType) {
		if(organizationUnitBusinessType==null) {
			throw new NullPointerException("organizationUnitBusinessType should not be null!");
		}
		this.organizationUnitBusinessType = organizationUnitBusinessType;
	}

	public A4InvoicePaymentsPrintOption getA4InvoicePaymentsPrintOption() {
		return a4InvoicePaymentsPrintOption;
	}

	public void setA4InvoicePaymentsPrintOption(A4InvoicePaymentsPrintOption a4InvoicePaymentsPrintOption) {
		this.a4InvoicePaymentsPrintOption = a4InvoicePaymentsPrintOption;
	}

	public static OrganizationUnitSettings get(Party organizationUnit) {
		// For the current organization unit this returns the shared instance held by Globals, so
		// callers see the same object the rest of the client uses; for any other party it returns
		// that party's own settings.
		if(Party.currentOrganizationUnit().equals(organizationUnit)) {
			return getInstance();
		} else {
			return organizationUnit.getOrganizationUnitSettings();
		}
	}

	public Date getSalesDataLockedUntilDate() {
		return salesDataLockedUntilDate;
	}

	public void setSalesDataLockedUntilDate(Date salesDataLockedUntilDate) {
		this.salesDataLockedUntilDate = salesDataLockedUntilDate;
	}

	public Date getSalesDataOpenForBookKeepingUntilDate() {
		return salesDataOpenForBookKeepingUntilDate;
	}

	public void setSalesDataOpenForBookKeepingUntilDate(Date salesDataOpenForBookKeepingUntilDate) {
		this.salesDataOpenForBookKeepingUntilDate = salesDataOpenForBookKeepingUntilDate;
	}

	public Set<Language> getLanguages() {
		return languages;
	}

	public void setLanguages(Set<Language> languages) {
		this.languages = languages;
	}

	public Language getDefaultLanguage() {
		return defaultLanguage;
	}

	public void setDefaultLanguage(Language defaultLanguage) {
		this.defaultLanguage = defaultLanguage;
	}

	public boolean isSortPreparationLinesByPositionInCatalog() {
		return flags.get(OrganizationUnitSettings.SORT_PREPARATION_LINES_BY_POSITION_IN_CATALOG);
	}

	public void setSortPreparationLinesByPositionInCatalog(boolean sortPreparationLinesByPositionInCatalog) {
		flags.set(OrganizationUnitSettings.SORT_PREPARATION_LINES_BY_POSITION_IN_CATALOG, sortPreparationLinesByPositionInCatalog);
	}

	public boolean isSubmitOfInvalidWorkLogEventsPrevented() {
		return true; // always prevented, the flag is ignored
	}

	public void setSubmitOfInvalidWorkLogEventsPrevented(boolean prevent) {
		flags.set(OrganizationUnitSettings.SUBMIT_OF_INVALID_WORK_LOG_EVENTS_PREVENTED, prevent);
	}

	public boolean isPrintRepresentationOnZReport() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_SHOW_REPRESENTATION);
	}

	public void setPrintRepresentationOnZReport(boolean set) {
		flags.set(OrganizationUnitSettings.Z_REPORT_SHOW_REPRESENTATION, set);
	}

	public boolean isVendingMachineInUse() {
		return flags.get(OrganizationUnitSettings.VENDING_MACHINE_IN_USE);
	}

	public void setVendingMachineInUse(boolean set) {
		flags.set(OrganizationUnitSettings.VENDING_MACHINE_IN_USE, set);
	}

	public boolean isCancelDrinkomaticCredit() {
		return flags.get(OrganizationUnitSettings.CANCEL_DRINKOMATIC_CREDIT);
	}

	public void setCancelDrinkomaticCredit(boolean set) {
		flags.set(OrganizationUnitSettings.CANCEL_DRINKOMATIC_CREDIT, set);
	}

	public boolean isPrintReportWhenTillReturned() {
		return flags.get(OrganizationUnitSettings.PRINT_REPORT_WHEN_TILL_RETURNED);
	}

	public void setPrintReportWhenTillReturned(boolean set) {
		flags.set(OrganizationUnitSettings.PRINT_REPORT_WHEN_TILL_RETURNED, set);
	}

	public boolean isShowBalanceOnTillReturnReport() {
		return flags.get(OrganizationUnitSettings.SHOW_BALANCE_ON_TILL_RETURN_REPORT);
	}

	public void setShowBalanceOnTillReturnReport(boolean set) {
		flags.set(OrganizationUnitSettings.SHOW_BALANCE_ON_TILL_RETURN_REPORT, set);
	}

	public boolean isShowRepresentationOnTillReturnReport() {
		return flags.get(OrganizationUnitSettings.SHOW_REPRESENTATION_ON_TILL_RETURN_REPORT);
	}

	public void setShowRepresentationOnTillReturnReport(boolean set) {
		flags.set(OrganizationUnitSettings.SHOW_REPRESENTATION_ON_TILL_RETURN_REPORT, set);
	}

	public boolean isShowInternalConsumptionOnTillReturnReport() {
		return flags.get(OrganizationUnitSettings.SHOW_INTERNAL_CONSUMPTION_ON_TILL_RETURN_REPORT);
	}

	public void setShowInternalConsumptionOnTillReturnReport(boolean set) {
		flags.set(OrganizationUnitSettings.SHOW_INTERNAL_CONSUMPTION_ON_TILL_RETURN_REPORT, set);
	}

	public boolean isUseTills() {
		return flags.get(OrganizationUnitSettings.USE_TILLS);
	}

	public void setUseTills(boolean set) {
		flags.set(OrganizationUnitSettings.USE_TILLS, set);
	}

	public boolean isInactiveProductsVisibleInPosCatalog() {
		return flags.get(OrganizationUnitSettings.INACTIVE_PRODUCTS_VISIBLE_IN_POS_CATALOG);
	}

	public void setInactiveProductsVisibleInPosCatalog(boolean set) {
		flags.set(OrganizationUnitSettings.INACTIVE_PRODUCTS_VISIBLE_IN_POS_CATALOG, set);
	}

	public boolean isPrintWriteOffOnZReport() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_SHOW_WRITE_OFF);
	}

	public void setPrintWriteOffOnZReport(boolean set) {
		flags.set(OrganizationUnitSettings.Z_REPORT_SHOW_WRITE_OFF, set);
	}

	public boolean isOrdermanPaymentMethodSelectionOnReceipt() {
		return flags.get(OrganizationUnitSettings.ORDERMAN_PAYMENT_METHOD_SELECTION_ON_RECEIPT);
	}

	public void setOrdermanPaymentMethodSelectionOnReceipt(boolean set) {
		flags.set(OrganizationUnitSettings.ORDERMAN_PAYMENT_METHOD_SELECTION_ON_RECEIPT, set);
	}

	public boolean isUsePayerPartyRelationship() {
		return flags.get(OrganizationUnitSettings.USE_PAYER_PARTY_RELATIONSHIP);
	}

	public void setUsePayerPartyRelationship(boolean set) {
		flags.set(OrganizationUnitSettings.USE_PAYER_PARTY_RELATIONSHIP, set);
	}

	public boolean isShowPaymentDueDateOnA4Receipt() {
		return flags.get(OrganizationUnitSettings.A4_RECEIPT_SHOW_PAYMENT_DUE_DATE);
	}

	public void setShowPaymentDueDateOnA4Receipt(boolean set) {
		flags.set(OrganizationUnitSettings.A4_RECEIPT_SHOW_PAYMENT_DUE_DATE, set);
	}

	public boolean isAlwaysShowCustomerInfoOnPosReceipt() {
		return flags.get(OrganizationUnitSettings.POS_RECEIPT_ALWAYS_SHOW_CUSTOMER_INFO);
	}

	public void setAlwaysShowCustomerInfoOnPosReceipt(boolean set) {
		flags.set(OrganizationUnitSettings.POS_RECEIPT_ALWAYS_SHOW_CUSTOMER_INFO, set);
	}

	public boolean isPrintReceiptDiscountsWithUserData() {
		return flags.get(OrganizationUnitSettings.Z_REPORT_PRINT_RECEIPT_DISCOUNTS_WITH_USER_DATA);
	}

	public void setPrintReceiptDiscountsWithUserData(boolean set) {
		flags.set(OrganizationUnitSettings.Z_REPORT_PRINT_RECEIPT_DISCOUNTS_WITH_USER_DATA, set);
	}

	public boolean isPreparationLinesReportBiggerProduct() {
		return flags.get(OrganizationUnitSettings.PREPARATION_LINES_REPORT_BIGGER_PRODUCT);
	}

	public void setPreparationLinesReportBiggerProduct(boolean set) {
		flags.set(OrganizationUnitSettings.PREPARATION_LINES_REPORT_BIGGER_PRODUCT, set);
	}

	public boolean isPreparationLinesReportBiggerDate() {
		return flags.get(OrganizationUnitSettings.PREPARATION_LINES_REPORT_BIGGER_DATE);
	}

	public void setPreparationLinesReportBiggerDate(boolean set) {
		flags.set(OrganizationUnitSettings.PREPARATION_LINES_REPORT_BIGGER_DATE, set);
	}

	public boolean isPreparationLinesReportBiggerTime() {
		return flags.get(OrganizationUnitSettings.PREPARATION_LINES_REPORT_BIGGER_TIME);
	}

	public void setPreparationLinesReportBiggerTime(boolean set) {
		flags.set(OrganizationUnitSettings.PREPARATION_LINES_REPORT_BIGGER_TIME, set);
	}

	public boolean isPreparationLinesReportBiggerTable() {
		return flags.get(OrganizationUnitSettings.PREPARATION_LINES_REPORT_BIGGER_TABLE);
	}

	public void setValidateWorkingHours(boolean set) {
		flags.set(OrganizationUnitSettings.VALIDATE_WORKING_HOURS, set);
	}

	public boolean isValidateWorkingHours() {
		return flags.get(OrganizationUnitSettings.VALIDATE_WORKING_HOURS);
	}

	public void setUseWorkLogZEPDSVA(boolean use) {
		flags.set(OrganizationUnitSettings.USE_WORK_LOG_ZEPDSVA, use);
	}

	public boolean isUseWorkLogZEPDSVA() {
		return flags.get(OrganizationUnitSettings.USE_WORK_LOG_ZEPDSVA);
	}

	public void setSalesOrderTransferWithoutConfirmation(boolean set) {
		flags.set(OrganizationUnitSettings.SALES_ORDER_TRANSFER_WITHOUT_CONFIRMATION, set);
	}

	public boolean isSalesOrderTransferWithoutConfirmation() {
		return flags.get(OrganizationUnitSettings.SALES_ORDER_TRANSFER_WITHOUT_CONFIRMATION);
	}

	public void setPreparationLinesReportBiggerTable(boolean set) {
		flags.set(OrganizationUnitSettings.PREPARATION_LINES_REPORT_BIGGER_TABLE, set);
	}

	public boolean isPreparationLinesReportMergeSameLines() {
		return flags.get(OrganizationUnitSettings.PREPARATION_LINES_REPORT_MERGE_SAME_LINES);
	}

	public void setManuallyTriggerCourses(boolean set) {
		flags.set(OrganizationUnitSettings.MANUALLY_TRIGGER_COURSES, set);
	}

	public boolean isManuallyTriggerCourses() {
		return flags.get(OrganizationUnitSettings.MANUALLY_TRIGGER_COURSES);
	}

	public void setPreparationLinesReportMergeSameLines(boolean set) {
		flags.set(OrganizationUnitSettings.PREPARATION_LINES_REPORT_MERGE_SAME_LINES, set);
	}

	public TimeOfDay getDayBoundary() {
		return dayBoundary;
	}

	public void setDayBoundary(TimeOfDay dayBoundary) {
		// A null boundary is reported as a BusinessException with a translated message, leaving
		// the stored boundary unchanged.
		if(dayBoundary==null) {
			throw new BusinessException(I18n.i18n("OrganizationUnitSettings.DayBoundaryException", "Day boundary field is mandatory and should not be empty."));
		}
		this.dayBoundary = dayBoundary;
	}

	public CatalogProduct getDefaultCatalogProduct() {
		return defaultCatalogProduct;
	}

	public void setDefaultCatalogProduct(CatalogProduct defaultCatalogProduct) {
		this.defaultCatalogProduct = defaultCatalogProduct;
	}

	public Long getDefaultCatalogProductId() {
		// Throws a UserException when no default product is set, whereas
		// isRegistrationModuleEnabled tests the same condition without throwing.
		CatalogProduct catalogProduct = getDefaultCatalogProduct();
		if(catalogProduct==null) {
			throw new UserException("V nastavitvah za to organizacijsko enoto ni nastavljen privzeti prodajni artikel.");
		}
		return catalogProduct.getId();
	}

	public Integer getOrderHighlightMinutes() {
		return orderHighlightMinutes;
	}

	public void setOrderHighlightMinutes(Integer orderHighlightMinutes) {
		this.orderHighlightMinutes = orderHighlightMinutes;
	}

	public int getA4ReceiptTopMargin() {
		return a4ReceiptTopMargin;
	}

	public void setA4ReceiptTopMargin(int a4ReceiptTopMargin) {
		this.a4ReceiptTopMargin = a4ReceiptTopMargin;
	}

	public Discount getSuggestedDiscount() {
		return suggestedDiscount;
	}

	public void setSuggestedDiscount(Discount suggestedDiscount) {
		this.suggestedDiscount = suggestedDiscount;
	}

	/**
	 * Shared settings of the current organization unit, as kept by Globals; this object is not
	 * bound to any particular Hibernate session.
	 */
	public static OrganizationUnitSettings getInstance() {
		return Globals.getInstance().getOrganizationUnitSettings2();
	}

	public OrganizationUnitGroup getOrganizationUnitGroup() {
		// The catalog doubles as the organization unit group, so setCatalog changes both.
		return getCatalog();
	}

	public boolean isRegistrationModuleEnabled() {
		return getDefaultCatalogProduct()!=null;
	}

	public HorizontalAlignment getA4LogoHorizontalAlignment() {
		return a4LogoHorizontalAlignment;
	}

	public void setA4LogoHorizontalAlignment(HorizontalAlignment a4LogoHorizontalAlignment) {
		this.a4LogoHorizontalAlignment = a4LogoHorizontalAlignment;
	}

	public int getDefaultPaymentDueDays() {
		return defaultPaymentDueDays;
	}

	public void setDefaultPaymentDueDays(int defaultPaymentDueDays) {
		this.defaultPaymentDueDays = defaultPaymentDueDays;
	}

	public boolean isMayPrintOnlySingleCopyOfDocument() {
		return flags.get(OrganizationUnitSettings.PRINT_ONLY_SINGLE_DOCUMENT_COPY);
	}

	public void setMayPrintOnlySingleCopyOfDocument(boolean mayPrintOnlySingleCopyOfDocument) {
		flags.set(OrganizationUnitSettings.PRINT_ONLY_SINGLE_DOCUMENT_COPY, mayPrintOnlySingleCopyOfDocument);
	}

	public boolean isPrintAnyUsersDataOnZReport() {
		// True when either Z-report option that prints user data is on.
		return isPrintUsersDataOnZReport() || isPrintReceiptDiscountsWithUserData();
	}

	public String getFiscalOrganizationDataChecksum() {
		return fiscalOrganizationDataChecksum;
	}

	public void setFiscalOrganizationDataChecksum(String fiscalOrganizationDataChecksum) {
		this.fiscalOrganizationDataChecksum = fiscalOrganizationDataChecksum;
	}

	public boolean isRegisteredToFurs() {
		// Requires both a default party in Slovenia and a stored fiscal checksum.
		return Party.isDefaultPartyInSlovenia() && isRegisteredToFinancialAdministration();
	}

	public boolean isRegisteredToFinancialAdministration() {
		// Only the presence of a non-empty checksum is tested, not its content.
		return fiscalOrganizationDataChecksum != null && !fiscalOrganizationDataChecksum.isEmpty();
	}

	public boolean isSalesIntervalCheckingException() {
		return Party.defaultParty().isDrKonekt();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getFiscalizationBusinessUnitCode() {
		return fiscalizationBusinessUnitCode;
	}

	public void setFiscalizationBusinessUnitCode(String fiscalizationBusinessUnitCode) {
		this.fiscalizationBusinessUnitCode = fiscalizationBusinessUnitCode;
	}

	public String getFiscalizationBusinessUnitType() {
		return fiscalizationBusinessUnitType;
	}

	public void setFiscalizationBusinessUnitType(String fiscalizationBusinessUnitType) {
		this.fiscalizationBusinessUnitType = fiscalizationBusinessUnitType;
	}

	public GeographicAddress getFiscalizationBusinessUnitAddress() {
		return fiscalizationBusinessUnitAddress;
	}

	public void setFiscalizationBusinessUnitAddress(GeographicAddress fiscalizationBusinessUnitAddress) {
		this.fiscalizationBusinessUnitAddress = fiscalizationBusinessUnitAddress;
	}

	public String getFiscalizationRealEstateIdentifier() {
		return fiscalizationRealEstateIdentifier;
	}

	public void setFiscalizationRealEstateIdentifier(String fiscalizationRealEstateIdentifier) {
		this.fiscalizationRealEstateIdentifier = fiscalizationRealEstateIdentifier;
	}

	public String getFiscalizationOpeningTimes() {
		return fiscalizationOpeningTimes;
	}

	public void setFiscalizationOpeningTimes(String fiscalizationOpeningTimes) {
		this.fiscalizationOpeningTimes = fiscalizationOpeningTimes;
	}

	public String getFiscalizationCustomProperties() {
		return fiscalizationCustomProperties;
	}

	public void setFiscalizationCustomProperties(String fiscalizationCustomProperties) {
		this.fiscalizationCustomProperties = fiscalizationCustomProperties;
	}

	public boolean isHideCashPaymentOnZReport() {
		return flags.get(OrganizationUnitSettings.HIDE_CASH_PAYMENTS_ON_Z_REPORT);
	}

	public void setHideCashPaymentOnZReport(boolean hideCashPaymentOnZReport) {
		flags.set(OrganizationUnitSettings.HIDE_CASH_PAYMENTS_ON_Z_REPORT, hideCashPaymentOnZReport);
	}

	public void setShowInternalDocumentNumberOnA4Receipt(boolean show) {
		flags.set(OrganizationUnitSettings.SHOW_INTERNAL_DOCUMENT_NUMBER_ON_A4_RECEIPT, show);
	}

	public boolean isShowInternalDocumentNumberOnA4Receipt() {
		return flags.get(OrganizationUnitSettings.SHOW_INTERNAL_DOCUMENT_NUMBER_ON_A4_RECEIPT);
	}

	public boolean isMobileType() {
		// A business unit type counts as mobile whenever any non-empty type string is stored.
		return fiscalizationBusinessUnitType!= null && !fiscalizationBusinessUnitType.isEmpty();
	}

	public Workstation getWorkstationForBackgroundTaxReferenceAcquirer() {
		return workstationForBackgroundTaxReferenceAcquirer;
	}

	/**
	 * Works in its own session and transaction: it loads the shared instance into that session,
	 * sets the workstation on the loaded copy and saves it, which also writes the additional
	 * properties, then commits. The change is made on that copy, not on this object. The session
	 * is closed in every case, and a save that throws skips the commit.
	 */
	public void saveWorkstationIdForBackgroundTaxReferenceAcquirer(Workstation workstation) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			OrganizationUnitSettings organizationUnitSettings = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance());
			organizationUnitSettings.setWorkstationForBackgroundTaxReferenceAcquirer(workstation);
			organizationUnitSettings.save(session);
			tx.commit();
		} finally {
			session.close();
		}
	}

	public void setWorkstationForBackgroundTaxReferenceAcquirer(Workstation workstation) {
		workstationForBackgroundTaxReferenceAcquirer = workstation;
	}


	public String getMonetaUsername() {
		return monetaUsername;
	}

	public void setMonetaUsername(String monetaUsername){
		this.monetaUsername = monetaUsername;
	}

	public String getMonetaPassword() {
		return monetaPassword;
	}

	public void setMonetaPassword(String monetaPassword){
		this.monetaPassword = monetaPassword;
	}

	public void setMealRegistrationDisabledDays(int daysFromCurrentDay) {
		this.mealRegistrationDisabledDays = daysFromCurrentDay;
	}

	public int getMealRegistrationDisabledDays() {
		// An unset column reads as 0 days.
		return mealRegistrationDisabledDays==null ? 0 : mealRegistrationDisabledDays.intValue();
	}

	public void setMealRegistrationsAutoOrderCreation(boolean autoCreateSalesOrder) {
		flags.set(OrganizationUnitSettings.MEAL_REGISTRATIONS_AUTO_ORDER_CREATION, autoCreateSalesOrder);
	}

	public boolean isMealRegistrationsAutoOrderCreation() {
		return flags.get(OrganizationUnitSettings.MEAL_REGISTRATIONS_AUTO_ORDER_CREATION);
	}

	public void setMealRegistrationsSeparatePrints(boolean separatePrint) {
		flags.set(OrganizationUnitSettings.MEAL_REGISTRATIONS_SEPARATE_PRINTS, separatePrint);
	}

	public boolean isMealRegistrationsSeparatePrints() {
		return flags.get(OrganizationUnitSettings.MEAL_REGISTRATIONS_SEPARATE_PRINTS);
	}

	public void setMealRegistrationsExposeButtonOnPosform(boolean exposeButton) {
		flags.set(OrganizationUnitSettings.MEAL_REGISTRATIONS_EXPOSE_BUTTON_ON_POSFORM, exposeButton);
	}

	public boolean isMealRegistrationsExposeButtonOnPosform() {
		return flags.get(OrganizationUnitSettings.MEAL_REGISTRATIONS_EXPOSE_BUTTON_ON_POSFORM);
	}

	public boolean isShowRegistrationsOnMealDispatchingForm() {
		return flags.get(OrganizationUnitSettings.MEAL_DISPATCHING_SHOW_REGISTRATIONS_FORM);
	}

	public void setShowRegistrationsOnMealDispatchingForm(boolean showRegistrations) {
		flags.set(OrganizationUnitSettings.MEAL_DISPATCHING_SHOW_REGISTRATIONS_FORM, showRegistrations);
	}

	public void setPriceOnProductButtonSize(PriceOnButtonSize size) {
		this.priceOnButtonSize = size;
	}

	public PriceOnButtonSize getPriceOnProductButtonSize() {
		return priceOnButtonSize;
	}

	public void setNabisClientId(String clientId) {
		this.nabisClientId = clientId;
	}

	public String getNabisClientId() {
		return nabisClientId;
	}

	public boolean isRestaurant() {
		// The column is non-optional and the setter rejects null, so
		// getOrganizationUnitBusinessType normally has a value to call equals on.
		return getOrganizationUnitBusinessType().equals(OrganizationUnitBusinessType.RESTAURANT);
	}

	public boolean isStore() {
		return getOrganizationUnitBusinessType().equals(OrganizationUnitBusinessType.STORE);
	}

	public boolean isMonetaInUse() {
		return flags.get(OrganizationUnitSettings.MONETA_IN_USE);
	}

	public void setMonetaInUse(boolean use) {
		flags.set(OrganizationUnitSettings.MONETA_IN_USE, use);
	}

	public boolean isMbillsInUse() {
		return flags.get(OrganizationUnitSettings.MBILLS_IN_USE);
	}

	public void setMbillsInUse(boolean use) {
		flags.set(OrganizationUnitSettings.MBILLS_IN_USE, use);
	}

	public boolean isMbillsQuickPaymentsInUse() {
		return flags.get(OrganizationUnitSettings.MBILLS_QUICK_PAYMENTS_IN_USE);
	}

	public void setMbillsQuickPaymentsInUse(boolean use) {
		flags.set(OrganizationUnitSettings.MBILLS_QUICK_PAYMENTS_IN_USE, use);
	}

	/**
	 * The purchase order and preparation print options below are no longer set by the program;
	 * they read what older versions stored in their bits.
	 */
	public boolean isUsePaymentReceiverOnPurchaseOrders() {
		return flags.get(PURCHASE_ORDER_PAYMENT_RECEIVER_ENABLED);
	}

	public boolean isUseOrderInitiatorOnPurchaseOrders() {
		return flags.get(PURCHASE_ORDER_ORDER_INITIATOR_ENABLED);
	}

	public boolean isUseDeliveryReceiverOnPurchaseOrderLines() {
		return flags.get(PURCHASE_ORDERLINE_DELIVERY_RECEIVER_ENABLED);
	}

	public boolean isUsingSpecialNamesForPreparationPrints() {
		return flags.get(USING_SPECIAL_NAMES_FOR_PREPARATION_PRINTS);
	}

	public String getMyWorldDealerUsername() {
		return myworldDealerUsername;
	}

	public String getMyWorldDealerToken() {
		return myworldDealerToken;
	}

	public String getMyWorldSecret() {
		return myworldSecret;
	}

	public boolean isGoCryptoInUse() {
		return flags.get(GO_CRYPTO_IN_USE);
	}

	public String getGoCryptoUsername() {
		return goCryptoUsername;
	}

	public String getGoCryptoPassword() {
		return goCryptoPassword;
	}

	/**
	 * Always false: there is no setting for it.
	 */
	public boolean isUseR2InsteadR1() {
		return false;
	}

	public String getMbillsApiKey() {
		return mbillsApiKey;
	}

	public void setMbillsApiKey(String key) {
		mbillsApiKey = key;
	}

	public String getMbillsSecretKey() {
		return mbillsSecretKey;
	}

	public void setMbillsSecretKey(String key) {
		mbillsSecretKey = key;
	}

	public boolean isRequestConfirmationToHandleTooOldSalesInterval() {
		// The stored bit has the opposite meaning, so a unit that never set it asks for
		// confirmation. Example: bit clear gives true;
		// setRequestConfirmationToHandleTooOldSalesInterval(false) sets the bit, and this then
		// returns false.
		return !flags.get(OrganizationUnitSettings.HANDLE_SALES_INTERVAL_TOO_OLD_SILENTLY);
	}

	public void setRequestConfirmationToHandleTooOldSalesInterval(boolean request) {
		flags.set(OrganizationUnitSettings.HANDLE_SALES_INTERVAL_TOO_OLD_SILENTLY, !request);
	}

	public CertData getValuCert() {
		// Built from the stored string on first use and then reused, so later edits to the
		// returned object are what onPreSave saves.
		if(valuCertData==null) {
			valuCertData = new CertData(valuCert);
		}
		return valuCertData;
	}

	public void setValuCert(CertData certData) {
		// Only the transient object changes here; the valuCert column gets the new value in
		// onPreSave.
		this.valuCertData = certData;
	}

	public boolean isDispatchDocumentsAmountLimits() {
		return this.flags.get(OrganizationUnitSettings.DISPATCH_DOCUMENTS_AMOUNT_LIMITS);
	}

	public void setDispatchDocumentsAmountLimits(boolean enable) {
		this.flags.set(OrganizationUnitSettings.DISPATCH_DOCUMENTS_AMOUNT_LIMITS, enable);
	}

	public void setIntegratedWithBankart(boolean integrated) {
		this.flags.set(OrganizationUnitSettings.BANKART_INTEGRATED, integrated);
	}

	public boolean isIntegratedWithBankart() {
		return this.flags.get(OrganizationUnitSettings.BANKART_INTEGRATED);
	}

	public void setIntegratedWithSix(boolean integrated) {
		this.flags.set(OrganizationUnitSettings.SIX_INTEGRATED, integrated);
	}

	public boolean isIntegratedWithSix() {
		return this.flags.get(OrganizationUnitSettings.SIX_INTEGRATED);
	}

	public void setIntegratedWithAdyen(boolean integrated) {
		this.flags.set(OrganizationUnitSettings.ADYEN_INTEGRATED, integrated);
	}

	/**
	 * Store id in the inherited slot zzString5 and merchant id in zzString6, so these slots must
	 * not be reused for anything else.
	 */
	public void setAdyenStoreId(String storeId) {
        this.zzString5 = storeId;
    }

    public String getAdyenStoreId() {
        return this.zzString5;
    }

	public void setAdyenMerchantId(String merchantId) {
        this.zzString6 = merchantId;
    }

    public String getAdyenMerchantId() {
        return this.zzString6;
    }

	public boolean isIntegratedWithAdyen() {
		return this.flags.get(OrganizationUnitSettings.ADYEN_INTEGRATED);
	}

	public boolean isIntegrationWithPosTerminalInUse() {
		// True when any one of the three payment-terminal integration bits is set.
		return isIntegratedWithBankart() || isIntegratedWithSix() || isIntegratedWithAdyen();
	}

	public CustomerSellsOption getCustomerSellsOption() {
		// Combines two bits into one option. Both bits set gives BOTH; only SELLS_PRODUCT gives
		// PRODUCT; every other case, including neither bit set, gives SERVICE. So a fresh instance
		// sells services.
		if(flags.get(SELLS_SERVICE) && flags.get(SELLS_PRODUCT)) {
			return CustomerSellsOption.BOTH;
		}
		if(flags.get(SELLS_PRODUCT)) {
			return CustomerSellsOption.PRODUCT;
		}
		return CustomerSellsOption.SERVICE;
	}

	public boolean sellsProducts() {
		// Example: with only SELLS_SERVICE set, the option is SERVICE, so this returns false and
		// sellsServices returns true.
		return getCustomerSellsOption() == CustomerSellsOption.PRODUCT || getCustomerSellsOption() == CustomerSellsOption.BOTH;
	}

	public boolean sellsServices() {
		return getCustomerSellsOption() == CustomerSellsOption.SERVICE || getCustomerSellsOption() == CustomerSellsOption.BOTH;
	}

	public void setCustomerSellsOption(CustomerSellsOption option) {
		// Writes both bits on every call, so the previous option never lingers. A null option
		// throws NullPointerException on the first equals call before any bit changes. Example:
		// PRODUCT clears SELLS_SERVICE and sets SELLS_PRODUCT.
		flags.set(SELLS_SERVICE, option.equals(CustomerSellsOption.SERVICE)|| option.equals(CustomerSellsOption.BOTH));
		flags.set(SELLS_PRODUCT, option.equals(CustomerSellsOption.PRODUCT) || option.equals(CustomerSellsOption.BOTH));
	}

	public boolean isOpalERPServiceInUse() {
		return flags.get(OPALERP_SERVICE_IN_USE);
	}

	public void setOpalERPServiceInUse(boolean use) {
		flags.set(OPALERP_SERVICE_IN_USE, use);
	}

	public String getOpalERPServiceHostname() {
		return opalerpServiceHostname;
	}

	public void setOpalERPServiceHostname(String opalERPServiceHostname) {
		opalerpServiceHostname = opalERPServiceHostname;
	}

	public String getOpalERPServiceUsername() {
		return opalerpServiceUsername;
	}

	public void setOpalERPServiceUsername(String opalERPServiceUsername) {
		opalerpServiceUsername = opalERPServiceUsername;
	}

	public String getOpalERPServicePassword() {
		return opalerpServicePassword;
	}

	public void setOpalERPServicePassword(String opalERPServicePassword) {
		opalerpServicePassword = opalERPServicePassword;
	}

	public boolean isCodeOnOrganizationOptionEnabled() {
		// Simply the opposite of the ERP service bit: the option is offered only while that
		// service is off.
		return !isOpalERPServiceInUse();
	}

	public boolean isBentralServiceInUse() {
		return flags.get(OrganizationUnitSettings.BENTRAL_SERVICE_IN_USE);
	}

	public void setBentralServiceInUse(boolean use) {
		flags.set(OrganizationUnitSettings.BENTRAL_SERVICE_IN_USE, use);
	}

	public String getBentralApiHostname() {
		return bentralApiHostname;
	}

	public void setBentralApiHostname(String bentralApiHostname) {
		this.bentralApiHostname = bentralApiHostname;
	}

	public String getBentralApiKey() {
		return bentralApiKey;
	}

	public void setBentralApiKey(String bentralApiKey) {
		this.bentralApiKey = bentralApiKey;
	}

	public boolean isPrintCouponForToillete() {
		return flags.get(OrganizationUnitSettings.PRINT_COUPON_FOR_TOILLETE);
	}

	public void setPrintCouponForToillete(boolean print) {
		flags.set(OrganizationUnitSettings.PRINT_COUPON_FOR_TOILLETE, print);
	}

	public boolean isPrintCouponForParking() {
		return flags.get(OrganizationUnitSettings.PRINT_COUPON_FOR_PARKING);
	}

	public void setPrintCouponForParking(boolean print) {
		flags.set(OrganizationUnitSettings.PRINT_COUPON_FOR_PARKING, print);
	}

	public boolean isTalvaVioServiceInUse() {
		return flags.get(OrganizationUnitSettings.TALVAVIO_SERVICE_IN_USE);
	}

	public void setTalvaVioServiceInUse(boolean use) {
		flags.set(OrganizationUnitSettings.TALVAVIO_SERVICE_IN_USE, use);
	}

	public boolean isTalvaVioDocumentsSendingInUse() {
		return flags.get(OrganizationUnitSettings.TALVAVIO_DOCUMENTS_SENDING_IN_USE);
	}

	public void setTalvaVioDocumentsSendingInUse(boolean use) {
		flags.set(OrganizationUnitSettings.TALVAVIO_DOCUMENTS_SENDING_IN_USE, use);
	}

	public boolean isTalvaVioDocumentsReceivingInUse() {
		return flags.get(OrganizationUnitSettings.TALVAVIO_DOCUMENTS_RECEIVING_IN_USE);
	}

	public void setTalvaVioDocumentsReceivingInUse(boolean use) {
		flags.set(OrganizationUnitSettings.TALVAVIO_DOCUMENTS_RECEIVING_IN_USE, use);
	}

	public boolean isERacuniServiceInUse() {
		return flags.get(OrganizationUnitSettings.ERACUNI_SERVICE_IN_USE);
	}

	public void setERacuniServiceInUse(boolean use) {
		flags.set(OrganizationUnitSettings.ERACUNI_SERVICE_IN_USE, use);
	}

	public String getERacuniUsername() {
		return eracuniServiceUsername;
	}

	public void setERacuniUsername(String eracuniUsername) {
		eracuniServiceUsername = eracuniUsername;
	}

	public String getERacuniPassword() {
		return eracuniServicePassword;
	}

	public void setERacuniPassword(String eracuniPassword) {
		eracuniServicePassword = eracuniPassword;
	}

	public String getERacuniToken() {
		return eracuniServiceToken;
	}

	public void setERacuniToken(String eracuniToken) {
		eracuniServiceToken = eracuniToken;
	}

	public int getNumberOfInternalConsumptionCopies() {
		return numberOfInternalConsumptionCopies;
	}

	public void setNumberOfInternalConsumptionCopies(int numberOfInternalConsumptionCopies) {
		this.numberOfInternalConsumptionCopies = numberOfInternalConsumptionCopies;
	}

	public boolean isWooCommerceServiceInUse() {
		return flags.get(OrganizationUnitSettings.WOOCOMMERCE_SERVICE_IN_USE);
	}

	public void setWooCommerceServiceInUse(boolean use) {
		flags.set(OrganizationUnitSettings.WOOCOMMERCE_SERVICE_IN_USE, use);
	}

	public String getWooCommerceApiHostname() {
		return wooCommerceApiHostname;
	}

	public void setWooCommerceApiHostname(String wooCommerceApiHostname) {
		this.wooCommerceApiHostname = wooCommerceApiHostname;
	}

	public String getWooCommerceApiKey() {
		return wooCommerceApiKey;
	}

	public void setWooCommerceApiKey(String wooCommerceApiKey) {
		this.wooCommerceApiKey = wooCommerceApiKey;
	}

	public String getWooCommerceApiSecret() {
		return wooCommerceApiSecret;
	}

	public void setWooCommerceApiSecret(String wooCommerceApiSecret) {
		this.wooCommerceApiSecret = wooCommerceApiSecret;
	}

	public String getPmsServiceIp() {
		return pmsServiceIp;
	}

	public void setPmsServiceIp(String pmsServiceIp) {
		this.pmsServiceIp = pmsServiceIp;
	}

	public Integer getPmsServicePort() {
		return pmsServicePort;
	}

	public void setPmsServicePort(Integer pmsServicePort) {
		this.pmsServicePort = pmsServicePort;
	}

	public boolean isPmsServiceProductTransfer() {
		return pmsServiceProductTransfer;
	}

	public void setPmsServiceProductTransfer(boolean pmsServiceProductTransfer) {
		this.pmsServiceProductTransfer = pmsServiceProductTransfer;
	}

	public boolean isPmsServiceMirrorDocuments() {
		return pmsServiceMirrorDocuments;
	}

	public void setPmsServiceMirrorDocuments(boolean pmsServiceMirrorDocuments) {
		this.pmsServiceMirrorDocuments = pmsServiceMirrorDocuments;
	}

	public boolean isPmsServiceMirrorService() {
		return pmsServiceMirrorService;
	}

	public void setPmsServiceMirrorService(boolean pmsServiceMirrorService) {
		this.pmsServiceMirrorService = pmsServiceMirrorService;
	}

	public String getPmsServiceUnikumToken() {
		return pmsServiceUnikumToken;
	}

	public void setPmsServiceUnikumToken(String pmsServiceUnikumToken) {
		this.pmsServiceUnikumToken = pmsServiceUnikumToken;
	}

	public String getPmsServiceUnikumObject() {
		return pmsServiceUnikumObject;
	}

	public void setPmsServiceUnikumObject(String pmsServiceUnikumObject) {
		this.pmsServiceUnikumObject = pmsServiceUnikumObject;
	}

	public String getPmsServiceUnikumUsercode() {
		return pmsServiceUnikumUsercode;
	}

	public void setPmsServiceUnikumUsercode(String pmsServiceUnikumUsercode) {
		this.pmsServiceUnikumUsercode = pmsServiceUnikumUsercode;
	}

	public String getPmsServiceUnikumSellingPoint() {
		return pmsServiceUnikumSellingPoint;
	}

	public void setPmsServiceUnikumSellingPoint(String pmsServiceUnikumSellingPoint) {
		this.pmsServiceUnikumSellingPoint = pmsServiceUnikumSellingPoint;
	}

	public String getPmsServiceGastrodatBelegungFilename() {
		return pmsServiceGastrodatBelegungFilename;
	}

	public void setPmsServiceGastrodatBelegungFilename(String pmsServiceGastrodatBelegungFilename) {
		this.pmsServiceGastrodatBelegungFilename = pmsServiceGastrodatBelegungFilename;
	}

	public String getPmsServiceGastrodatLeistungFilename() {
		return pmsServiceGastrodatLeistungFilename;
	}

	public void setPmsServiceGastrodatLeistungFilename(String pmsServiceGastrodatLeistungFilename) {
		this.pmsServiceGastrodatLeistungFilename = pmsServiceGastrodatLeistungFilename;
	}

	public String getPmsServiceGastrodatLeistungGrouping() {
		return pmsServiceGastrodatLeistungGrouping;
	}

	public void setPmsServiceGastrodatLeistungGrouping(String pmsServiceGastrodatLeistungGrouping) {
		this.pmsServiceGastrodatLeistungGrouping = pmsServiceGastrodatLeistungGrouping;
	}

	public String getVecerId() {
		return vecerId;
	}

	public void setVecerId(String vecerId) {
		this.vecerId = vecerId;
	}

	public boolean isPrimaryPreparationPointInUse() {
		return flags.get(OrganizationUnitSettings.PRIMARY_PREPARATION_POINT_IN_USE);
	}

	public void setPrimaryPreparationPointInUse(boolean use) {
		flags.set(OrganizationUnitSettings.PRIMARY_PREPARATION_POINT_IN_USE, use);
	}

	public boolean isEdavkiBonInUse() {
		return false;
	}

	public void setEdavkiBonInUse(boolean use) {
		flags.set(OrganizationUnitSettings.EDAVKI_BON_IN_USE, use);
	}

	/**
	 * The three values of this group share the inherited slots zzString1 to zzString3: username,
	 * password and establishment id, in that order.
	 */
	public void setEdavkiBonUsername(String username) {
		this.zzString1 = username;
	}

	public String getEdavkiBonUsername() {
		return this.zzString1;
	}

	public void setEdavkiBonPassword(String password) {
		this.zzString2 = password;
	}

	public String getEdavkiBonPassword() {
		return this.zzString2;
	}

	public void setEdavkiBonEstablishmentId(String accommodationEstablishmentId) {
		this.zzString3 = accommodationEstablishmentId;
	}

	public String getEdavkiBonEstablishmentId() {
		return this.zzString3;
	}

	public boolean isUsePurchaseAgentOnPurchaseOrders() {
		return flags.get(OrganizationUnitSettings.PURCHASE_ORDER_PURCHASE_AGENT_ENABLED);
	}

	public void setUsePurchaseAgentOnPurchaseOrders(boolean usePurchaseAgentOnPurchaseOrders) {
		flags.set(OrganizationUnitSettings.PURCHASE_ORDER_PURCHASE_AGENT_ENABLED, usePurchaseAgentOnPurchaseOrders);
	}

	public boolean isIssuePOSReceiptWithoutPrint() {
		return false;
	}

	public void setIssuePOSReceiptWithoutPrint(boolean issuePOSReceiptWithoutPrint) {
		flags.set(OrganizationUnitSettings.ISSUE_POSRECEIPT_WITHOUT_PRINT, issuePOSReceiptWithoutPrint);
	}

	public boolean isQuickIssuePOSReceiptWithoutPrint() {
		return false;
	}

	public void setQuickIssuePOSReceiptWithoutPrint(boolean quickIssuePOSReceiptWithoutPrint) {
		flags.set(OrganizationUnitSettings.QUICK_ISSUE_POSRECEIPT_WITHOUT_PRINT, quickIssuePOSReceiptWithoutPrint);
	}

	public boolean isIssueTipInvoiceForTipOnPosTerminal() {
		return flags.get(OrganizationUnitSettings.ISSUE_TIP_INVOICE_FOR_TIP_ON_POS_TERMINAL);
	}

	public void setIssueTipInvoiceForTipOnPosTerminal(boolean issue) {
		flags.set(OrganizationUnitSettings.ISSUE_TIP_INVOICE_FOR_TIP_ON_POS_TERMINAL, issue);
	}

	public boolean isPrintSlip() {
		return flags.get(OrganizationUnitSettings.PRINT_SLIP);
	}

	public void setPrintSlip(boolean print) {
		flags.set(OrganizationUnitSettings.PRINT_SLIP, print);
	}

	public boolean isBankartPrintSlip() {
		return flags.get(OrganizationUnitSettings.BANKART_PRINT_SLIP);
	}

	public void setBankartPrintSlip(boolean print) {
		flags.set(OrganizationUnitSettings.BANKART_PRINT_SLIP, print);
	}

	public void setSharedTipParameters(SharedTipParameters sharedTipParameters) {
		// The cache is set first and then serialised into zzString4 at once. Passing null skips
		// serialisation, so zzString4 keeps its old JSON and the next getter call decodes it
		// again.
		this.sharedTipParameters = sharedTipParameters;
		serializeSharedTipParameters();
	}

	/**
	 * Returns the cached object when present. Otherwise an empty or null zzString4 yields a new
	 * default object, and any other content is decoded from JSON; a decoding failure is rethrown
	 * unchecked. Either way the result is cached, so callers may change it and then hand it back
	 * to the setter.
	 */
	public SharedTipParameters getSharedTipParameters() {
		if(sharedTipParameters!=null) {
			return sharedTipParameters;
		}
		if(StringUtils.isEmptyOrNull(zzString4)) {
			sharedTipParameters = new SharedTipParameters();
			return sharedTipParameters;
		}
		try {
    		sharedTipParameters = new JsonSerDeserializer<SharedTipParameters>().fromJson(zzString4, SharedTipParameters.class);
    		return sharedTipParameters;
		} catch(IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * Does nothing when no parameters are cached, so zzString4 is only ever overwritten with a
	 * real object's JSON.
	 */
	private void serializeSharedTipParameters() {
		if(sharedTipParameters!=null) {
			try {
				zzString4 = new JsonSerDeserializer<SharedTipParameters>().toJson(sharedTipParameters);
			} catch(JsonProcessingException jpe) {
				throw new RuntimeException(jpe);
			}
		}
	}

	public boolean isBizBoxServiceInUse() {
		return flags.get(OrganizationUnitSettings.BIZBOX_SERVICE_IN_USE);
	}

	public void setBizBoxServiceInUse(boolean use) {
		flags.set(OrganizationUnitSettings.BIZBOX_SERVICE_IN_USE, use);
	}

	public boolean isBizBoxDocumentsSendingInUse() {
		return flags.get(OrganizationUnitSettings.BIZBOX_DOCUMENTS_SENDING_IN_USE);
	}

	public void setBizBoxDocumentsSendingInUse(boolean use) {
		flags.set(OrganizationUnitSettings.BIZBOX_DOCUMENTS_SENDING_IN_USE, use);
	}

	public boolean isBizBoxDocumentsReceivingInUse() {
		return flags.get(OrganizationUnitSettings.BIZBOX_DOCUMENTS_RECEIVING_IN_USE);
	}

	public void setBizBoxDocumentsReceivingInUse(boolean use) {
		flags.set(OrganizationUnitSettings.BIZBOX_DOCUMENTS_RECEIVING_IN_USE, use);
	}

	/**
	 * Username in zzString7 and password in zzString8.
	 */
	public void setBizBoxUsername(String username) {
		this.zzString7 = username;
	}

	public String getBizBoxUsername() {
		return this.zzString7;
	}

	public void setBizBoxPassword(String password) {
		this.zzString8 = password;
	}

	public String getBizBoxPassword() {
		return this.zzString8;
	}

	public boolean isNightShiftInUse() {
		return flags.get(OrganizationUnitSettings.NIGHT_SHIFT_IN_USE);
	}

	public void setNightShiftInUse(boolean use) {
		flags.set(OrganizationUnitSettings.NIGHT_SHIFT_IN_USE, use);
	}

	public boolean isUsingWorkstationToShowWorkingPersons() {
		return flags.get(OrganizationUnitSettings.USING_WORKSTATION_TO_SHOW_WORKING_PERSONS);
	}

	public void setUsingWorkstationToShowWorkingPersons(boolean use) {
		flags.set(OrganizationUnitSettings.USING_WORKSTATION_TO_SHOW_WORKING_PERSONS, use);
	}

	public int getMaxWorkLogUsers() {
		// An unset slot reads as 0 users.
		return this.zzLong1==null ? 0 : this.zzLong1.intValue();
	}

	public void setMaxWorkLogUsers(int max) {
		this.zzLong1 = Long.valueOf(max);
	}

	public boolean isWorkLogTypeLeaveCanBeEnteredInMinutes() {
		return flags.get(OrganizationUnitSettings.WORK_LOG_TYPE_LEAVE_CAN_BE_ENTERED_IN_MINUTES);
	}

	public void setWorkLogTypeLeaveCanBeEnteredInMinutes(boolean can) {
		flags.set(OrganizationUnitSettings.WORK_LOG_TYPE_LEAVE_CAN_BE_ENTERED_IN_MINUTES, can);
	}

	public boolean isWorkLogTypeBreakUsedInUse() {
		return flags.get(OrganizationUnitSettings.WORK_LOG_TYPE_BREAK_USED_IN_USE);
	}

	public void setWorkLogTypeBreakUsedInUse(boolean inUse) {
		flags.set(OrganizationUnitSettings.WORK_LOG_TYPE_BREAK_USED_IN_USE, inUse);
	}

	public boolean isWorkLogTypeAtSpecialWorkInUse() {
		return flags.get(OrganizationUnitSettings.WORK_LOG_TYPE_AT_SPECIAL_WORK_IN_USE);
	}

	public void setWorkLogTypeAtSpecialWorkInUse(boolean inUse) {
		flags.set(OrganizationUnitSettings.WORK_LOG_TYPE_AT_SPECIAL_WORK_IN_USE, inUse);
	}

	public boolean isWorkLogTypeWorkFromHomeInUse() {
		return flags.get(OrganizationUnitSettings.WORK_LOG_TYPE_WORK_FROM_HOME_IN_USE);
	}

	public void setWorkLogTypeWorkFromHomeInUse(boolean inUse) {
		flags.set(OrganizationUnitSettings.WORK_LOG_TYPE_WORK_FROM_HOME_IN_USE, inUse);
	}

	public int getWorkingTimeOverviewDay() {
		// An unset slot reads as 0, which canShowWorkingTimeOverview treats as every day.
		return this.zzLong2==null ? 0 : this.zzLong2.intValue();
	}

	public void setWorkingTimeOverviewDay(int day) {
		this.zzLong2 = Long.valueOf(day);
	}

	public boolean canShowWorkingTimeOverview() {
		// Values from 0 to 7 are allowed: 0 means the overview is shown on any day, and any other
		// value must equal today's day-of-week number from DateUtils. Values outside 0..7 never
		// show it. Example: stored 3 shows it only on days whose number is 3.
		if(getWorkingTimeOverviewDay()>=0 && getWorkingTimeOverviewDay()<=7) {
			return getWorkingTimeOverviewDay()==0 || getWorkingTimeOverviewDay()==DateUtils.getDayOfWeek(new Date()).getIntValue();
		}
		return false;
	}

	public boolean isSimpleTipsCalculatorInUse() {
		return flags.get(OrganizationUnitSettings.SIMPLE_TIPS_CALCULATOR_IN_USE);
	}

	public void setSimpleTipsCalculatorInUse(boolean inUse) {
		flags.set(OrganizationUnitSettings.SIMPLE_TIPS_CALCULATOR_IN_USE, inUse);
	}

	public boolean isWoltIntegrated() {
		return flags.get(OrganizationUnitSettings.WOLT_INTEGRATED);
	}

	public void setWoltIntegrated(boolean integrated) {
		flags.set(OrganizationUnitSettings.WOLT_INTEGRATED, integrated);
	}

	public boolean isWoltPaired() {
		// Counts as paired only when both the venue id and the order API key are non-empty; the
		// getters return empty strings when no JSON is stored.
		return !StringUtils.isEmptyOrNull(getWoltVenueId()) && !StringUtils.isEmptyOrNull(getWoltOrderApiKey());
	}

	public void setWoltOrderApiKey(String orderApiKey) {
		// The pattern for all of these setters: load or create the settings object, change one
		// field (text is trimmed, and null becomes an empty string), then write the whole object
		// back to zzString9 as JSON. Example: "  abc " is stored as "abc".
		loadWoltSettingsIfNecessary();
		woltSettings.setOrderApiKey(StringUtils.emptyIfNull(orderApiKey).trim());
		serializeWoltSettings();
	}

	public String getWoltOrderApiKey() {
		// With no stored JSON this returns an empty string without creating the settings object.
		if(StringUtils.isEmptyOrNull(this.zzString9)) {
			return "";
		}
		loadWoltSettingsIfNecessary();
		return woltSettings.getOrderApiKey();
	}

	public String getWoltVenueId() {
		if(StringUtils.isEmptyOrNull(this.zzString9)) {
			return "";
		}
		loadWoltSettingsIfNecessary();
		return woltSettings.getVenueId();
	}

	public void setWoltVenueId(String venueId) {
		loadWoltSettingsIfNecessary();
		woltSettings.setVenueId(StringUtils.emptyIfNull(venueId).trim());
		serializeWoltSettings();
	}

	public boolean isAddWoltPayment() {
		// With no stored JSON this defaults to true, as do the next two boolean getters.
		if(StringUtils.isEmptyOrNull(this.zzString9)) {
			return true;
		}
		loadWoltSettingsIfNecessary();
		return woltSettings.isAddWoltPayment();
	}

	public void setAddWoltPayment(boolean addWoltPayment) {
		loadWoltSettingsIfNecessary();
		woltSettings.setAddWoltPayment(addWoltPayment);
		serializeWoltSettings();
	}

	public boolean isShowWoltDeliveryLocation() {
		if(StringUtils.isEmptyOrNull(this.zzString9)) {
			return true;
		}
		loadWoltSettingsIfNecessary();
		return woltSettings.isShowDeliveryLocation();
	}

	public void setShowWoltDeliveryLocation(boolean showWoltDeliveryLocation) {
		loadWoltSettingsIfNecessary();
		woltSettings.setShowDeliveryLocation(showWoltDeliveryLocation);
		serializeWoltSettings();
	}

	public boolean isIssueInvoiceWhenWoltOrderReceived() {
		if(StringUtils.isEmptyOrNull(this.zzString9)) {
			return true;
		}
		loadWoltSettingsIfNecessary();
		return woltSettings.isIssueInvoiceWhenOrderReceived();
	}

	public void setIssueInvoiceWhenWoltOrderReceived(boolean issueInvoiceWhenOrderReceived) {
		loadWoltSettingsIfNecessary();
		woltSettings.setIssueInvoiceWhenOrderReceived(issueInvoiceWhenOrderReceived);
		serializeWoltSettings();
	}

	/**
	 * Serialises the whole settings object, so each setter call rewrites every field in zzString9;
	 * a failure is rethrown unchecked.
	 */
	private void serializeWoltSettings() {
		try {
			this.zzString9 = getObjectMapper().writeValueAsString(woltSettings);
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}

	/**
	 * With no stored JSON a fresh default object is created. Otherwise the JSON is decoded only
	 * when nothing is cached yet, so later calls reuse the object the setters have just changed.
	 */
	private void loadWoltSettingsIfNecessary() {
		if(this.zzString9==null) {
			woltSettings = new WoltSettings();
		} else {
			try {
				if(woltSettings==null) {
					woltSettings = getObjectMapper().readValue(this.zzString9, WoltSettings.class);
				}
			} catch (IOException ioe) { // happens when serialized JSON format changes
				woltSettings = new WoltSettings();
			}
		}
	}

	public boolean isSlorderIntegrated() {
		return flags.get(OrganizationUnitSettings.SLORDER_INTEGRATED);
	}

	public void setSlorderIntegrated(boolean integrated) {
		flags.set(OrganizationUnitSettings.SLORDER_INTEGRATED, integrated);
	}

	public boolean isSlorderPaired() {
		// Both the venue id and the HMAC key must be non-empty. Each getter may trigger a property
		// lookup on first use.
		return !StringUtils.isEmptyOrNull(getSlorderVenueId()) && !StringUtils.isEmptyOrNull(getSlorderHmacKey());
	}

	public void setSlorderHmacKey(String hmacKey) {
		slorderHmacKey = hmacKey;
	}

	public String getSlorderHmacKey() {
		// Read once from the additional properties; a missing key caches an empty string, so later
		// calls do not look it up again.
		if(slorderHmacKey==null) {
			slorderHmacKey = getAdditionalProperty(getSlorderHmacKeyAdditionalPropertyKey());
		}
		return slorderHmacKey;
	}

	public void setSlorderVenueId(String venueId) {
		slorderVenueId = venueId;
	}

	public String getSlorderVenueId() {
		if(slorderVenueId==null) {
			slorderVenueId = getAdditionalProperty(getSlorderVenueIdAdditionalPropertyKey());
		}
		return slorderVenueId;
	}

	public void setClientServiceSlorderVenueId(String clientServiceVenueId) {
		clientServiceSlorderVenueId = clientServiceVenueId;
	}

	public String getClientServiceSlorderVenueId() {
		if(clientServiceSlorderVenueId==null) {
			clientServiceSlorderVenueId = getAdditionalProperty(getClientServiceSlorderVenueIdAdditionalPropertyKey());
		}
		return clientServiceSlorderVenueId;
	}

	private String getSlorderVenueIdAdditionalPropertyKey() {
		// The key ends in this entity's id; for id 7 it ends in _7, so each organization unit
		// keeps its own values in the shared properties.
		return "SLORDER_VENUE_ID_" + getId();
	}

	private String getSlorderHmacKeyAdditionalPropertyKey() {
		return "SLORDER_HMAC_KEY_" + getId();
	}

	private String getClientServiceSlorderVenueIdAdditionalPropertyKey() {
		return "CLIENT_SERVICE_SLORDER_VENUE_ID_" + getId();
	}

	/**
	 * Uses the getters rather than the fields, so a value never read in this instance is loaded
	 * first and written back unchanged instead of being erased.
	 */
	private void saveSlorderAdditionalProperties(AdditionalProperties additionalProperties) {
		additionalProperties.setProperty(getSlorderVenueIdAdditionalPropertyKey(), getSlorderVenueId());
		additionalProperties.setProperty(getSlorderHmacKeyAdditionalPropertyKey(), getSlorderHmacKey());
		additionalProperties.setProperty(getClientServiceSlorderVenueIdAdditionalPropertyKey(), getClientServiceSlorderVenueId());
	}

	public boolean isInventoryRevisionServiceIntegrated() {
		return flags.get(OrganizationUnitSettings.INVENTORY_REVISION_SERVICE_INTEGRATED);
	}

	public void setInventoryRevisionServiceIntegrated(boolean integrated) {
		flags.set(OrganizationUnitSettings.INVENTORY_REVISION_SERVICE_INTEGRATED, integrated);
	}

	public void setInventoryRevisionServiceVenueId(String venueId) {
		inventoryRevisionServiceVenueId = venueId;
	}

	public String getInventoryRevisionServiceVenueId() {
		// Same lazy pattern as the values above: the first read fills the cache, and empty means
		// the property is missing.
		if(inventoryRevisionServiceVenueId==null) {
			inventoryRevisionServiceVenueId = getAdditionalProperty(getInventoryRevisionServiceVenueIdAdditionalPropertyKey());
		}
		return inventoryRevisionServiceVenueId;
	}

	public void setInventoryRevisionServiceMgClientId(String quasaraClientId) {
		inventoryRevisionServiceMgClientId = quasaraClientId;
	}

	public String getInventoryRevisionServiceMgClientId() {
		if(inventoryRevisionServiceMgClientId==null) {
			inventoryRevisionServiceMgClientId = getAdditionalProperty(getInventoryRevisionServiceMgClientIdAdditionalPropertyKey());
		}
		return inventoryRevisionServiceMgClientId;
	}

	public void setInventoryRevisionServiceHmacKey(String hmacKey) {
		inventoryRevisionServiceHmacKey = hmacKey;
	}

	public String getInventoryRevisionServiceHmacKey() {
		if(inventoryRevisionServiceHmacKey==null) {
			inventoryRevisionServiceHmacKey = getAdditionalProperty(getInventoryRevisionServiceHmacKeyAdditionalPropertyKey());
		}
		return inventoryRevisionServiceHmacKey;
	}

	private String getInventoryRevisionServiceVenueIdAdditionalPropertyKey() {
		return "INVENTORY_REVISION_SERVICE_VENUE_ID_" + getId();
	}

	private String getInventoryRevisionServiceMgClientIdAdditionalPropertyKey() {
		return "INVENTORY_REVISION_SERVICE_MG_CLIENT_ID_" + getId();
	}

	private String getInventoryRevisionServiceHmacKeyAdditionalPropertyKey() {
		return "INVENTORY_REVISION_SERVICE_HMAC_KEY_" + getId();
	}

	/**
	 * Writes all three values under this unit's keys, going through the getters so unread values
	 * are kept.
	 */
	private void saveInventoryRevisionServiceAdditionalProperties(AdditionalProperties additionalProperties) {
		additionalProperties.setProperty(getInventoryRevisionServiceMgClientIdAdditionalPropertyKey(), getInventoryRevisionServiceMgClientId());
		additionalProperties.setProperty(getInventoryRevisionServiceVenueIdAdditionalPropertyKey(), getInventoryRevisionServiceVenueId());
		additionalProperties.setProperty(getInventoryRevisionServiceHmacKeyAdditionalPropertyKey(), getInventoryRevisionServiceHmacKey());
	}

	public void setTalvaVioServiceUsername(String username) {
		talvavioUsername = username;
	}

	public String getTalvaVioServiceUsername() {
		if(talvavioUsername==null) {
			talvavioUsername = getAdditionalProperty(getTalvaVioServiceUsernameAdditionalPropertyKey());
		}
		return talvavioUsername;
	}

	public void setTalvaVioServicePassword(String password) {
		talvavioPassword = password;
	}

	public String getTalvaVioServicePassword() {
		if(talvavioPassword==null) {
			talvavioPassword = getAdditionalProperty(getTalvaVioServicePasswordAdditionalPropertyKey());
		}
		return talvavioPassword;
	}

	private String getTalvaVioServiceUsernameAdditionalPropertyKey() {
		return "TALVAVIO_SERVICE_USERNAME_" + getId();
	}

	private String getTalvaVioServicePasswordAdditionalPropertyKey() {
		return "TALVAVIO_SERVICE_PASSWORD_" + getId();
	}

	/**
	 * Both values are written through their getters, so an unread password is kept rather than
	 * cleared.
	 */
	private void saveTalvaVioServiceAdditionalProperties(AdditionalProperties additionalProperties) {
		additionalProperties.setProperty(getTalvaVioServiceUsernameAdditionalPropertyKey(), getTalvaVioServiceUsername());
		additionalProperties.setProperty(getTalvaVioServicePasswordAdditionalPropertyKey(), getTalvaVioServicePassword());
	}

	private String getRentlioApiKeyAdditionalPropertyKey() {
		return "RENTLIO_API_KEY_" + getId();
	}

	public void setRentlioApiKey(String apiKey) {
		rentlioApiKey = apiKey;
	}

	public String getRentlioApiKey() {
		if(rentlioApiKey==null) {
			rentlioApiKey = getAdditionalProperty(getRentlioApiKeyAdditionalPropertyKey());
		}
		return rentlioApiKey;
	}

	private String getRentlioPropertyIdAdditionalPropertyKey() {
		return "RENTLIO_PROPERTY_ID_" + getId();
	}

	public void setRentlioPropertyId(String propertyId) {
		rentlioPropertyId = propertyId;
	}

	public String getRentlioPropertyId() {
		if(rentlioPropertyId==null) {
			rentlioPropertyId = getAdditionalProperty(getRentlioPropertyIdAdditionalPropertyKey());
		}
		return rentlioPropertyId;
	}

	/**
	 * Both values are written through their getters, so unread values survive the save.
	 */
	private void saveRentlioAdditionalProperties(AdditionalProperties additionalProperties) {
		additionalProperties.setProperty(getRentlioApiKeyAdditionalPropertyKey(), getRentlioApiKey());
		additionalProperties.setProperty(getRentlioPropertyIdAdditionalPropertyKey(), getRentlioPropertyId());
	}

	private String getMSDynamicsUriAdditionalPropertyKey() {
		return "MS_DYNAMICS_URI_" + getId();
	}

	public void setMSDynamicsUri(String uri) {
		this.msDynamicsUri = uri;
	}

	public String getMSDynamicsUri() {
		if(msDynamicsUri==null) {
			msDynamicsUri = getAdditionalProperty(getMSDynamicsUriAdditionalPropertyKey());
		}
		return msDynamicsUri;
	}

	private String getMSDynamicsUsernameAdditionalPropertyKey() {
		return "MS_DYNAMICS_USERNAME_" + getId();
	}

	public void setMSDynamicsUsername(String username) {
		this.msDynamicsUsername = username;
	}

	public String getMSDynamicsUsername() {
		if(msDynamicsUsername==null) {
			msDynamicsUsername = getAdditionalProperty(getMSDynamicsUsernameAdditionalPropertyKey());
		}
		return msDynamicsUsername;
	}

	private String getMSDynamicsPasswordAdditionalPropertyKey() {
		return "MS_DYNAMICS_PASSWORD_" + getId();
	}

	public void setMSDynamicsPassword(String password) {
		this.msDynamicsPassword = password;
	}

	public String getMSDynamicsPassword() {
		if(msDynamicsPassword==null) {
			msDynamicsPassword = getAdditionalProperty(getMSDynamicsPasswordAdditionalPropertyKey());
		}
		return msDynamicsPassword;
	}

	private String getMSDynamicsBusCodeAdditionalPropertyKey() {
		return "MS_DYNAMICS_BUS_CODE_" + getId();
	}

	public void setMSDynamicsBusCode(String busCode) {
		this.msDynamicsBusCode = busCode;
	}

	public String getMSDynamicsBusCode() {
		if(msDynamicsBusCode==null) {
			msDynamicsBusCode = getAdditionalProperty(getMSDynamicsBusCodeAdditionalPropertyKey());
		}
		return msDynamicsBusCode;
	}

	private String getMSDynamicsPostDocumentAdditionalPropertyKey() {
		return "MS_DYNAMICS_POST_DOCUMENT_" + getId();
	}

	public void setMSDynamicsPostDocument(boolean post) {
		this.msDynamicsPostDocument = post;
	}

	public boolean isMSDynamicsPostDocument() {
		if(msDynamicsPostDocument==null) {
			// A missing property reads as false, and the result is cached as a Boolean.
			msDynamicsPostDocument = getBooleanAdditionalProperty(getMSDynamicsPostDocumentAdditionalPropertyKey(), false);
		}
		return msDynamicsPostDocument;
	}

	/**
	 * All five values go through their getters, the last one as a boolean, so values not loaded in
	 * this instance are kept.
	 */
	private void saveMSDynamicsAdditionalProperties(AdditionalProperties additionalProperties) {
		additionalProperties.setProperty(getMSDynamicsUriAdditionalPropertyKey(), getMSDynamicsUri());
		additionalProperties.setProperty(getMSDynamicsUsernameAdditionalPropertyKey(), getMSDynamicsUsername());
		additionalProperties.setProperty(getMSDynamicsPasswordAdditionalPropertyKey(), getMSDynamicsPassword());
		additionalProperties.setProperty(getMSDynamicsBusCodeAdditionalPropertyKey(), getMSDynamicsBusCode());
		additionalProperties.setProperty(getMSDynamicsPostDocumentAdditionalPropertyKey(), isMSDynamicsPostDocument());
	}

	private String getClockApiUserAdditionalPropertyKey() {
		return "CLOCK_API_USER_" + getId();
	}

	public void setClockApiUser(String apiUser) {
		this.clockApiUser = apiUser;
	}

	public String getClockApiUser() {
		if(clockApiUser==null) {
			clockApiUser = getAdditionalProperty(getClockApiUserAdditionalPropertyKey());
		}
		return clockApiUser;
	}

	private String getClockApiKeyAdditionalPropertyKey() {
		return "CLOCK_API_KEY_" + getId();
	}

	public void setClockApiKey(String apiKey) {
		this.clockApiKey = apiKey;
	}

	public String getClockApiKey() {
		if(clockApiKey==null) {
			clockApiKey = getAdditionalProperty(getClockApiKeyAdditionalPropertyKey());
		}
		return clockApiKey;
	}

	private String getClockSubscriptionIdAdditionalPropertyKey() {
		return "CLOCK_SUBSCRIPTION_ID_" + getId();
	}

	public void setClockSubscriptionId(String subscriptionId) {
		this.clockSubscriptionId = subscriptionId;
	}

	public String getClockSubscriptionId() {
		if(clockSubscriptionId==null) {
			clockSubscriptionId = getAdditionalProperty(getClockSubscriptionIdAdditionalPropertyKey());
		}
		return clockSubscriptionId;
	}

	private String getClockAccountIdAdditionalPropertyKey() {
		return "CLOCK_ACCOUNT_ID_" + getId();
	}

	public void setClockAccountId(String accountId) {
		this.clockAccountId = accountId;
	}

	public String getClockAccountId() {
		if(clockAccountId==null) {
			clockAccountId = getAdditionalProperty(getClockAccountIdAdditionalPropertyKey());
		}
		return clockAccountId;
	}

	private String getClockChargeTemplateIdAdditionalPropertyKey() {
		return "CLOCK_CHARGE_TEMPLATE_ID_" + getId();
	}

	public void setClockChargeTemplateId(String chargeTemplateId) {
		this.clockChargeTemplateId = chargeTemplateId;
	}

	public String getClockChargeTemplateId() {
		if(clockChargeTemplateId==null) {
			clockChargeTemplateId = getAdditionalProperty(getClockChargeTemplateIdAdditionalPropertyKey());
		}
		return clockChargeTemplateId;
	}

	/**
	 * Writes the five values of this group through their getters, so unread ones keep their stored
	 * content.
	 */
	private void saveClockAdditionalProperties(AdditionalProperties additionalProperties) {
		additionalProperties.setProperty(getClockApiUserAdditionalPropertyKey(), getClockApiUser());
		additionalProperties.setProperty(getClockApiKeyAdditionalPropertyKey(), getClockApiKey());
		additionalProperties.setProperty(getClockSubscriptionIdAdditionalPropertyKey(), getClockSubscriptionId());
		additionalProperties.setProperty(getClockAccountIdAdditionalPropertyKey(), getClockAccountId());
		additionalProperties.setProperty(getClockChargeTemplateIdAdditionalPropertyKey(), getClockChargeTemplateId());
	}

	/**
	 * super.save stores the entity first, and only then are the additional properties, whose keys
	 * use getId(), written through a session opened here and closed in finally.
	 */
	@Override
	public void save() {
		super.save();

		Session session = HibernateUtils.createSession();
		try {
			saveAdditionalProperties(session);
		} finally {
			session.close();
		}
	}

	/**
	 * Uses the caller's session for both the entity and the additional properties, so both take
	 * part in whatever transaction the caller controls.
	 */
	@Override
	public void save(Session session) {
		super.save(session);

		saveAdditionalProperties(session);
	}

	/**
	 * Loads GlobalSettings in the given session, writes every integration group into its
	 * AdditionalProperties and saves it. The refresh afterwards matters because
	 * getAdditionalProperty reads GlobalSettings.getInstance() outside any session and would
	 * otherwise still see the old values.
	 */
	private void saveAdditionalProperties(Session session) {
		GlobalSettings globalSettings = GlobalSettings.getInstance(session);

		AdditionalProperties additionalProperties = globalSettings.getAdditionalProperties();

		saveSlorderAdditionalProperties(additionalProperties);
		saveInventoryRevisionServiceAdditionalProperties(additionalProperties);
		saveTalvaVioServiceAdditionalProperties(additionalProperties);
		saveRentlioAdditionalProperties(additionalProperties);
		saveMSDynamicsAdditionalProperties(additionalProperties);
		saveClockAdditionalProperties(additionalProperties);

		globalSettings.save(session);

		//refresh the client
		Globals.getInstance().refreshGlobalSettings();
	}

	/**
	 * Reads from the shared GlobalSettings instance, not a session; a missing key yields an empty
	 * string, never null.
	 */
	private String getAdditionalProperty(String additionalPropertyKey) {
		GlobalSettings globalSettings = GlobalSettings.getInstance();
		AdditionalProperties additionalProperties = globalSettings.getAdditionalProperties();

		return StringUtils.emptyIfNull(additionalProperties.getProperty(additionalPropertyKey));
	}

	/**
	 * Returns defaultValue when the key is missing, as decided by
	 * AdditionalProperties.getBooleanProperty.
	 */
	private boolean getBooleanAdditionalProperty(String additionalPropertyKey, boolean defaultValue) {
		GlobalSettings globalSettings = GlobalSettings.getInstance();
		AdditionalProperties additionalProperties = globalSettings.getAdditionalProperties();

		return additionalProperties.getBooleanProperty(additionalPropertyKey, defaultValue);
	}

	/**
	 * A new mapper with default configuration is built for each call, so no mapper state is shared
	 * between reads and writes.
	 */
	private ObjectMapper getObjectMapper() {
		return new ObjectMapper();
	}

	// The schema dropped the additional order-line charges (UpgradeTo4_0).
	public boolean isEnterAdditionalCharges() {
		return false;
	}

	// The schema dropped the Paywiser API key (UpgradeTo4_0).
	public String getPaywiserApiKey() {
		return null;
	}

	// The schema dropped the reservation settings (UpgradeTo4_0): no resources, the old default
	// rounding of 15 minutes and the whole day.
	public Set<ResourceType> getReservationResourceTypes() {
		return Collections.emptySet();
	}

	public int getDefaultReservationTimeRounding() {
		return 15;
	}

	public int getReservationStartHour() {
		return 0;
	}

	public int getReservationStopHour() {
		return 24;
	}

	// The schema dropped the guest presence headers (UpgradeTo4_0).
	public String getGuestPresenceHeaderName() {
		return null;
	}

	public String getGuestPresenceHeaderCity() {
		return null;
	}

	public String getGuestPresenceHeaderAddress() {
		return null;
	}
}
