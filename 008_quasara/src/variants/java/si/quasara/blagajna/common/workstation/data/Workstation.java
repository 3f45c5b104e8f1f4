/*
 * Holds the persistent settings of one workstation: printers, device type, organization unit,
 * default inventory, user and service point, and many on/off options. Most boolean options are
 * numbered bits in one BitSet column, and each is read and written through a getter and setter
 * pair keyed by the int constants. Setters validate or normalize their input, and some of them
 * consult the database or GlobalSettings through short-lived sessions of their own. Saving first
 * checks that the mobile device id is unique, then persists the entity, then writes the payment
 * terminal list as JSON into GlobalSettings under a key built from the id. Some values live
 * outside the row, in GlobalSettings, in Globals or in inherited generic fields.
 */
package si.quasara.blagajna.common.workstation.data;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.MapKeyManyToMany;
import org.hibernate.annotations.Table;
import org.hibernate.annotations.Type;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.AdditionalProperties;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.dao.OrganizationUnitSettingsDAO;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.order.data.OrderVariant;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.data.OrderPreparationPrinter;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.selector.data.CatalogShortcutPage;
import si.quasara.blagajna.sale.dao.ServiceAreaDAO;
import si.quasara.blagajna.sale.dao.ServicePointDAO;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.JsonSerDeserializer;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.data.SoftDeletableCatalogEntity;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.util.StringUtils;

/**
 * With selectBeforeUpdate, Hibernate reads the row before an update, so reattaching an unchanged
 * detached workstation issues no UPDATE. The extra SQL creates a partial unique index, so two rows
 * may share a mobile device id only if at least one of them is soft-deleted.
 */
@Entity
@Table(appliesTo = "workstations", indexes = {@Index(name = "workstations_code_index", columnNames = "code")})
@org.hibernate.annotations.Entity(selectBeforeUpdate = true)
@AdditionalSql("CREATE UNIQUE INDEX workstations_mobile_device_id_unique_idx ON workstations (mobile_device_id) WHERE deleted = false;")
public class Workstation extends SoftDeletableCatalogEntity implements Comparable<Workstation> {

    // Assigned by the mggenerator generator on the first save and null until then;
    // isNumberPrefixUnique and the payment terminal property key both depend on it.
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    // Each constant is a bit position in flags, and so an index into the stored boolean[] column;
    // changing a value would make existing rows report a different option.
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
    public static final int DRINKOMATIC_ENABLED = 25;
    public static final int DRINKOMATIC_CREDIT_FOR_WAITER = 26;
    public static final int FULL_SCREEN_MODE = 27;
    public static final int PRINT_NUMBERS_ON_PREPARATIONS = 28;
    public static final int ORDERMAN_PRINTER_ATTACHED = 29;
    public static final int LOGO_PRINTED_ON_ORDERMAN = 30;
    public static final int SHOW_REMOVE_FROM_SALES_BUTTON = 31;
    public static final int SHOW_UNPAID_INVOICES_BUTTON = 32;
    public static final int ADJUST_FONTS_FOR_WIDE_SCREEN = 33;
    public static final int SHOW_CUSTOMER_DETAILS_IN_ORDERS_TABLE = 34;
    public static final int SWAP_TRANSFER_ORDER_AND_DISPATCH_DOCUMENT = 35;
    public static final int SHOW_INVENTORY_ON_SEARCH = 36;
    public static final int OPEN_NEW_ORDER_AFTER_USER_LOGIN = 37;

    // Mapped through BitSetUserType to a boolean[] column; BitSet.get returns false for any bit
    // never set, so an option with no stored value reads as off.
    @Type(type = "si.quasara.common.BitSetUserType")
    @Column(nullable = false, columnDefinition = "boolean[]")
    private BitSet flags = new BitSet();

    // The limit is enforced by setIp and matches the column length.
    public static final int MAX_IP_LENGTH = 50;
    @Column(length = MAX_IP_LENGTH, nullable = false)
    private String ip;

    @Enumerated(EnumType.STRING)
    private WorkstationType workstationType = WorkstationType.PC;

    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    @Column(name = "ibutton_removal_action")
    private IButtonRemovalAction iButtonRemovalAction = IButtonRemovalAction.NOTHING;

    @Enumerated(EnumType.STRING)
    @Column(length = 18, nullable = false)
    private OrderVariantSelectionOption orderVariantSelectionOption = OrderVariantSelectionOption.SELECTION_OPTIONAL;

    @Basic
    private String a4Printer;

    @Basic
    private String posPrinter;

    @Basic
    private String cashDrawerPrinter;

    // Required: setOrganizationUnit rejects null, and setDefaultInventory, isNumberPrefixUnique
    // and getCatalog all read this value.
    @ManyToOne(fetch = FetchType.LAZY)
    private Party organizationUnit;

    @ManyToOne(fetch = FetchType.LAZY)
    private Party costCenter;

    @Enumerated(EnumType.STRING)
    private CashDrawerConnection cashDrawerConnection = CashDrawerConnection.NOT_CONNECTED;

    // The list is ordered by the index column, and only REFRESH cascades, so the pages themselves
    // must be saved separately; isEnableShortcuts is true exactly when this list is non-empty.
    @ManyToMany
    @Cascade(org.hibernate.annotations.CascadeType.REFRESH)
    @IndexColumn(name = "index")
    @JoinTable(name = "workstations_catalog_shortcut_pages", joinColumns = @JoinColumn(name = "workstation_id"), inverseJoinColumns = @JoinColumn(name = "catalog_product_shortcut_page_id"))
    private List<CatalogShortcutPage> catalogShortcutPages = new ArrayList<>();

    // Maps each preparation point to the printer used for it; with ALL plus DELETE_ORPHAN,
    // removing an entry from the map deletes its join-table row when the workstation is saved.
    @CollectionOfElements
    @Cascade({org.hibernate.annotations.CascadeType.ALL, org.hibernate.annotations.CascadeType.DELETE_ORPHAN})
    @JoinTable(name = "workstation_order_preparation_points", joinColumns = @JoinColumn(name = "workstation_id"))
    @MapKeyManyToMany(joinColumns = @JoinColumn(name = "order_preparation_point_id"))
    private Map<OrderPreparationPoint, OrderPreparationPrinter> orderPreparationPoints = new HashMap<>();

    @ManyToOne(fetch = FetchType.LAZY)
    private Inventory defaultInventory;

    @ManyToOne(fetch = FetchType.LAZY)
    private User defaultUser;

    /**
     * Device id of the mobile device assigned to this workstation; unique among non-deleted workstations
     */
    @Basic
    private String mobileDeviceId;

    @Basic
    private String labelPrinter;

    @Basic
    private String ticketPrinter;

    // Checked only when it passes through setNumberPrefix; Hibernate uses field access here, so
    // values loaded from the database skip that check.
    @Basic
    private Integer numberPrefix;

    @Basic
    private String workstationGroup;

    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private ActionPerformedAfterIssuingDocument actionPerformedAfterIssuingDocument = ActionPerformedAfterIssuingDocument.SHOW_ORDERS;

    @ManyToOne(fetch = FetchType.LAZY, optional = true)
    private OrderVariant orderVariant;

    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    @I18nName("Top close order button")
    private CloseOrderButton topCloseOrderButton = CloseOrderButton.RECEIPT;

    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    @I18nName("Bottom close order button")
    private CloseOrderButton bottomCloseOrderButton = CloseOrderButton.RECEIPT_OTHER;

    @Basic
    private boolean recurringChargesEnabled;

    @Enumerated(EnumType.STRING)
    private VersionUpgradeOption versionUpgradeOption = VersionUpgradeOption.FULL_UPGRADE;

    /**
     * Number of category rows; null is stored as 0
     */
    @Basic
    private Integer categoryRows;

    @Basic
    private String fiscalCertificateFile;

    @Basic
    private String fiscalCertificatePassword;

    @Basic
    private String fiscalCertificateKeyAlias;

    @Basic
    private Long protelMpe;

    // Neither field is persisted. paymentTerminals caches the JSON-backed list from
    // GlobalSettings, and defaultServicePoint caches the point loaded by getDefaultServicePoint;
    // both start as null on every loaded instance.
    private transient PaymentTerminals paymentTerminals;
    private transient ServicePoint defaultServicePoint;

    /**
     * Hibernate
     */
    protected Workstation() {
    }

    // Convenience constructor with an empty description and empty printer names, full-screen mode
    // and the on-screen keyboard off, and NOTHING as the iButton action.
    public Workstation(String code, String name, Party organizationUnit) {
        this(code, name, "", false, false, IButtonRemovalAction.NOTHING, true, "", "", organizationUnit);
    }

    // Passes empty A4 and label printer names and null category rows; setCategoryRows turns the
    // null into 0.
    public Workstation(String code, String name, String description, boolean fullScreenMode, boolean onscreenKeyboardEnabled, IButtonRemovalAction iButtonRemovalAction, boolean buttonsShaded, String posPrinter, String drawerPrinter, Party organizationUnit) {
        this(code, name, description, fullScreenMode, onscreenKeyboardEnabled, iButtonRemovalAction, buttonsShaded, posPrinter, drawerPrinter, "", "", organizationUnit, null);
    }

    // The constructor goes through the setters so their rules apply: empty printer names become
    // null, and a null organization unit is rejected with a BusinessException.
    public Workstation(String code, String name, String description, boolean fullScreenMode, boolean onscreenKeyboardEnabled, IButtonRemovalAction iButtonRemovalAction, boolean buttonsShaded, String posPrinter, String drawerPrinter, String A4printer, String labelPrinter, Party organizationUnit, Integer categoryRows) {
        super(code, name, description);
        setFullScreenMode(fullScreenMode);
        setOnscreenKeyboardEnabled(onscreenKeyboardEnabled);
        setIButtonRemovalAction(iButtonRemovalAction);
        setPosPrinter(posPrinter);
        setA4Printer(A4printer);
        setLabelPrinter(labelPrinter);
        setCashDrawerPrinter(drawerPrinter);
        // The ip column is non-nullable and setIp rejects null, so an empty string is stored until
        // a real address is set.
        setIp("");
        setOrganizationUnit(organizationUnit);
        // Catalog, search, POS icons and the attached printer option start on; every other flag
        // starts off.
        setEnableCatalog(true);
        setEnableSearch(true);
        setShowIconsInPos(true);
        setOrdermanPrinterAttached(true);
        setCategoryRows(categoryRows);

        // Each new workstation gets a fresh random UUID in the inherited zzString1 field, which
        // the UUID getter and setter below read and write.
        zzString1 = UUID.randomUUID().toString();
    }

    public Party getOrganizationUnit() {
        return organizationUnit;
    }

    public void setOrganizationUnit(Party organizationUnit) {
        if (organizationUnit == null) {
            throw new BusinessException(I18n.i18n("Workstation.NullOrganizationUnit", "Please select an organization unit, where this workstation is located!"), Workstation.class, "organizationUnit");
        }
        this.organizationUnit = organizationUnit;
    }

    public Party getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(Party costCenter) {
        this.costCenter = costCenter;
    }

    public String getCashDrawerPrinter() {
        return cashDrawerPrinter;
    }

    public void setCashDrawerPrinter(String cashDrawerPrinter) {
        // Blank names such as "  " are stored as null, so a configured printer is either a real
        // name or null; posPrinter, a4Printer and labelPrinter follow the same rule.
        if (cashDrawerPrinter != null && cashDrawerPrinter.trim().length() == 0)
            cashDrawerPrinter = null;
        this.cashDrawerPrinter = cashDrawerPrinter;
    }

    public String getPosPrinter() {
        return posPrinter;
    }

    public void setPosPrinter(String posPrinter) {
        if (posPrinter != null && posPrinter.trim().length() == 0)
            posPrinter = null;
        this.posPrinter = posPrinter;
    }

    public String getA4Printer() {
        return a4Printer;
    }

    public void setA4Printer(String a4Printer) {
        if (a4Printer != null && a4Printer.trim().length() == 0)
            a4Printer = null;
        this.a4Printer = a4Printer;
    }

    public String getIp() {
        return ip;
    }

    // Null throws NullPointerException, and more than MAX_IP_LENGTH characters throws a
    // BusinessException on the ip field: a 51-character string fails and one of exactly 50 passes.
    // The value is neither trimmed nor parsed.
    public void setIp(String ip) {
        if (ip == null)
            throw new NullPointerException("Ip should not be null!");
        if (ip.length() > MAX_IP_LENGTH)
            throw new BusinessException(I18n.i18n("Workstation.IpTooLong", "Ip may contain only up to {0} characters", MAX_IP_LENGTH), this.getClass(), "ip");
        this.ip = ip;
    }

    // Each flag getter and setter pair reads or writes one bit of flags; nothing reaches the
    // database until the entity is saved.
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

    public Integer getCategoryRows() {
        return categoryRows;
    }

    // For example, setCategoryRows(3) stores 3; there is no range check, so negative counts are
    // kept as given.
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

    // Unlike most setters here, this one throws NullPointerException on null, in line with the
    // non-optional column.
    public void setIButtonRemovalAction(IButtonRemovalAction iButtonRemovalAction) {
        if (iButtonRemovalAction == null)
            throw new NullPointerException("iButtonRemovalAction should not be null!");
        this.iButtonRemovalAction = iButtonRemovalAction;
    }

    public boolean isOnscreenKeyboardEnabled() {
        return flags.get(ONSCREEN_KEYBOARD_ENABLED);
    }

    public void setOnscreenKeyboardEnabled(boolean onscreenKeyboardEnabled) {
        flags.set(ONSCREEN_KEYBOARD_ENABLED, onscreenKeyboardEnabled);
    }

    @Override
    public String toString() {
        return super.toString() +
                " ip:" + ip +
                " fullScreenMode: " + isFullScreenMode();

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

    public boolean isShowBackgroundImage() {
        return true;
    }

    // Returns the live persistent list, so changes made through it are saved together with the
    // workstation.
    public List<CatalogShortcutPage> getCatalogShortcutPages() {
        return catalogShortcutPages;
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
        if (defaultServicePoint == null) {
            // The service point id is stored per workstation in GlobalSettings, not in this row.
            final Long servicePointId = GlobalSettings.getInstance().getWorkstationServicePointId(this);
            if (servicePointId != null) {
                // A separate session is opened and closed here, so the returned point is detached.
                final Session session = HibernateUtils.createSession();
                try {
                    defaultServicePoint = ServicePointDAO.getInstance(session).findById(servicePointId, false);
                    // Reading the service area's guid initializes that lazy association while the
                    // session is still open, so callers can use the area after the session closes.
                    defaultServicePoint.getServiceArea().getGuid(); //init
                } finally {
                    session.close();
                }
            }
        }
        // When no id is stored, null is returned and the lookup runs again on the next call.
        return defaultServicePoint;
    }

    // Stores the choice in GlobalSettings, keyed by this workstation.
    public void setDefaultServicePoint(ServicePoint servicePoint) {
        GlobalSettings.getInstance().setWorkstationServicePoint(this, servicePoint);
    }

    public boolean isEnableCatalog() {
        return flags.get(CATALOG_ENABLED);
    }

    public void setEnableCatalog(boolean enableCatalog) {
        flags.set(CATALOG_ENABLED, enableCatalog);
    }

    public boolean isEnableShortcuts() {
        return !catalogShortcutPages.isEmpty();
    }

    public Map<OrderPreparationPoint, OrderPreparationPrinter> getOrderPreparationPoints() {
        return orderPreparationPoints;
    }

    public void setOrderPreparationPoints(Map<OrderPreparationPoint, OrderPreparationPrinter> orderPreparationPoints) {
        this.orderPreparationPoints = orderPreparationPoints;
    }

    public String getMobileDeviceId() {
        return mobileDeviceId;
    }

    // Null unassigns the device; a blank string throws IllegalArgumentException instead of
    // becoming null the way printer names do. Uniqueness is checked only at save time, by
    // checkMobileDeviceId.
    public void setMobileDeviceId(String mobileDeviceId) {
        if (mobileDeviceId != null && mobileDeviceId.trim().length() == 0)
            throw new IllegalArgumentException("mobileDeviceId should either be null or not an empty string!");
        this.mobileDeviceId = mobileDeviceId;
    }

    public String getLabelPrinter() {
        return labelPrinter;
    }

    public void setLabelPrinter(String labelPrinter) {
        if (labelPrinter != null && labelPrinter.trim().length() == 0)
            labelPrinter = null;
        this.labelPrinter = labelPrinter;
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

    // Resolves the same inventory through HibernateUtils.loadInSession against the given session,
    // for callers already working inside an open session.
    public Inventory getDefaultInventory(Session session) {
        Inventory inventory = getDefaultInventory();
        return HibernateUtils.loadInSession(session, inventory);
    }

    public void setDefaultInventory(Inventory defaultInventory) {
        if (defaultInventory == null)
            throw new BusinessException(I18n.i18n("Workstation.DefaultInventoryNullException", "Default inventory should be selected!"), Workstation.class, "defaultInventory");
        // The organization unit lookups run inside a session and transaction of their own, and the
        // session is closed even when the check throws.
        final Session session = HibernateUtils.createSession();
        try {
            final Transaction tx = session.beginTransaction();
            // Example: for a workstation in a branch unit whose parent is the head office, an
            // inventory of the branch or of the head office is accepted, and one of a sibling
            // branch is rejected.
            final Party parentOrgUnit = PartyUtils.findParentUnit(getOrganizationUnit());
            if (!defaultInventory.getOrganizationUnit().equals(getOrganizationUnit()) && !defaultInventory.getOrganizationUnit().equals(parentOrgUnit))
                throw new BusinessException(I18n.i18n("Workstation.DefaultInventoryNotOnOrgUnitException", "Default inventory is not set as one of the inventories on the organization unit from which user can sell!"), Workstation.class, "defaultInventory");
            tx.commit();
        } finally {
            session.close();
        }
        // The field is assigned only after the check passes, so a rejected inventory leaves the
        // old value in place.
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
        // Validation runs before the assignment, so a rejected prefix leaves the previous value.
        validateNumberPrefix(numberPrefix);
        this.numberPrefix = numberPrefix;
    }

    private void validateNumberPrefix(Integer value) {
        // Only enforced with Croatian or Slovenian fiscalisation
        if (Party.isCurrentOrganizationUnitInCroatia() || GlobalSettings.getInstance().isSlovenianFiscalisation()) {
            // The checks run in order: missing or duplicate first, then negative, then above 9999.
            // Null, or a prefix used by another workstation of the same unit, fails the first
            // check; a unique 12345 fails the length check; 0 and 9999 pass. In any other mode
            // every value, including null, is accepted.
            if (value == null || !isNumberPrefixUnique(value)) {
                throw new BusinessException(I18n.i18n("Workstation.UniqueNumberPrefixIsMandatory", "Unique number prefix is mandatory."));
            }
            if (value < 0) {
                throw new BusinessException(I18n.i18n("Workstation.NumberPrefixMustBePositiveNumber", "Number prefix must be positive number."));
            }
            if (value > 9999) {
                throw new BusinessException(I18n.i18n("Workstation.NumberPrefixToLong", "Number prefix to long (max. length = 4)."));
            }
        }
    }

    // Loads every workstation of this organization unit in a fresh session and returns false at
    // the first other workstation with an equal prefix. The id test skips the workstation itself;
    // for an unsaved one whose id is null, no row is skipped and every loaded row is compared.
    private boolean isNumberPrefixUnique(Integer value) {
        Session session = HibernateUtils.createSession();
        try {
            List<Workstation> wkstns = WorkstationDAO.getInstance(session).findAll(organizationUnit);
            for (Workstation wkstn : wkstns) {
                if ((getId() == null || !getId().equals(wkstn.getId()))
                        && value.equals(wkstn.getNumberPrefix())) {
                    return false;
                }
            }
            return true;
        } finally {
            session.close();
        }
    }

    public boolean isNoNetworkConnectionIconDisplayed() {
        return flags.get(NO_NETWORK_CONNECTION_ICON_DISPLAYED);
    }

    public void setNoNetworkConnectionIconDisplayed(boolean noNetworkConnectionIconDisplayed) {
        flags.set(NO_NETWORK_CONNECTION_ICON_DISPLAYED, noNetworkConnectionIconDisplayed);
    }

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

    public boolean isUseCashRegister() {
        // True only when the POS mode bit is set and the workstation type reports a cash register,
        // so setting the bit has no effect on a type without one.
        return flags.get(POS_MODE_ENABLED) && workstationType.isCashRegisterAvailable();
    }

    public void setUseCashRegister(boolean useCashRegister) {
        flags.set(POS_MODE_ENABLED, useCashRegister);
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

    public void setActionPerformedAfterIssuingDocument(ActionPerformedAfterIssuingDocument actionPerformedAfterIssuingDocument) {
        this.actionPerformedAfterIssuingDocument = actionPerformedAfterIssuingDocument;
    }

    @Override
    public int compareTo(Workstation o) {
        // Names are compared with a PRIMARY-strength collator for the default locale, which
        // ignores case and accent differences, so "Bar" and "bar" compare as 0. A new Collator is
        // obtained on each call.
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        return collator.compare(getName(), o.getName());
    }

    @Override
    public void onPreSave() { //broadcasts
        super.onPreSave();
        // WORKSTATION_UPDATED is broadcast with the id on every pre-save, but only once the
        // application is initialized, so saves made during startup send no event.
        if (Mediator.getInstance().isApplicationInitialized()) {
            BroadcastingSystem.getInstance().sendEvent(getSession(), BroadcastEventType.WORKSTATION_UPDATED, getId());
        }
    }

    public Catalog getCatalog() {
        // The catalog comes from the organization unit's settings, so all workstations of one unit
        // share the same catalog.
        return getOrganizationUnit().getOrganizationUnitSettings().getCatalog();
    }

    private void checkMobileDeviceId(String mobileDeviceId) {
        // Null and empty ids skip the check; setMobileDeviceId already rejects blank ones.
        if (mobileDeviceId != null && mobileDeviceId.length() > 0) {
            final Session session = HibernateUtils.createSession();
            try {
                // Only non-deleted rows are counted, as in the partial unique index. Once this
                // workstation is persistent its own row is excluded, so saving it again does not
                // clash with itself.
                final org.hibernate.Query q = session.createQuery("SELECT 1 FROM Workstation WHERE deleted = false AND mobileDeviceId = :mobileDeviceId " +
                        (HibernateUtils.isPersistent(this) ? " AND id <> :id" : ""));
                // One matching row is enough to decide.
                q.setMaxResults(1);

                q.setParameter("mobileDeviceId", mobileDeviceId);
                if (HibernateUtils.isPersistent(this)) {
                    q.setParameter("id", this.getId());
                }
                final Integer result = (Integer) q.uniqueResult();
                // The conflict is reported as a BusinessException on the mobileDeviceId field,
                // before an insert or update would hit the database index.
                if (result != null && result == 1) {
                    throw new BusinessException(I18n.i18n("Workstation.MobileDeviceIdNonUnique", "Entered mobile device id is already assigned to another workstation!"), this.getClass(), "mobileDeviceId");
                }
            } finally {
                session.close();
            }
        }
    }

    @Override
    public void save() {
        // Order matters: the uniqueness check runs before anything is written, and the payment
        // terminals are stored after super.save so that the id, and with it the property key, has
        // been assigned.
        checkMobileDeviceId(mobileDeviceId);
        super.save();
        savePaymentTerminalsAdditionalProperty(getSession());
    }

    @Override
    public void save(Session session) {
        // Same sequence inside the caller's session, so the settings change is saved in that
        // session as well.
        checkMobileDeviceId(mobileDeviceId);
        super.save(session);
        savePaymentTerminalsAdditionalProperty(session);
    }

    private void savePaymentTerminalsAdditionalProperty() {
        final Session session = HibernateUtils.createSession();
        try {
            final Transaction tx = session.beginTransaction();
            savePaymentTerminalsAdditionalProperty(session);
            tx.commit();
        } finally {
            session.close();
        }
    }

    // Serializes getAvailablePaymentTerminals to JSON under this workstation's key in
    // GlobalSettings' additional properties, then saves the settings; when nothing is configured,
    // an empty PaymentTerminals is written. A JSON error is rethrown unchecked after super.save
    // has already run.
    private void savePaymentTerminalsAdditionalProperty(Session session) {
        final GlobalSettings globalSettings = GlobalSettings.getInstance(session);
        final AdditionalProperties additionalProperties = globalSettings.getAdditionalProperties();
        try {
            additionalProperties.setProperty(getPaymentTerminalsPropertyKey(), new JsonSerDeserializer().toJson(getAvailablePaymentTerminals()));
            globalSettings.save(session);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    private String getPaymentTerminalsPropertyKey() {
        // Example: id 42 gives "PaymentTerminals_42"; before the first save the id is null and the
        // key would end in "null".
        return "PaymentTerminals_" + getId();
    }

    public boolean isDrinkomaticEnabled() {
        return flags.get(DRINKOMATIC_ENABLED);
    }

    public void setDrinkomaticEnabled(boolean enabled) {
        flags.set(DRINKOMATIC_ENABLED, enabled);
    }

    public boolean isDrinkomaticCreditForWaiter() {
        return flags.get(DRINKOMATIC_CREDIT_FOR_WAITER);
    }

    public void setDrinkomaticCreditForWaiter(boolean enabled) {
        flags.set(DRINKOMATIC_CREDIT_FOR_WAITER, enabled);
    }

    public OrderVariantSelectionOption getOrderVariantSelectionOption() {
        return orderVariantSelectionOption;
    }

    public void setOrderVariantSelectionOption(OrderVariantSelectionOption orderVariantSelectionOption) {
        this.orderVariantSelectionOption = orderVariantSelectionOption;
    }

    public OrderVariant getOrderVariant() {
        return orderVariant;
    }

    public void setOrderVariant(OrderVariant orderVariant) {
        this.orderVariant = orderVariant;
    }

    public String getTicketPrinter() {
        return ticketPrinter;
    }

    public void setTicketPrinter(String ticketPrinter) {
        this.ticketPrinter = ticketPrinter;
    }

    public boolean isUpgradeServer() {
        // Opens and closes a session of its own around the lookup.
        final Session session = HibernateUtils.createSession();
        try {
            return isUpgradeServer(session);
        } finally {
            session.close();
        }
    }

    public boolean isUpgradeServer(Session session) {
        // Tests membership, using equals, against the upgrade-server workstations listed by the
        // organization unit settings.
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

    public void setRecurringChargesEnabled(boolean recurringChargesEnabled) {
        this.recurringChargesEnabled = recurringChargesEnabled;
    }

    public boolean isRecurringChargesEnabled() {
        return false;
    }

    public OrderPreparationPrinter getPreparationPrinter(OrderPreparationPoint preparationPoint) {
        // Returns null when the point has no printer mapped for this workstation.
        return getOrderPreparationPoints().get(preparationPoint);
    }

    public static Workstation currentWorkstation() {
        // Returns the instance held by Globals, without reading the database.
        return Globals.getInstance().xxx_getWorkstation();
    }

    public static Workstation currentWorkstation(final Session session) {
        // Loads a fresh copy of the current workstation into the given session, using the id held
        // by Globals; throws IllegalStateException when no id is set.
        Long workstationId = Globals.getInstance().getWorkstationId();
        if (workstationId == null) {
            throw new IllegalStateException("There is no current workstation set on Globals");
        }
        return WorkstationDAO.getInstance(session).findById(workstationId, false, true);
    }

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

    public boolean isPrintToBlueToothPrinter() {
        // True when no POS printer name is set. Because setPosPrinter stores blanks as null, the
        // isEmpty test only matters for values that reach the field without going through the
        // setter.
        return getPosPrinter() == null || getPosPrinter().isEmpty();
    }

    public boolean isPosPrinterSet() {
        return StringUtils.nullIfEmpty(posPrinter) != null;
    }

    public boolean isA4PrinterSet() {
        return StringUtils.nullIfEmpty(a4Printer) != null;
    }

    public String getPrinter(Boolean printA4) {
        // A null argument falls back to the organization unit's print-A4-in-POS-mode setting. True
        // picks the A4 printer and false the POS printer, and either one may be null.
        if (printA4 == null) {
            printA4 = OrganizationUnitSettings.getInstance().isPrintA4InPosMode();
        }

        return printA4 ? getA4Printer() : getPosPrinter();
    }

    public List<ServiceArea> getServiceAreas(Session session) {
        // Lists the service areas of Party.currentOrganizationUnit(), dropping null entries and
        // soft-deleted areas; the result is a new list that the caller may change.
        final List<ServiceArea> list = new ArrayList<>();
        for (ServiceArea serviceArea : ServiceAreaDAO.getInstance(session).findAll(Party.currentOrganizationUnit())) {
            if (serviceArea != null && !serviceArea.isDeleted())
                list.add(serviceArea);
        }
        return list;
    }


    public VersionUpgradeOption getVersionUpgradeOption() {
        return versionUpgradeOption;
    }

    public void setVersionUpgradeOption(VersionUpgradeOption versionUpgradeOption) {
        this.versionUpgradeOption = versionUpgradeOption;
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

    public String getFiscalCertificateKeyAlias() {
        return fiscalCertificateKeyAlias;
    }

    public void setFiscalCertificateKeyAlias(String fiscalCertificateKeyAlias) {
        this.fiscalCertificateKeyAlias = fiscalCertificateKeyAlias;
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
        protelMpe = value;
    }

    public String getQuasaraUuid() {
        return zzString1;
    }

    public void setQuasaraUuid(String uuid) {
        zzString1 = uuid;
    }

    public String getApplicationVersion() {
        return zzString2;
    }

    public void setApplicationVersion(String version) {
        zzString2 = version;
    }

    public static String getWorkstationUuidThroughSql(Session session, String workstationCode) {
        // Looks up the UUID by workstation code through WorkstationDAO with SQL, so no loaded
        // entity is needed.
        return WorkstationDAO.getInstance(session).getWorkstationUuidThroughSql(workstationCode);
    }

    public boolean canRunAsAdvantik() {
        // False when the type is missing and for ANDROID and ORDERMAN; every other type is
        // allowed.
        if (workstationType == null) return false;
        return workstationType != WorkstationType.ANDROID && workstationType != WorkstationType.ORDERMAN;
    }

    public String getAesKey() {
        // The key is kept in Globals per workstation, not in this entity's columns; the smart card
        // PIN below is handled the same way.
        return Globals.getInstance().getWorkstationAes(this);
    }

    public void setAesKey(String aes) {
        Globals.getInstance().setWorkstationAes(this, aes);
    }

    public long getSalesCounter() {
        // Stored in the inherited zzLong1 field; a null value reads as 0.
        return zzLong1 == null ? 0L : zzLong1;
    }

    public void setSalesCounter(long salesCounter) {
        zzLong1 = salesCounter;
    }

    public String getSmartCardPin() {
        return Globals.getInstance().getWorkstationSmartCardPIN(this);
    }

    public void setSmartCardPin(String pin) {
        Globals.getInstance().setWorkstationSmartCardPIN(this, pin);
    }

    public boolean isDisabled() {
        // A null zzBool2 reads as not disabled.
        return zzBool2 == null ? false : zzBool2;
    }

    public void setDisabled(boolean disabled) {
        zzBool2 = disabled;
    }

    public void setScreenComponentsSize(ScreenComponentsSize size) {
        // Encodes the size into zzLong2 as 1 for NORMAL, 2 for LARGE and 3 for EXTRA_LARGE. A null
        // size throws NullPointerException from the switch, and any other constant throws
        // IllegalArgumentException.
        switch (size) {
            case NORMAL:
                zzLong2 = 1L;
                break;
            case LARGE:
                zzLong2 = 2L;
                break;
            case EXTRA_LARGE:
                zzLong2 = 3L;
                break;
            default:
                throw new IllegalArgumentException("Unsupported ScreenComponentsSize " + size);
        }
    }

    public ScreenComponentsSize getScreenComponentsSize() {
        // Reverses that mapping; null, or any other stored number such as 5, reads as NORMAL.
        if (zzLong2 == null || zzLong2 == 1L) {
            return ScreenComponentsSize.NORMAL;
        } else {
            if (zzLong2 == 2L) {
                return ScreenComponentsSize.LARGE;
            } else if (zzLong2 == 3L) {
                return ScreenComponentsSize.EXTRA_LARGE;
            } else {
                return ScreenComponentsSize.NORMAL;
            }
        }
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

    public boolean isReceiptIssuePossible() {
        // A missing type counts as able to issue receipts; otherwise the type decides.
        if (workstationType == null) {
            return true;
        } else {
            return workstationType.isReceiptIssuingWorkstation();
        }
    }

    public boolean isDprEnabled() {
        // Enabled when the type is null and for every type except OFFICE_WITHOUT_FISCALISATION.
        if (workstationType == null) {
            return true;
        } else {
            return workstationType != WorkstationType.OFFICE_WITHOUT_FISCALISATION;
        }
    }

    public void setAvailablePaymentTerminals(PaymentTerminals paymentTerminals) {
        // Replaces the cached list, which the next save writes to GlobalSettings; nothing is
        // stored before that save.
        this.paymentTerminals = paymentTerminals;
    }


    public PaymentTerminals getAvailablePaymentTerminals() {
        // Reads the JSON stored under this workstation's key once and caches the parsed object.
        // When nothing is stored, each call returns a new empty PaymentTerminals that is not
        // cached, so changes to it are kept only if passed to setAvailablePaymentTerminals. A
        // parse failure is rethrown unchecked.
        try {
            if (paymentTerminals == null) {
                final GlobalSettings globalSettings = GlobalSettings.getInstance();
                final AdditionalProperties additionalProperties = globalSettings.getAdditionalProperties();
                final String json = StringUtils.emptyIfNull(additionalProperties.getProperty(getPaymentTerminalsPropertyKey()));
                if (!StringUtils.isEmptyOrNull(json)) {
                    paymentTerminals = (PaymentTerminals) new JsonSerDeserializer().fromJson(json, PaymentTerminals.class);
                }
            }
            if (paymentTerminals == null) {
                return new PaymentTerminals();
            } else {
                return paymentTerminals;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // Iterating each lazy collection, with an empty loop body, makes Hibernate load it, and
    // calling a getter does the same for the default inventory and user proxies. Call this while
    // the workstation's session is open if those values are needed after the session closes.
    public void loadFrequentlyUsedCollections() {
        for (CatalogShortcutPage page : this.catalogShortcutPages) {
        }
        for (Map.Entry<OrderPreparationPoint, OrderPreparationPrinter> entry : this.orderPreparationPoints.entrySet()) {
        }
        if (defaultInventory != null) {
            defaultInventory.getName();
        }
        if (defaultUser != null) {
            defaultUser.getUsername();
        }
    }
}
