package si.quasara.blagajna.common.workstation.data;

import java.awt.Dimension;
import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.AdditionalProperties;
import si.quasara.blagajna.common.data.BinaryEntity;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Duration;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.inventory.data.ResourceType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.OrganizationUnitGroup;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.ValidationUtils;
import si.quasara.common.util.ImageUtils;
import si.quasara.common.util.StringUtils;

/**
 * Here we have settings (freedom of choice) for organization unit.
 */
@Entity
@org.hibernate.annotations.Entity(selectBeforeUpdate = true)
public class OrganizationUnitSettings extends si.quasara.common.data.Entity {
    /**
     * Client property for {@link BinaryEntity} pointing to {@link File} that holds logo data.
     */
    public static final String LOGO_CACHED_FILE = "cached_file";

    /**
     * Generated through the "mggenerator" generator and stored as int4, although the field is a
     * Long. The id also ends every per-unit additional property key below, so it must be assigned
     * before those keys are used.
     */
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    /**
     * Used only to warn when the document translations file cannot be read.
     */
    private static final Logger LOG = Logger.getLogger(OrganizationUnitSettings.class);

    /**
     * Flag is used to determine whether consumption is enabled.
     */
    @Deprecated
    public static final int CONSUMPTION_ENABLED = 1;
    /**
     * Flag used to determine whether courses are enabled and programme should show courses button.
     */
    public static final int COURSES_ENABLED = 2;
    /**
     * Flag used to determine whether barcodes are enabled.
     */
    public static final int BARCODES_ENABLED = 3;
    /**
     * Flag used to determine whether UI should show order payment and billing receiver property.
     */
    public static final int SALES_ORDER_PAYMENT_RECEIVER_ENABLED = 4;
    /**
     * Flag used to determine whether UI should show order initiator property.
     */
    public static final int SALES_ORDER_ORDER_INITIATOR_ENABLED = 5;
    /**
     * Flag used to determine whether UI should show delivery receiver property on sales order line.
     */
    public static final int SALES_ORDERLINE_DELIVERY_RECEIVER_ENABLED = 6;
    /**
     * Flag used to determine whether UI should show delivery instructions property on sales order line.
     */
    public static final int SALES_ORDERLINE_DELIVERY_INSTRUCTIONS_ENABLED = 7;
    /**
     * Use purchase order payment receiver field.
     */
    public static final int PURCHASE_ORDER_PAYMENT_RECEIVER_ENABLED = 8;
    /**
     * Use purchase order order initiator field.
     */
    public static final int PURCHASE_ORDER_ORDER_INITIATOR_ENABLED = 9;
    /**
     * Use purchase agent field on purchase order.
     */
    public static final int PURCHASE_ORDER_PURCHASE_AGENT_ENABLED = 10;
    /**
     * Use delivery receiver field on purchase order line.
     */
    public static final int PURCHASE_ORDERLINE_DELIVERY_RECEIVER_ENABLED = 11;
    /**
     * Product button price will be visible on POS form.
     */
    public static final int PRODUCT_BUTTON_PRICE_VISIBLE = 12;
    /**
     * Number of guests button visible on POS form.
     */
    public static final int NUMBER_OF_GUESTS_BUTTON_VISIBLE = 13;
    /**
     * Allow sale finish despite opened orders.
     */
    public static final int SALE_FINISH_DESPITE_OPEN_ORDERS_ALLOWED = 14;
    /**
     * Allow clock out despite opened orders.
     */
    public static final int CLOCK_OUT_DESPITE_OPEN_ORDERS_ALLOWED = 15;
    /**
     * Show daily 24h sale in statistics for today form.
     */
    public static final int DAILY_24H_SALES_SHOWN_IN_STATISTICS_FOR_TODAY_FORM = 16;
    /**
     * Any time we enter catalog form in POS we will automatically click button representing root catalog category.
     */
    public static final int SHOW_ROOT_CATEGORY_ON_ENTERING_CATALOG_IN_POS = 17;
    /**
     * Delivery receiver field can be changed in sales cash register.
     */
    @Deprecated
    public static final int DELIVERY_RECEIVER_SETTABLE_IN_CASH_REGISTER = 18;
    /**
     * If this flag is on, receipt will show the logo text.
     */
    public static final int RECEIPT_SHOW_QUASARA_LOGO = 19;
    /**
     * Flag that indicates whether receipts will print A4 when in POS mode or to keep POS format.
     */
    public static final int RECEIPT_PRINT_A4_INSTEAD_OF_POS = 20;
    /**
     * Enables merging of receipt lines.
     */
    public static final int RECEIPT_LINE_MERGING_ENABLED = 21;
    /**
     * Print custom organization logo on POS receipt.
     */
    public static final int POS_RECEIPT_SHOW_LOGO = 22;
    /**
     * Print sales agent on POS receipt.
     */
    public static final int POS_RECEIPT_SHOW_SALES_AGENT = 23;
    /**
     * Print custom organization logo on A4 receipt.
     */
    public static final int A4_RECEIPT_SHOW_LOGO = 24;
    /**
     * Print sales agent on A4 receipt.
     */
    public static final int A4_RECEIPT_SHOW_SALES_AGENT = 25;
    /**
     * Print article barcodes and codes on A4 receipt.
     */
    public static final int A4_RECEIPT_SHOW_BARCODES_AND_CODES = 26;
    /**
     * Print service point on POS receipt.
     */
    public static final int POS_RECEIPT_SHOW_SERVICE_POINT = 28;
    /**
     * Print order lines on group invoices.
     */
    public static final int GROUP_INVOICE_SHOW_ORDERLINES = 29;
    /**
     * Print dispatch dates and document numbers on group invoices.
     */
    public static final int GROUP_INVOICE_SHOW_DISPATCH_DATES_AND_DOCUMENT_NUMBERS = 30;
    /**
     * Show vehicle label on dispatch document.
     */
    public static final int DISPATCH_DOCUMENT_SHOW_VEHICLE_LABEL = 31;
    /**
     * Copy product type names to order comment names.
     */
    public static final int TRANSFER_PRODUCT_TYPE_NAME_TO_COMMENT = 32;
    /**
     * Sales code is visible in POS form.
     */
    public static final int SET_SALES_CODE_VISIBLE = 33;
    /**
     * Allow catalog price changes in purchase order form.
     */
    public static final int ALLOW_CHANGING_CATALOG_PRICES_IN_PURCHASE_ORDER_FORM = 34;
    /**
     * Print sales price, margin factor on purchase order form.
     */
    public static final int PURCHASE_ORDER_SHOW_SALE_PRICES_AND_MARGINS = 35;
    /**
     * Always print voided invoices automatically.
     */
    public static final int VOIDED_INVOICE_PRINTED_AUTOMATICALLY = 37;
    /**
     * Set representation authoriser as a purchaser in representation form.
     */
    public static final int REPRESENTATION_AUTHORISER_SET_AS_PURCHASER = 38;
    /**
     * Print internal document on every non-voided receipt printout. Receipt can be A4 or POS.
     */
    public static final int PRINT_INTERNAL_DOCUMENT = 39;
    /**
     * Product return allowed.
     */
    public static final int PRODUCT_RETURN_ALLOWED = 40;
    /**
     * Print split preparation lines report instead of meal list, when printing orders.
     */
    public static final int PRINT_SPLIT_PREPARATION_LINES_REPORT = 41;
    /**
     * Print Z report at the end of sale.
     */
    public static final int Z_REPORT_PRINT_AT_END_OF_SALE = 42;
    /**
     * Print revenue on Z report.
     */
    public static final int Z_REPORT_SHOW_REVENUE = 43;
    /**
     * Print sales interval on Z report.
     */
    public static final int Z_REPORT_SHOW_SALES_INTERVAL = 44;
    /**
     * Print internal orders on Z report.
     */
    public static final int Z_REPORT_SHOW_INTERNAL_ORDERS = 45;
    /**
     * Print dispatch documents on Z report.
     */
    public static final int Z_REPORT_SHOW_DISPATCH_DOCUMENTS = 46;
    /**
     * Print cancelled orders on Z report.
     */
    public static final int Z_REPORT_SHOW_CANCELLED_ORDERS = 47;
    /**
     * Print cancelled invoices on Z report.
     */
    public static final int Z_REPORT_SHOW_CANCELLED_INVOICES = 48;
    /**
     * Print cancelled invoice details on Z report.
     */
    public static final int Z_REPORT_SHOW_CANCELLED_INVOICE_DETAILS = 49;
    /**
     * Print staff data on Z report.
     */
    public static final int Z_REPORT_SHOW_STAFF_DATA = 50;
    /**
     * Print taxes by payment methods on Z report.
     */
    public static final int Z_REPORT_SHOW_TAXES_BY_PAYMENT_METHODS = 51;
    /**
     * Before finishing sale, check whether there are still clocked in users.
     */
    public static final int CHECK_CLOCKED_IN_USERS_BEFORE_SALE_FINISH = 52;
    /**
     * When using special names for preparation prints, use those names to show on order line product name, if they exist.
     */
    public static final int USING_SPECIAL_NAMES_FOR_PREPARATION_PRINTS = 53;
    /**
     * Print product type groups report at the end of Z report.
     */
    public static final int Z_REPORT_SHOW_PRODUCT_TYPE_GROUPS_REPORT = 54;
    /**
     * Sort preparation lines by position in catalog.
     */
    public static final int SORT_PREPARATION_LINES_BY_POSITION_IN_CATALOG = 55;
    /**
     * Submit of invalid work log events prevented.
     */
    public static final int SUBMIT_OF_INVALID_WORK_LOG_EVENTS_PREVENTED = 56;
    /**
     * Print representation summary on Z report.
     */
    public static final int Z_REPORT_SHOW_REPRESENTATION = 57;
    /**
     * Support Drinkomatic in POS application, by allowing Drinkomatic credit management.
     */
    public static final int DRINKOMATIC_IN_USE = 58;
    /**
     * Cancel Drinkomatic credit that was not used in any sale.
     */
    public static final int CANCEL_DRINKOMATIC_CREDIT = 59;
    /**
     * Show balance amount on till return report.
     */
    public static final int SHOW_BALANCE_ON_TILL_RETURN_REPORT = 60;
    /**
     * Show representation amount on till return report.
     */
    public static final int SHOW_REPRESENTATION_ON_TILL_RETURN_REPORT = 61;
    /**
     * Show internal consumption amount on till return report.
     */
    public static final int SHOW_INTERNAL_CONSUMPTION_ON_TILL_RETURN_REPORT = 62;
    /**
     * Inactive products visible when entering POS catalog.
     */
    public static final int INACTIVE_PRODUCTS_VISIBLE_IN_POS_CATALOG = 63;
    /**
     * Print write-off on Z report.
     */
    public static final int Z_REPORT_SHOW_WRITE_OFF = 64;

    /**
     * Orderman payment method selection on receipt.
     */
    public static final int ORDERMAN_PAYMENT_METHOD_SELECTION_ON_RECEIPT = 68;
    /**
     * Use payer party relationship.
     */
    public static final int USE_PAYER_PARTY_RELATIONSHIP = 69;
    /**
     * Show payment due date on A4 receipts.
     */
    public static final int A4_RECEIPT_SHOW_PAYMENT_DUE_DATE = 70;
    /**
     * POS receipt shall always show all known customer information: name, tax identifier.
     */
    public static final int POS_RECEIPT_ALWAYS_SHOW_CUSTOMER_INFO = 71;
    /**
     * Print receipt discounts with user data on Z report.
     */
    public static final int Z_REPORT_PRINT_RECEIPT_DISCOUNTS_WITH_USER_DATA = 72;
    /**
     * Print invoice numbers on Z report.
     */
    public static final int Z_REPORT_PRINT_INVOICE_NUMBERS = 73;
    /**
     * Article name on preparation lines report is printed in bigger size.
     */
    public static final int PREPARATION_LINES_REPORT_BIGGER_PRODUCT = 74;
    /**
     * Time on preparation lines report is printed in bigger size.
     */
    public static final int PREPARATION_LINES_REPORT_BIGGER_TIME = 75;

    /**
     * Date on preparation lines report is printed in bigger size.
     */
    public static final int PREPARATION_LINES_REPORT_BIGGER_DATE = 76;
    /**
     * Table on preparation lines report is printed in bigger size.
     */
    public static final int PREPARATION_LINES_REPORT_BIGGER_TABLE = 77;
    /**
     * May print only a single copy of a document.
     */
    public static final int PRINT_ONLY_SINGLE_DOCUMENT_COPY = 78;
    /**
     * Show metrics (dimensions) on A4 receipt.
     */
    public static final int A4_RECEIPT_SHOW_METRICS = 79;
    /**
     * Print product types on the end of Z report.
     */
    public static final int Z_REPORT_PRINT_PRINT_PRODUCT_TYPES = 80;

    /**
     * Dispatch documents can be invoiced.
     */
    public static final int INVOICE_DISPATCH_DOCUMENTS_ENABLED = 81;
    /**
     * Received invoices can be entered.
     */
    public static final int ENTER_RECEIVED_INVOICES = 82;
    /**
     * On till return print report automatically.
     */
    public static final int PRINT_REPORT_WHEN_TILL_RETURNED = 83;
    /**
     * On Z report hide cash payment.
     */
    public static final int HIDE_CASH_PAYMENTS_ON_Z_REPORT = 84;
    /**
     * On A4 receipt show the internal document number.
     */
    public static final int SHOW_INTERNAL_DOCUMENT_NUMBER_ON_A4_RECEIPT = 85;
    /**
     * Do not allow dispatch document by default, when document is shown for dispatching.
     */
    public static final int DO_NOT_ALLOW_DISPATCH_DOC_BY_DEFAULT = 86;
    /**
     * Preparation lines report merges same lines.
     */
    public static final int PREPARATION_LINES_REPORT_MERGE_SAME_LINES = 87;
    /**
     * POS receipt should print payment method.<br>
     */
    public static final int POS_RECEIPT_SHOW_PAYMENT_METHOD = 99;

    /**
     * Enable automatic meal registration order creation.<br>
     */
    public static final int MEAL_REGISTRATIONS_AUTO_ORDER_CREATION = 100;

    /**
     * Print meal registration action as a separate print instead of printing it with other order lines.<br>
     */
    public static final int MEAL_REGISTRATIONS_SEPARATE_PRINTS = 101;

    /**
     * Show meal registration button on POS form.<br>
     */
    public static final int MEAL_REGISTRATIONS_EXPOSE_BUTTON_ON_POSFORM = 102;

    /**
     * Show registrations on meal dispatching form.<br>
     */
    public static final int MEAL_DISPATCHING_SHOW_REGISTRATIONS_FORM = 103;

    /**
     * Vat liable - non-VAT liable. Specify in particular sum for each one.<br>
     */
    public static final int Z_REPORT_SPECIFIY_VAT_LIABLE_NON_LIABLE_DETAILS = 104;

    /**
     * Validate working hours.<br>
     */
    public static final int VALIDATE_WORKING_HOURS = 105;
    /**
     * Transfer sales order without confirmation.<br>
     */
    public static final int SALES_ORDER_TRANSFER_WITHOUT_CONFIRMATION = 106;
    /**
     * User working hours tracking support in application is enhanced to support multiple work log entries during work day.<br>
     */
    public static final int USE_ADVANCED_WORK_LOG_ENTRIES = 107;
    /**
     * Moneta is used in POS form.<br>
     */
    public static final int MONETA_IN_USE = 108;
    /**
     * Mbills is used as a credit card payments.<br>
     */
    public static final int MBILLS_IN_USE = 109;
    /**
     * Tills are used on POS forms.
     */
    public static final int USE_TILLS = 110;

    /**
     * On user login show clocked out users.
     */
    public static final int SHOW_CLOCKED_OUT_USERS_ON_LOGIN = 111;
    /**
     * Allow selecting multiple service points.
     */
    public static final int ALLOW_MULTIPLE_SERVICE_POINTS_SELECTTION = 112;

    /**
     * Mappsy is in use.
     */
    public static final int MAPPSY_IN_USE = 113;
    /**
     * Limits dispatch documents amount.
     */
    public static final int DISPATCH_DOCUMENTS_AMOUNT_LIMITS = 114;
    /**
     * Show deliverer and receiver on dispatch documents.
     */
    public static final int DISPATCH_DOCUMENT_SHOW_DELIVERER_AND_RECEIVER = 115;
    /**
     * Paywiser is used as credit card payments option.<br>
     */
    public static final int PAYWISER_IN_USE = 116;
    /**
     * When sales interval is too old, do not ask user whether this should be permitted, but handle it silently.
     */
    public static final int HANDLE_SALES_INTERVAL_TOO_OLD_SILENTLY = 117;

    /**
     * The organization unit is integrated with the Bankart payment gateway service.
     */
    public static final int BANKART_INTEGRATED = 118;

    /**
     * Use quick payments Mbills QR Code
     */
    public static final int MBILLS_QUICK_PAYMENTS_IN_USE = 119;
    /**
     * MyWorld is used on POS.<br>
     */
    public static final int MYWORLD_IN_USE = 120;

    /**
     * Customer sells service.
     */
    public static final int SELLS_SERVICE = 121;
    /**
     * Customer sells product.
     */
    public static final int SELLS_PRODUCT = 122;

    /**
     * GoCrypto is in use.
     */
    public static final int GO_CRYPTO_IN_USE = 123;
    /**
     * Print coupon for toilet.
     */
    public static final int PRINT_COUPON_FOR_TOILLETE = 124;
    /**
     * Flag that indicates whether foreign guests number selection is visible
     */
    public static final int FOREIGN_GUESTS_SELECTION = 125;

    /**
     * OpalERP service is used on POS terminals.
     */
    public static final int OPALERP_SERVICE_IN_USE = 126;

    /**
     * Bentral service is in use.
     */
    public static final int BENTRAL_SERVICE_IN_USE = 127;

    /**
     * Whether sale is allowed when items are not listed in stock.
     */
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private NegativeStockSaleOption negativeStockSaleOption = NegativeStockSaleOption.ALLOWED;

    /**
     * When stock shall be updated.
     */
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private StockUpdateTimestampOption stockUpdateTimestampOption = StockUpdateTimestampOption.BEFORE_MIDNIGHT;

    /**
     * Flags that are just true or false switches.
     */
    @Type(type = "si.quasara.common.BitSetUserType")
    @Column(nullable = false, columnDefinition = "boolean[]")
    private BitSet flags = new BitSet();

    /**
     * Stored as a three-character code through CurrencyUserType. The setter rejects null, and only
     * the protected no-arg constructor leaves the field unset.
     */
    @Type(type = "si.quasara.blagajna.common.data.CurrencyUserType")
    @Column(length = 3)
    private Currency currency;
    /**
     * Neither password length bound is checked by its setter. The minimum starts at 0 and the
     * maximum at 16.
     */
    @Basic
    private int minPasswordLength;
    @Basic
    private int maxPasswordLength = 16;
    /**
     * The default grid is 9 lines by 5 columns, which gives 45 service point cells. The setters
     * accept any value.
     */
    @Basic
    private int numberOfServicePointLines = 9;
    @Basic
    private int numberOfServicePointColumns = 5;
    /**
     * Eight days unless changed; the setter accepts any value.
     */
    @Basic
    private int defaultPaymentDueDays = 8;
    /**
     * Organization unit these settings belong to.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(unique = true)
    private Party organizationUnit;
    /**
     * Information that is printed on header of the receipt. For example: `Address`, `City` etc.
     */
    @Basic
    private String receiptHeader;
    /**
     * Information printed on footer of the receipt. I.e. `Thank you for your visit`.
     */
    @Basic
    private String receiptFooter;
    /**
     * Information that is printed on top of the page on A4 receipt.
     */
    @Basic
    private String a4ReceiptHeader;
    /**
     * Information that is printed on bottom of the page on A4 receipt.
     */
    @Basic
    private String a4ReceiptFooter;
    /**
     * Summary text for A4 receipt's text left, center and right.
     */
    @CollectionOfElements(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "organization_unit_settings_a4_document_summary_texts",
            joinColumns = @JoinColumn(name = "organization_unit_settings_id"))
    @MapKey(columns = @Column(name = "document_type", nullable = false),
            type = @Type(type = "org.hibernate.type.EnumType",
                    parameters = {
                            @Parameter(name = "enumClass", value = "si.quasara.blagajna.sale.DocumentType"),
                            @Parameter(name = "type", value = "12")
                    }
            ))
    private Map<DocumentType, DocumentSummaryText> a4DocumentSummaryTexts = new HashMap<DocumentType, DocumentSummaryText>();

    /**
     * Information that is printed on top of the page on PDF receipt.
     */
    @Basic
    private String pfdReceiptHeader;
    /**
     * Information that is printed on bottom of the page on PDF receipt.
     */
    @Basic
    private String pdfReceiptFooter;

    /**
     * Service point selection option.
     */
    @Enumerated(EnumType.STRING)
    private ServicePointSelectionOption servicePointSelectionOption = ServicePointSelectionOption.OPTIONAL;
    /**
     * Catalog used in POS form.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private Catalog catalog;
    /**
     * Price list used to print prices on receipts on cash register forms.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pricelist_id")
    private PriceList receiptDocumentPriceList;
    /**
     * Unlike the other collections, this set has no initializer. On a newly constructed instance
     * it stays null until setVisibleCurrencies is called, and getOtherCurrency iterates it, so it
     * must be set before that call.
     */
    @CollectionOfElements(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "visible_currencies", joinColumns = @JoinColumn(name = "organization_unit_settings_id"))
    @Type(type = "si.quasara.blagajna.common.data.CurrencyUserType")
    @Column(name = "currency", nullable = false, length = 3)
    private Set<Currency> visibleCurrencies;

    /**
     * Width 6 and height 1 by default, stored in two non-null columns. The getter hands out the
     * stored Dimension, so mutating it changes the setting.
     */
    @Type(type = "si.quasara.blagajna.common.data.DimensionUserType")
    @Columns(columns = {@Column(name = "quick_login_grid_width", nullable = false),
            @Column(name = "quick_login_grid_height", nullable = false)})
    private Dimension quickLoginButtonGridSize = new Dimension(6, 1);

    /**
     * Only the percentage is mapped, to default_discount_percentage, and it starts at zero.
     */
    @Embedded
    @AttributeOverrides(@AttributeOverride(name = "percentage", column = @Column(name = "default_discount_percentage")))
    private Discount defaultDiscount = new Discount(BigDecimal.ZERO);
    /**
     * Starts at 0, and the setter rejects negative values, so 0 is the smallest accepted validity.
     */
    @Basic
    private int defaultQuotationValidityDays;
    /**
     * Organization Unit's custom logo for A4 receipts.
     */
    @ManyToOne(optional = true, cascade = CascadeType.ALL)
    private BinaryEntity a4LogoBinaryEntity;
    /**
     * Organization Unit's custom logo for POS receipts.
     */
    @ManyToOne(optional = true, cascade = CascadeType.ALL)
    private BinaryEntity posLogoBinaryEntity;
    /**
     * A4 logo position.
     */
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    @Column(name = "a4logo_horizontal_alignment")
    private HorizontalAlignment a4LogoHorizontalAlignment = HorizontalAlignment.CENTER;
    /**
     * The reservation duration is spread over six nullable columns, one per field of Duration; an
     * unset duration leaves all six null.
     */
    @Type(type = "si.quasara.blagajna.common.data.DurationUserType")
    @Columns(columns = {@Column(name = "default_reservation_duration_years", nullable = true),
            @Column(name = "default_reservation_duration_months", nullable = true),
            @Column(name = "default_reservation_duration_days", nullable = true),
            @Column(name = "default_reservation_duration_hours", nullable = true),
            @Column(name = "default_reservation_duration_minutes", nullable = true),
            @Column(name = "default_reservation_duration_seconds", nullable = true)})
    private Duration defaultReservationDuration;
    /**
     * The join column holds this settings row's id despite its name. New instances keep the types
     * sorted in enum declaration order.
     */
    @CollectionOfElements(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "reservation_resources", joinColumns = @JoinColumn(name = "organization_unit_id"))
    @Enumerated(value = EnumType.STRING)
    @Column(name = "reservation_resources_id", nullable = false)
    private Set<ResourceType> reservationResourceTypes = new TreeSet<ResourceType>();
    /**
     * Fifteen by default. The setter rejects 0 and negative values.
     */
    @Basic
    private int defaultReservationTimeRounding = 15;
    /**
     * Daily time, when reservation may start.
     */
    @Type(type = "org.joda.time.contrib.hibernate.PersistentTimeOfDay")
    private TimeOfDay reservationStartTime;
    /**
     * Daily time, when reservation may end.
     */
    @Type(type = "org.joda.time.contrib.hibernate.PersistentTimeOfDay")
    private TimeOfDay reservationStopTime;

    /**
     * Currencies that are used with payment methods that are visible when making POS payment.
     */
    @CollectionOfElements(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "organization_unit_payment_currencies", joinColumns = @JoinColumn(name = "organization_unit_settings_id"))
    @Type(type = "si.quasara.blagajna.common.data.CurrencyUserType")
    @Column(name = "currency", nullable = false, length = 3)
    private Set<Currency> paymentCurrencies = new HashSet<Currency>();

    /**
     * Number of copies, that will be printed on dispatch document.
     */
    @Basic
    private int numberOfDispatchDocumentCopies = 1;
    /**
     * Number of copies, that will be printed on a bill or invoice.
     */
    @Basic
    private int numberOfBillInvoiceCopies = 1;
    /**
     * Number of copies, that will be printed on a partial dispatch document.
     */
    @Basic
    private int numberOfPartialDispatchDocumentCopies = 0;
    /**
     * Number of copies, that will be printed on a representation invoice.
     */
    @Basic
    private int numberOfRepresentationCopies = 1;

    /**
     * Starting number for sales interval numbering.
     */
    @Basic
    private int startingNumberForSalesIntervalNumbering = 1;

    /**
     * Locale setting on POS.
     */
    @Column(length = 40, nullable = false)
    private Locale locale;

    /**
     * Defaults to 0, and the setter accepts any value.
     */
    @Basic
    private int pageHeight;

    /**
     * The setter checks the length against the mapped column.
     */
    @Basic
    private String ordermanServerUrl;
    /**
     * Pre-paid cards settings.
     */
    @OneToOne(mappedBy = "organizationUnitSettings", cascade = CascadeType.ALL)
    private PrepaidCardSettings prepaidCardSettings = new PrepaidCardSettings(this);

    /**
     * IP address of the server that will store files that will be used and viewed by this
     * organization unit.
     */
    @Basic
    private String fileServerIp;
    /**
     * Workstation that will store files that will be used and viewed by this organization unit.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "workstation_id")
    private Workstation fileServerWorkstation;

    /**
     * Business type used in this organization unit.
     */
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private OrganizationUnitBusinessType organizationUnitBusinessType = OrganizationUnitBusinessType.RESTAURANT;

    /**
     * How to handle invoice payments that are printed on A4.
     */
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private A4InvoicePaymentsPrintOption a4InvoicePaymentsPrintOption = A4InvoicePaymentsPrintOption.NEVER;
    /**
     * Guest presence report header name.
     */
    @Column(length = 12)
    private String guestPresenceHeaderName;
    /**
     * Guest presence report header city.
     */
    @Column(length = 15)
    private String guestPresenceHeaderCity;
    /**
     * Guest presence report header address.
     */
    @Column(length = 20)
    private String guestPresenceHeaderAddress;

    /**
     * Sales data is locked until this date.
     */
    @Basic
    private Date salesDataLockedUntilDate;

    /**
     * Sales data is open for bookkeeping until this date.
     */
    @Basic
    private Date salesDataOpenForBookKeepingUntilDate;

    /**
     * Languages in use in organization unit.
     */
    @CollectionOfElements(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @JoinTable(name = "organization_unit_settings_languages", joinColumns = @JoinColumn(name = "organization_unit_settings_id"))
    @Type(type = "si.quasara.blagajna.common.data.LanguageUserType")
    @Column(name = "language", length = 5, nullable = false)
    private Set<Language> languages = new HashSet<Language>();

    /**
     * Default language of the organization unit.
     */
    @Basic
    @Type(type = "si.quasara.blagajna.common.data.LanguageUserType")
    @Column(length = 5)
    private Language defaultLanguage;
    /**
     * Days begin and end at this time.
     */
    @Type(type = "org.joda.time.contrib.hibernate.PersistentTimeOfDay")
    private TimeOfDay dayBoundary;
    /**
     * Default catalog product.
     */
    @ManyToOne(optional = true, fetch = FetchType.LAZY)
    private CatalogProduct defaultCatalogProduct;

    /**
     * Held only as class names; nothing here loads or checks them.
     */
    @Basic
    private String cardPluginClassName;
    @Basic
    private String externalInvoicingPluginClassName;
    /**
     * On POS, orders older than this amount of minutes are highlighted.
     */
    @Basic
    private Integer orderHighlightMinutes;
    /**
     * Customer entry option in POS form.
     */
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private CustomerEntryInPosOption customerEntryInPosOption = CustomerEntryInPosOption.PURCHASER;
    /**
     * Starts at 0, and the setter accepts any value.
     */
    @Basic
    private int a4ReceiptTopMargin = 0;
    /**
     * Discount to apply, intended just as a suggestion, not as a compulsory discount.
     */
    @Embedded
    @AttributeOverrides(@AttributeOverride(name = "percentage", column = @Column(name = "suggested_discount_percentage",
            scale = 2, precision = 19)))
    private Discount suggestedDiscount = new Discount(BigDecimal.ZERO);

    /**
     * Checksum of organization data registered with the financial administration.<br>
     */
    @Basic
    private String fiscalOrganizationDataChecksum;

    /**
     * Business unit code for fiscalization.<br>
     */
    @Basic
    private String fiscalizationBusinessUnitCode;

    /**
     * Business unit type for fiscalization.<br>
     */
    @Basic
    private String fiscalizationBusinessUnitType;

    /**
     * Business unit address for fiscalization.<br>
     */
    @ManyToOne(optional = true, fetch = FetchType.EAGER)
    private GeographicAddress fiscalizationBusinessUnitAddress;

    /**
     * Real estate identifier for fiscalization.<br>
     */
    @Basic
    private String fiscalizationRealEstateIdentifier;

    /**
     * Organization unit opening times (free form text) for fiscalization.<br>
     */
    @Basic
    private String fiscalizationOpeningTimes;

    /**
     * Organization unit other information (free form text) for fiscalization.
     */
    @Basic
    private String fiscalizationCustomProperties;

    /**
     * Workstation for running background tax reference acquisitions.<br>
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "workstation_for_background_tax_reference_acquirer_id")
    private Workstation workstationForBackgroundTaxReferenceAcquirer;

    /**
     * Moneta username (just local storage).<br>
     */
    @Basic
    private String monetaUsername;

    /**
     * Moneta password (just local storage).<br>
     */
    @Basic
    private String monetaPassword;
    /**
     * Translated document texts file.
     */
    private static Properties translatedDocumentTextProperties;

    /**
     * Moneta certification data, if any.<br>
     */
    private transient CertData monetaCert;

    /**
     * Mappsy certification data, if any.<br>
     */
    private transient CertData mappsyCert;

    /**
     * Mappsy terminal identifier, when using Mappsy terminals.
     */
    private transient String mappsyTerminalId;

    /**
     * Paywiser api key.<br>
     */
    private transient String paywiserApiKey;

    /**
     * MyWorld dealer number.
     */
    private transient String myworldDealerNumber;

    /**
     * MyWorld dealer username.
     */
    private transient String myworldDealerUsername;

    /**
     * MyWorld dealer token.
     */
    private transient String myworldDealerToken;

    /**
     * MyWorld secret.
     */
    private transient String myworldSecret;

    /**
     * Go Crypto username.
     */
    private transient String goCryptoUsername;

    /**
     * Go Crypto password.
     */
    private transient String goCryptoPassword;

    /**
     * OpalERP service hostname.
     */
    private transient String opalERPServiceHostname;
    /**
     * OpalERP service username.
     */
    private transient String opalERPServiceUsername;
    /**
     * OpalERP service password.
     */
    private transient String opalERPServicePassword;
    /**
     * Bentral API hostname.
     */
    private transient String bentralApiHostname;
    /**
     * Bentral API key.
     */
    private transient String bentralApiKey;

    /**
     * Create organization unit settings.
     */
    protected OrganizationUnitSettings() {
        // Default state for these include: print group invoices, pay due on receipt.

        setPrintOrderLinesOnGroupInvoice(true);
        // These defaults run for every instance, including those Hibernate creates through this
        // constructor before loading a row. For loaded entities, the stored flags and day boundary
        // then replace them. The field initializers, including a new PrepaidCardSettings bound to
        // this, have already run at this point.
        setPrintDispatchDatesAndDocumentNumbersOnGroupInvoice(true);
        setShowPaymentDueDateOnA4Receipt(true);

        // The day boundary is mandatory, so it starts at midnight, and setDayBoundary rejects null
        // afterwards.
        setDayBoundary(new TimeOfDay(0, 0, 0, 0));
        setPrintInvoiceNumbersOnZReport(true);
    }

    /**
     * Create organization unit settings with mandatory fields. This may be used for default organization unit settings.
     *
     * @param organizationUnit to store settings for
     * @param currency         currency
     */
    public OrganizationUnitSettings(Party organizationUnit, Currency currency) {
        // this() runs first so the default flags and day boundary are in place before the
        // mandatory fields are set. Both of those setters reject null.
        this();
        setOrganizationUnit(organizationUnit);
        setCurrency(currency);
        // The locale is copied from the mediator's default at construction time and does not
        // follow later changes to that default.
        setLocale(Mediator.getInstance().getDefaultLocale());
    }

    /**
     * Get other currency.
     *
     * @return a different from mandatory default currency, or <code>null</code> if there exists none.
     */
    public Currency getOtherCurrency() {
        // Returns the first visible currency that differs from the main one. When several differ,
        // which one comes first depends on the set's iteration order.
        for (Currency currency : getVisibleCurrencies()) {
            if (!currency.equals(getCurrency())) {
                return currency;
            }
        }
        // Also null when the only visible currency is the main currency.
        return null;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        if (currency == null) {
            throw new NullPointerException("currency should not be null!");
        }
        this.currency = currency;
    }

    /**
     * Every boolean setting is a bit in the flags BitSet, stored as a boolean[] column and
     * addressed by the numeric constants above. Those numbers are positions in stored data, so
     * renumbering or reusing one makes existing rows be read with a different meaning. Bits never
     * written read as false.
     */
    public boolean isUseOrderInitiatorOnSalesOrders() {
        return flags.get(SALES_ORDER_ORDER_INITIATOR_ENABLED);
    }

    public void setUseOrderInitiatorOnSalesOrders(boolean useOrderInitiatorOnSalesOrders) {
        flags.set(SALES_ORDER_ORDER_INITIATOR_ENABLED, useOrderInitiatorOnSalesOrders);
    }

    public boolean isUsePurchaseAgentOnPurchaseOrders() {
        return flags.get(PURCHASE_ORDER_PURCHASE_AGENT_ENABLED);
    }

    public void setUsePurchaseAgentOnPurchaseOrders(boolean usePurchaseAgentOnPurchaseOrders) {
        flags.set(PURCHASE_ORDER_PURCHASE_AGENT_ENABLED, usePurchaseAgentOnPurchaseOrders);
    }

    public boolean isUseOrderInitiatorOnPurchaseOrders() {
        return flags.get(PURCHASE_ORDER_ORDER_INITIATOR_ENABLED);
    }

    public void setUseOrderInitiatorOnPurchaseOrders(boolean useOrderInitiatorOnPurchaseOrders) {
        flags.set(PURCHASE_ORDER_ORDER_INITIATOR_ENABLED, useOrderInitiatorOnPurchaseOrders);
    }

    public boolean isUsePaymentReceiverOnPurchaseOrders() {
        return flags.get(PURCHASE_ORDER_PAYMENT_RECEIVER_ENABLED);
    }

    public void setUsePaymentReceiverOnPurchaseOrders(boolean usePaymentReceiverOnPurchaseOrders) {
        flags.set(PURCHASE_ORDER_PAYMENT_RECEIVER_ENABLED, usePaymentReceiverOnPurchaseOrders);
    }

    public boolean isUsePaymentReceiverOnSalesOrders() {
        return flags.get(SALES_ORDER_PAYMENT_RECEIVER_ENABLED);
    }

    public void setUsePaymentReceiverOnSalesOrders(boolean usePaymentReceiverOnSalesOrders) {
        flags.set(SALES_ORDER_PAYMENT_RECEIVER_ENABLED, usePaymentReceiverOnSalesOrders);
    }

    public boolean isUseDeliveryReceiverOnPurchaseOrderLines() {
        return flags.get(PURCHASE_ORDERLINE_DELIVERY_RECEIVER_ENABLED);
    }

    public void setUseDeliveryReceiverOnPurchaseOrderLines(boolean useDeliveryReceiverOnPurchaseOrderLines) {
        flags.set(PURCHASE_ORDERLINE_DELIVERY_RECEIVER_ENABLED, useDeliveryReceiverOnPurchaseOrderLines);
    }

    public boolean isEnterReceivedInvoices() {
        return flags.get(ENTER_RECEIVED_INVOICES);
    }

    public void setEnterReceivedInvoices(boolean enterReceivedInvoices) {
        flags.set(ENTER_RECEIVED_INVOICES, enterReceivedInvoices);
    }

    public NegativeStockSaleOption getNegativeStockSaleOption() {
        return negativeStockSaleOption;
    }

    public void setNegativeStockSaleOption(NegativeStockSaleOption negativeStockSaleOption) {
        this.negativeStockSaleOption = negativeStockSaleOption;
    }

    public StockUpdateTimestampOption getStockUpdateTimestampOption() {
        return stockUpdateTimestampOption;
    }

    public void setStockUpdateTimestampOption(StockUpdateTimestampOption stockUpdateTimestampOption) {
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


    /**
     * The number of lines in Service point grid.
     *
     * @return Number of lines
     */
    public int getNumberOfServicePointLines() {
        return numberOfServicePointLines;
    }

    /**
     * The number of lines in Service point grid. Too big numbers and there will be not enough space for buttons. Too small numbers and
     * we'll have to constantly scroll.
     */
    public void setNumberOfServicePointLines(int numberOfServicePointLines) {
        this.numberOfServicePointLines = numberOfServicePointLines;
    }

    /**
     * The number of columns in Service point grid.
     *
     * @return Number of columns
     */
    public int getNumberOfServicePointColumns() {
        return numberOfServicePointColumns;
    }

    /**
     * The number of columns in Service point grid. Too big numbers and there will be not enough space for buttons. Too small numbers and
     * we'll have to constantly scroll.
     */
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

    /**
     * Parent set. So it knows what party is it for.
     *
     * @param organizationUnit to set parent organization unit for
     */
    public void setOrganizationUnit(Party organizationUnit) {
        // Null is rejected. The join column is unique, so a party has at most one settings row.
        if (organizationUnit == null) {
            throw new NullPointerException("organizationUnit should not be null!");
        }
        this.organizationUnit = organizationUnit;
    }

    public boolean isAllowMultipleServicePointsSelection() {
        return flags.get(OrganizationUnitSettings.ALLOW_MULTIPLE_SERVICE_POINTS_SELECTTION);
    }

    public void setAllowMultipleServicePointsSelection(boolean set) {
        flags.set(OrganizationUnitSettings.ALLOW_MULTIPLE_SERVICE_POINTS_SELECTTION, set);
    }

    public String getReceiptHeader() {
        return receiptHeader;
    }

    /**
     * Set receipt header.
     *
     * @param receiptHeader to set
     */
    public void setReceiptHeader(String receiptHeader) {
        // The length check against the mapped column runs before the field is assigned.
        ValidationUtils.checkFieldLength(this, "receiptHeader", receiptHeader,
                I18n.i18n("OrganizationUnitSettings.ReceiptHeaderTooLong",
                        "Receipt header should be shorter than {0} characters."));
        this.receiptHeader = receiptHeader;
    }

    public String getReceiptFooter() {
        return receiptFooter;
    }

    /**
     * Set receipt footer.
     *
     * @param receiptFooter to set
     */
    public void setReceiptFooter(String receiptFooter) {
        this.receiptFooter = receiptFooter;
    }

    public boolean isLogoUsedOnReceipt() {
        return flags.get(POS_RECEIPT_SHOW_LOGO);
    }

    public void setLogoUsedOnReceipt(boolean logoUsedOnReceipt) {
        flags.set(POS_RECEIPT_SHOW_LOGO, logoUsedOnReceipt);
    }

    public boolean isSaleFinishDespiteOpenedOrdersAllowed() {
        return flags.get(SALE_FINISH_DESPITE_OPEN_ORDERS_ALLOWED);
    }

    public void setSaleFinishDespiteOpenedOrdersAllowed(boolean saleFinishDespiteOpenedOrdersAllowed) {
        flags.set(SALE_FINISH_DESPITE_OPEN_ORDERS_ALLOWED, saleFinishDespiteOpenedOrdersAllowed);
    }

    public boolean isClockOutDespiteOpenedOrdersAllowed() {
        return flags.get(CLOCK_OUT_DESPITE_OPEN_ORDERS_ALLOWED);
    }

    public void setClockOutDespiteOpenedOrdersAllowed(boolean clockOutDespiteOpenedOrdersAllowed) {
        flags.set(CLOCK_OUT_DESPITE_OPEN_ORDERS_ALLOWED, clockOutDespiteOpenedOrdersAllowed);
    }

    /**
     * On Login we might want to show users, that have clocked out already.
     *
     * @return <code>true</code> if on login users, that clocked out are shown <code>false</code> otherwise
     */
    public boolean isShowClockedOutUsersOnLogin() {
        return flags.get(SHOW_CLOCKED_OUT_USERS_ON_LOGIN);
    }

    /**
     * Show clocked out users on login.
     *
     * @param showClockedOutUsersOnLogin <code>true</code> if we need to show clocked out users, <code>false</code> otherwise
     */
    public void setShowClockedOutUsersOnLogin(boolean showClockedOutUsersOnLogin) {
        flags.set(SHOW_CLOCKED_OUT_USERS_ON_LOGIN, showClockedOutUsersOnLogin);
    }

    public boolean isSalesAgentShownOnReceipt() {
        // Unlike the plain flags, this value passes through the overrides provider, so the getter
        // may return something other than what the setter stored. The setter still writes the raw
        // bit.
        return OrganizationUnitSettingsOverridesProvider.getInstance().getFlagSettingValue(flags, POS_RECEIPT_SHOW_SALES_AGENT);
    }

    public void setSalesAgentShownOnReceipt(boolean salesAgentShownOnReceipt) {
        flags.set(POS_RECEIPT_SHOW_SALES_AGENT, salesAgentShownOnReceipt);
    }

    public boolean isDaily24hSaleShownInStatisticsForTodayForm() {
        return flags.get(DAILY_24H_SALES_SHOWN_IN_STATISTICS_FOR_TODAY_FORM);
    }

    public void setDaily24hSaleShownInStatisticsForTodayForm(boolean daily24hSaleShownInStatisticsForTodayForm) {
        flags.set(DAILY_24H_SALES_SHOWN_IN_STATISTICS_FOR_TODAY_FORM, daily24hSaleShownInStatisticsForTodayForm);
    }

    public ServicePointSelectionOption getServicePointSelectionOption() {
        return servicePointSelectionOption;
    }

    public void setServicePointSelectionOption(ServicePointSelectionOption servicePointSelectionOption) {
        this.servicePointSelectionOption = servicePointSelectionOption;
    }

    public boolean isNumberOfGuestsButtonVisible() {
        return flags.get(NUMBER_OF_GUESTS_BUTTON_VISIBLE);
    }

    public void setNumberOfGuestsButtonVisible(boolean numberOfGuestsButtonVisible) {
        flags.set(NUMBER_OF_GUESTS_BUTTON_VISIBLE, numberOfGuestsButtonVisible);
    }

    public boolean isForeignGuestsSelectionVisible() {
        return flags.get(FOREIGN_GUESTS_SELECTION);
    }

    public void setForeignGuestsSelectionVisible(boolean foreignGuestsSelectionVisible) {
        flags.set(FOREIGN_GUESTS_SELECTION, foreignGuestsSelectionVisible);
    }

    public boolean isSalesCodeVisible() {
        return flags.get(SET_SALES_CODE_VISIBLE);
    }

    public void setSalesCodeVisible(boolean salesChannelVisible) {
        flags.set(SET_SALES_CODE_VISIBLE, salesChannelVisible);
    }

    /**
     * On receipt form you can either print A4 or POS mode version.
     */
    public boolean isPrintA4InPosMode() {
        return flags.get(RECEIPT_PRINT_A4_INSTEAD_OF_POS);
    }

    public void setPrintA4InPosMode(boolean printA4InPosMode) {
        flags.set(RECEIPT_PRINT_A4_INSTEAD_OF_POS, printA4InPosMode);
    }

    /**
     * The stored set itself is returned, so changes made by the caller change the setting.
     */
    public Set<Currency> getVisibleCurrencies() {
        return visibleCurrencies;
    }

    public void setVisibleCurrencies(Set<Currency> visibleCurrencies) {
        this.visibleCurrencies = visibleCurrencies;
    }

    public Set<ResourceType> getReservationResourceTypes() {
        return reservationResourceTypes;
    }

    public void setReservationResourceTypes(Set<ResourceType> reservationResourceTypes) {
        this.reservationResourceTypes = reservationResourceTypes;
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
        // Null is rejected. The Dimension is stored as given, not copied, so the caller's object
        // stays linked to this setting.
        if (quickLoginButtonGridSize == null) {
            throw new NullPointerException("quickLoginButtonGridSize should not be null!");
        }
        this.quickLoginButtonGridSize = quickLoginButtonGridSize;
    }

    public Duration getDefaultReservationDuration() {
        return defaultReservationDuration;
    }

    public void setDefaultReservationDuration(Duration defaultReservationDuration) {
        this.defaultReservationDuration = defaultReservationDuration;
    }

    public int getDefaultReservationTimeRounding() {
        return defaultReservationTimeRounding;
    }

    public void setDefaultReservationTimeRounding(int defaultReservationTimeRounding) {
        // Accepts only positive values, so the rounding step is never zero or negative.
        if (defaultReservationTimeRounding <= 0) {
            throw new IllegalArgumentException("The rounding value should not be 0 or less then 0!");
        }
        this.defaultReservationTimeRounding = defaultReservationTimeRounding;
    }

    public boolean isUseDeliveryReceiverOnSalesOrderLine() {
        return flags.get(SALES_ORDERLINE_DELIVERY_RECEIVER_ENABLED);
    }

    public void setUseDeliveryReceiverOnSalesOrderLine(boolean useDeliveryReceiverOnSalesOrderLine) {
        flags.set(SALES_ORDERLINE_DELIVERY_RECEIVER_ENABLED, useDeliveryReceiverOnSalesOrderLine);
    }

    public boolean isUseDeliveryInstructionsOnSalesOrderLine() {
        return flags.get(SALES_ORDERLINE_DELIVERY_INSTRUCTIONS_ENABLED);
    }

    public void setUseDeliveryInstructionsOnSalesOrderLine(boolean useDeliveryInstructionsOnSalesOrderLine) {
        flags.set(SALES_ORDERLINE_DELIVERY_INSTRUCTIONS_ENABLED, useDeliveryInstructionsOnSalesOrderLine);
    }

    /**
     * Barcodes are used.
     */
    public boolean isUseBarcode() {
        return flags.get(BARCODES_ENABLED);
    }

    public void setUseBarcode(boolean useBarcode) {
        flags.set(BARCODES_ENABLED, useBarcode);
    }

    public Discount getDefaultDiscount() {
        return defaultDiscount;
    }

    public void setDefaultDiscount(Discount defaultDiscount) {
        // Null is rejected with a BusinessException carrying a translated message rather than a
        // NullPointerException.
        if (defaultDiscount == null) {
            throw new BusinessException(I18n.i18n("OrganizationUnitSettings.DefaultDiscountNull",
                    "Default discount should not be empty!"));
        }
        this.defaultDiscount = defaultDiscount;
    }

    public boolean isTransferProductTypeNameToComment() {
        return flags.get(TRANSFER_PRODUCT_TYPE_NAME_TO_COMMENT);
    }

    public void setTransferProductTypeNameToComment(boolean transferProductTypeNameToComment) {
        flags.set(TRANSFER_PRODUCT_TYPE_NAME_TO_COMMENT, transferProductTypeNameToComment);
    }

    public TimeOfDay getReservationStartTime() {
        return reservationStartTime;
    }

    public void setReservationStartTime(TimeOfDay startTime) {
        this.reservationStartTime = startTime;
    }

    public TimeOfDay getReservationStopTime() {
        return reservationStopTime;
    }

    public void setReservationStopTime(TimeOfDay stopTime) {
        this.reservationStopTime = stopTime;
    }

    public int getDefaultQuotationValidityDays() {
        return defaultQuotationValidityDays;
    }

    /**
     * Set default quotation validity in days.
     *
     * @param defaultQuotationValidityDays to set
     */
    public void setDefaultQuotationValidityDays(int defaultQuotationValidityDays) {
        // Zero is allowed; only negative values are rejected.
        if (defaultQuotationValidityDays < 0) {
            throw new BusinessException(I18n.i18n("OrganizationUnitSettings.QuotationValidityDaysException",
                    "Default quotation validity should be 0 or more days"));
        }
        this.defaultQuotationValidityDays = defaultQuotationValidityDays;
    }

    /**
     * Flag option if group invoice should be printed with orderlines, or simply with dispatch document numbers from selected dispatch
     * documents.
     *
     * @return <code>true</code> if order lines with dispatch document numbers are printed on group invoice; <code>false</code>
     * otherwise
     */
    public boolean isPrintOrderLinesOnGroupInvoice() {
        return flags.get(GROUP_INVOICE_SHOW_ORDERLINES);
    }

    public void setPrintOrderLinesOnGroupInvoice(boolean printOrderLinesOnGroupInvoice) {
        flags.set(GROUP_INVOICE_SHOW_ORDERLINES, printOrderLinesOnGroupInvoice);
    }

    public String getA4ReceiptHeader() {
        return a4ReceiptHeader;
    }

    public void setA4ReceiptHeader(String a4ReceiptHeader) {
        ValidationUtils.checkFieldLength(this, "a4ReceiptHeader", a4ReceiptHeader,
                I18n.i18n("OrganizationUnitSettings.A4ReceiptHeaderTooLong",
                        "A4 receipt header should be shorter than {0} characters."));
        this.a4ReceiptHeader = a4ReceiptHeader;
    }

    public String getA4ReceiptFooter() {
        return a4ReceiptFooter;
    }

    public void setA4ReceiptFooter(String a4ReceiptFooter) {
        ValidationUtils.checkFieldLength(this, "a4ReceiptFooter", a4ReceiptFooter,
                I18n.i18n("OrganizationUnitSettings.A4ReceiptFooterTooLong",
                        "A4 receipt footer should be shorter than {0} characters."));
        this.a4ReceiptFooter = a4ReceiptFooter;
    }

    public DocumentSummaryText getA4DocumentSummaryText(@Nullable Language language, DocumentType documentType) {
        // File translations are used only for a non-null language, and only when the mediator
        // reports that A4 texts come from the file. Otherwise, or when no usable translation
        // exists, the stored text for the document type is returned. That is null for a type with
        // no entry.
        if (language != null && Mediator.getInstance().areA4ReceiptTextsLoadedFromFile()) {
            DocumentSummaryText text = getTranslatedDocumentSummaryText(language, documentType);
            if (text != null) {
                return text;
            }
        }
        return a4DocumentSummaryTexts.get(documentType);
    }

    /**
     * Get translated document summary text.
     *
     * @param language     to get printouts for
     * @param documentType of the document
     * @return DocumentSummaryText if there is translation for given document type and language
     */
    private DocumentSummaryText getTranslatedDocumentSummaryText(Language language, DocumentType documentType) {
        Properties properties = getTranslatedDocumentTextProperties();
        // Keys are built as <language code>_<DocumentType name>_left, _center and _right. For a
        // language whose getCode() is "de" and a type whose name() is "X", the file must hold
        // de_X_left, de_X_center and de_X_right.
        String prefix = language.getCode() + "_" + documentType.name() + "_";
        String leftText = properties.getProperty(prefix + "left", "");
        String centerText = properties.getProperty(prefix + "center", "");
        String rightText = properties.getProperty(prefix + "right", "");
        // Missing keys default to "", so the translation counts as absent only when all three
        // parts are empty. One non-empty part is enough, and the other parts are returned as empty
        // strings.
        if (leftText.isEmpty() && centerText.isEmpty() && rightText.isEmpty()) {
            return null;
        } else {
            return new DocumentSummaryText(leftText, centerText, rightText);
        }
    }

    /**
     * The translations are read once per JVM into a static field and then reused by every
     * instance, so edits to the file need a restart. A missing file leaves an empty Properties
     * cached; lookups then find nothing, and the file is not read again.
     */
    private static synchronized Properties getTranslatedDocumentTextProperties() {
        if (translatedDocumentTextProperties == null) {
            translatedDocumentTextProperties = new Properties();
            // The file name is resolved against the process working directory, not against any
            // configured path.
            File file = new File("prevodi_za_a4_dokumente.txt").getAbsoluteFile();
            if (file.exists()) {
                try {
                    FileReader in = new FileReader(file);
                    try {
                        translatedDocumentTextProperties.load(in);
                    } finally {
                        // Closing in finally releases the reader even when load() throws.
                        in.close();
                    }
                } catch (IOException e) {
                    // After a read error the Properties object, possibly partly filled, stays
                    // cached and is never reloaded. Only a warning is logged.
                    LOG.warn("Cannot load file " + file);
                }
            }
        }
        return translatedDocumentTextProperties;
    }

    public Map<DocumentType, DocumentSummaryText> getA4DocumentSummaryTextsMap() {
        return a4DocumentSummaryTexts;
    }

    /**
     * Set document summary text map. (texts are copied).
     *
     * @param map to get values from
     */
    public void setA4DocumentSummaryTextsMap(Map<DocumentType, DocumentSummaryText> map) {
        // The loaded map instance is kept and refilled rather than replaced. Only the entries are
        // copied; the DocumentSummaryText values are shared with the caller's map. Because clear()
        // runs first, a null argument leaves this map empty before putAll throws.
        a4DocumentSummaryTexts.clear();
        a4DocumentSummaryTexts.putAll(map);
    }

    public boolean isLogoUsedOnA4Receipt() {
        return flags.get(A4_RECEIPT_SHOW_LOGO);
    }

    public void setLogoUsedOnA4Receipt(boolean logoUsedOnA4Receipt) {
        flags.set(A4_RECEIPT_SHOW_LOGO, logoUsedOnA4Receipt);
    }

    public boolean isSalesAgentShownOnA4Receipt() {
        // Same as isSalesAgentShownOnReceipt: the value is read through the overrides provider,
        // while the setter writes the raw bit.
        return OrganizationUnitSettingsOverridesProvider.getInstance().getFlagSettingValue(flags, A4_RECEIPT_SHOW_SALES_AGENT);
    }

    public void setSalesAgentShownOnA4Receipt(boolean salesAgentShownOnA4Receipt) {
        flags.set(A4_RECEIPT_SHOW_SALES_AGENT, salesAgentShownOnA4Receipt);
    }

    /**
     * Get translated receipt header, falling back to the stored header when there is no translation.
     *
     * @param language  to get header in
     * @param isPdfMode if it is PDF mode, then we will be looking for pdf_header property in translated text file.
     * @return header
     */
    public String getReceiptHeader(Language language, boolean isPdfMode) {
        // Keys are <code>_header, or <code>_pdf_header in PDF mode. Unlike
        // getA4DocumentSummaryText, this does not ask the mediator, and it needs a non-null
        // language. A key present with an empty value still wins over the stored header, because
        // getProperty returns "" rather than null. Without a translation, non-PDF mode falls back
        // to the A4 header, never to receiptHeader.
        String translatedText = getTranslatedDocumentTextProperties()
                .getProperty(language.getCode() + "_" + (isPdfMode ? "pdf_header" : "header"));
        if (translatedText != null) {
            return translatedText;
        }
        return isPdfMode ? getPfdReceiptHeader() : getA4ReceiptHeader();
    }

    /**
     * Get translated receipt footer, falling back to the stored footer when there is no translation.
     *
     * @param language  to get footer in
     * @param isPdfMode if it is PDF mode, then we will be looking for pdf_footer property in translated text file.
     * @return footer
     */
    public String getReceiptFooter(Language language, boolean isPdfMode) {
        // Same rules as getReceiptHeader, with the keys <code>_footer and <code>_pdf_footer.
        // Non-PDF mode falls back to the A4 footer, not to receiptFooter.
        String translatedText = getTranslatedDocumentTextProperties()
                .getProperty(language.getCode() + "_" + (isPdfMode ? "pdf_footer" : "footer"));
        if (translatedText != null) {
            return translatedText;
        }
        return isPdfMode ? getPdfReceiptFooter() : getA4ReceiptFooter();
    }

    public String getPfdReceiptHeader() {
        return pfdReceiptHeader;
    }

    public void setPfdReceiptHeader(String pfdReceiptHeader) {
        ValidationUtils.checkFieldLength(this, "pfdReceiptHeader", pfdReceiptHeader,
                I18n.i18n("OrganizationUnitSettings.PfdReceiptHeaderTooLong",
                        "PDF receipt header should be shorter than {0} characters."));
        this.pfdReceiptHeader = pfdReceiptHeader;
    }

    public String getPdfReceiptFooter() {
        return pdfReceiptFooter;
    }

    public void setPdfReceiptFooter(String pdfReceiptFooter) {
        ValidationUtils.checkFieldLength(this, "pdfReceiptFooter", pdfReceiptFooter,
                I18n.i18n("OrganizationUnitSettings.PdfReceiptFooterTooLong",
                        "PDF receipt footer should be shorter than {0} characters."));
        this.pdfReceiptFooter = pdfReceiptFooter;
    }

    public File getA4LogoFile() {
        return getLogoFile(a4LogoBinaryEntity);
    }

    public File getPosLogoFile() {
        return getLogoFile(posLogoBinaryEntity);
    }

    /**
     * A null entity and an empty entity both mean "no logo", and both make the file, name and size
     * getters return null.
     */
    private File getLogoFile(BinaryEntity binaryEntity) {
        if (binaryEntity == null) {
            return null;
        }

        if (binaryEntity.isEmpty()) {
            return null;
        }

        // The temp file is cached as a client property on the BinaryEntity, so each entity
        // instance writes its bytes to disk once and reuses the file afterwards. A new
        // BinaryEntity, as created by every non-null setLogoFile, starts without the property and
        // writes a fresh file. I/O failures are rethrown unchecked, so callers of the logo getters
        // get a RuntimeException rather than null.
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

    private BinaryEntity setLogoFile(BinaryEntity logoBinaryEntity, File file) {
        if (file == null) {
            // With a null file the existing entity object is kept and only its content is cleared.
            // Its cached file reference is dropped first, so getLogoFile stops returning the stale
            // copy. An emptied entity then reads as "no logo" through isEmpty().
            if (logoBinaryEntity != null) {
                logoBinaryEntity.putClientProperty(LOGO_CACHED_FILE, null);
                logoBinaryEntity.clear();
            }
        } else {
            // A non-null file always replaces the previous entity with a new one, so no cached
            // temp file from the old content can be served for the new logo. Only
            // FileNotFoundException is turned into a UserException, and that exception names the
            // absolute path.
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
     * Store logo filename.
     *
     * @param logoFileName to set (and store)
     */
    public void setA4LogoFileName(String logoFileName) {
        // Only the file's content is kept, copied into a new BinaryEntity; the path itself is not
        // stored. After this, getA4LogoFileName returns the path of a temporary copy, not the name
        // passed in. Passing null clears the existing logo content but keeps the entity.
        setA4LogoFile(toFile(logoFileName));
    }

    /**
     * Get logo filename to disk
     *
     * @return logo filename to which icon is saved, or <code>null</code> if it is not saved
     */
    public String getA4LogoFileName() {
        // Returns the temporary cache file written from the stored bytes, so the name is that of a
        // temp file with prefix "logo" and suffix ".dat". The first call per entity instance
        // writes that file to disk.
        return getAbsolutePath(getA4LogoFile());
    }

    private File toFile(String logoFileName) {
        // A null name maps to a null file, which clears the logo rather than failing.
        return logoFileName == null ? null : new File(logoFileName);
    }

    private String getAbsolutePath(File logoFile) {
        return logoFile == null ? null : logoFile.getAbsolutePath();
    }

    /**
     * Store POS logo filename.
     *
     * @param logoFileName to store
     */
    public void setPosLogoFileName(String logoFileName) {
        setPosLogoFile(toFile(logoFileName));
    }

    /**
     * Get POS logo filename.
     *
     * @return logo file name
     */
    public String getPosLogoFileName() {
        return getAbsolutePath(getPosLogoFile());
    }

    public Dimension getA4LogoSize() {
        // Reads the cached temp file, so asking for the size can write the logo to disk first.
        return getLogoSize(getA4LogoFile());
    }

    public Dimension getPosLogoSize() {
        return getLogoSize(getPosLogoFile());
    }


    private Dimension getLogoSize(File logoFile) {
        if (logoFile == null) {
            return null;
        }

        // Width and height come from the AWT Image, which reports -1 for a dimension it does not
        // know yet. A null file gives null rather than a zero size.
        Image image = ImageUtils.getImage(logoFile);
        return new Dimension(image.getWidth(null), image.getHeight(null));
    }

    public boolean isAllowChangingCatalogPricesInPurchaseOrderForm() {
        return flags.get(ALLOW_CHANGING_CATALOG_PRICES_IN_PURCHASE_ORDER_FORM);
    }

    public void setAllowChangingCatalogPricesInPurchaseOrderForm(boolean allowChangingCatalogPricesInPurchaseOrderForm) {
        flags.set(ALLOW_CHANGING_CATALOG_PRICES_IN_PURCHASE_ORDER_FORM, allowChangingCatalogPricesInPurchaseOrderForm);
    }

    public boolean isPrintSalesPriceAndMarginOnPurchaseOrders() {
        return flags.get(PURCHASE_ORDER_SHOW_SALE_PRICES_AND_MARGINS);
    }

    public void setPrintSalesPriceAndMarginOnPurchaseOrders(boolean printSalesPriceAndMarginOnPurchaseOrders) {
        flags.set(PURCHASE_ORDER_SHOW_SALE_PRICES_AND_MARGINS, printSalesPriceAndMarginOnPurchaseOrders);
    }

    public PriceList getReceiptDocumentPriceList() {
        return receiptDocumentPriceList;
    }

    public void setReceiptDocumentPriceList(PriceList receiptDocumentPriceList) {
        this.receiptDocumentPriceList = receiptDocumentPriceList;
    }

    /**
     * There is no setter; callers change the returned live set directly.
     */
    public Set<Currency> getPaymentCurrencies() {
        return paymentCurrencies;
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
        return numberOfPartialDispatchDocumentCopies;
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
        return flags.get(POS_RECEIPT_SHOW_PAYMENT_METHOD);
    }

    public void setPrintPaymentMethodOnPos(boolean printPaymentMethodOnPos) {
        flags.set(POS_RECEIPT_SHOW_PAYMENT_METHOD, printPaymentMethodOnPos);
    }

    /**
     * Customer entry in POS form option.
     */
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
        // Null is rejected, matching the non-nullable locale column.
        if (locale == null) {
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

    /**
     * Voided invoice printed automatically.
     */
    public boolean isVoidedInvoicePrintedAutomatically() {
        return flags.get(VOIDED_INVOICE_PRINTED_AUTOMATICALLY);
    }

    public void setVoidedInvoicePrintedAutomatically(boolean voidedInvoicePrintedAutomatically) {
        flags.set(VOIDED_INVOICE_PRINTED_AUTOMATICALLY, voidedInvoicePrintedAutomatically);
    }

    public boolean isRepresentationAuthoriserSetAsPurchaser() {
        return flags.get(REPRESENTATION_AUTHORISER_SET_AS_PURCHASER);
    }

    public void setRepresentationAuthoriserSetAsPurchaser(boolean representationAuthoriserSetAsPurchaser) {
        flags.set(REPRESENTATION_AUTHORISER_SET_AS_PURCHASER, representationAuthoriserSetAsPurchaser);
    }

    public boolean isShowServicePointOnPosReceipt() {
        return flags.get(POS_RECEIPT_SHOW_SERVICE_POINT);
    }

    public void setShowServicePointOnPosReceipt(boolean showServicePointOnPosReceipt) {
        flags.set(POS_RECEIPT_SHOW_SERVICE_POINT, showServicePointOnPosReceipt);
    }

    public boolean isUsingSpecialNamesForPreparationPrints() {
        return flags.get(USING_SPECIAL_NAMES_FOR_PREPARATION_PRINTS);
    }

    public void setUsingSpecialNamesForPreparationPrints(boolean usingSpecialNamesForPreparationPrints) {
        flags.set(USING_SPECIAL_NAMES_FOR_PREPARATION_PRINTS, usingSpecialNamesForPreparationPrints);
    }

    /**
     * URL that should be used from this local computer to contact Orderman server.
     *
     * @return URL to local orderman server
     */
    public String getOrdermanServerUrl() {
        return ordermanServerUrl;
    }

    public void setOrdermanServerUrl(String ordermanServerUrl) {
        ValidationUtils.checkFieldLength(this, "ordermanServerUrl", ordermanServerUrl,
                I18n.i18n("OrganizationUnitSettings.OrdermanServerUrlTooLong",
                        "Orderman Server URL should be shorter than {0} characters."));
        this.ordermanServerUrl = ordermanServerUrl;
    }

    public boolean isPrintInternalDocument() {
        return flags.get(PRINT_INTERNAL_DOCUMENT);
    }

    public void setPrintInternalDocument(boolean printInternalDocument) {
        flags.set(PRINT_INTERNAL_DOCUMENT, printInternalDocument);
    }

    /**
     * Print sales interval on z report.<br>
     */
    public boolean isPrintSalesIntervalOnZReport() {
        return flags.get(Z_REPORT_SHOW_SALES_INTERVAL);
    }

    public void setPrintSalesIntervalOnZReport(boolean printSalesIntervalOnZReport) {
        flags.set(Z_REPORT_SHOW_SALES_INTERVAL, printSalesIntervalOnZReport);
    }

    /**
     * When entering catalog we can automatically click root category button, to show desired products as starting point for
     * selection.<br>
     */
    public boolean isShowRootCategoryOnEnteringCatalogInPos() {
        return flags.get(SHOW_ROOT_CATEGORY_ON_ENTERING_CATALOG_IN_POS);
    }

    public void setShowRootCategoryOnEnteringCatalogInPos(boolean showRootCategoryOnEnteringCatalogInPos) {
        flags.set(SHOW_ROOT_CATEGORY_ON_ENTERING_CATALOG_IN_POS, showRootCategoryOnEnteringCatalogInPos);
    }

    /**
     * Card plugin class name for POS form.
     */
    public String getCardPluginClassName() {
        return cardPluginClassName;
    }

    public void setCardPluginClassName(String cardPluginClassName) {
        this.cardPluginClassName = cardPluginClassName;
    }

    /**
     * Plugin class name for external invoicing.<br>
     */
    public String getExternalInvoicingPluginClassName() {
        return externalInvoicingPluginClassName;
    }

    public void setExternalInvoicingPluginClassName(String externalInvoicingPluginClassName) {
        this.externalInvoicingPluginClassName = externalInvoicingPluginClassName;
    }

    public boolean isShowRevenueOnZReport() {
        return flags.get(Z_REPORT_SHOW_REVENUE);
    }

    public void setShowRevenueOnZReport(boolean show) {
        flags.set(Z_REPORT_SHOW_REVENUE, show);
    }

    public void setPrintInvoiceNumbersOnZReport(boolean printInvoiceNumbersOnZReport) {
        flags.set(Z_REPORT_PRINT_INVOICE_NUMBERS, printInvoiceNumbersOnZReport);
    }

    public boolean isPrintInvoiceNumbersOnZReport() {
        return flags.get(Z_REPORT_PRINT_INVOICE_NUMBERS);
    }

    /**
     * If flag is set, then on the end of Z report product type data will be shown.<br>
     *
     */
    public void setPrintProductTypesOnTheEndOfZReport(boolean printProductTypesOnTheEndOfZReport) {
        flags.set(Z_REPORT_PRINT_PRINT_PRODUCT_TYPES, printProductTypesOnTheEndOfZReport);
    }

    public boolean isPrintProductTypesOnTheEndOfZReport() {
        return flags.get(Z_REPORT_PRINT_PRINT_PRODUCT_TYPES);
    }

    /**
     * Print Z report at the end of sale.<br>
     */
    public boolean isPrintZReportAtEndOfSale() {
        return flags.get(Z_REPORT_PRINT_AT_END_OF_SALE);
    }

    public void setPrintZReportAtEndOfSale(boolean printZReportAtEndOfSale) {
        flags.set(Z_REPORT_PRINT_AT_END_OF_SALE, printZReportAtEndOfSale);
    }

    /**
     * Courses and print courses button on POSform.<br>
     */
    public boolean isUseCourses() {
        return flags.get(COURSES_ENABLED);
    }

    public void setUseCourses(boolean useCourses) {
        flags.set(COURSES_ENABLED, useCourses);
    }

    /**
     * When dispatching dispatch documents we can allow them by default, or not.
     *
     * @return <code>true</code> if we won't allow dispatch documents; <code>false</code> otherwise
     */
    public boolean isDoNotAllowDispatchDocumentByDefault() {
        return flags.get(DO_NOT_ALLOW_DISPATCH_DOC_BY_DEFAULT);
    }

    public void setDoNotAllowDispatchDocumentByDefault(boolean doNotAllow) {
        flags.set(DO_NOT_ALLOW_DISPATCH_DOC_BY_DEFAULT, doNotAllow);
    }

    /**
     * Product return allowed.<br>
     */
    public boolean isProductReturnAllowed() {
        return flags.get(PRODUCT_RETURN_ALLOWED);
    }

    public void setProductReturnAllowed(boolean productReturnAllowed) {
        flags.set(PRODUCT_RETURN_ALLOWED, productReturnAllowed);
    }

    /**
     * Print split preparation lines report instead of meal list.<br>
     */
    public boolean isPrintSplitPreparationLinesReport() {
        return flags.get(PRINT_SPLIT_PREPARATION_LINES_REPORT);
    }

    public void setPrintSplitPreparationLinesReport(boolean printSplitPreparationLinesReport) {
        flags.set(PRINT_SPLIT_PREPARATION_LINES_REPORT, printSplitPreparationLinesReport);
    }

    /**
     * Print cancelled orders on Z report.
     */
    public boolean isPrintCancelledOrdersOnZReport() {
        return flags.get(Z_REPORT_SHOW_CANCELLED_ORDERS);
    }

    public void setPrintCancelledOrdersOnZReport(boolean printCancelledOrdersOnZReport) {
        flags.set(Z_REPORT_SHOW_CANCELLED_ORDERS, printCancelledOrdersOnZReport);
    }

    public boolean isPrintCancelledInvoicesOnZReport() {
        return flags.get(Z_REPORT_SHOW_CANCELLED_INVOICES);
    }

    /**
     * Cancelled invoices shown on z-report.<br>
     */
    public void setPrintCancelledInvoicesOnZReport(boolean printCancelledInvoicesOnZReport) {
        flags.set(Z_REPORT_SHOW_CANCELLED_INVOICES, printCancelledInvoicesOnZReport);
    }

    public boolean isPrintInternalOrdersOnZReport() {
        return flags.get(Z_REPORT_SHOW_INTERNAL_ORDERS);
    }

    public void setPrintInternalOrdersOnZReport(boolean printInternalOrdersOnZReport) {
        flags.set(Z_REPORT_SHOW_INTERNAL_ORDERS, printInternalOrdersOnZReport);
    }

    /**
     * Print dispatch documents on Z report.<br>
     */
    public boolean isPrintDispatchDocumentsOnZReport() {
        return flags.get(Z_REPORT_SHOW_DISPATCH_DOCUMENTS);
    }

    public void setPrintDispatchDocumentsOnZReport(boolean printDispatchDocumentsOnZReport) {
        flags.set(Z_REPORT_SHOW_DISPATCH_DOCUMENTS, printDispatchDocumentsOnZReport);
    }

    public boolean isPrintUsersDataOnZReport() {
        return flags.get(Z_REPORT_SHOW_STAFF_DATA);
    }

    public void setPrintUsersDataOnZReport(boolean printUsersDataOnZReport) {
        flags.set(Z_REPORT_SHOW_STAFF_DATA, printUsersDataOnZReport);
    }

    /**
     * Taxes can be printed by payment methods on Z report.<br>
     */
    public boolean isPrintTaxesByPaymentMethodsOnZReport() {
        return flags.get(Z_REPORT_SHOW_TAXES_BY_PAYMENT_METHODS);
    }

    public void setPrintTaxesByPaymentMethodsOnZReport(boolean printTaxesByPaymentMethodsOnZReport) {
        flags.set(Z_REPORT_SHOW_TAXES_BY_PAYMENT_METHODS, printTaxesByPaymentMethodsOnZReport);
    }

    public boolean isPrintProductTypeGroupsReportOnZReport() {
        return flags.get(Z_REPORT_SHOW_PRODUCT_TYPE_GROUPS_REPORT);
    }

    public void setPrintProductTypeGroupsReportOnZReport(boolean printProductTypeGroupsReportOnZReport) {
        flags.set(Z_REPORT_SHOW_PRODUCT_TYPE_GROUPS_REPORT, printProductTypeGroupsReportOnZReport);
    }

    /**
     * Print cancelled invoice details on z-report.<br>
     */
    public boolean isPrintCancelledInvoicesDetailsOnZReport() {
        return flags.get(Z_REPORT_SHOW_CANCELLED_INVOICE_DETAILS);
    }

    public void setPrintCancelledInvoicesDetailsOnZReport(boolean printCancelledInvoicesDetailsOnZReport) {
        flags.set(Z_REPORT_SHOW_CANCELLED_INVOICE_DETAILS, printCancelledInvoicesDetailsOnZReport);
    }

    /**
     * Vat liable - non-VAT liable. Specify in particular sum for each one.<br>
     */
    public boolean isSpecifyDetailsForVatLiableOrNotLiableOnZReport() {
        return flags.get(Z_REPORT_SPECIFIY_VAT_LIABLE_NON_LIABLE_DETAILS);
    }

    public void setSpecifyDetailsForVatLiableOrNotLiableOnZReport(boolean specifyDetails) {
        flags.set(Z_REPORT_SPECIFIY_VAT_LIABLE_NON_LIABLE_DETAILS, specifyDetails);
    }

    /**
     * Prepaid card options, created on first access.
     */
    public PrepaidCardSettings getPrepaidCardSettings() {
        // A row without a matching prepaid record leaves the field null after loading, even though
        // the initializer creates one for new instances. This recreates it on demand, bound to
        // this settings object.
        if (prepaidCardSettings == null) {
            prepaidCardSettings = new PrepaidCardSettings(this);
        }
        return prepaidCardSettings;
    }

    /**
     * POS receipts may have the logo text at the bottom.
     *
     * @return <code>true</code> if logo text is visible on POS receipts
     */
    public boolean isPrintAdvantikLogoText() {
        return flags.get(RECEIPT_SHOW_QUASARA_LOGO);
    }

    public void setPrintAdvantikLogoText(boolean printAdvantikLogoText) {
        flags.set(RECEIPT_SHOW_QUASARA_LOGO, printAdvantikLogoText);
    }

    public boolean isReceiptLineMergingEnabled() {
        return flags.get(RECEIPT_LINE_MERGING_ENABLED);
    }

    public void setReceiptLineMergingEnabled(boolean receiptLineMergingEnabled) {
        flags.set(RECEIPT_LINE_MERGING_ENABLED, receiptLineMergingEnabled);
    }

    public boolean isInvoiceDispatchDocumentsEnabled() {
        return flags.get(INVOICE_DISPATCH_DOCUMENTS_ENABLED);
    }

    public void setInvoiceDispatchDocumentsEnabled(boolean enabled) {
        flags.set(INVOICE_DISPATCH_DOCUMENTS_ENABLED, enabled);
    }

    /**
     * Print dispatch dates and document numbers on group invoice.<br>
     */
    public boolean isPrintDispatchDatesAndDocumentNumbersOnGroupInvoice() {
        return flags.get(GROUP_INVOICE_SHOW_DISPATCH_DATES_AND_DOCUMENT_NUMBERS);
    }

    public void setPrintDispatchDatesAndDocumentNumbersOnGroupInvoice(boolean printDispatchDatesAndDocumentNumbersOnGroupInvoice) {
        flags.set(GROUP_INVOICE_SHOW_DISPATCH_DATES_AND_DOCUMENT_NUMBERS, printDispatchDatesAndDocumentNumbersOnGroupInvoice);
    }

    /**
     * Vehicle label can be printed on dispatch document.<br>
     */
    public boolean isShowVehicleLabelOnDispatchDocument() {
        return flags.get(DISPATCH_DOCUMENT_SHOW_VEHICLE_LABEL);
    }

    public void setShowVehicleLabelOnDispatchDocument(boolean showVehicleLabelOnDispatchDocument) {
        flags.set(DISPATCH_DOCUMENT_SHOW_VEHICLE_LABEL, showVehicleLabelOnDispatchDocument);
    }

    public boolean isShowDelivererAndReceiverOnDispatchDocument() {
        return flags.get(DISPATCH_DOCUMENT_SHOW_DELIVERER_AND_RECEIVER);
    }

    public void setShowDelivererAndReceiverOnDispatchDocument(boolean showDelivererAndReceiverOnDispatchDocument) {
        flags.set(DISPATCH_DOCUMENT_SHOW_DELIVERER_AND_RECEIVER, showDelivererAndReceiverOnDispatchDocument);
    }

    @Override
    public void onPreSave() {
        // Events are sent only once the application has finished initializing, so saves during
        // startup do not broadcast. The event carries this entity's id.
        super.onPreSave();
        if (Mediator.getInstance().isApplicationInitialized()) {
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
        return flags.get(A4_RECEIPT_SHOW_BARCODES_AND_CODES);
    }

    public void setPrintBarcodesAndCodesOnA4Receipt(boolean printBarcodesAndCodesOnA4Receipt) {
        flags.set(A4_RECEIPT_SHOW_BARCODES_AND_CODES, printBarcodesAndCodesOnA4Receipt);
    }

    public boolean isShowMetricsOnA4Receipt() {
        return flags.get(A4_RECEIPT_SHOW_METRICS);
    }

    public void setShowMetricsOnA4Receipt(boolean printMetricsOnA4Receipt) {
        flags.set(A4_RECEIPT_SHOW_METRICS, printMetricsOnA4Receipt);
    }

    public OrganizationUnitBusinessType getOrganizationUnitBusinessType() {
        return organizationUnitBusinessType;
    }

    public void setOrganizationUnitBusinessType(OrganizationUnitBusinessType organizationUnitBusinessType) {
        if (organizationUnitBusinessType == null) {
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

    /**
     * Get an instance of a settings for a given party.
     *
     * @param organizationUnit to get settings for
     * @return organization unit settings
     */
    public static OrganizationUnitSettings get(Party organizationUnit) {
        // The current organization unit gets the shared global instance rather than its own
        // association, so changes made to the returned object are seen by every caller of
        // getInstance. A null party passes the first check and then fails with
        // NullPointerException.
        if (Party.currentOrganizationUnit().equals(organizationUnit)) {
            return getInstance();
        }
        return organizationUnit.getOrganizationUnitSettings();
    }

    public String getGuestPresenceHeaderName() {
        return guestPresenceHeaderName;
    }

    public void setGuestPresenceHeaderName(String guestPresenceHeaderName) {
        this.guestPresenceHeaderName = guestPresenceHeaderName;
    }

    public String getGuestPresenceHeaderCity() {
        return guestPresenceHeaderCity;
    }

    public void setGuestPresenceHeaderCity(String guestPresenceHeaderCity) {
        this.guestPresenceHeaderCity = guestPresenceHeaderCity;
    }

    public String getGuestPresenceHeaderAddress() {
        return guestPresenceHeaderAddress;
    }

    public void setGuestPresenceHeaderAddress(String guestPresenceHeaderAddress) {
        this.guestPresenceHeaderAddress = guestPresenceHeaderAddress;
    }

    public Date getSalesDataLockedUntilDate() {
        return salesDataLockedUntilDate;
    }

    public void setSalesDataLockedUntilDate(Date salesDataLockedUntilDate) {
        this.salesDataLockedUntilDate = salesDataLockedUntilDate;
    }

    /**
     * Sales data is open for bookkeeping until certain date.
     *
     * @return date until sales data is open for bookkeeping
     */
    public Date getSalesDataOpenForBookKeepingUntilDate() {
        return salesDataOpenForBookKeepingUntilDate;
    }

    public void setSalesDataOpenForBookKeepingUntilDate(Date salesDataOpenForBookKeepingUntilDate) {
        this.salesDataOpenForBookKeepingUntilDate = salesDataOpenForBookKeepingUntilDate;
    }

    /**
     * Languages that are used in client information entry in this organization unit.
     *
     * @return all languages
     */
    public Set<Language> getLanguages() {
        // There is no setter here either; the returned set is the stored one and is changed in
        // place.
        return languages;
    }

    /**
     * Get default language. This may be <code>null</code>.
     *
     * @return default language
     */
    public Language getDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * Set default language to use within this organization unit. If language set is removed, please remove it from default languages
     * as well.
     *
     * @param defaultLanguage that is in the list of languages
     */
    public void setDefaultLanguage(Language defaultLanguage) {
        // The value is not checked against the language set, so a default that is missing from
        // getLanguages() is accepted.
        this.defaultLanguage = defaultLanguage;
    }

    /**
     * Sort preparation lines by product position.<br>
     */
    public boolean isSortPreparationLinesByPositionInCatalog() {
        return flags.get(SORT_PREPARATION_LINES_BY_POSITION_IN_CATALOG);
    }

    public void setSortPreparationLinesByPositionInCatalog(boolean sortPreparationLinesByPositionInCatalog) {
        flags.set(SORT_PREPARATION_LINES_BY_POSITION_IN_CATALOG, sortPreparationLinesByPositionInCatalog);
    }

    /**
     * Tells whether we prevent submitting of invalid per day working logs from POS machine.<br>
     */
    public boolean isSubmitOfInvalidWorkLogEventsPrevented() {
        return flags.get(SUBMIT_OF_INVALID_WORK_LOG_EVENTS_PREVENTED);
    }

    public void setSubmitOfInvalidWorkLogEventsPrevented(boolean prevent) {
        flags.set(SUBMIT_OF_INVALID_WORK_LOG_EVENTS_PREVENTED, prevent);
    }

    /**
     * Print representation summary on Z report.<br>
     */
    public boolean isPrintRepresentationOnZReport() {
        return flags.get(Z_REPORT_SHOW_REPRESENTATION);
    }

    public void setPrintRepresentationOnZReport(boolean set) {
        flags.set(Z_REPORT_SHOW_REPRESENTATION, set);
    }

    /**
     * Drinkomatic is used in POS, when the vending module is enabled.<br>
     */
    public boolean isDrinkomaticInUse() {
        // The stored bit alone is not enough; the vending module must also be enabled in global
        // settings. The setter writes only the bit, so setting true can still read back false.
        return flags.get(DRINKOMATIC_IN_USE) && GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.VENDING);
    }

    public void setDrinkomaticInUse(boolean set) {
        flags.set(DRINKOMATIC_IN_USE, set);
    }

    /**
     * Drinkomatic option whether to cancel unused credit.<br>
     */
    public boolean isCancelDrinkomaticCredit() {
        return flags.get(CANCEL_DRINKOMATIC_CREDIT);
    }

    public void setCancelDrinkomaticCredit(boolean set) {
        flags.set(CANCEL_DRINKOMATIC_CREDIT, set);
    }

    /**
     * Print report when till returned.<br>
     */
    public boolean isPrintReportWhenTillReturned() {
        return flags.get(PRINT_REPORT_WHEN_TILL_RETURNED);
    }

    public void setPrintReportWhenTillReturned(boolean set) {
        flags.set(PRINT_REPORT_WHEN_TILL_RETURNED, set);
    }

    /**
     * Show balance amount on till return report.<br>
     */
    public boolean isShowBalanceOnTillReturnReport() {
        return flags.get(SHOW_BALANCE_ON_TILL_RETURN_REPORT);
    }

    public void setShowBalanceOnTillReturnReport(boolean set) {
        flags.set(SHOW_BALANCE_ON_TILL_RETURN_REPORT, set);
    }

    /**
     * Show representation amount on till return report.<br>
     */
    public boolean isShowRepresentationOnTillReturnReport() {
        return flags.get(SHOW_REPRESENTATION_ON_TILL_RETURN_REPORT);
    }

    public void setShowRepresentationOnTillReturnReport(boolean set) {
        flags.set(SHOW_REPRESENTATION_ON_TILL_RETURN_REPORT, set);
    }

    /**
     * Show internal consumption amount on till return report.<br>
     */
    public boolean isShowInternalConsumptionOnTillReturnReport() {
        return flags.get(SHOW_INTERNAL_CONSUMPTION_ON_TILL_RETURN_REPORT);
    }

    public void setShowInternalConsumptionOnTillReturnReport(boolean set) {
        flags.set(SHOW_INTERNAL_CONSUMPTION_ON_TILL_RETURN_REPORT, set);
    }

    /**
     * Tills are used on POS forms.<br>
     */
    public boolean isUseTills() {
        return flags.get(USE_TILLS);
    }

    public void setUseTills(boolean set) {
        flags.set(USE_TILLS, set);
    }

    /**
     * Inactive products are visible in POS catalog.<br>
     */
    public boolean isInactiveProductsVisibleInPosCatalog() {
        return flags.get(INACTIVE_PRODUCTS_VISIBLE_IN_POS_CATALOG);
    }

    public void setInactiveProductsVisibleInPosCatalog(boolean set) {
        flags.set(INACTIVE_PRODUCTS_VISIBLE_IN_POS_CATALOG, set);
    }

    /**
     * Print write-off on Z report.<br>
     */
    public boolean isPrintWriteOffOnZReport() {
        return flags.get(Z_REPORT_SHOW_WRITE_OFF);
    }

    public void setPrintWriteOffOnZReport(boolean set) {
        flags.set(Z_REPORT_SHOW_WRITE_OFF, set);
    }

    /**
     * Orderman payment method selection on receipt.<br>
     */
    public boolean isOrdermanPaymentMethodSelectionOnReceipt() {
        return flags.get(ORDERMAN_PAYMENT_METHOD_SELECTION_ON_RECEIPT);
    }

    public void setOrdermanPaymentMethodSelectionOnReceipt(boolean set) {
        flags.set(ORDERMAN_PAYMENT_METHOD_SELECTION_ON_RECEIPT, set);
    }

    /**
     * Use payer party relationship.<br>
     */
    public boolean isUsePayerPartyRelationship() {
        return flags.get(USE_PAYER_PARTY_RELATIONSHIP);
    }

    public void setUsePayerPartyRelationship(boolean set) {
        flags.set(USE_PAYER_PARTY_RELATIONSHIP, set);
    }

    /**
     * Show payment due date on A4 receipts.<br>
     */
    public boolean isShowPaymentDueDateOnA4Receipt() {
        return flags.get(A4_RECEIPT_SHOW_PAYMENT_DUE_DATE);
    }

    public void setShowPaymentDueDateOnA4Receipt(boolean set) {
        flags.set(A4_RECEIPT_SHOW_PAYMENT_DUE_DATE, set);
    }

    public boolean isAlwaysShowCustomerInfoOnPosReceipt() {
        return flags.get(OrganizationUnitSettings.POS_RECEIPT_ALWAYS_SHOW_CUSTOMER_INFO);
    }

    public void setAlwaysShowCustomerInfoOnPosReceipt(boolean set) {
        flags.set(OrganizationUnitSettings.POS_RECEIPT_ALWAYS_SHOW_CUSTOMER_INFO, set);
    }

    public boolean isPrintReceiptDiscountsWithUserData() {
        return flags.get(Z_REPORT_PRINT_RECEIPT_DISCOUNTS_WITH_USER_DATA);
    }

    public void setPrintReceiptDiscountsWithUserData(boolean set) {
        flags.set(Z_REPORT_PRINT_RECEIPT_DISCOUNTS_WITH_USER_DATA, set);
    }

    /**
     * Preparation lines report prints product in bigger size.<br>
     */
    public boolean isPreparationLinesReportBiggerProduct() {
        return flags.get(PREPARATION_LINES_REPORT_BIGGER_PRODUCT);
    }

    public void setPreparationLinesReportBiggerProduct(boolean set) {
        flags.set(PREPARATION_LINES_REPORT_BIGGER_PRODUCT, set);
    }

    /**
     * Preparation lines report prints date in bigger size.<br>
     */
    public boolean isPreparationLinesReportBiggerDate() {
        return flags.get(PREPARATION_LINES_REPORT_BIGGER_DATE);
    }

    public void setPreparationLinesReportBiggerDate(boolean set) {
        flags.set(PREPARATION_LINES_REPORT_BIGGER_DATE, set);
    }

    /**
     * Preparation lines report prints time in bigger size.<br>
     */
    public boolean isPreparationLinesReportBiggerTime() {
        return flags.get(PREPARATION_LINES_REPORT_BIGGER_TIME);
    }

    public void setPreparationLinesReportBiggerTime(boolean set) {
        flags.set(PREPARATION_LINES_REPORT_BIGGER_TIME, set);
    }

    /**
     * Preparation lines report prints table reference in bigger size.<br>
     */
    public boolean isPreparationLinesReportBiggerTable() {
        return flags.get(PREPARATION_LINES_REPORT_BIGGER_TABLE);
    }

    /**
     * Validate working hours.<br>
     */
    public void setValidateWorkingHours(boolean set) {
        flags.set(OrganizationUnitSettings.VALIDATE_WORKING_HOURS, set);
    }

    public boolean isValidateWorkingHours() {
        return flags.get(OrganizationUnitSettings.VALIDATE_WORKING_HOURS);
    }

    /**
     * User working hours tracking support in application is enhanced to support multiple work log entries during work day.<br>
     */
    public void setUseAdvancedWorkLogEntries(boolean useAdvanced) {
        flags.set(USE_ADVANCED_WORK_LOG_ENTRIES, useAdvanced);
    }

    public boolean isUseAdvancedWorkLogEntries() {
        return flags.get(USE_ADVANCED_WORK_LOG_ENTRIES);
    }

    /**
     * Transfer order without confirmation.<br>
     */
    public void setSalesOrderTransferWithoutConfirmation(boolean set) {
        flags.set(SALES_ORDER_TRANSFER_WITHOUT_CONFIRMATION, set);
    }

    public boolean isSalesOrderTransferWithoutConfirmation() {
        return flags.get(SALES_ORDER_TRANSFER_WITHOUT_CONFIRMATION);
    }

    /**
     * Preparation lines report prints table reference in bigger size.<br>
     */
    public void setPreparationLinesReportBiggerTable(boolean set) {
        flags.set(PREPARATION_LINES_REPORT_BIGGER_TABLE, set);
    }

    /**
     * Preparation lines report merges same lines into one line report.<br>
     */
    public boolean isPreparationLinesReportMergeSameLines() {
        return flags.get(PREPARATION_LINES_REPORT_MERGE_SAME_LINES);
    }

    public void setPreparationLinesReportMergeSameLines(boolean set) {
        flags.set(PREPARATION_LINES_REPORT_MERGE_SAME_LINES, set);
    }

    /**
     * Days begin and end at certain time. Not necessarily at 0:00:00.000.
     *
     * @return time to begin the day (or to finish the day).
     */
    public TimeOfDay getDayBoundary() {
        return dayBoundary;
    }

    public void setDayBoundary(TimeOfDay dayBoundary) {
        // The day boundary column must always hold a value, so null is refused with a translated
        // BusinessException.
        if (dayBoundary == null) {
            throw new BusinessException(
                    I18n.i18n("OrganizationUnitSettings.DayBoundaryException", "Day boundary field is mandatory and should not be empty."));
        }
        this.dayBoundary = dayBoundary;
    }

    public CatalogProduct getDefaultCatalogProduct() {
        return defaultCatalogProduct;
    }

    public void setDefaultCatalogProduct(CatalogProduct defaultCatalogProduct) {
        this.defaultCatalogProduct = defaultCatalogProduct;
    }

    /**
     * Get ID of default catalog product.
     *
     * @return default catalog product ID
     * @throws UserException if there is no default product set
     */
    public Long getDefaultCatalogProductId() {
        CatalogProduct product = getDefaultCatalogProduct();
        if (product == null) {
            // Throws instead of returning null. Callers that only need to know whether a product
            // is set should use isRegistrationModuleEnabled.
            throw new UserException("V nastavitvah za to organizacijsko enoto ni nastavljen privzeti prodajni artikel.");
        }
        return product.getId();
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
     * Get reservation start hour for the day.
     *
     * @return hour, when reservation may start for the day
     */
    public int getReservationStartHour() {
        // A missing start time means hour 0. Minutes are dropped, so 07:45 gives 7.
        return reservationStartTime == null ? 0 : reservationStartTime.getHourOfDay();
    }

    /**
     * Get reservation stop hour for the day.
     *
     * @return hour, when reservation may stop for the day; 24 if no stop time is set or it is midnight
     */
    public int getReservationStopHour() {
        // A missing stop time and a stop in hour 0 both mean end of day, 24. Minutes are dropped:
        // 22:30 gives 22, and 00:15 gives 24.
        return reservationStopTime == null || reservationStopTime.getHourOfDay() == 0 ? 24 : reservationStopTime.getHourOfDay();
    }

    /**
     * This is a singleton method for organization unit settings.
     *
     * @return instance of organization unit settings
     */
    public static OrganizationUnitSettings getInstance() {
        // Every lookup of the current unit's settings goes through this one object held by
        // Globals.
        return Globals.getInstance().getOrganizationUnitSettings2();
    }

    public OrganizationUnitGroup getOrganizationUnitGroup() {
        // The POS catalog itself serves as the organization unit group.
        return getCatalog();
    }

    /**
     * Registration module is enabled when a default catalog product is set.
     *
     * @return <code>true</code> if registration module is enabled
     */
    public boolean isRegistrationModuleEnabled() {
        // Depends only on defaultCatalogProduct, not on any flag or module setting.
        return getDefaultCatalogProduct() != null;
    }

    public HorizontalAlignment getA4LogoHorizontalAlignment() {
        return a4LogoHorizontalAlignment;
    }

    public void setA4LogoHorizontalAlignment(HorizontalAlignment a4LogoHorizontalAlignment) {
        this.a4LogoHorizontalAlignment = a4LogoHorizontalAlignment;
    }


    /**
     * Default payment due days.
     */
    public int getDefaultPaymentDueDays() {
        return defaultPaymentDueDays;
    }

    public void setDefaultPaymentDueDays(int defaultPaymentDueDays) {
        this.defaultPaymentDueDays = defaultPaymentDueDays;
    }

    /**
     * Document can be printed only as a single copy.<br>
     */
    public boolean isMayPrintOnlySingleCopyOfDocument() {
        return flags.get(PRINT_ONLY_SINGLE_DOCUMENT_COPY);
    }

    public void setMayPrintOnlySingleCopyOfDocument(boolean b) {
        flags.set(PRINT_ONLY_SINGLE_DOCUMENT_COPY, b);
    }

    /**
     * R2 is not used.
     *
     * @return always <code>false</code>
     */
    public boolean isUseR2InsteadR1() {
        // Always false, and setUseR2InsteadR1 discards its argument, so this option cannot be
        // turned on.
        return false;
    }

    /**
     * The value is ignored.
     *
     * @param value flag is ignored
     */
    public void setUseR2InsteadR1(boolean value) {
    }

    public boolean isPrintAnyUsersDataOnZReport() {
        // True when either the staff-data flag or the flag for discounts with user data is set.
        return isPrintUsersDataOnZReport() || isPrintReceiptDiscountsWithUserData();
    }

    public String getFiscalOrganizationDataChecksum() {
        return fiscalOrganizationDataChecksum;
    }

    public void setFiscalOrganizationDataChecksum(String fiscalOrganizationDataChecksum) {
        this.fiscalOrganizationDataChecksum = fiscalOrganizationDataChecksum;
    }

    /**
     * We are registered to FURS only if party is located in Slovenia.
     *
     * @return <code>true</code> if it is registered to FURS; <code>false</code> otherwise
     */
    public boolean isRegisteredToFurs() {
        // Both conditions are needed: the default party must be located in Slovenia, and a
        // non-empty checksum must be stored.
        return Party.isDefaultPartyInSlovenia() && isRegisteredToFinancialAdministration();
    }

    public boolean isRegisteredToFinancialAdministration() {
        // Any non-empty checksum counts as registered; its content is not checked.
        return fiscalOrganizationDataChecksum != null && !fiscalOrganizationDataChecksum.isEmpty();
    }

    public boolean isSalesIntervalCheckingException() {
        // Depends only on the default party, not on any field of these settings.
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

    /**
     * On Z report hide cash payment.<br>
     */
    public boolean isHideCashPaymentOnZReport() {
        return flags.get(HIDE_CASH_PAYMENTS_ON_Z_REPORT);
    }

    public void setHideCashPaymentOnZReport(boolean hideCashPaymentOnZReport) {
        flags.set(HIDE_CASH_PAYMENTS_ON_Z_REPORT, hideCashPaymentOnZReport);
    }

    public void setShowInternalDocumentNumberOnA4Receipt(boolean show) {
        flags.set(SHOW_INTERNAL_DOCUMENT_NUMBER_ON_A4_RECEIPT, show);
    }

    public boolean isShowInternalDocumentNumberOnA4Receipt() {
        return flags.get(SHOW_INTERNAL_DOCUMENT_NUMBER_ON_A4_RECEIPT);
    }

    public boolean isMobileType() {
        // Any non-empty business unit type counts as mobile; the value itself is not checked.
        return fiscalizationBusinessUnitType != null && !fiscalizationBusinessUnitType.isEmpty();
    }

    public Workstation getWorkstationForBackgroundTaxReferenceAcquirer() {
        return workstationForBackgroundTaxReferenceAcquirer;
    }

    /**
     * Save preferred workstation to execute background tax reference acquisition process.
     *
     * @param workstation selected workstation, or <code>null</code> allowed if no workstations found
     */
    public void saveWorkstationIdForBackgroundTaxReferenceAcquirer(Workstation workstation) {
        // Works in its own session and transaction, and reloads the global singleton into that
        // session. The change therefore lands on the current unit's settings whatever instance
        // this is called on, and this instance's own field is not updated. Because save(session)
        // is used, the per-unit additional properties are written in the same transaction.
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();

            // The settings are loaded into the new session so that the save acts on an object that
            // session owns.
            OrganizationUnitSettings settings = HibernateUtils.loadInSession(session, getInstance());
            settings.setWorkstationForBackgroundTaxReferenceAcquirer(workstation);
            settings.save(session);

            tx.commit();
        } finally {
            session.close();
        }
    }

    public void setWorkstationForBackgroundTaxReferenceAcquirer(Workstation workstation) {
        this.workstationForBackgroundTaxReferenceAcquirer = workstation;
    }

    public String getMonetaUsername() {
        return monetaUsername;
    }

    /**
     * This username and password are columns of this entity, unlike the other service credentials,
     * which live in the global additional properties keyed by the id.
     */
    public void setMonetaUsername(String monetaUsername) {
        this.monetaUsername = monetaUsername;
    }

    public String getMonetaPassword() {
        return monetaPassword;
    }

    public void setMonetaPassword(String monetaPassword) {
        this.monetaPassword = monetaPassword;
    }

    public void setMealRegistrationDisabledDays(int daysFromCurrentDay) {
        // Stored as a long in the zzLong1 slot. Negative values are accepted as given.
        zzLong1 = (long) daysFromCurrentDay;
    }

    public int getMealRegistrationDisabledDays() {
        // An unset slot reads as 0.
        return zzLong1 == null ? 0 : zzLong1.intValue();
    }

    public void setMealRegistrationsAutoOrderCreation(boolean autoCreateSalesOrder) {
        flags.set(MEAL_REGISTRATIONS_AUTO_ORDER_CREATION, autoCreateSalesOrder);
    }

    public boolean isMealRegistrationsAutoOrderCreation() {
        return flags.get(MEAL_REGISTRATIONS_AUTO_ORDER_CREATION);
    }

    public void setMealRegistrationsSeparatePrints(boolean separatePrint) {
        flags.set(MEAL_REGISTRATIONS_SEPARATE_PRINTS, separatePrint);
    }

    public boolean isMealRegistrationsSeparatePrints() {
        return flags.get(MEAL_REGISTRATIONS_SEPARATE_PRINTS);
    }

    public void setMealRegistrationsExposeButtonOnPosform(boolean exposeButton) {
        flags.set(MEAL_REGISTRATIONS_EXPOSE_BUTTON_ON_POSFORM, exposeButton);
    }

    public boolean isMealRegistrationsExposeButtonOnPosform() {
        return flags.get(MEAL_REGISTRATIONS_EXPOSE_BUTTON_ON_POSFORM);
    }

    public boolean isShowRegistrationsOnMealDispatchingForm() {
        return flags.get(MEAL_DISPATCHING_SHOW_REGISTRATIONS_FORM);
    }

    public void setPriceOnProductButtonSize(PriceOnButtonSize size) {
        // Stored as its long value in the zzLong2 slot. A null size throws NullPointerException
        // here.
        zzLong2 = size.getLongValue();
    }

    public PriceOnButtonSize getPriceOnProductButtonSize() {
        return PriceOnButtonSize.fromLongValue(zzLong2);
    }

    public void setShowRegistrationsOnMealDispatchingForm(boolean showRegistrations) {
        flags.set(MEAL_DISPATCHING_SHOW_REGISTRATIONS_FORM, showRegistrations);
    }

    /**
     * Set Nabis client ID.
     *
     * @param clientId client id
     */
    public void setNabisClientId(String clientId) {
        // Kept in the zzString1 slot.
        zzString1 = clientId;
    }

    public String getNabisClientId() {
        return zzString1;
    }

    /**
     * Is restaurant business type?<br>
     */
    public boolean isRestaurant() {
        // The business type cannot become null through its setter and its column is mandatory, so
        // equals() is always called on a value.
        return getOrganizationUnitBusinessType().equals(OrganizationUnitBusinessType.RESTAURANT);
    }

    /**
     * Is store business type?<br>
     */
    public boolean isStore() {
        return getOrganizationUnitBusinessType().equals(OrganizationUnitBusinessType.STORE);
    }

    public boolean isMonetaInUse() {
        return flags.get(MONETA_IN_USE);
    }

    public void setMonetaInUse(boolean use) {
        flags.set(MONETA_IN_USE, use);
    }

    public boolean isMbillsInUse() {
        return flags.get(MBILLS_IN_USE);
    }

    public void setMbillsInUse(boolean use) {
        flags.set(MBILLS_IN_USE, use);
    }

    public boolean isMbillsQuickPaymentsInUse() {
        return flags.get(OrganizationUnitSettings.MBILLS_QUICK_PAYMENTS_IN_USE);
    }

    public void setMbillsQuickPaymentsInUse(boolean use) {
        flags.set(MBILLS_QUICK_PAYMENTS_IN_USE, use);
    }

    /**
     * Mbills API key and secret key are stored together as API_KEY.SECRET_KEY value.
     */
    public String getMbillsApiKey() {
        // An unset or empty combined value gives "" here rather than null. Only a non-empty value
        // with no dot reaches the null result of getMbillsKey.
        if (zzString2 == null || zzString2.isEmpty()) {
            return "";
        } else {
            // Group 1 is the part before the last dot.
            return getMbillsKey(1);
        }
    }

    public void setMbillsApiKey(String key) {
        // The current secret is read before the write, so it survives. With nothing stored yet the
        // secret reads as "", so setting "K" stores "K." and the secret then reads back as "".
        zzString2 = key + "." + getMbillsSecretKey();
    }

    public String getMbillsSecretKey() {
        if (zzString2 == null || zzString2.isEmpty()) {
            return "";
        } else {
            // Group 3 is the part after the last dot.
            return getMbillsKey(3);
        }
    }

    public void setMbillsSecretKey(String key) {
        // This mirrors setMbillsApiKey: the current API key is read first and kept. Starting from
        // nothing, setting the secret "S" stores ".S", whose API part reads back as "".
        zzString2 = getMbillsApiKey() + "." + key;
    }

    @Nullable
    private String getMbillsKey(int group) {
        // The pattern is greedy, so group 1 takes everything up to the last dot and group 3 takes
        // everything after it. For a stored "ab.cd.ef" the API key is "ab.cd" and the secret key
        // is "ef". An API key may therefore contain dots, but a secret key must not, or part of it
        // reads back as API key. A value with no dot at all makes find() fail, and this returns
        // null.
        Pattern pattern = Pattern.compile("(.*)(\\.)(.*)");
        Matcher matcher = pattern.matcher(zzString2);
        if (matcher.find()) {
            return matcher.group(group);
        }
        return null;
    }

    public boolean isPaywiserInUse() {
        return flags.get(PAYWISER_IN_USE);
    }

    public void setPaywiserInUse(boolean use) {
        flags.set(PAYWISER_IN_USE, use);
    }

    public boolean isRequestConfirmationToHandleTooOldSalesInterval() {
        // The stored bit has the opposite meaning of this property: a set bit means "handle
        // silently". A cleared bit, which is the state of a new instance, therefore means
        // confirmation is requested.
        return !flags.get(HANDLE_SALES_INTERVAL_TOO_OLD_SILENTLY);
    }

    public void setRequestConfirmationToHandleTooOldSalesInterval(boolean request) {
        // Inverted on write to keep the rule above.
        flags.set(HANDLE_SALES_INTERVAL_TOO_OLD_SILENTLY, !request);
    }

    /**
     * Read lazily from the global additional properties on first use and cached in a transient
     * field. A missing key becomes "", so the lookup is not repeated. Later changes to the global
     * settings are not seen by this instance. Setting null makes the next call read the stored
     * value again, discarding an unsaved one; "" is the way to clear the value.
     */
    public String getPaywiserApiKey() {
        if (paywiserApiKey == null) {
            GlobalSettings globalSettings = GlobalSettings.getInstance();
            AdditionalProperties additionalProperties = globalSettings.getAdditionalProperties();
            paywiserApiKey = StringUtils.emptyIfNull(additionalProperties.getProperty(getPaywiserApiKeyAdditionalPropertyKey()));
        }
        return paywiserApiKey;
    }

    public void setPaywiserApiKey(String apiKey) {
        paywiserApiKey = apiKey;
    }


    public CertData getMonetaCert() {
        // Same lazy pattern: the value is built from the stored property on first use, cached, and
        // not persisted with the entity itself. After setMonetaCert(null) the next call rebuilds
        // it from the stored property instead of leaving it empty.
        if (monetaCert == null) {
            GlobalSettings globalSettings = GlobalSettings.getInstance();
            AdditionalProperties additionalProperties = globalSettings.getAdditionalProperties();
            monetaCert = new CertData(additionalProperties.getProperty(getMonetaCertAdditionalPropertyKey()));
        }
        return monetaCert;
    }

    public void setMonetaCert(CertData certData) {
        monetaCert = certData;
    }

    private String getMonetaCertAdditionalPropertyKey() {
        // Per-unit keys end in the entity id, so id 42 gives "MONETA_CERT_ORG_UNIT_SETTINGS_42".
        // This lets the values of every organization unit sit side by side in one global property
        // set. Before an id exists, the suffix is "null".
        return "MONETA_CERT_ORG_UNIT_SETTINGS_"+getId();
    }

    private String getPaywiserApiKeyAdditionalPropertyKey() {
        // Same id-suffix rule as the certificate key.
        return "PAYWISER_API_KEY_ORG_UNIT_SETTINGS_"+getId();
    }


    public boolean isDispatchDocumentsAmountLimits() {
        return flags.get(DISPATCH_DOCUMENTS_AMOUNT_LIMITS);
    }

    public void setDispatchDocumentsAmountLimits(boolean enable) {
        flags.set(DISPATCH_DOCUMENTS_AMOUNT_LIMITS, enable);
    }

    @Override
    public void save() {
        // super.save() comes first so that a new entity already has its generated id when the
        // id-based property keys are built; otherwise the keys would end in "null". Values this
        // instance never touched are read back from global settings by their getters and written
        // out unchanged.
        super.save();
        saveMyAdditionalProperties();
    }

    @Override
    public void save(Session session) {
        // Here the properties join the caller's session, so they commit or fail together with the
        // entity. Unlike save(), no global refresh follows; the caller's commit decides when the
        // values become visible.
        super.save(session);
        saveMyAdditionalProperties(session);
    }

    /**
     * Save properties we store in global settings.
     */
    private void saveMyAdditionalProperties() {
        // The property update runs in its own session and transaction, separate from the one in
        // which the entity itself was saved.
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            saveMyAdditionalProperties(session);
            tx.commit();
        } finally {
            session.close();
        }
        // Global settings are refreshed only after the commit and the session close, so other
        // readers pick up the committed values.
        Globals.getInstance().refreshGlobalSettings();
    }

    private void saveMyAdditionalProperties(Session session) {
        // Global settings are loaded in the given session so that saving them is part of that
        // session's work. The lazy getters called below still read from the cached global
        // instance.
        GlobalSettings globalSettings = GlobalSettings.getInstance(session);
        AdditionalProperties additionalProperties = globalSettings.getAdditionalProperties();
        additionalProperties.setProperty(getMonetaCertAdditionalPropertyKey(), getMonetaCert() == null ? "" : getMonetaCert().toCompactString());
        // Every per-unit key is written on each save, whether or not the related service flag is
        // set. Unset string values go out as the empty strings the getters return.
        additionalProperties.setProperty(getPaywiserApiKeyAdditionalPropertyKey(), getPaywiserApiKey());
        saveMyWorldAdditionalProperties(additionalProperties);
        saveGoCryptoAdditionalProperties(additionalProperties);
        saveOpalERPServiceAdditionalProperties(additionalProperties);
        saveBentralApiAdditionalProperties(additionalProperties);
        // This only saves into the caller's session; nothing here commits.
        globalSettings.save(session);
    }

    public void setIntegratedWithBankart(boolean integrated) {
        flags.set(BANKART_INTEGRATED, integrated);
    }

    public boolean isIntegratedWithBankart() {
        return flags.get(BANKART_INTEGRATED);
    }

    public CustomerSellsOption getCustomerSellsOption() {
        // Two bits encode three options. Both set gives BOTH, only the product bit gives PRODUCT,
        // and anything else gives SERVICE, including neither bit set, as on a new instance.
        if (flags.get(SELLS_SERVICE) && flags.get(SELLS_PRODUCT)) {
            return CustomerSellsOption.BOTH;
        } else if (flags.get(SELLS_PRODUCT)) {
            return CustomerSellsOption.PRODUCT;
        } else {
            return CustomerSellsOption.SERVICE;
        }
    }

    public void setCustomerSellsOption(CustomerSellsOption option) {
        // Both bits are always rewritten, so switching from BOTH to PRODUCT clears the service
        // bit. A null option throws NullPointerException.
        flags.set(SELLS_SERVICE, option.equals(CustomerSellsOption.SERVICE) || option.equals(CustomerSellsOption.BOTH));
        flags.set(SELLS_PRODUCT, option.equals(CustomerSellsOption.PRODUCT) || option.equals(CustomerSellsOption.BOTH));
    }

    private void saveMyWorldAdditionalProperties(AdditionalProperties additionalProperties) {
        // Getters are called rather than fields read, so values never loaded in this instance are
        // first fetched from global settings and then written back as they were, instead of as
        // null.
        additionalProperties.setProperty(getMyWorldDealerNumberAdditionalPropertyKey(), getMyWorldDealerNumber());
        additionalProperties.setProperty(getMyWorldDealerUsernameAdditionalPropertyKey(), getMyWorldDealerUsername());
        additionalProperties.setProperty(getMyWorldDealerTokenAdditionalPropertyKey(), getMyWorldDealerToken());
        additionalProperties.setProperty(getMyWorldSecretAdditionalPropertyKey(), getMyWorldSecret());
    }

    public boolean isMyWorldInUse() {
        return flags.get(MYWORLD_IN_USE);
    }

    public void setMyWorldInUse(boolean use) {
        flags.set(MYWORLD_IN_USE, use);
    }

    public String getMyWorldDealerNumber() {
        // All lazy credential getters below follow one rule: a null field means "not read yet", so
        // the first call loads the value from global settings and caches it. Passing null to a
        // setter therefore makes the next get reload the stored value rather than clear it.
        if (myworldDealerNumber == null) {
            myworldDealerNumber = getAdditionalProperty(getMyWorldDealerNumberAdditionalPropertyKey());
        }
        return myworldDealerNumber;
    }

    public void setMyWorldDealerNumber(String dealerNumber) {
        myworldDealerNumber = dealerNumber;
    }

    public String getMyWorldDealerUsername() {
        if (myworldDealerUsername == null) {
            myworldDealerUsername = getAdditionalProperty(getMyWorldDealerUsernameAdditionalPropertyKey());
        }
        return myworldDealerUsername;
    }

    public void setMyWorldDealerUsername(String dealerUsername) {
        myworldDealerUsername = dealerUsername;
    }

    public String getMyWorldDealerToken() {
        if (myworldDealerToken == null) {
            myworldDealerToken = getAdditionalProperty(getMyWorldDealerTokenAdditionalPropertyKey());
        }
        return myworldDealerToken;
    }

    public void setMyWorldDealerToken(String dealerToken) {
        myworldDealerToken = dealerToken;
    }

    public String getMyWorldSecret() {
        if (myworldSecret == null) {
            myworldSecret = getAdditionalProperty(getMyWorldSecretAdditionalPropertyKey());
        }
        return myworldSecret;
    }

    public void setMyWorldSecret(String secret) {
        myworldSecret = secret;
    }

    private String getMyWorldDealerNumberAdditionalPropertyKey() {
        return "MYWORLD_DEALER_NUMBER_ORG_UNIT_SETTINGS_"+getId();
    }

    private String getMyWorldDealerUsernameAdditionalPropertyKey() {
        return "MYWORLD_DEALER_USERNAME_ORG_UNIT_SETTINGS_"+getId();
    }

    private String getMyWorldDealerTokenAdditionalPropertyKey() {
        return "MYWORLD_DEALER_TOKEN_ORG_UNIT_SETTINGS_"+getId();
    }

    private String getMyWorldSecretAdditionalPropertyKey() {
        return "MYWORLD_SECRET_ORG_UNIT_SETTINGS_"+getId();
    }

    private void saveGoCryptoAdditionalProperties(AdditionalProperties additionalProperties) {
        additionalProperties.setProperty(getGoCryptoUsernameAdditionalPropertyKey(), getGoCryptoUsername());
        additionalProperties.setProperty(getGoCryptoPasswordAdditionalPropertyKey(), getGoCryptoPassword());
    }

    public String getGoCryptoUsername() {
        if (goCryptoUsername == null) {
            goCryptoUsername = getAdditionalProperty(getGoCryptoUsernameAdditionalPropertyKey());
        }
        return goCryptoUsername;
    }

    public String getGoCryptoPassword() {
        if (goCryptoPassword == null) {
            goCryptoPassword= getAdditionalProperty(getGoCryptoPasswordAdditionalPropertyKey());
        }
        return goCryptoPassword;
    }

    public void setGoCryptoUsername(String username) {
        // Usernames and passwords pass through StringUtils.extractAsciiCharacters before they are
        // kept, so the stored value can differ from the one entered. The hostname and API-key
        // setters further down store their argument as given.
        goCryptoUsername = StringUtils.extractAsciiCharacters(username);
    }
    public void setGoCryptoPassword(String password) {
        goCryptoPassword = StringUtils.extractAsciiCharacters(password);
    }

    public boolean isGoCryptoInUse() {
        return flags.get(GO_CRYPTO_IN_USE);
    }

    public void setGoCryptoInUse(boolean use) {
        flags.set(GO_CRYPTO_IN_USE, use);
    }

    private String getGoCryptoUsernameAdditionalPropertyKey() {
        return "GO_CRYPTO_USERNAME_ORG_UNIT_SETTINGS_"+getId();
    }

    private String getGoCryptoPasswordAdditionalPropertyKey() {
        return "GO_CRYPTO_PASSWORD_ORG_UNIT_SETTINGS_"+getId();
    }

    public boolean isOpalERPServiceInUse() {
        return flags.get(OrganizationUnitSettings.OPALERP_SERVICE_IN_USE);
    }

    public void setOpalERPServiceInUse(boolean use) {
        flags.set(OrganizationUnitSettings.OPALERP_SERVICE_IN_USE, use);
    }

    private void saveOpalERPServiceAdditionalProperties(AdditionalProperties additionalProperties) {
        additionalProperties.setProperty(getOpalERPServiceHostnameAdditionalPropertyKey(), getOpalERPServiceHostname());
        additionalProperties.setProperty(getOpalERPServiceUsernameAdditionalPropertyKey(), getOpalERPServiceUsername());
        additionalProperties.setProperty(getOpalERPServicePasswordAdditionalPropertyKey(), getOpalERPServicePassword());
    }

    public String getOpalERPServiceHostname() {
        if (opalERPServiceHostname == null) {
            opalERPServiceHostname = getAdditionalProperty(getOpalERPServiceHostnameAdditionalPropertyKey());
        }
        return opalERPServiceHostname;
    }

    public String getOpalERPServiceUsername() {
        if (opalERPServiceUsername == null) {
            opalERPServiceUsername = getAdditionalProperty(getOpalERPServiceUsernameAdditionalPropertyKey());
        }
        return opalERPServiceUsername;
    }

    public String getOpalERPServicePassword() {
        if (opalERPServicePassword == null) {
            opalERPServicePassword = getAdditionalProperty(getOpalERPServicePasswordAdditionalPropertyKey());
        }
        return opalERPServicePassword;
    }

    public void setOpalERPServiceHostname(String hostname) {
        opalERPServiceHostname = hostname;
    }
    public void setOpalERPServiceUsername(String username) {
        // Same ASCII filtering as the other credential setters, while the hostname setter just
        // above stores its value unchanged.
        opalERPServiceUsername = StringUtils.extractAsciiCharacters(username);
    }
    public void setOpalERPServicePassword(String password) {
        opalERPServicePassword = StringUtils.extractAsciiCharacters(password);
    }

    private String getOpalERPServiceHostnameAdditionalPropertyKey() {
        return "OPALERP_SERVICE_HOSTNAME_ORG_UNIT_SETTINGS_"+getId();
    }

    private String getOpalERPServiceUsernameAdditionalPropertyKey() {
        return "OPALERP_SERVICE_USERNAME_ORG_UNIT_SETTINGS_"+getId();
    }

    private String getOpalERPServicePasswordAdditionalPropertyKey() {
        return "OPALERP_SERVICE_PASSWORD_ORG_UNIT_SETTINGS_"+getId();
    }

    public boolean isBentralServiceInUse() {
        return flags.get(OrganizationUnitSettings.BENTRAL_SERVICE_IN_USE);
    }

    public void setBentralServiceInUse(boolean use) {
        flags.set(OrganizationUnitSettings.BENTRAL_SERVICE_IN_USE, use);
    }

    private void saveBentralApiAdditionalProperties(AdditionalProperties additionalProperties) {
        additionalProperties.setProperty(getBentralApiHostnameAdditionalPropertyKey(), getBentralApiHostname());
        additionalProperties.setProperty(getBentralApiKeyAdditionalPropertyKey(), getBentralApiKey());
    }

    public String getBentralApiHostname() {
        if (bentralApiHostname == null) {
            bentralApiHostname = getAdditionalProperty(getBentralApiHostnameAdditionalPropertyKey());
        }
        return bentralApiHostname;
    }

    public String getBentralApiKey() {
        if (bentralApiKey == null) {
            bentralApiKey = getAdditionalProperty(getBentralApiKeyAdditionalPropertyKey());
        }
        return bentralApiKey;
    }

    public void setBentralApiHostname(String hostname) {
        bentralApiHostname = hostname;
    }
    public void setBentralApiKey(String key) {
        bentralApiKey = key;
    }

    private String getBentralApiHostnameAdditionalPropertyKey() {
        return "BENTRAL_API_HOSTNAME_ORG_UNIT_SETTINGS_"+getId();
    }

    private String getBentralApiKeyAdditionalPropertyKey() {
        return "BENTRAL_API_KEY_ORG_UNIT_SETTINGS_"+getId();
    }

    /**
     * Print coupon for toilet usage.<br>
     */
    public boolean isPrintCouponForToillete() {
        return flags.get(PRINT_COUPON_FOR_TOILLETE);
    }

    public void setPrintCouponForToillete(boolean print) {
        flags.set(PRINT_COUPON_FOR_TOILLETE, print);
    }

    /**
     * Always returns a string, never null, so the lazy getters cache the result after the first
     * call even when nothing is stored.
     */
    private String getAdditionalProperty(String additionalPropertyKey) {
        GlobalSettings globalSettings = GlobalSettings.getInstance();
        AdditionalProperties additionalProperties = globalSettings.getAdditionalProperties();
        return StringUtils.emptyIfNull(additionalProperties.getProperty(additionalPropertyKey));
    }

    /**
     * Code on organization is enabled only when the OpalERP service is not in use.<br>
     */
    public boolean isCodeOnOrganizationOptionEnabled() {
        // Derived only from the service flag; there is no separately stored setting.
        return !isOpalERPServiceInUse();
    }

}
