package si.quasara.blagajna.common.workstation.data;

import java.text.Collator;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.MapKeyManyToMany;
import org.hibernate.annotations.Table;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.dao.OrganizationUnitSettingsDAO;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.order.data.OrderVariant;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.printer.data.OrderPreparationPrinter;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.blagajna.sale.dao.ServiceAreaDAO;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.data.EmailClient;
import si.quasara.common.data.SoftDeletableCatalogEntity;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.util.StringUtils;

/**
 * The table gets an index on code and, through extra SQL, a partial unique index on
 * mobile_device_id that covers only rows with deleted = false, so a soft-deleted workstation does
 * not block its device id. checkMobileDeviceId repeats that rule in Java before save, so a
 * duplicate surfaces as a BusinessException naming the field. selectBeforeUpdate makes Hibernate
 * read the row before updating a detached instance and skip the update when nothing changed.
 */
@Entity
@Table(appliesTo = "workstations", indexes = {
        @Index(name = "workstations_code_index", columnNames = "code")
})
@org.hibernate.annotations.Entity(selectBeforeUpdate = true)
@AdditionalSql(value = "CREATE UNIQUE INDEX workstations_mobile_device_id_unique_idx ON workstations (mobile_device_id) WHERE deleted = false;")
public class Workstation extends SoftDeletableCatalogEntity implements Comparable<Workstation>{

	// Because @Id sits on a field, Hibernate uses field access for this entity: column names come
	// from the field names, and loading a row fills fields directly without calling the setters,
	// so setter validation runs only when code calls a setter. The generator registered as
	// mggenerator supplies the value; the column is declared int4 while the Java type is Long.
	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;

	// Bit positions inside flags. They are persisted as positions in the stored boolean array, so
	// changing or reusing a number would make existing rows report a different option. Numbers
	// missing from this list, such as 0, 1 or 4, are not read or written by any method in this
	// class.
	public static final int ONSCREEN_KEYBOARD_ENABLED = 2;
	public static final int FONT_SIZE_ADJUSTED_TO_SCREEN_SIZE = 3;
	public static final int SEARCH_ENABLED = 6;
	public static final int CATALOG_ENABLED = 7;
	public static final int USE_COMMENT_ON_ORDERLINE_IN_SALES = 9;
	public static final int USE_DESCRIPTION_ON_ORDERLINE_IN_SALES = 10;
	public static final int SHOW_ICONS_IN_POS = 12;
	public static final int SHOW_PRODUCT_PRICE_IN_CATALOG = 13;
	public static final int SHOW_CATALOG_IN_SMALL_FONTS = 14;
	public static final int AUTO_OPEN_CASH_DRAWER = 15;
	public static final int SAVING_ORDERS_ENABLED = 16;
    public static final int SHOW_LOCK_BUTTON = 19;
	public static final int NO_NETWORK_CONNECTION_ICON_DISPLAYED = 21;
	public static final int USE_PRODUCT_TYPE_LIBRARY = 22;
	public static final int GENERATE_PRODUCT_TYPE_LIBRARY = 23;
	public static final int POS_MODE_ENABLED = 24;
	public static final int VENDING_MACHINE_IN_USE = 25;
	public static final int DRINKOMATIC_CREDIT_FOR_WAITER = 26;
	public static final int FULL_SCREEN_MODE = 27;
	public static final int PRINT_NUMBERS_ON_PREPARATIONS = 28;
	public static final int ORDERMAN_PRINTER_ATTACHED = 29;
	public static final int LOGO_PRINTED_ON_ORDERMAN = 30;
	public static final int SHOW_REMOVE_FROM_SALES_BUTTON = 31;
	public static final int SHOW_UNPAID_INVOICES_BUTTON = 32;
	public static final int ADJUST_FONTS_FOR_WIDE_SCREEN = 33;
	public static final int SHOW_CUSTOMER_DETAILS_IN_ORDERS_TABLE = 34;
	public static final int SWAP_TRANSFER_ORDER_AND_DISPATCH_DOCUMENT = 35; // print transfer order instead of dispatch document
	public static final int SHOW_INVENTORY_ON_SEARCH = 36; // When searching the search results by default should show inventories
	public static final int OPEN_NEW_ORDER_AFTER_USER_LOGIN = 37;
	public static final int VENDING_MACHINE_IS_DAEMON = 38;
	public static final int POOL_CONTROLLER_ENABLED = 39;
	public static final int POOL_CONTROLLER_CONTROL_LIGHTS = 40;
	public static final int BACKGROUND_MIRRORING_SERVICE_ENABLED = 41;
	public static final int EXCLUDE_FROM_WOLT_CONSUMERS = 42;
	public static final int SHOW_PREPAID_CARD_INSTEAD_OF_CREDIT_CARD = 43;
	public static final int EXCLUDE_FROM_SLORDER_CONSUMERS = 44;
	public static final int SEND_PRODUCTS_WITH_NO_SALE_TO_MANAGER_REPORT = 45;

	// Stored through a custom user type into a non-null boolean array column. A new instance
	// starts with every bit clear, and BitSet.get returns false for any index never set, so each
	// flag the constructor does not turn on starts out false.
	@Type(type = "si.quasara.common.BitSetUserType")
	@Column(nullable = false, columnDefinition = "boolean[]")
	private BitSet flags = new BitSet();

	// Used both as the column length and as the limit in setIp, so the Java check rejects any ip
	// the column could not hold.
	public static final int MAX_IP_LENGTH = 50;

	// The column is non-null; the public constructor stores an empty string so a new workstation
	// satisfies it before any address is known.
	@Column(length = MAX_IP_LENGTH, nullable = false)
	private String ip;

	// Defaults to PC, but may be set to null; isUseCashRegister, canRunAsAdvantik,
	// isReceiptIssuePossible and isDprEnabled each test for null before using it.
	@Enumerated(EnumType.STRING)
	private WorkstationType workstationType = WorkstationType.PC;

	// Non-optional in the mapping, and setIButtonRemovalAction throws on null, so through the
	// setter this field never becomes null.
	@Basic(optional = false)
    @Enumerated(EnumType.STRING)
    @Column(name = "ibutton_removal_action")
    private IButtonRemovalAction iButtonRemovalAction = IButtonRemovalAction.NOTHING;

	@Basic
	private String a4Printer;

	@Basic
	private String posPrinter;

    @Basic
    private String fiscalCertificateFile;

    @Basic
    private String fiscalCertificatePassword;

    @Basic
    private String labelPrinter;

    @Basic
    private String ticketPrinter;

    // Optional and lazily loaded; it stays null unless setOrderVariant is called.
    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    private OrderVariant orderVariant;

	@Basic
	private String cashDrawerPrinter;

	// Lazily loaded; setOrganizationUnit rejects null. It is the scope for number prefix
	// uniqueness, the unit a default inventory must belong to (or be the parent of), and the
	// source of getCatalog.
	@ManyToOne(fetch = FetchType.LAZY)
	private Party organizationUnit;

	@ManyToOne(fetch = FetchType.LAZY)
	private Party costCenter;

    // Starts as NOT_CONNECTED; the setter accepts any value, null included.
    @Enumerated(EnumType.STRING)
    private CashDrawerConnection cashDrawerConnection = CashDrawerConnection.NOT_CONNECTED;

    // The index column stores list positions, so the order of shortcut pages survives a reload.
    // Only REFRESH cascades, so pages must be saved on their own. isEnableShortcuts is derived
    // from whether this list is empty.
    @ManyToMany
    @Cascade(value = {CascadeType.REFRESH})
    @IndexColumn(name = "index")
    @JoinTable(name = "workstations_catalog_shortcut_pages",
            joinColumns = @JoinColumn(name = "workstation_id"),
            inverseJoinColumns = @JoinColumn(name = "catalog_product_shortcut_page_id"))
    private List<CatalogShortcutPage> catalogShortcutPages = new ArrayList<CatalogShortcutPage>();

    /**
     * Maps order preparation points to printers
     */
    @CollectionOfElements
    @Cascade(value = {CascadeType.ALL, CascadeType.DELETE_ORPHAN})
    @JoinTable(name = "workstation_order_preparation_points",
            joinColumns = @JoinColumn(name = "workstation_id"))
    @MapKeyManyToMany(joinColumns = {
            @JoinColumn(name = "order_preparation_point_id")
    })
    private Map<OrderPreparationPoint, OrderPreparationPrinter> orderPreparationPoints = new HashMap<OrderPreparationPoint, OrderPreparationPrinter>();

    // Lazily loaded; setDefaultInventory accepts only an inventory whose organization unit is this
    // workstation's unit or its parent unit.
    @ManyToOne(fetch = FetchType.LAZY)
    private Inventory defaultInventory;

	@ManyToOne(fetch = FetchType.LAZY, optional = true)
	private ServicePoint defaultServicePoint;


	@ManyToOne(fetch = FetchType.LAZY)
	private User defaultUser;

	// Either null or non-blank (setMobileDeviceId enforces this), and unique among non-deleted
	// workstations, checked on save and by the partial unique index.
	@Basic
	private String mobileDeviceId;

	// Validated only under Slovenian fiscalisation, where it must be present, unique within the
	// organization unit and between 0 and 9999; otherwise any value, including null, is stored.
	@Basic
	private Integer numberPrefix;

    @Basic
    private String workstationGroup;

	// Non-optional; new workstations start with SHOW_ORDERS.
	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private ActionPerformedAfterIssuingDocument actionPerformedAfterIssuingDocument = ActionPerformedAfterIssuingDocument.SHOW_ORDERS;

	// Non-optional; the I18nName annotation supplies a display label for this setting, and new
	// workstations start with RECEIPT.
	@Basic (optional = false)
	@Enumerated(EnumType.STRING)
    @I18nName("Top close order button")
	private CloseOrderButton topCloseOrderButton = CloseOrderButton.RECEIPT;

	// Non-optional; new workstations start with RECEIPT_OTHER, so the two close-order buttons
	// differ by default.
	@Basic (optional = false)
	@Enumerated(EnumType.STRING)
	@I18nName("Bottom close order button")
	private CloseOrderButton bottomCloseOrderButton = CloseOrderButton.RECEIPT_OTHER;

	// New workstations start with FULL_UPGRADE; the setter accepts null.
	@Enumerated(EnumType.STRING)
	private VersionUpgradeOption versionUpgradeOption = VersionUpgradeOption.FULL_UPGRADE;

	/**
	 * How many rows to use for product categories on left side of POS.
	 * A null value is stored as 0.
	 */
	@Basic
	private Integer categoryRows;

	/**
	 * PK of this entity in the protel database
	 * (only if a protel solution is installed)
	 */
	@Basic
	private Long protelMpe;

	// A random UUID string generated in the public constructor; instances built through the
	// no-argument constructor get the stored value instead.
	@Basic
	private String quasaraUuid;

	@Basic
	private String applicationVersion;

	// Nullable in the database; getSalesCounter reads null as 0, and the setter takes a primitive
	// long, so it always stores a non-null value.
	@Basic
	private Long salesCounter;

	@Basic(optional = false)
	@Enumerated(EnumType.STRING)
	private ScreenComponentsSize screenComponentsSize = ScreenComponentsSize.NORMAL;

	// Primitive and non-optional, so a new workstation starts enabled (false).
	@Basic(optional = false)
	private boolean disabled;

    // The PaymentTerminal side owns the relation through its workstation property. Cascade ALL
    // saves and deletes terminals together with the workstation, and DELETE_ORPHAN deletes a
    // terminal once it is removed from this list.
    @OneToMany(cascade = javax.persistence.CascadeType.ALL, mappedBy = "workstation")
    @Cascade(value = {CascadeType.DELETE_ORPHAN})
	private List<PaymentTerminal> paymentTerminals = new ArrayList<PaymentTerminal>();

	@Basic
	private String androidServiceUrl;

	// Nullable wrapper; isAndroidServiceDebug reads null as false.
	@Basic
	private Boolean androidServiceDebug;

	@Basic
	private String weightscaleType;

	@Basic
	private String weightscalePort;

	@Basic
	private Integer weightscaleDialogAutoCloseSeconds;

	// Nullable wrapper; isEnableManagerReportService reads null as false.
	@Basic
	private Boolean enableManagerReportService;

	// The column is non-optional, so a new workstation starts with false;
	// getEnableWorkerImporterService maps null to false.
	@Basic (optional = false)
	private Boolean enableWorkerImporterService = false;
	
	@Basic
	private Integer managerReportServiceInterval;

	@Basic
	private String mealRegistrationApiServiceHostname;

	@Basic
	private Integer mealRegistrationApiServicePort;

	// Nullable; no card reader type is set until setCardReaderType is called.
	@Enumerated(EnumType.STRING)
	private CardReaderType cardReaderType;

	@Basic
	private String cardReaderPort;

	// The explicit column name keeps the lower-case ibutton spelling in the table.
	@Enumerated(EnumType.STRING)
	@Column(name = "ibutton_reader_type")
	private IButtonReaderType iButtonReaderType;

	@Basic
	@Column(name = "ibutton_reader_port")
	private String iButtonReaderPort;

	// Nullable; paired with posDisplayPort for the customer display.
	@Enumerated(EnumType.STRING)
	private PosDisplayType posDisplayType;

	@Basic
	private String posDisplayPort;

	/**
	 * comma separated list of additional code types.
	 * first will be used prior to second etc.
	 */
	@Basic
	private String additionalCodes;

	// The only setter stores enum names, and getLogLevel tolerates any other stored text. A new
	// workstation starts at INFO, the level the getter falls back to.
	@Basic (optional = false)
	private String logLevel = LogLevelSetting.INFO.name();

    // Nullable; paired with the vending machine port, alias, product mask and daemon host and port
    // fields below.
    @Enumerated(EnumType.STRING)
    private VendingMachineType vendingMachineType;

	@Basic
	private String vendingMachinePort;

	@Basic
	private String vendingMachineAlias;

	@Basic
	private String vendingMachineProductMask;

	@Basic
	private String vendingMachineDaemonHost;

	@Basic
	private Integer vendingMachineDaemonPort;

	@Basic
	private String drinkomaticProtocol;

	@Basic
	private String poolControllerPort;

	/**
	 * Directory used by backup service for storing backups.
	 */
	@Basic
	private String backupDir;

	// These field names start with a capital letter; under field access the column names derive
	// from them as written, so renaming a field changes its column.
	@Basic
	private boolean DailyOffersGeneratorEnabled;

	@Basic
	private String DailyOffersGeneratorTemplateDate;

	@Basic
	private Integer DailyOffersGeneratorDays;

	@Basic
	private boolean DailyOffersGeneratorCreateOnSaturdays;

	@Basic
	private boolean DailyOffersGeneratorCreateOnSundays;

	@Basic
	private boolean DailyOffersGeneratorCreateOnHolidays;

	// Nullable; paired with emailClientPath.
	@Enumerated(EnumType.STRING)
	private EmailClient emailClient;

	@Basic
	private String emailClientPath;

	@Basic
	private String signaturePath;

	@Basic
	private String vncCommand;

	@Basic
	private String sshCommand;

	@Basic
	private String teamviewerCommand;

	@Basic
	private String scpCommand;

    @Basic
    private String voipLocalNumber;

    @Basic
    private String voipOutgoingCallerIdNumber;

    @Basic
    private String backgroundImage; 
	
	@Basic
	private String deletableDocuments;
	
	@Basic
	private Integer bankartTerminalRetryCount;
	
	@Basic
	private Integer bankartTerminalLastRetryTimeoutMilliseconds;
	
	@Basic
	private Integer wallboardGridHeight;
	
	@Basic
	private Integer wallboardGridWidth;
	
	@Basic
	private String zzString3;
	
	@Basic
	private String zzString4;
	
	@Basic
	private String zzString5;
	
	@Basic
	private String zzString6;
	
	@Basic
	private String zzString7;
	
	@Basic
	private String zzString8;
	
	@Basic
	private String zzString9;
	
	@Basic
	private Long zzLong3;
	
	@Basic
	private Long zzLong4;
	
	@Basic
	private Long zzLong5;
	
	@Basic
	private Long zzLong6;
	
	@Basic
	private Long zzLong7;
	
	@Basic
	private Long zzLong8;
	
	@Basic
	private Long zzLong9;
	
	@Basic
	private Boolean zzBool3;
	
	@Basic
	private Boolean zzBool4;
	
	@Basic
	private Boolean zzBool5;
	
	@Basic
	private Boolean zzBool6;
	
	@Basic
	private Boolean zzBool7;
	
	@Basic
	private Boolean zzBool8;
	
	@Basic
	private Boolean zzBool9;

	// The no-argument constructor JPA requires. It runs only the field initialisers, so it sets no
	// default flags, no organization unit and no UUID; those come from the loaded row.
	protected Workstation() {
	}

    // Delegates with an empty description, full screen and onscreen keyboard off, removal action
    // NOTHING, and blank POS and drawer printer names, which the setters turn into null.
    public Workstation(String code, String name, Party organizationUnit) {
        this(code, name, "", false, false, IButtonRemovalAction.NOTHING, true, "", "", organizationUnit);
    }

    // Passes a blank A4 printer name, stored as null, and a null categoryRows, stored as 0.
    public Workstation(String code, String name, String description,
			boolean fullScreenMode, boolean onscreenKeyboardEnabled, IButtonRemovalAction iButtonRemovalAction, boolean buttonsShaded,
			String posPrinter, String drawerPrinter, Party organizationUnit) {
            this(code, name,  description, fullScreenMode,  onscreenKeyboardEnabled,  iButtonRemovalAction,  buttonsShaded,
				posPrinter,  drawerPrinter,  "" /* a4PRinter */,  organizationUnit,  null /* categoryRows */);
}

	// Builds a new workstation through the setters so their rules apply: a null organization unit
	// throws a BusinessException here. The ip is set to an empty string to satisfy its non-null
	// column. Catalog, search, icons in POS and the printer-attached flag start switched on, while
	// every other flag stays false.
	public Workstation(String code, String name, String description,
					   boolean fullScreenMode, boolean onscreenKeyboardEnabled, IButtonRemovalAction iButtonRemovalAction, boolean buttonsShaded,
					   String posPrinter, String drawerPrinter, String A4printer, Party organizationUnit,
					   Integer categoryRows) {
		super(code, name, description);
		setFullScreenMode(fullScreenMode);
		setOnscreenKeyboardEnabled(onscreenKeyboardEnabled);
		setIButtonRemovalAction(iButtonRemovalAction);
		setPosPrinter(posPrinter);
		setA4Printer(A4printer);
		setCashDrawerPrinter(drawerPrinter);
		setIp("");
		setOrganizationUnit(organizationUnit);
		setEnableCatalog(true);
		setEnableSearch(true);
		setShowIconsInPos(true);
		setOrdermanPrinterAttached(true);
		setCategoryRows(categoryRows);
		// Generated only here, so each workstation created through the public constructors gets
		// its own UUID.
		quasaraUuid = UUID.randomUUID().toString();
	}

    public Party getOrganizationUnit() {
        return organizationUnit;
    }

    // Rejects null with a BusinessException that carries the class and the field name
    // organizationUnit; a valid unit is stored without further checks.
    public void setOrganizationUnit(Party organizationUnit) {
        if (organizationUnit == null) {
            throw new BusinessException(I18n.i18n("Workstation.NullOrganizationUnit",
                    "Please select an organization unit, " +
                    "where this workstation is located!"),
                    Workstation.class, "organizationUnit");
        }
        this.organizationUnit = organizationUnit;
    }

	public Party getCostCenter() {
		return costCenter;
	}

	// Accepts null; the cost center is optional.
	public void setCostCenter(Party costCenter) {
		this.costCenter = costCenter;
	}

	public String getCashDrawerPrinter() {
		return cashDrawerPrinter;
	}

	// Blank or whitespace-only names are stored as null, so an unset drawer printer has a single
	// representation; for example "  " becomes null while " P1" is kept as given.
	public void setCashDrawerPrinter(String cashDrawerPrinter) {
		if (cashDrawerPrinter != null && cashDrawerPrinter.trim().length() == 0) {
			cashDrawerPrinter = null;
		}

		this.cashDrawerPrinter = cashDrawerPrinter;
	}

    public String getFiscalCertificateFile() {
        return fiscalCertificateFile;
    }

    public void setFiscalCertificateFile(String fiscalCertificateFile) {
        this.fiscalCertificateFile = fiscalCertificateFile;
    }

    public String getFiscalCertificatePassword() {
        return fiscalCertificatePassword;
    }

    public void setFiscalCertificatePassword(String fiscalCertificatePassword) {
        this.fiscalCertificatePassword = fiscalCertificatePassword;
    }

    public String getLabelPrinter() {
        return labelPrinter;
    }

    // Same blank-to-null rule as the other printer names: "   " becomes null.
    public void setLabelPrinter(String labelPrinter) {
        if (labelPrinter != null && labelPrinter.trim().length() == 0)
            labelPrinter = null;
        this.labelPrinter = labelPrinter;
    }

    public String getTicketPrinter() {
        return ticketPrinter;
    }

    // Stores the value exactly as given, blank strings included.
    public void setTicketPrinter(String ticketPrinter) {
        this.ticketPrinter = ticketPrinter;
    }

    public OrderVariant getOrderVariant() {
        return orderVariant;
    }

    public void setOrderVariant(OrderVariant orderVariant) {
        this.orderVariant = orderVariant;
    }

	public String getPosPrinter() {
		return posPrinter;
	}

	// Blank becomes null; isPosPrinterSet and isPrintToBlueToothPrinter depend on that
	// representation.
	public void setPosPrinter(String posPrinter) {
		if (posPrinter != null && posPrinter.trim().length() == 0) {
			posPrinter = null;
		}
        this.posPrinter = posPrinter;
	}

	public String getA4Printer() {
		return a4Printer;
	}

	// Blank becomes null; isA4PrinterSet and getPrinter(true) then see no A4 printer.
	public void setA4Printer(String a4Printer) {
		if (a4Printer != null && a4Printer.trim().length() == 0) {
			a4Printer = null;
		}
        this.a4Printer = a4Printer;
	}

	public String getIp() {
		return ip;
	}

	// Null throws a NullPointerException; an empty string is accepted. A string of 51 characters
	// exceeds MAX_IP_LENGTH (50) and throws a BusinessException naming the ip field, while 50
	// characters are accepted.
	public void setIp(String ip) {
		if (ip == null) {
			throw new NullPointerException("Ip should not be null!");
		}

		if (ip.length() > MAX_IP_LENGTH) {
			throw new BusinessException(I18n.i18n("Workstation.IpTooLong",
					"Ip may contain only up to {0} characters", MAX_IP_LENGTH),
					getClass(), "ip");
		}

		this.ip = ip;
	}

	// Like every flag pair in this class, this reads one bit of flags at its constant index;
	// setting false clears the bit, so no other state changes.
	public boolean isFullScreenMode() {
		return flags.get(FULL_SCREEN_MODE);
	}

	public void setFullScreenMode(boolean fullScreenMode) {
		flags.set(FULL_SCREEN_MODE, fullScreenMode);
	}
	
	public boolean isPrintNumbersOnPreparations() {
		return flags.get(PRINT_NUMBERS_ON_PREPARATIONS);
	}

	public void setPrintNumbersOnPreparations(boolean printNumbersOnPreparations) {
		flags.set(PRINT_NUMBERS_ON_PREPARATIONS, printNumbersOnPreparations);
	}
	
	// Can return null only for a loaded row whose column is null, because setCategoryRows maps
	// null to 0.
	public Integer getCategoryRows() {
		return categoryRows;
	}

	public void setCategoryRows(Integer categoryRows) {
		if (categoryRows == null) {
			this.categoryRows = 0;
		} else {
			this.categoryRows = categoryRows;
		}
	}

	public IButtonRemovalAction getIButtonRemovalAction() {
			return iButtonRemovalAction;
	}

	// Null throws a NullPointerException before the field changes, so the field keeps its previous
	// value.
	public void setIButtonRemovalAction(IButtonRemovalAction iButtonRemovalAction) {
			if (iButtonRemovalAction == null) {
					throw new NullPointerException("iButtonRemovalAction should not be null!");
			}
			this.iButtonRemovalAction = iButtonRemovalAction;
	}

	public boolean isOnscreenKeyboardEnabled() {
		return flags.get(ONSCREEN_KEYBOARD_ENABLED);
	}

	public void setOnscreenKeyboardEnabled(boolean onscreenKeyboardEnabled) {
		flags.set(ONSCREEN_KEYBOARD_ENABLED, onscreenKeyboardEnabled);
	}

	// Adds the ip and the full screen flag to the text from the superclass.
	@Override
	public String toString() {
		return super.toString() + " ip:" + ip + " fullScreenMode: " + isFullScreenMode();
	}

	public CashDrawerConnection getCashDrawerConnection() {
		return cashDrawerConnection;
	}

	public void setCashDrawerConnection(CashDrawerConnection cashDrawerConnection) {
		this.cashDrawerConnection = cashDrawerConnection;
	}

		public boolean isAutoOpenCashDrawer() {
			return flags.get(AUTO_OPEN_CASH_DRAWER);
		}

		public void setAutoOpenCashDrawer(boolean autoOpenCashDrawer) {
		flags.set(AUTO_OPEN_CASH_DRAWER, autoOpenCashDrawer);
	}

	// Returns true for every workstation; the backgroundImage field is not consulted.
	public boolean isShowBackgroundImage() {
		return true;
	}

	// Returns the mapped list itself rather than a copy, so changes to it are persisted with the
	// workstation.
	public List<CatalogShortcutPage> getCatalogShortcutPages() {
		return catalogShortcutPages;
	}

	public void setCatalogShortcutPages(List<CatalogShortcutPage> catalogShortcutPages) {
		this.catalogShortcutPages = catalogShortcutPages;
	}

	public boolean isEnableSearch() {
		return flags.get(SEARCH_ENABLED);
	}

	public void setEnableSearch(boolean enableSearch) {
		flags.set(SEARCH_ENABLED, enableSearch);
	}

	public boolean isShowInventoryOnSearch() {
		return flags.get(SHOW_INVENTORY_ON_SEARCH);
	}

	public void setShowInventoryOnSearch(boolean showInventoryOnSearch) {
		flags.set(SHOW_INVENTORY_ON_SEARCH, showInventoryOnSearch);
	}

	public boolean isOpenNewOrderAfterUserLogin() {
		return flags.get(OPEN_NEW_ORDER_AFTER_USER_LOGIN);
	}

	public void setOpenNewOrderAfterUserLogin(boolean openNewOrderAfterUserLogin) {
		flags.set(OPEN_NEW_ORDER_AFTER_USER_LOGIN, openNewOrderAfterUserLogin);
	}

	public ServicePoint getDefaultServicePoint() {
		return defaultServicePoint;
	}

	public void setDefaultServicePoint(ServicePoint servicePoint) {
		this.defaultServicePoint = servicePoint;
	}

	public boolean isEnableCatalog() {
		return flags.get(CATALOG_ENABLED);
	}

	public void setEnableCatalog(boolean enableCatalog) {
		flags.set(CATALOG_ENABLED, enableCatalog);
	}

	// Derived from the shortcut page list rather than from a flag: any page makes this true.
	public boolean isEnableShortcuts() {
		return !catalogShortcutPages.isEmpty();
	}

    public Map<OrderPreparationPoint, OrderPreparationPrinter> getOrderPreparationPoints() {
        return orderPreparationPoints;
    }

    public void setOrderPreparationPoints(Map<OrderPreparationPoint, OrderPreparationPrinter> orderPreparationPoints) {
        this.orderPreparationPoints = orderPreparationPoints;
    }

    // True as soon as one point in the given set has an entry in this workstation's map. For a map
    // holding only A and the set {B, A}, B misses and A hits, giving true; an empty set, a null
    // map or an empty map gives false.
    public boolean hasOrderPreparationPrinterSet(Set<OrderPreparationPoint> orderPreparationPoints) {
        if (this.orderPreparationPoints == null || this.orderPreparationPoints.isEmpty()) {
            return false;
        } else {
            for (OrderPreparationPoint orderPreparationPoint : orderPreparationPoints) {
                if (this.orderPreparationPoints.containsKey(orderPreparationPoint)) {
                    return true;
                }
            }
        }
        return false;
    }

	public String getMobileDeviceId() {
		return mobileDeviceId;
	}

	// Null is accepted and clears the id; a blank string throws IllegalArgumentException.
	// Uniqueness is not checked here but in checkMobileDeviceId when the workstation is saved.
	public void setMobileDeviceId(String mobileDeviceId) {
		if (mobileDeviceId != null && mobileDeviceId.trim().length() == 0) {
			throw new IllegalArgumentException("mobileDeviceId should " +
					"either be null or not an empty string!");
		}
		this.mobileDeviceId = mobileDeviceId;
	}

    public boolean isUseCommentOnOrderlineInSales() {
        return flags.get(USE_COMMENT_ON_ORDERLINE_IN_SALES);
    }

    public void setUseCommentOnOrderlineInSales(boolean useCommentOnOrderlineInSales) {
        flags.set(USE_COMMENT_ON_ORDERLINE_IN_SALES, useCommentOnOrderlineInSales);
    }

    public boolean isUseDescriptionOnOrderlineInSales() {
        return flags.get(USE_DESCRIPTION_ON_ORDERLINE_IN_SALES);
    }

    public void setUseDescriptionOnOrderlineInSales(boolean useDescriptionOnOrderlineInSales) {
        flags.set(USE_DESCRIPTION_ON_ORDERLINE_IN_SALES, useDescriptionOnOrderlineInSales);
    }

	public Inventory getDefaultInventory() {
		return defaultInventory;
	}

	// Passes the possibly lazy inventory reference to HibernateUtils.loadInSession so the caller
	// gets it bound to the given session.
	public Inventory getDefaultInventory(Session session) {
		Inventory inventory = getDefaultInventory();
		return HibernateUtils.loadInSession(session, inventory);
	}

	// Null is rejected first. The inventory must then belong either to this workstation's
	// organization unit or to the parent unit PartyUtils.findParentUnit returns for it, so
	// organizationUnit must be set before this is called, as the constructor does. For a
	// workstation in unit B whose parent is A, an inventory of A or B is accepted, while one of a
	// sibling unit C is rejected.
	public void setDefaultInventory(Inventory defaultInventory) {
        if (defaultInventory == null) {
            throw new BusinessException(I18n.i18n(
                    "Workstation.DefaultInventoryNullException",
                    "Default inventory should be selected!"),
                    Workstation.class,
                    "defaultInventory");
        }

        // The check runs inside its own session and transaction; the finally block closes the
        // session even when the check throws, and in that case the transaction is never committed.
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();

            Party parentOrgUnit = PartyUtils.findParentUnit(getOrganizationUnit());
            if (!(defaultInventory.getOrganizationUnit().equals(getOrganizationUnit()) || defaultInventory.getOrganizationUnit().equals(parentOrgUnit))) {
                throw new BusinessException(I18n.i18n(
                "Workstation.DefaultInventoryNotOnOrgUnitException",
                "Default inventory is not set as one of the inventories on the organization unit from which user can sell!"), Workstation.class, "defaultInventory");
            }
            tx.commit();
		} finally {
			session.close();
		}

		// Assigned only after the check passes, so a rejected inventory leaves the previous value
		// in place.
		this.defaultInventory = defaultInventory;
	}

	public boolean isDefaultUserSet() {
		return getDefaultUser() != null;
	}

	public User getDefaultUser() {
		return defaultUser;
	}

	public void setDefaultUser(User defaultUser) {
		this.defaultUser = defaultUser;
	}

	public Integer getNumberPrefix() {
		return numberPrefix;
	}

	public void setNumberPrefix(Integer numberPrefix) {
		// Validation runs before the assignment, so a rejected prefix never reaches the field.
		validateNumberPrefix(numberPrefix);
		this.numberPrefix = numberPrefix;
	}

	// Applies only when GlobalSettings reports Slovenian fiscalisation. The checks run in order:
	// null or duplicate, then below 0, then above 9999, so a duplicate negative value reports the
	// uniqueness message. For example 12 (if unused) and 9999 pass, -1 fails as negative and 10000
	// fails as longer than four digits.
	private void validateNumberPrefix(Integer value) {
		if (GlobalSettings.getInstance().isSlovenianFiscalisation()) {
			if (value == null || !isNumberPrefixUnique(value)) {
				throw new BusinessException(I18n.i18n("Workstation.UniqueNumberPrefixIsMandatory",
						"Unique number prefix is mandatory."));
			}

			if (value < 0) {
				throw new BusinessException(I18n.i18n("Workstation.NumberPrefixMustBePositiveNumber",
						"Number prefix must be positive number."));
			}

			if (value > 9999) {
				throw  new BusinessException(I18n.i18n("Workstation.NumberPrefixToLong",
						"Number prefix to long (max. length = 4)."));
			}
		}
	}

	// Opens a fresh session, loads every workstation of this organization unit through
	// WorkstationDAO and returns false on the first other workstation with an equal prefix. An
	// unsaved workstation (null id) is compared against all of them; a saved one skips its own
	// row. Uniqueness is therefore scoped to one organization unit, and the session is closed in
	// finally.
	private boolean isNumberPrefixUnique(Integer value) {
		Session session = HibernateUtils.createSession();
		try {
			List<Workstation> workstations = WorkstationDAO.getInstance(session).findAll(organizationUnit);
			for (Workstation wpu : workstations) {
				if ((getId() == null || !getId().equals(wpu.getId())) && value.equals(wpu.getNumberPrefix())) {
						return false;
				}
			}
			return true;
		} finally {
			session.close();
		}
	}

	// Reads the default party country through SQL on each call. When that code equals Slovenia's,
	// the icon is never shown regardless of the flag; a null or empty country code falls through
	// to the flag.
	public boolean isNoNetworkConnectionIconDisplayed() {
		String countryCode = Party.getDefaultPartyCountryThroughSql();

		if (!StringUtils.isEmptyOrNull(countryCode) && countryCode.equals(Country.SLOVENIA.getCode())) {
			return false;
		}

		return flags.get(NO_NETWORK_CONNECTION_ICON_DISPLAYED);
	}

	public void setNoNetworkConnectionIconDisplayed(boolean noNetworkConnectionIconDisplayed) {
		flags.set(NO_NETWORK_CONNECTION_ICON_DISPLAYED, noNetworkConnectionIconDisplayed);
	}

	// Returns false for every workstation.
	public boolean isStatusBarAbove() {
		return false;
	}

    public boolean isShowLockButton() {
        return flags.get(SHOW_LOCK_BUTTON);
    }

    public void setShowLockButton(boolean showLockButton) {
        flags.set(SHOW_LOCK_BUTTON, showLockButton);
    }

	public String getWorkstationGroup() {
		return workstationGroup;
	}

	public void setWorkstationGroup(String workstationGroup) {
		this.workstationGroup = workstationGroup;
	}

	public boolean isSavingOrdersEnabled() {
		return flags.get(SAVING_ORDERS_ENABLED);
	}

	public void setSavingOrdersEnabled(boolean savingOrdersEnabled) {
		flags.set(SAVING_ORDERS_ENABLED, savingOrdersEnabled);
	}

	public boolean isShowIconsInPos() {
		return flags.get(SHOW_ICONS_IN_POS);
	}

	// Writes the same bit that isShowUnpaidInvoicesButton reads.
	public void setShowUnpaidInvoicesButton(boolean showUnpaidInvoicesButton) {
		flags.set(SHOW_UNPAID_INVOICES_BUTTON, showUnpaidInvoicesButton);
	}

	public void setShowRemoveFromSalesButton(boolean showRemoveFromSalesButton) {
		flags.set(SHOW_REMOVE_FROM_SALES_BUTTON, showRemoveFromSalesButton);
	}

	public boolean isShowUnpaidInvoicesButton() {
		return flags.get(SHOW_UNPAID_INVOICES_BUTTON);
	}

	public boolean isShowRemoveFromSalesButton() {
		return flags.get(SHOW_REMOVE_FROM_SALES_BUTTON);
	}

	public void setShowIconsInPos(boolean showIconsInPos) {
		flags.set(SHOW_ICONS_IN_POS, showIconsInPos);
	}

	public boolean isShowProductPriceInCatalog() {
		return flags.get(SHOW_PRODUCT_PRICE_IN_CATALOG);
	}

	public void setShowProductPriceInCatalog(boolean showProductPriceInCatalog) {
		flags.set(SHOW_PRODUCT_PRICE_IN_CATALOG, showProductPriceInCatalog);
	}

	public boolean isShowCatalogInSmallFonts() {
		return flags.get(SHOW_CATALOG_IN_SMALL_FONTS);
	}

	public void setShowCatalogInSmallFonts(boolean showCatalogInSmallFonts) {
		flags.set(SHOW_CATALOG_IN_SMALL_FONTS, showCatalogInSmallFonts);
	}

	// The result comes from OrganizationUnitSettings.isRestaurant(), not from flags.
	public boolean isUseProductTypeLibrary() {
		return OrganizationUnitSettings.getInstance().isRestaurant();
	}

	public void setUseProductTypeLibrary(boolean useProductTypeLibrary) {
		flags.set(USE_PRODUCT_TYPE_LIBRARY, useProductTypeLibrary);
	}

	public boolean isGenerateProductTypeLibrary() {
		return flags.get(GENERATE_PRODUCT_TYPE_LIBRARY);
	}

	public void setGenerateProductTypeLibrary(boolean generateProductTypeLibrary) {
		flags.set(GENERATE_PRODUCT_TYPE_LIBRARY, generateProductTypeLibrary);
	}

	// All three conditions must hold: the POS mode bit, a non-null type, and a type that reports a
	// cash register as available. A null type gives false even when the bit is set.
	public boolean isUseCashRegister() {
		return flags.get(POS_MODE_ENABLED) && workstationType != null && workstationType.isCashRegisterAvailable();
	}

	public void setUseCashRegister(boolean useCashRegister) {
		flags.set(POS_MODE_ENABLED, useCashRegister);
	}
	
	public boolean isExcludedFromWoltConsumers() {
		return flags.get(EXCLUDE_FROM_WOLT_CONSUMERS);
	}
	
	public void setExcludedFromWoltConsumers(boolean excluded) {
		flags.set(EXCLUDE_FROM_WOLT_CONSUMERS, excluded);
	}
	
	public boolean isExcludedFromSlorderConsumers() {
		return flags.get(EXCLUDE_FROM_SLORDER_CONSUMERS);
	}
	
	public void setExcludedFromSlorderConsumers(boolean excluded) {
		flags.set(EXCLUDE_FROM_SLORDER_CONSUMERS, excluded);
	}
	
	public boolean isShowPrepaidCardInsteadOfCreditCardButton() {
		return flags.get(SHOW_PREPAID_CARD_INSTEAD_OF_CREDIT_CARD);
	}
	
	public void setShowPrepaidCardInsteadOfCreditCardButton(boolean show) {
		flags.set(SHOW_PREPAID_CARD_INSTEAD_OF_CREDIT_CARD, show);
	}

	public WorkstationType getWorkstationType() {
		return workstationType;
	}

	public void setWorkstationType(WorkstationType workstationType) {
		this.workstationType = workstationType;
	}

	public ActionPerformedAfterIssuingDocument getActionPerformedAfterIssuingDocument() {
		return actionPerformedAfterIssuingDocument;
	}

	public void setActionPerformedAfterIssuingDocument(
			ActionPerformedAfterIssuingDocument actionPerformedAfterIssuingDocument) {
		this.actionPerformedAfterIssuingDocument = actionPerformedAfterIssuingDocument;
	}

	// Orders by name using a collator for the default locale at PRIMARY strength, which ignores
	// case and accents, so "Blagajna" and "blagajna" compare as 0. A new collator is created on
	// each call.
	@Override
	public int compareTo(Workstation o) {
		Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
		return collator.compare(getName(), o.getName());
	}

	// The superclass hook runs first. The broadcast is sent in the entity's own session and only
	// after the application has finished initialising, so saves made during startup send no event.
	@Override
	public void onPreSave() {
		super.onPreSave();
		if (Mediator.getInstance().isApplicationInitialized()) {
			BroadcastingSystem.getInstance().sendEvent(getSession(), BroadcastEventType.WORKSTATION_UPDATED, getId());			
		}
	}

	// Walks organization unit, its settings and then the catalog, loading lazy references along
	// the way, so it needs an open session for a detached instance.
	public Catalog getCatalog() {
		return getOrganizationUnit().getOrganizationUnitSettings().getCatalog();
	}

	// Null or empty ids skip the check, matching the database index, which ignores null. For a
	// persistent workstation the query excludes its own row, so re-saving with an unchanged id
	// passes. setMaxResults(1) keeps uniqueResult from failing when several rows match, and a
	// result of 1 means another non-deleted workstation already has the id. The query runs in a
	// separate session, closed in finally.
	private void checkMobileDeviceId(String mobileDeviceId) {
		if (mobileDeviceId != null && mobileDeviceId.length() > 0) {
			Session session = HibernateUtils.createSession();
			try {
				Query q = session.createQuery("SELECT 1 FROM Workstation WHERE " +
						"deleted = false AND mobileDeviceId = :mobileDeviceId "
						+ (HibernateUtils.isPersistent(this) ? " AND id <> :id" : ""));
				q.setMaxResults(1);
				q.setParameter("mobileDeviceId", mobileDeviceId);
				if (HibernateUtils.isPersistent(this)) {
					q.setParameter("id", getId());
				}
				Integer result = (Integer) q.uniqueResult();
				if (result != null && result == 1) {
					throw new BusinessException(I18n.i18n("Workstation.MobileDeviceIdNonUnique",
							"Entered mobile device id is already assigned to another workstation!"),
							getClass(), "mobileDeviceId");
				}
			} finally {
				session.close();
			}
		}
	}

	@Override
	public void save() {
		// The duplicate check runs before super.save, so a conflicting device id is rejected
		// before anything is written.
		checkMobileDeviceId(mobileDeviceId);

		super.save();
	}

	@Override
	public void save(Session session) {
		// Same check as save(); it still uses its own session, not the one passed in.
		checkMobileDeviceId(mobileDeviceId);

		super.save(session);
	}

    /**
     * Always false: recurring charges are no longer kept.
     */
    public boolean isRecurringChargesEnabled() {
        return false;
    }

    public boolean isVendingMachineInUse() {
        return flags.get(VENDING_MACHINE_IN_USE);
    }

    public void setVendingMachineInUse(boolean enabled) {
        flags.set(VENDING_MACHINE_IN_USE, enabled);
    }
    
    public boolean isDrinkomaticCreditForWaiter() {
        return flags.get(DRINKOMATIC_CREDIT_FOR_WAITER);
    }
	
	public void setDrinkomaticCreditForWaiter(boolean enabled) {
        flags.set(DRINKOMATIC_CREDIT_FOR_WAITER, enabled);
    }

	// Opens a short-lived session for the lookup and closes it in finally.
	public boolean isUpgradeServer() {
		Session session = HibernateUtils.createSession();
		try {
			return isUpgradeServer(session);
		} finally {
			session.close();
		}
	}

	public boolean isUpgradeServer(Session session) {
		// Membership is decided by contains on the list of upgrade-server workstations, so it
		// depends on how Workstation instances compare for equality.
		return OrganizationUnitSettingsDAO.getInstance(session).findAllUpgradeServerWorkstations().contains(this);
	}

	public CloseOrderButton getTopCloseOrderButton() {
		return topCloseOrderButton;
	}

	public void setTopCloseOrderButton(CloseOrderButton topCloseOrderButton) {
		this.topCloseOrderButton = topCloseOrderButton;
	}

	public CloseOrderButton getBottomCloseOrderButton() {
		return bottomCloseOrderButton;
	}

	public void setBottomCloseOrderButton(CloseOrderButton bottomCloseOrderButton) {
		this.bottomCloseOrderButton = bottomCloseOrderButton;
	}

	public boolean isSwapTransferOrderAndDispatchDocument() {
		return flags.get(SWAP_TRANSFER_ORDER_AND_DISPATCH_DOCUMENT);
	}

	public void setSwapTransferOrderAndDispatchDocument(boolean set) {
		flags.set(SWAP_TRANSFER_ORDER_AND_DISPATCH_DOCUMENT, set);
	}

	// Returns null when the preparation point has no printer mapped on this workstation.
	public OrderPreparationPrinter getPreparationPrinter(OrderPreparationPoint preparationPoint) {
		return getOrderPreparationPoints().get(preparationPoint);
	}

	// Returns whatever Globals.xxx_getWorkstation() holds, without touching any session.
	public static Workstation currentWorkstation() {
		return Globals.getInstance().xxx_getWorkstation();
	}

	// Reloads the current workstation by the id stored in Globals inside the caller's session;
	// when no id is set it throws IllegalStateException instead of returning null.
	public static Workstation currentWorkstation(Session session) {
		Long workstationId = Globals.getInstance().getWorkstationId();
		if (workstationId == null) {
			throw new IllegalStateException("There is no current workstation set on Globals");
		} else {
			return WorkstationDAO.getInstance(session).findById(workstationId, false, true);
		}
	}
	
	// The constructor turns this bit on for new workstations.
	public void setOrdermanPrinterAttached(boolean printerAttached) {
		flags.set(ORDERMAN_PRINTER_ATTACHED, printerAttached);
	}
	
	public boolean isOrdermanPrinterAttached() {
		return flags.get(ORDERMAN_PRINTER_ATTACHED);
	}
	
	public void setLogoPrintedOnOrderman(boolean logoPrintedOnOrderman) {
		flags.set(LOGO_PRINTED_ON_ORDERMAN, logoPrintedOnOrderman);
	}
	
	public boolean isLogoPrintedOnOrderman() {
		return flags.get(LOGO_PRINTED_ON_ORDERMAN);
	}

	// True when no POS printer name is set. The isEmpty test also covers an empty string loaded
	// directly from the column, which bypasses the setter's blank-to-null rule.
	public boolean isPrintToBlueToothPrinter() {
		return getPosPrinter() == null || getPosPrinter().isEmpty();
	}

	// StringUtils.nullIfEmpty maps an empty name to null, so an empty stored value counts as not
	// set.
	public boolean isPosPrinterSet() {
		return StringUtils.nullIfEmpty(posPrinter) != null;
	}

	public boolean isA4PrinterSet() {
		return StringUtils.nullIfEmpty(a4Printer) != null;
	}

	// where Boolean.TRUE = Use A4 printer; Boolean.FALSE = use POS printer; null = default (from organizationUnitSettings)
	public String getPrinter(Boolean printA4) {
		if (printA4 == null) {
			printA4 = OrganizationUnitSettings.getInstance().isPrintA4InPosMode();
		}
		return printA4 ? getA4Printer() : getPosPrinter();
	}

	// Looks up service areas of Party.currentOrganizationUnit(), not of this workstation's own
	// unit, and leaves out null entries and soft-deleted areas.
	public List<ServiceArea> getServiceAreas(Session session) {
		List<ServiceArea> list = new ArrayList<>();
		List<ServiceArea> serviceAreas = ServiceAreaDAO.getInstance(session).findAll(Party.currentOrganizationUnit());
		for (ServiceArea sa : serviceAreas) {
			if (sa != null && !sa.isDeleted()) {
				list.add(sa);
			}
		}
		return list;
	}

	public VersionUpgradeOption getVersionUpgradeOption() {
		return versionUpgradeOption;
	}

	public void setVersionUpgradeOption(VersionUpgradeOption versionUpgradeOption) {
		this.versionUpgradeOption = versionUpgradeOption;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getProtelMpe() {
		return protelMpe;
	}

	public void setProtelMpe(Long value) {
		this.protelMpe = value;
	}

	public String getQuasaraUuid() {
		return quasaraUuid;
	}

	public void setQuasaraUuid(String uuid) {
		this.quasaraUuid = uuid;
	}

	public String getApplicationVersion() {
		return applicationVersion;
	}

	public void setApplicationVersion(String version) {
		this.applicationVersion = version;
	}

	// Delegates to WorkstationDAO for a lookup by workstation code; no entity is loaded here.
	public static String getWorkstationUuidThroughSql(Session session, String workstationCode) {
		return WorkstationDAO.getInstance(session).getWorkstationUuidThroughSql(workstationCode);
	}

	// A null type gives false; of the non-null types only ANDROID and ORDERMAN give false, and
	// every other type gives true.
	public boolean canRunAsAdvantik() {
		boolean result = false;

		if (workstationType == null) {
			return false;
		} else if (workstationType != WorkstationType.ANDROID && workstationType != WorkstationType.ORDERMAN) {
			result = true;
		}

		return result;
	}

	// Not stored in any field of this entity; Globals holds the value for this workstation.
	public String getAesKey() {
		return Globals.getInstance().getWorkstationAes(this);
	}

	public void setAesKey(String aes) {
		Globals.getInstance().setWorkstationAes(this, aes);
	}

	// A null column reads as 0, so callers never need a null check.
	public long getSalesCounter() {
		return salesCounter == null ? 0 : salesCounter;
	}

	public void setSalesCounter(long salesCounter) {
		this.salesCounter = salesCounter;
	}

	// Like the AES key, this value lives in Globals rather than in a field of this entity.
	public String getSmartCardPin() {
		return Globals.getInstance().getWorkstationSmartCardPIN(this);
	}

	public void setSmartCardPin(String pin) {
		Globals.getInstance().setWorkstationSmartCardPIN(this, pin);
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	// Accepts null even though the column is non-optional; a new workstation starts with NORMAL.
	public void setScreenComponentsSize(ScreenComponentsSize size) {
		this.screenComponentsSize = size;		
	}
	
	public ScreenComponentsSize getScreenComponentsSize() {
		return screenComponentsSize;
	}

	public boolean isAdjustFontsForWideScreen() {
		return flags.get(ADJUST_FONTS_FOR_WIDE_SCREEN);
	}

	public void setAdjustFontsForWideScreen(boolean set) {
		flags.set(ADJUST_FONTS_FOR_WIDE_SCREEN, set);
	}

	public boolean isShowCustomerDetailsInOpenOrders() {
		return flags.get(SHOW_CUSTOMER_DETAILS_IN_ORDERS_TABLE);
	}

	public void setShowCustomerDetailsInOpenOrders(boolean set) {
		flags.set(SHOW_CUSTOMER_DETAILS_IN_ORDERS_TABLE, set);
	}

	// A null type allows receipts; otherwise the type decides.
	public boolean isReceiptIssuePossible() {
		if (workstationType == null) {
			return true;
		} else {
			return workstationType.isReceiptIssuingWorkstation();
		}
	}

	// A null type counts as enabled; among non-null types only OFFICE_WITHOUT_FISCALISATION is
	// excluded.
	public boolean isDprEnabled() {
		if (workstationType == null) {
			return true;
		} else {
			return workstationType != WorkstationType.OFFICE_WITHOUT_FISCALISATION;
		}
	}

	public List<PaymentTerminal> getPaymentTerminals() {
		// Passes the field together with the property names on both sides of the relation to the
		// superclass helper getOneToManyBiDirAwareList, which builds the returned list.
		return getOneToManyBiDirAwareList(paymentTerminals, "paymentTerminals", "workstation");
	}

    /**
     * Touches lazy associations so they are loaded while the session is open.
     */
    public void loadFrequentlyUsedCollections() {
        // catalogShortcutPages
        for (CatalogShortcutPage catalogShortcutPage : catalogShortcutPages) {

        }

        // orderPreparationPoints
        for (Map.Entry<OrderPreparationPoint, OrderPreparationPrinter> entry : orderPreparationPoints.entrySet()) {

        }

        // Inventory
		if (defaultInventory != null)
			defaultInventory.getName();

		// User
		if (defaultUser != null)
			defaultUser.getUsername();
    }

    public String getWeightscaleType() {
		return weightscaleType;
	}

	public void setWeightscaleType(String weightscaleType) {
		this.weightscaleType = weightscaleType;
	}

	public String getWeightscalePort() {
		return weightscalePort;
	}

	public void setWeightscalePort(String weightscalePort) {
		this.weightscalePort = weightscalePort;
	}
	
	public Integer getWeightscaleDialogAutoCloseSeconds() {
		return weightscaleDialogAutoCloseSeconds;
	}
	
	public void setWeightscaleDialogAutoCloseSeconds(Integer weightscaleDialogAutoCloseSeconds) {
		this.weightscaleDialogAutoCloseSeconds = weightscaleDialogAutoCloseSeconds;
	}

	public String getAndroidServiceUrl() {
		return androidServiceUrl;
	}
	
	public void setAndroidServiceUrl(String androidServiceUrl) {
		this.androidServiceUrl = androidServiceUrl;
	}
	
	// A null Boolean reads as false.
	public boolean isAndroidServiceDebug() {
		return androidServiceDebug != null && androidServiceDebug;
	}
	
	public void setAndroidServiceDebug(Boolean androidServiceDebug) {
		this.androidServiceDebug = androidServiceDebug;
	}
	
	// A null Boolean reads as false, so the service stays off until the setter stores true.
	public boolean isEnableManagerReportService() {
		return enableManagerReportService != null && enableManagerReportService;
	}
	
	public void setEnableManagerReportService(Boolean enableManagerReportService) {
		this.enableManagerReportService = enableManagerReportService;
	}
	
	public Integer getManagerReportServiceInterval() {
		return managerReportServiceInterval;
	}
	
	public void setManagerReportServiceInterval(Integer managerReportServiceInterval) {
		this.managerReportServiceInterval = managerReportServiceInterval;
	}
	
	public String getMealRegistrationApiServiceHostname() {
		return mealRegistrationApiServiceHostname;
	}
	
	public void setMealRegistrationApiServiceHostname(String mealRegistrationApiServiceHostname) {
		this.mealRegistrationApiServiceHostname = mealRegistrationApiServiceHostname;
	}
	
	public Integer getMealRegistrationApiServicePort() {
		return mealRegistrationApiServicePort;
	}
	
	public void setMealRegistrationApiServicePort(Integer mealRegistrationApiServicePort) {
		this.mealRegistrationApiServicePort = mealRegistrationApiServicePort;
	}

	public PosDisplayType getPosDisplayType() {
		return posDisplayType;
	}

	public void setPosDisplayType(PosDisplayType posDisplayType) {
		this.posDisplayType = posDisplayType;
	}

	public String getPosDisplayPort() {
		return posDisplayPort;
	}

	public void setPosDisplayPort(String posDisplayPort) {
		this.posDisplayPort = posDisplayPort;
	}

	public Boolean getEnableWorkerImporterService() {
		return enableWorkerImporterService == null ? false : enableWorkerImporterService;
	}

	public void setEnableWorkerImporterService(Boolean enableWorkerImporterService) {
		this.enableWorkerImporterService = enableWorkerImporterService;
	}

	public String getAdditionalCodes() {
		return additionalCodes;
	}

	public void setAdditionalCodes(String additionalCodes) {
		this.additionalCodes = additionalCodes;
	}

	// Enum.valueOf throws for an unknown name and for null, and because Throwable is caught both
	// cases return INFO instead of failing.
	public LogLevelSetting getLogLevel() {
		try {
			return LogLevelSetting.valueOf(logLevel);
		} catch (Throwable e) {
			return LogLevelSetting.INFO;
		}
	}

	public void setLogLevel(LogLevelSetting logLevel) {
		// A null argument throws a NullPointerException from name(), so the non-optional column
		// never receives null through this setter.
		this.logLevel = logLevel.name();
	}

	public CardReaderType getCardReaderType() {
		return cardReaderType;
	}

	public void setCardReaderType(CardReaderType cardReaderType) {
		this.cardReaderType = cardReaderType;
	}

	public String getCardReaderPort() {
		return cardReaderPort;
	}

	public void setCardReaderPort(String carReaderPort) {
		this.cardReaderPort = carReaderPort;
	}

	public IButtonReaderType getIButtonReaderType() {
		return iButtonReaderType;
	}

	public void setIButtonReaderType(IButtonReaderType iButtonReaderType) {
		this.iButtonReaderType = iButtonReaderType;
	}

	public String getIButtonReaderPort() {
		return iButtonReaderPort;
	}

	public void setIButtonReaderPort(String iButtonReaderPort) {
		this.iButtonReaderPort = iButtonReaderPort;
	}

	public boolean isVendingMachineIsDaemon() {
		return flags.get(VENDING_MACHINE_IS_DAEMON);
	}

	public void setVendingMachineIsDaemon(boolean vendingMachineIsDaemon) {
		flags.set(VENDING_MACHINE_IS_DAEMON, vendingMachineIsDaemon);
	}

	public boolean isPoolControllerEnabled() {
		return flags.get(POOL_CONTROLLER_ENABLED);
	}

	public void setPoolControllerEnabled(boolean poolControllerEnabled) {
		flags.set(POOL_CONTROLLER_ENABLED, poolControllerEnabled);
	}
	
	public boolean isBackgroundMirroringServiceEnabled() {
		return flags.get(BACKGROUND_MIRRORING_SERVICE_ENABLED);
	}

	public void setBackgroundMirroringServiceEnabled(boolean backgroundMirroringServisEnabled) {
		flags.set(BACKGROUND_MIRRORING_SERVICE_ENABLED, backgroundMirroringServisEnabled);
	}
	
	public boolean isPoolControllerControlLights() {
		return flags.get(POOL_CONTROLLER_CONTROL_LIGHTS);
	}

	public void setPoolControllerControlLights(boolean poolControllerControlLights) {
		flags.set(POOL_CONTROLLER_CONTROL_LIGHTS, poolControllerControlLights);
	}

	public String getVendingMachinePort() {
		return vendingMachinePort;
	}

	public void setVendingMachinePort(String vendingMachinePort) {
		this.vendingMachinePort = vendingMachinePort;
	}

	public String getVendingMachineAlias() {
		return vendingMachineAlias;
	}

	public void setVendingMachineAlias(String vendingMachineAlias) {
		this.vendingMachineAlias = vendingMachineAlias;
	}

	public String getVendingMachineProductMask() {
		return vendingMachineProductMask;
	}

	public void setVendingMachineProductMask(String vendingMachineProductMask) {
		this.vendingMachineProductMask = vendingMachineProductMask;
	}

	public String getVendingMachineDaemonHost() {
		return vendingMachineDaemonHost;
	}

	public void setVendingMachineDaemonHost(String vendingMachineDaemonHost) {
		this.vendingMachineDaemonHost = vendingMachineDaemonHost;
	}

	public Integer getVendingMachineDaemonPort() {
		return vendingMachineDaemonPort;
	}

	public void setVendingMachineDaemonPort(Integer vendingMachineDaemonPort) {
		this.vendingMachineDaemonPort = vendingMachineDaemonPort;
	}

	public String getDrinkomaticProtocol() {
		return drinkomaticProtocol;
	}

	public void setDrinkomaticProtocol(String drinkomaticProtocol) {
		this.drinkomaticProtocol = drinkomaticProtocol;
	}

	public String getPoolControllerPort() {
		return poolControllerPort;
	}

	public void setPoolControllerPort(String poolControllerPort) {
		this.poolControllerPort = poolControllerPort;
	}

    public VendingMachineType getVendingMachineType() {
        return vendingMachineType;
    }

    public void setVendingMachineType(VendingMachineType vendingMachineType) {
        this.vendingMachineType = vendingMachineType;
    }

    public String getBackupDir() {
		return backupDir;
	}

	public void setBackupDir(String backupDir) {
		this.backupDir = backupDir;
	}

    // Reads the primitive field directly; a new workstation starts with false.
    public boolean isDailyOffersGeneratorEnabled() {
		return DailyOffersGeneratorEnabled;
	}

	public void setDailyOffersGeneratorEnabled(boolean dailyOffersGeneratorEnabled) {
		DailyOffersGeneratorEnabled = dailyOffersGeneratorEnabled;
	}

	public String getDailyOffersGeneratorTemplateDate() {
		return DailyOffersGeneratorTemplateDate;
	}

	public void setDailyOffersGeneratorTemplateDate(String dailyOffersGeneratorTemplateDate) {
		DailyOffersGeneratorTemplateDate = dailyOffersGeneratorTemplateDate;
	}

	public Integer getDailyOffersGeneratorDays() {
		return DailyOffersGeneratorDays;
	}

	public void setDailyOffersGeneratorDays(Integer dailyOffersGeneratorDays) {
		DailyOffersGeneratorDays = dailyOffersGeneratorDays;
	}

	public boolean isDailyOffersGeneratorCreateOnSaturdays() {
		return DailyOffersGeneratorCreateOnSaturdays;
	}

	public void setDailyOffersGeneratorCreateOnSaturdays(boolean dailyOffersGeneratorCreateOnSaturdays) {
		DailyOffersGeneratorCreateOnSaturdays = dailyOffersGeneratorCreateOnSaturdays;
	}

	public boolean isDailyOffersGeneratorCreateOnSundays() {
		return DailyOffersGeneratorCreateOnSundays;
	}

	public void setDailyOffersGeneratorCreateOnSundays(boolean dailyOffersGeneratorCreateOnSundays) {
		DailyOffersGeneratorCreateOnSundays = dailyOffersGeneratorCreateOnSundays;
	}

	public boolean isDailyOffersGeneratorCreateOnHolidays() {
		return DailyOffersGeneratorCreateOnHolidays;
	}

	public void setDailyOffersGeneratorCreateOnHolidays(boolean dailyOffersGeneratorCreateOnHolidays) {
		DailyOffersGeneratorCreateOnHolidays = dailyOffersGeneratorCreateOnHolidays;
	}

	public EmailClient getEmailClient() {
		return emailClient;
	}

	public void setEmailClient(EmailClient emailClient) {
		this.emailClient = emailClient;
	}

	public String getEmailClientPath() {
		return emailClientPath;
	}

	public void setEmailClientPath(String emailClientPath) {
		this.emailClientPath = emailClientPath;
	}

	// Like the other flag pairs, this reads the bit at its constant index, which is false until
	// the setter below turns it on.
	public boolean isSendProductsWithNoSaleToManagerReport() {
		return flags.get(SEND_PRODUCTS_WITH_NO_SALE_TO_MANAGER_REPORT);
	}

	public void setSendProductsWithNoSaleToManagerReport(boolean send) {
		flags.set(SEND_PRODUCTS_WITH_NO_SALE_TO_MANAGER_REPORT, send);
	}
}
