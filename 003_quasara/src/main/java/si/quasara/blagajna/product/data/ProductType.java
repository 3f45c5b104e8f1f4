/*
 * Persists a stock item as a Hibernate entity and answers questions about its barcodes, stock,
 * valuation and bookkeeping. Bills of material with date intervals decide how stock is kept. The
 * bill valid at a moment is wrapped in a snapshot, and component quantity maps, available amounts
 * and included stock products are all derived from that snapshot. Linked catalog products are
 * filtered down to live ones, and those drive editability, output taxes and the catalog-product
 * count check run on save. Some lookups open their own Hibernate session and close it; others use
 * the entity's session or one passed in. The stock card method runs one HQL query, optionally
 * merges sales per day, then fills running amounts and missing unit values in that order, and the
 * nested Hql class builds reusable stock subqueries.
 */
package si.quasara.blagajna.product.data;

import static si.quasara.blagajna.common.I18n.i18n;
import static si.quasara.blagajna.product.data.ProductTypeType.PRODUCT;
import static si.quasara.blagajna.product.data.ProductTypeType.SERVICE;
import static si.quasara.blagajna.sale.DocumentType.RECEIPT_DOCUMENT;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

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
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Table;
import org.hibernate.type.LongType;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.card.data.MembershipProductRuleSet;
import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.common.data.ConditionallyUpdatable;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.NotEditableException;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryEventSummary;
import si.quasara.blagajna.inventory.data.InventoryGroup;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.ProductUtils;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.BusinessException;
import si.quasara.common.Pair;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.collection.SetList;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.SoftDeletableCatalogEntity;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.SessionSafeEntityOperation;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.EntityUtils;
import si.quasara.common.util.StringUtils;

/**
 * Maps to table product_types with a plain, non-unique index on code, so several product types may
 * share a code. The extra SQL adds a partial unique index on barcode that ignores rows with
 * deleted = true. A soft-deleted product type's barcode can therefore be reused in the database,
 * while setBarcode also looks up duplicates in Java before anything is flushed.
 */
@Entity
@Table(appliesTo = "product_types",
        indexes = @Index(name = "product_types_code_index", columnNames = {"code"}))
@AdditionalSql("CREATE UNIQUE INDEX product_type_barcode_unique_idx ON product_types (barcode) WHERE deleted = false;")
public class ProductType extends SoftDeletableCatalogEntity
        implements Localized, ConditionallyUpdatable {

    // Used only to log the self-containing bill-of-material error before it is rethrown as a
    // business exception.
    private static final Logger LOG = Logger.getLogger(ProductType.class);

    // Generated by the generator registered as mggenerator and stored in an int4 column even
    // though the field is a Long, so ids stay within the 32-bit integer range of that column type.
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    // Required, and stored by enum constant name, so renaming a ProductTypeType constant changes
    // what existing rows must hold. getType reads this field only for product types that are not
    // hardcoded.
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private ProductTypeType type;

    // Null means no critical level, and getCriticalQuantity then returns null instead of a
    // Quantity. Amounts keep 8 decimals within 19 digits.
    @Basic(optional = true)
    @Column(name = "critical_quantity_amount", scale = 8, precision = 19)
    private BigDecimal criticalQuantityAmount;

    // The optimal and maximum levels are only stored and returned here; nothing in this class
    // checks them against the critical level or against each other.
    @Basic(optional = true)
    @Column(name = "optimal_quantity_amount", scale = 8, precision = 19)
    private BigDecimal optimalQuantityAmount;

    @Basic(optional = true)
    @Column(name = "maximum_quantity_amount", scale = 8, precision = 19)
    private BigDecimal maximumQuantityAmount;

    // setIncludedInInventoryRevision refuses true while the current inventory keeping method is
    // NO_INVENTORY. With field access Hibernate writes the field directly on load, so that check
    // applies only to calls through the setter.
    @Basic
    /**
     * Ali je vključen v seznam artiklov za popis.
     */
    private boolean includedInInventoryRevision;
    /**
     * Ali je inventura na tehtalnici.
     */
    @Basic
    private boolean isInventoryByWeighing;

    // Unit attached to every Quantity this class builds, including the zero quantity returned when
    // no inventory is kept. It stays null when a constructor without a metric is used.
    @ManyToOne
    private Metric metric;

    // Tax on purchases, held directly. Output taxes are not stored on the product type;
    // getOutputTaxTypes collects them from the live catalog products.
    @ManyToOne
    private TaxType inputTaxType;

    // The column length of 30 matches the limit enforced in setBarcode, which stores either the
    // trimmed value or null for an empty one.
    @Column(length = 30, nullable = true)
    private String barcode;

    // Owned by CatalogProduct.productType and cascaded for all operations; loaded by a separate
    // select, up to 200 collections per batch. Most readers go through
    // getNotDeletedCatalogProducts, which drops deleted and uncatalogued entries.
    @OneToMany(mappedBy = "productType", cascade = CascadeType.ALL)
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 200)
    private Set<CatalogProduct> catalogProducts = new HashSet<>();

    // Loaded eagerly with the product type, in batches of 50. Orphaned entries are deleted, so
    // removing a bill from this set in replaceCurrentBillOfMaterial deletes its row on flush.
    // addBillOfMaterial keeps the date intervals in this set from intersecting or touching.
    @OneToMany(mappedBy = "parentProductType", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @BatchSize(size = 50)
    private Set<BillOfMaterial> billsOfMaterial = new HashSet<>();

    // The inventory keeping method of the bill of material valid now, for queries; read-only.
    @Formula("(SELECT MAX(b.inventory_keeping_method) FROM bill_of_materials b WHERE b.parent_product_type_id = id"
            + " AND (b.from_date IS NULL OR b.from_date <= now()) AND (b.to_date IS NULL OR b.to_date >= now()))")
    private String inventoryKeepingMethod;

    // Stored in the inventory_price columns despite the field name; the amount keeps 8 decimals
    // and the currency is a three-character code.
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "amount", column = @Column(name = "inventory_price_amount", scale = 8,
                    precision = 19)),
            @AttributeOverride(name = "currency", column = @Column(name = "inventory_price_currency_code",
                    length = 3))})
    private Money salesValue;

    // When set, getUnitValue returns this price unchanged for any inventory group and date,
    // instead of asking the inventory group for a valuation.
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "amount", column = @Column(name = "purchase_price_amount", scale = 8,
                    precision = 19)),
            @AttributeOverride(name = "currency", column = @Column(name = "purchase_price_currency_code",
                    length = 3))})
    private Money purchasePrice;

    // Together with purchasing and manufactured, this flag decides isVirtual, which is true only
    // when all three are false.
    @Basic
    private boolean selling;

    @Basic
    private boolean purchasing;

    @Basic
    private boolean manufactured;

    @ManyToOne(fetch = FetchType.LAZY)
    private ProductTypeGroup productTypeGroup;

    // Read as a percentage by calculateNutritions; null leaves the nutrition values unscaled.
    @Column(scale = 8, precision = 19, nullable = true)
    private BigDecimal density;

    @Column(scale = 8, precision = 19, nullable = true)
    private BigDecimal packagingWeight;

    @Column(length = 255, nullable = true)
    private String addOnName;

    @Column(scale = 8, precision = 19, nullable = true)
    private BigDecimal addOnWeight;

    /**
     * Ali je artikel aktualen.
     */
    @Basic
    private boolean current = true;

    // Mapped by Measurement.productType with persist, save-update, delete, refresh and evict
    // cascades but no merge. getLastMeasurement and getMeasurements(type) scan this set in memory.
    @OneToMany(mappedBy = "productType")
    @Cascade({org.hibernate.annotations.CascadeType.PERSIST,
            org.hibernate.annotations.CascadeType.SAVE_UPDATE,
            org.hibernate.annotations.CascadeType.DELETE,
            org.hibernate.annotations.CascadeType.REFRESH,
            org.hibernate.annotations.CascadeType.EVICT})
    private Set<Measurement> measurements = new HashSet<>();


    // Relationships in which this product type is the source, cascaded for all operations.
    @OneToMany(mappedBy = "sourceProductType", cascade = CascadeType.ALL)
    private Set<ProductRelationship> relatedProducts = new HashSet<>();

    // Once an owner is set, setOwner refuses any different owner. Setting it from null is refused
    // while inventory movements not tied to a stock count exist.
    @ManyToOne(fetch = FetchType.LAZY)
    private Party owner;

    // Many-to-many through product_type_bookkeeping_accounts. getDefaultBookKeepingAccount picks
    // an account only when this set holds exactly one.
    @ManyToMany
    @JoinTable(name = "product_type_bookkeeping_accounts",
            joinColumns = @JoinColumn(name = "product_type_id"),
            inverseJoinColumns = @JoinColumn(name = "bookkeeping_account_id"))
    private Set<BookKeepingAccount> bookKeepingAccounts = new HashSet<>();

    @Basic
    private String comment;

    /**
     * Ali je vidna na seznamu artiklov v inventuri na POS.
     */
    @Basic
    private boolean visibleInPOSInventory;

    /**
     * Če je vključeno, se prikaže na reprezentanci
     */
    @Basic
    private boolean representationAllowed;

    // Many-to-many through product_type_catalogs. The organization unit methods read and change
    // unit membership through this set; no unit list is stored.
    @ManyToMany
    @JoinTable(name = "product_type_catalogs",
            joinColumns = @JoinColumn(name = "product_type_id"),
            inverseJoinColumns = @JoinColumn(name = "catalog_id"))
    private Set<Catalog> catalogs = new HashSet<>();

    /**
     * Transient nutritions.
     */
    private transient NutritionData nutritionData;

    /**
     * Any additional barcodes for this product type.
     */
    private transient List<String> additionalBarcodes;

    /**
     * For hibernate
     */
    public ProductType() {
    }

    // Passes an empty barcode, which setBarcode treats as no barcode without a database lookup,
    // and a null metric.
    public ProductType(ProductTypeType type, boolean includedInInventoryRevision, String code, String name,
                       String description) {
        this(type, includedInInventoryRevision, code, name, description, null, "");
    }

    public ProductType(ProductTypeType type, boolean includedInInventoryRevision, String code, String name,
                       String description, String barcode) {
        this(type, includedInInventoryRevision, code, name, description, null, barcode);
    }

    public ProductType(ProductTypeType type, boolean includedInInventoryRevision, String code, String name,
                       String description, Metric metric) {
        this(type, includedInInventoryRevision, code, name, description, metric, "");
    }

    // Calls setIncludedInInventoryRevision only after the main constructor has set type, metric
    // and barcode. With no bill of material added yet, its check sees the snapshot built for a
    // moment without any bill.
    public ProductType(ProductTypeType type, boolean includedInInventoryRevision, String code, String name,
                       String description, Metric metric, String barcode) {
        this(type, code, name, description, metric, barcode, null);
        setIncludedInInventoryRevision(includedInInventoryRevision);
    }

    // Delegates code, name and description to the catalog-entity superclass and then runs the
    // setters. A null type therefore throws, and a non-empty barcode triggers the uniqueness
    // lookup in its own session during construction.
    public ProductType(ProductTypeType type, String code, String name, String description,
                       Metric metric, String barcode, TaxType inputTaxType) {
        super(code, name, description);
        setType(type);
        setMetric(metric);
        setBarcode(barcode);
        setInputTaxType(inputTaxType);
    }

    public Metric getMetric() {
        return metric;
    }

    public void setMetric(Metric metric) {
        this.metric = metric;
    }

    public TaxType getInputTaxType() {
        return inputTaxType;
    }

    public void setInputTaxType(TaxType inputTaxType) {
        this.inputTaxType = inputTaxType;
    }

    // Uses the tax type of each live catalog product as a HashMap key, so a tax type shared by
    // several catalog products appears once. The result is an unmodifiable view of the key set and
    // is empty when there is no live catalog product.
    public Set<TaxType> getOutputTaxTypes() {
        Map<TaxType, Object> taxes = new HashMap<>();
        for (CatalogProduct product : getNotDeletedCatalogProducts()) {
            taxes.put(product.getTaxType(), null);
        }
        return Collections.unmodifiableSet(taxes.keySet());
    }

    /**
     * barcode
     *
     * @return črtna koda; null, če koda ni nastavljena
     */
    public String getBarcode() {
        return barcode;
    }

    @NotNull
    public EanCode getEanCode() {
        // Never returns null. A missing barcode yields the constant NULL_EAN_CODE, so callers can
        // ask isEncoded or extract amounts without a null check.
        return barcode == null ? EanCode.NULL_EAN_CODE : new EanCode(barcode);
    }

    public boolean isEanCodeEncoded() {
        return getEanCode().isEncoded();
    }

    // The amount is read from the scanned code passed in; the stored barcode's EanCode decides how
    // to read it.
    public BigDecimal extractQuantityAmountFromEanCode(String eanCode) {
        return getEanCode().extractQuantityAmount(eanCode);
    }

    // Rules apply in order: empty or null clears the barcode; a trimmed length over 30 throws; a
    // barcode held by another product type throws; otherwise the trimmed value is stored. For
    // example "  4012345  " is stored as "4012345". A 32-character input made of 30 characters
    // plus two surrounding spaces passes, because only the trimmed length counts.
    public void setBarcode(String barcode) {
        if (StringUtils.isEmptyOrNull(barcode)) {
            this.barcode = null;
        } else {
            if (barcode.trim().length() > 30) {
                throw new BusinessException(i18n("ProductType.BarcodeTooLong",
                        "Barcode may contain only up to {0} characters", 30),
                        getClass(), "barcode");
            }

            checkBarCode(barcode.trim());
            this.barcode = barcode.trim();
        }
    }

    // Includes the main barcode, which comes after the additional ones when it is set.
    public List<String> getBarcodes() {
        return getBarCodes(true);
    }

    public List<String> getAdditionalBarcodes() {
        return getBarCodes(false);
    }

    // Trims each barcode. The list is also written space-separated into the inherited zzString2
    // field, because the transient list itself is not persisted and
    // initAdditionalBarcodesCollectionIfNecessary rebuilds it from that field. Streaming a null
    // list throws.
    public void setAdditionalBarcodes(List<String> barcodes) {
        additionalBarcodes = new SetList(barcodes.stream()
                .map(String::trim)
                .collect(Collectors.toList()));
        zzString2 = StringUtils.build(additionalBarcodes, " ");
    }

    // Copies the cached additional barcodes into a new list before adding the main barcode, so the
    // cache stays unchanged, and wraps the copy as unmodifiable. Example: additional [A, B] and
    // barcode C give [A, B, C] from getBarcodes and [A, B] from getAdditionalBarcodes.
    private List<String> getBarCodes(boolean includeDefault) {
        initAdditionalBarcodesCollectionIfNecessary();

        List<String> barcodes = new SetList(additionalBarcodes);

        if (includeDefault && !StringUtils.isEmptyOrNull(barcode)) {
            barcodes.add(barcode);
        }

        return Collections.unmodifiableList(barcodes);
    }

    // The transient list is null after construction or loading, so the first access rebuilds it by
    // splitting zzString2 on single spaces. An empty or null zzString2 gives an empty list. Later
    // calls reuse the cached list even if zzString2 changes in the meantime.
    private void initAdditionalBarcodesCollectionIfNecessary() {
        if (additionalBarcodes == null) {
            this.additionalBarcodes = new SetList<>();
            if (!StringUtils.isEmptyOrNull(zzString2)) {
                additionalBarcodes.addAll(Arrays.asList(zzString2.split(" ")));
            }
        }
    }

    public Set<CatalogProduct> getCatalogProducts() {
        return getOneToManyBiDirAwareSet(catalogProducts, "catalogProducts", "productType");
    }

    public List<CatalogProduct> getNotDeletedCatalogProducts() {
        return getNotDeletedCatalogProducts(null);
    }

    // Runs through SessionSafeEntityOperation, whose performOperation receives a session and the
    // entity, so the lazy collection can be iterated. performOperation reads this instance's
    // catalogProducts field directly. It keeps entries that are not deleted, are in a catalog and,
    // when a catalog is given, whose parent category belongs to it. The result is a new
    // unmodifiable list in set iteration order.
    public List<CatalogProduct> getNotDeletedCatalogProducts(final Catalog catalog) {
        return new SessionSafeEntityOperation<List<CatalogProduct>, ProductType>() {

            @Override
            protected List<CatalogProduct> performOperation(
                    Session session, ProductType entity) {

                List<CatalogProduct> validCatalogProducts = new ArrayList<>();

                for (CatalogProduct catalogProduct : catalogProducts) {
                    if (!catalogProduct.isDeleted(true) &&
                            catalogProduct.isInCatalog() &&
                            (catalog == null || catalogProduct.getParentCategory().getCatalog().equals(catalog))) {
                        validCatalogProducts.add(catalogProduct);
                    }
                }

                return Collections.unmodifiableList(validCatalogProducts);
            }
        }.execute(this);
    }

    @Override
    public String getName() {
        // Hardcoded product types take their name, description, code and type from
        // HardcodedProductsManager instead of the stored columns. For them, the setters of those
        // properties do not change what these getters return.
        if (isHardcoded()) {
            return HardcodedProductsManager.get(this).getName();
        }

        return super.getName();
    }

    @Override
    public String getDescription() {
        if (isHardcoded()) {
            return HardcodedProductsManager.get(this).getDescription();
        }

        return super.getDescription();
    }

    @Override
    public String getCode() {
        if (isHardcoded()) {
            return HardcodedProductsManager.get(this).getCode();
        }

        return super.getCode();
    }

    /**
     * type accessor
     *
     * @return tip artikla
     */
    public ProductTypeType getType() {
        if (isHardcoded()) {
            return HardcodedProductsManager.get(this).getType();
        }

        return type;
    }

    public void setType(ProductTypeType type) {
        // A null type is rejected with NullPointerException before the field changes.
        if (type == null) {
            throw new NullPointerException("type should not be null!");
        }

        this.type = type;

        if (type == SERVICE) {
        }
    }

    /*
     * === begin: inventorying-related methods ===
     */

    public InventoryKeepingMethod getInventoryKeepingMethod() {
        // Always reads the bill of material valid at the current moment, not the formula column
        // inventoryKeepingMethod. The answer can change as bills start or end, without reloading
        // the entity.
        return getCurrentBillOfMaterialSnapshot().getInventoryKeepingMethod();
    }

    public boolean isTransientlyStockInUse() {
        return getInventoryKeepingMethod() == InventoryKeepingMethod.TRANSIENTLY_STOCK;
    }

    // The same lookup for a given moment. A null timestamp fails the assertion in
    // getBillOfMaterialSnapshot when assertions are enabled.
    public InventoryKeepingMethod getInventoryKeepingMethod(Date timestamp) {
        return getBillOfMaterialSnapshot(timestamp).getInventoryKeepingMethod();
    }

    public Quantity getCriticalQuantity() {
        // Built fresh on every call from the stored amount and the metric; a null amount gives
        // null.
        return getCriticalQuantityAmount() == null ? null : new Quantity(getCriticalQuantityAmount(), getMetric());
    }

    public BigDecimal getCriticalQuantityAmount() {
        return criticalQuantityAmount;
    }

    public void setCriticalQuantityAmount(BigDecimal criticalQuantityAmount) {
        this.criticalQuantityAmount = criticalQuantityAmount;
    }

    public BigDecimal getOptimalQuantityAmount() {
        return optimalQuantityAmount;
    }

    public void setOptimalQuantityAmount(BigDecimal optimalQuantityAmount) {
        this.optimalQuantityAmount = optimalQuantityAmount;
    }

    public BigDecimal getMaximumQuantityAmount() {
        return maximumQuantityAmount;
    }

    public void setMaximumQuantityAmount(BigDecimal maximumQuantityAmount) {
        this.maximumQuantityAmount = maximumQuantityAmount;
    }

    public boolean isIncludedInInventoryRevision() {
        return includedInInventoryRevision;
    }

    // The check uses the bill of material valid now. A product whose NO_INVENTORY bill starts only
    // later can still be set to true today.
    public void setIncludedInInventoryRevision(boolean includedInInventoryRevision) {
        if (includedInInventoryRevision &&
                getInventoryKeepingMethod() == InventoryKeepingMethod.NO_INVENTORY) {
            throw new IllegalArgumentException(
                    "You cannot set InventoryRevisionEntry to true if InventoryKeepingMethod is set to NO_INVENTORY");
        }
        this.includedInInventoryRevision = includedInInventoryRevision;
    }

    /*
     * === end ===
     */

    /*
     * === begin: bill-of-materials-related methods ===
     */
    @NotNull
    public BillOfMaterialSnapshot getBillOfMaterialSnapshot(@NotNull Date timestamp) {
        // Returns a snapshot of the first bill of material valid at the timestamp, in HashSet
        // iteration order. Because addBillOfMaterial refuses intersecting intervals, that match is
        // the only one for bills added through it. Without a match, a snapshot holding only the
        // timestamp is returned, never null.
        assert (timestamp != null) : "timestamp should not be null";
        // A StackOverflowError raised while testing validity or building the snapshot is logged
        // and rethrown as a BusinessException that names this product.
        try {
            for (BillOfMaterial billOfMaterial : billsOfMaterial) {
                if (billOfMaterial.isValidOn(timestamp)) {
                    return new BillOfMaterialSnapshot(timestamp, billOfMaterial);
                }
            }
        } catch (StackOverflowError e) {
            LOG.error("Artikel " + getName() + " vsebuje samega sebe. Popravite sestavnico!");
            throw new BusinessException("Artikel " + getName() + " vsebuje samega sebe. Popravite sestavnico!");
        }
        return new BillOfMaterialSnapshot(timestamp);
    }

    public Set<BillOfMaterial> getBillsOfMaterial() {
        return billsOfMaterial;
    }

    // Collects the start dates of bills whose interval begins inside the given interval, sorted
    // and without duplicates; bills with an open start are skipped. Example: bills starting on day
    // 10 and day 40, with an interval from day 20 to day 50, give {day 40}. The returned TreeSet
    // is new and modifiable.
    public SortedSet<Date> getBillOfMaterialChangeDates(@NotNull DateInterval changedWithinInterval) {
        assert (changedWithinInterval != null) : "interval should not be null";
        SortedSet<Date> set = new TreeSet<>();

        for (BillOfMaterial billOfMaterial : this.billsOfMaterial) {
            Date fromDate = billOfMaterial.getDateInterval().getFromDate();
            if (fromDate != null && changedWithinInterval.contains(fromDate)) {
                set.add(fromDate);
            }
        }

        return set;
    }

    public BillOfMaterialSnapshot getCurrentBillOfMaterialSnapshot() {
        return getBillOfMaterialSnapshot(new Date());
    }

    public NutritionData getNutritionData() {
        return nutritionData;
    }

    public NutritionData calculateNutritions() {
        BillOfMaterialSnapshot billOfMaterial = getCurrentBillOfMaterialSnapshot();
        // An empty current bill of material falls back to the transient nutritionData, which is
        // null unless setNutritionData was called on this instance. Otherwise the values are
        // calculated from the bill.
        NutritionData calculatedData = billOfMaterial.isEmpty() ?
                getNutritionData() :
                billOfMaterial.calculateNutritions();


        if (calculatedData != null && getDensity() != null) {
            // Density is taken as a percentage. With 85 the nutrition values are multiplied by
            // 0.8500, at four decimals, rounded half up.
            calculatedData = calculatedData.multiply(getDensity().divide(new BigDecimal(100), 4, RoundingMode.HALF_UP));
        }
        return calculatedData;
    }

    public void setNutritionData(NutritionData nutritionData) {
        this.nutritionData = nutritionData;
    }

    /*
     * === end ===
     */

    public boolean isInCatalog() {
        // True when at least one catalog product passes the live filter of
        // getNotDeletedCatalogProducts.
        return !getNotDeletedCatalogProducts().isEmpty();
    }

    public String toLocalizedString() {
        return i18n("ProductType.LocalizedString", "{0}", getName());
    }

    protected void checkCode(String code) {
        // NE DELAMO NIČESAR!!! KONKRETNI ARTIKLI SMEJO IMETI ISTO KODO
    }

    // Opens a fresh Hibernate session just for the lookup and closes it in finally. The check
    // therefore sees what is in the database, not unflushed changes in the caller's session. Any
    // match other than this instance, compared by equals, throws and names both products; a
    // zero-length barcode skips the query.
    private void checkBarCode(String barcode) {
        if (barcode.length() > 0) {
            Session session = HibernateUtils.createSession();
            try {
                List<ProductType> productTypes = ProductTypeDAO.getInstance(session).findByEanCode(barcode);
                for (ProductType productType : productTypes) {
                    if (!productType.equals(this)) {
                        throw new BusinessException(
                                i18n("ProductType.BarcodeIsUsed",
                                        "The EAN number '{0}', entered for product '{1}', is already assigned to product '{2}'.",
                                        barcode, getName(), productType.getName()),
                                getClass(), "barcode");
                    }
                }
            } finally {
                session.close();
            }
        }
    }

    public Map<ProductType, Quantity> getComponentQuantitiesMap() {
        return getComponentQuantitiesMap(new Date());
    }

    // Starts a fresh map with amount one, so the result says how much of each stock-keeping
    // product one unit of this product uses at the date.
    public Map<ProductType, Quantity> getComponentQuantitiesMap(Date date) {
        Map<ProductType, Quantity> map = new HashMap<>();
        fillComponentQuantitiesMap(map, BigDecimal.ONE, date);
        return map;
    }

    public void fillComponentQuantitiesMap(
            Map<ProductType, Quantity> productToQuantityMap,
            BigDecimal amount) {
        fillComponentQuantitiesMap(productToQuantityMap, amount, new Date());
    }

    // Adds amount units of this product to the map. The inventory keeping method is the one valid
    // now, even when a timestamp is given; only the bill's contents come from the timestamp.
    // Stock-keeping methods add to this product's own entry: an entry of 2 plus amount 3 gives 5.
    // Any other method, including NO_INVENTORY, leaves the map unchanged. A negative amount
    // subtracts, which getAmountAvailable uses for reservations.
    public void fillComponentQuantitiesMap(
            Map<ProductType, Quantity> productToQuantityMap,
            BigDecimal amount, Date timestamp) {
        switch (getInventoryKeepingMethod()) {
            case INVENTORY_BY_PRODUCT_TYPE:
                // Keep inventory of "this" and no inventories of subproducts:
            case TRANSIENTLY_STOCK:
                Quantity currentQuantity = productToQuantityMap.get(this);
                productToQuantityMap.put(this,
                        currentQuantity == null ? new Quantity(amount, getMetric()) : currentQuantity.add(amount));
                break;
            case INVENTORY_BY_INCLUDED_PRODUCT_TYPES:
                // Keep inventory of all subproducts of the bill of material valid at the timestamp:
                BillOfMaterialSnapshot billOfMaterial
                        = getBillOfMaterialSnapshot(timestamp == null ? new Date() : timestamp);
                billOfMaterial.fillComponentQuantitiesMap(productToQuantityMap, amount);
                break;
        }
    }

    public Money getSalesValue() {
        return salesValue;
    }

    public void setSalesValue(Money salesValue) {
        this.salesValue = salesValue;
    }

    public Money getPurchasePrice() {
        return purchasePrice;
    }

    public void setPurchasePrice(Money purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public boolean isSelling() {
        return selling;
    }

    public void setSelling(boolean selling) {
        this.selling = selling;
    }

    public boolean isPurchasing() {
        return purchasing;
    }

    public void setPurchasing(boolean purchasing) {
        this.purchasing = purchasing;
    }

    public boolean isManufactured() {
        return manufactured;
    }

    public void setManufactured(boolean manufactured) {
        this.manufactured = manufactured;
    }

    public ProductTypeGroup getProductTypeGroup() {
        return productTypeGroup;
    }

    public void setProductTypeGroup(ProductTypeGroup productTypeGroup) {
        this.productTypeGroup = productTypeGroup;
    }

    public void setDensity(BigDecimal density) {
        this.density = density;
    }

    public BigDecimal getDensity() {
        return density;
    }

    public BigDecimal getPackagingWeight() {
        return packagingWeight;
    }

    public void setPackagingWeight(BigDecimal packagingWeight) {
        this.packagingWeight = packagingWeight;
    }

    public String getAddOnName() {
        return addOnName;
    }

    public void setAddOnName(String addOnName) {
        this.addOnName = addOnName;
    }

    public BigDecimal getAddOnWeight() {
        return addOnWeight;
    }

    public void setAddOnWeight(BigDecimal addOnWeight) {
        this.addOnWeight = addOnWeight;
    }

    public boolean isInventoryByWeighing() {
        return isInventoryByWeighing;
    }

    public void setInventoryByWeighing(boolean inventoryByWeighing) {
        isInventoryByWeighing = inventoryByWeighing;
    }

    // Returns a new set of the measurements whose type is the same constant; a null type selects
    // measurements with a null type.
    public Set<Measurement> getMeasurements(MeasurementType type) {
        Set<Measurement> set = new HashSet<>();
        for (Measurement measurement : measurements) {
            if (measurement.getType() == type) {
                set.add(measurement);
            }
        }
        return set;
    }

    /**
     * Vrne vse meritve artikla.
     *
     * @return množica meritev
     */
    public Set<Measurement> getMeasurements() {
        return measurements;
    }

    public Measurement getLastMeasurement() {
        // Picks the measurement with the latest date; an empty set gives null.
        return measurements.stream().max(Comparator.comparing(Measurement::getDate)).orElse(null);
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public Party getOwner() {
        return owner;
    }

    public Set<BookKeepingAccount> getBookKeepingAccounts(DocumentType documentType) {
        // Accounts are returned, as the entity's own set, only for receipt documents. Any other
        // document type, including null, gets an immutable empty set.
        if (documentType == DocumentType.RECEIPT_DOCUMENT) {
            return getBookKeepingAccounts();
        }
        return Collections.emptySet();
    }

    public Set<BookKeepingAccount> getBookKeepingAccounts() {
        return bookKeepingAccounts;
    }

    public String getBookKeepingAccountCodes() {
        return StringUtils.build(getBookKeepingAccounts(), ", ", ", ", "code");
    }

    @Override
    public void setName(String name) {
        // Only the exact empty string is refused; null and whitespace-only names go to the
        // superclass unchanged.
        if ("".equals(name)) {
            throw new BusinessException(i18n("ProductType.NameException", "Please enter a name for this product"));
        }
        super.setName(name);
    }

    public boolean isVisibleInPOSInventory() {
        return visibleInPOSInventory;
    }

    public void setVisibleInPOSInventory(boolean visibleInPOSInventory) {
        this.visibleInPOSInventory = visibleInPOSInventory;
    }

    public void setOwner(Party owner) {
        // Once an owner is set, a different owner or null is refused. Passing the same owner again
        // is allowed and changes nothing.
        if (this.owner != null && !this.owner.equals(owner)) {
            throw new BusinessException(
                    i18n("ProductType.OwnerCantBeChanged",
                            "Product '{0}' already has a consigner '{1}'!", getName(), this.owner.getName()),
                    ProductType.class, "owner");
        }

        // Going from no owner to an owner first looks, in a separate session and transaction, for
        // one inventory event with a non-zero amount that belongs to no stock count. Finding one
        // refuses the new owner.
        if (this.owner == null && owner != null) {
            Session session = HibernateUtils.createSession();
            try {
                Transaction tx = session.beginTransaction();
                try {
                    if (session.createQuery(
                            "FROM InventoryEvent WHERE inventoryRevision IS NULL" +
                                    " AND amount != 0 AND productType = :productType")
                            .setParameter("productType", this)
                            .setMaxResults(1).uniqueResult() != null) {
                        throw new BusinessException(
                                i18n("ProductType.OwnerCantBeChangedFromNull",
                                        "Product '{0}' can't be set to consigner '{1}' as it already has inventory!",
                                        getName(), owner.getName()), ProductType.class, "owner");
                    }
                } finally {
                    // The read-only transaction is committed in finally, also while the business
                    // exception is propagating, and the session is closed afterwards.
                    tx.commit();
                }
            } finally {
                session.close();
            }
        }

        this.owner = owner;
    }

    @Override
    public void checkIfEditable() throws NotEditableException {
        if (isEditableOnlyThroughCatalogProduct()) {
            throw new NotEditableException(i18n("ProductType.EditableThroughCatalogProductOnly",
                    "This product should be edited via its catalog product!"));
        }
    }

    // Editing is refused only when there is exactly one live catalog product, it sits in a
    // category, and the global settings hide product types. Two live catalog products, or one
    // without a parent category, keep direct editing allowed.
    public boolean isEditableOnlyThroughCatalogProduct() {
        List<CatalogProduct> validCatalogProducts = getNotDeletedCatalogProducts();
        return validCatalogProducts.size() == 1 &&
                validCatalogProducts.get(0).getParentCategory() != null &&
                !GlobalSettings.getInstance().isProductTypesVisible();
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isRepresentationAllowed() {
        return representationAllowed;
    }

    public void setRepresentationAllowed(boolean representationAllowed) {
        this.representationAllowed = representationAllowed;
    }

    // The schema dropped custom properties (upgradeTo1281): a product type has none.
    public Set<CustomProperty> getCustomProperties() {
        return new HashSet<>();
    }

    public Set<CustomProperty> getCopyOfCustomProperties() {
        return new HashSet<>();
    }

    @Override
    public void save(Session session) {
        // The catalog product count is checked before the superclass saves; a violation is
        // reported through Mediator, not thrown from here.
        validateCatalogProductsCount();
        super.save(session);
    }

    public void validateCatalogProductsCount() {
        try {
            // More than one live catalog product matters only when product types are hidden in the
            // global settings. The exception is built but handed to
            // Mediator.handleInvalidCatalogProductCount instead of being thrown.
            if (!GlobalSettings.getInstance().isProductTypesVisible() && getNotDeletedCatalogProducts().size() > 1) {
                IllegalStateException ex = new IllegalStateException(
                        "There is more than one catalog product per product type (" + getId() + ")");
                Mediator.getInstance().handleInvalidCatalogProductCount(ex);
            }
        } catch (HibernateException e) {
            // Do nothing
        }
    }

    public static Set<DocumentType> getBookKeepingPlanDocumentTypes() {
        // Returns a new modifiable set on each call holding only RECEIPT_DOCUMENT, the one type
        // for which getBookKeepingAccounts(DocumentType) returns accounts.
        return new HashSet<>(Collections.singletonList(RECEIPT_DOCUMENT));
    }

    public CatalogProduct getFirstCatalogProduct() {
        return getFirstCatalogProduct(null);
    }

    public CatalogProduct getFirstCatalogProduct(Catalog catalog) {
        List<CatalogProduct> list = getNotDeletedCatalogProducts(catalog);
        // The first element follows the iteration order of the catalogProducts HashSet, so with
        // several live catalog products this code does not fix which one is returned; with none it
        // returns null.
        return list.isEmpty() ? null : list.iterator().next();
    }

    // Throws a BusinessException both when there is no live catalog product and when there is more
    // than one, where getCatalogProductIfThereIsOnlyOne returns null instead.
    public CatalogProduct getSingleCatalogProduct() {
        List<CatalogProduct> catalogProducts = getNotDeletedCatalogProducts();
        if (catalogProducts.isEmpty()) {
            throw new BusinessException(i18n("InventoryTransfersForm.ProductTypeNotInCatalog",
                    "Product '{0}' is not in catalog", getName()));
        }
        if (catalogProducts.size() > 1) {
            throw new BusinessException(i18n("InventoryTransfersForm.ProductTypeMultipleTimesInCatalog",
                    "Product '{0}' is in catalog more than once", getName()));
        }
        return catalogProducts.get(0);
    }

    public CatalogProduct getCatalogProductIfThereIsOnlyOne() {
        List<CatalogProduct> catalogProducts = getNotDeletedCatalogProducts();
        if (catalogProducts.size() == 1) {
            return catalogProducts.get(0);
        }
        return null;
    }

    public Money getUnitValue(Date timestamp) {
        return getUnitValue(timestamp, getSession());
    }

    // Values against the current workstation's default inventory, reloaded into the given session
    // before its group is used.
    public Money getUnitValue(Date timestamp, Session session) {
        Inventory inventory = HibernateUtils.loadInSession(session,
                Workstation.currentWorkstation().getDefaultInventory());
        return getUnitValue(inventory, timestamp);
    }

    public Money getUnitValue(Inventory inventory, Date date) {
        return getUnitValue(inventory.getNullSafeGroup(), date);
    }

    // A stored purchase price wins for every group and date. Only without one is the inventory
    // group asked, and a null group is replaced by InventoryGroup.NULL_GROUP first.
    public Money getUnitValue(InventoryGroup inventoryGroup, Date date) {
        if (getPurchasePrice() == null) {
            if (inventoryGroup == null) {
                inventoryGroup = InventoryGroup.NULL_GROUP;
            }
            return inventoryGroup.getUnitValue(date, this);
        }

        return getPurchasePrice();
    }

    /**
     * The membership rules kept for this product type in its session; a product type without
     * stored rules gets an empty rule set, which limits nothing.
     */
    public MembershipProductRuleSet getMembershipProductRuleSet() {
        // uniqueResult fails if more than one rule set row points at this product type. No row
        // yields a new rule set object bound to this product type, which this method does not
        // save.
        MembershipProductRuleSet ruleSet = (MembershipProductRuleSet) getSession()
                .createQuery("FROM MembershipProductRuleSet r WHERE r.productType = :productType")
                .setParameter("productType", this).uniqueResult();
        return ruleSet == null ? new MembershipProductRuleSet(this) : ruleSet;
    }

    public Money getSupplierNetPrice() {
        return getSupplierNetPrice(null, new Date());
    }

    public Money getSupplierNetPrice(Party supplier, Date date) {
        // The currency comes from the organization unit settings and is also the currency of the
        // returned Money. The database function get_suppliers_purchase_price_from_list computes
        // the price in a separate session that is closed in finally.
        Currency currency = OrganizationUnitSettings.getInstance().getCurrency();

        Session session = HibernateUtils.createSession();
        try {
            // A null supplier is bound as a typed null Long, so the function receives NULL for it,
            // and the timestamp is cast to a timestamp without time zone. A null result from the
            // function becomes a null Money, not zero.
            BigDecimal value = (BigDecimal) session.createSQLQuery(
                    "SELECT get_suppliers_purchase_price_from_list(:productTypeId, :supplierId," +
                            " cast(:ts as timestamp without time zone), :currencyCode) AS value")
                    .addScalar("value", Hibernate.BIG_DECIMAL)
                    .setLong("productTypeId", getId())
                    .setParameter("supplierId", supplier == null ? null : supplier.getId(), new LongType())
                    .setTimestamp("ts", date)
                    .setString("currencyCode", currency.getCode())
                    .uniqueResult();

            return value == null ? null : new Money(value, currency);
        } finally {
            session.close();
        }
    }


    public Set<ProductRelationship> getRelatedProducts() {
        return relatedProducts;
    }

    public BookKeepingAccount getDefaultBookKeepingAccount(DocumentType documentType) {
        // Only received invoices and receipt documents get a default account, and only when
        // exactly one account is linked. Zero or several accounts give null, as does any other
        // document type.
        if (documentType != DocumentType.RECEIVED_INVOICE &&
                documentType != RECEIPT_DOCUMENT) {
            return null;
        }

        return getBookKeepingAccounts().size() == 1 ?
                getBookKeepingAccounts().iterator().next() :
                null;
    }

    /**
     * Vrne belo kartico (inventarno kartico) artikla za podane inventure.
     *
     * @param interval Časovni interval, za katerega se izpišejo premiki artikla iz/v inventure
     */
    public List<InventoryEventSummary> getProductTypeInventoryCard(Session session,
                                                                   Set<Inventory> inventories, DateTimeInterval interval,
                                                                   ProductTypeInventoryCardGrouping grouping) {
        // Builds the stock card for the given inventories. Rows come ordered by timestamp and id,
        // are optionally merged per day, then get running amounts per inventory and overall
        // totals, and finally missing unit values. An empty inventory set is refused with
        // IllegalArgumentException before any query is built.
        if (inventories.isEmpty()) {
            throw new IllegalArgumentException("inventories should not be empty!");
        }

        // Each order-related column comes in two forms. The first reads the order linked directly
        // through the event's order event; the second is a correlated subquery through the event's
        // inventory transfer and that transfer's order events. InventoryEventSummary receives both
        // forms for each of these columns.
        final String orderId1 = "o.id";
        final String orderId2 =
                "(SELECT DISTINCT so.id     FROM InventoryTransfer it2     JOIN it2.orderEvents oe2" +
                        "     JOIN oe2.order so     WHERE it2 = it)";

        // Purchase orders report their purchase order number and a fixed type label; any other
        // order reports its sales order number and sales order type.
        final String orderNumber1 = "(CASE WHEN o.class = PurchaseOrder THEN o.purchaseOrderNumber" +
                " ELSE o.salesOrderNumber END)";
        final String orderNumber2 =
                "(SELECT DISTINCT so.salesOrderNumber     FROM InventoryTransfer it2" +
                        "     JOIN it2.orderEvents oe2" +
                        "     JOIN oe2.order so     WHERE it2 = it)";

        final String orderType1 = "(CASE WHEN o.class = PurchaseOrder THEN 'PurchaseOrder'" +
                " ELSE o.salesOrderType END)";
        final String orderType2;
        // Only for the Quasara party are lease returns labelled separately.
        if (Party.defaultParty().isQuasara()) {
            // This branch adds a ReturnLease label for return lease events next to ReturnReverse.
            // The other branch labels only reverse returns and otherwise uses the sales order type
            // cast to text.
            orderType2 = "(SELECT (CASE WHEN oe2.class = ReturnReverseEvent THEN 'ReturnReverse'" +
                    " WHEN oe2.class = ReturnLeaseEvent THEN 'ReturnLease'" +
                    " ELSE CAST(so.salesOrderType AS text) END)" +
                    "     FROM InventoryTransfer it2     JOIN it2.orderEvents oe2     JOIN oe2.order so" +
                    "     WHERE it2 = it)";
        } else {
            orderType2 = "(SELECT (CASE WHEN oe2.class = ReturnReverseEvent THEN 'ReturnReverse' ELSE" +
                    " CAST(so.salesOrderType AS text) END)" +
                    "     FROM InventoryTransfer it2" +
                    "     JOIN it2.orderEvents oe2" +
                    "     JOIN oe2.order so" +
                    "     WHERE it2 = it)";
        }

        // The direct form takes the vendor for purchase orders and the purchaser for everything
        // else; the transfer form always takes the purchaser.
        final String partyName1 = "(CASE WHEN o.class = PurchaseOrder THEN vendor.name" +
                " ELSE purchaser.name END)";
        final String partyName2 =
                "(SELECT p.name     FROM InventoryTransfer it2" +
                        "     JOIN it2.orderEvents oe2     JOIN oe2.order so" +
                        "     JOIN so.purchaser p" +
                        "     WHERE it2 = it)";

        final String salesAgentName1 = "salesAgent.name";
        final String salesAgentName2 =
                "(SELECT sa.name     FROM InventoryTransfer it2     JOIN it2.orderEvents oe2" +
                        "     JOIN oe2.order so     JOIN so.salesAgent sa     WHERE it2 = it)";

        // Besides the order columns, each row carries the event's amounts and prices, the other
        // inventory of a transfer as seen from inventory i, and the VAT invoice flag of the
        // order's invoice. The interval condition is appended as text produced by
        // DateTimeInterval.Hql, and its parameters are bound below only when an interval is given.
        Query q = session.createQuery("" +
                "SELECT new si.quasara.blagajna.inventory.data.InventoryEventSummary(" +
                "   ie.id, i, ou, ie.timestamp, ie.amount, ie.inventoryRevision.id, ie.salesInterval.id, " +
                orderId1 + ", " +
                orderId2 + ", " +
                "it.id, it.number, wo.id, wo.number,    " +
                orderNumber1 + ",\n   " +
                orderNumber2 + ",\n   " +
                orderType1 + ",    " +
                orderType2 + ",    " +
                partyName1 + ",    " +
                partyName2 + ",    " +
                salesAgentName1 + ",    " +
                salesAgentName2 + ",    " +
                "ie.actualPrice, ie.totalInventoryAmount, ie.totalInventoryValue, ie.unitValue," +
                "    (CASE WHEN toInventory = i THEN fromInventory.id ELSE toInventory.id END)," +
                "    (CASE WHEN toInventory = i THEN fromInventory.name ELSE toInventory.name END)," +
                "    (SELECT DISTINCT i.vatInvoice        FROM Invoice i        WHERE i.order = o)," +
                "    ie.salesOrderType)\n" +
                "FROM InventoryEvent ie\n" +
                "   JOIN ie.inventory i\n" +
                "   LEFT JOIN i.organizationUnit ou\n" +
                "   LEFT JOIN ie.inventoryTransfer it\n" +
                "   LEFT JOIN it.to toInventory\n" +
                "   LEFT JOIN it.from fromInventory\n" +
                "   LEFT JOIN ie.orderEvent oe\n" +
                "   LEFT JOIN oe.order o\n" +
                "   LEFT JOIN o.vendor vendor\n" +
                "   LEFT JOIN o.purchaser purchaser\n" +
                "   LEFT JOIN ie.workOrder wo\n" +
                "   LEFT JOIN o.salesAgent salesAgent\n" +
                "WHERE ie.productType = :productType AND i IN (:inventories) " +
                DateTimeInterval.Hql.createDateIntervalCondition("AND", interval, "ie.timestamp") +
                " ORDER BY ie.timestamp, ie.id");
        q.setParameter("productType", this);
        if (!inventories.isEmpty()) {
            q.setParameterList("inventories", inventories);
        }
        if (interval != null) {
            DateTimeInterval.Hql.setQueryParameters(q, interval);
        }
        List<InventoryEventSummary> events = q.list();

        // Grouping by days runs before the available amounts are computed, so each merged daily
        // sales row gets one running amount instead of one per sale.
        if (!events.isEmpty() && grouping.equals(ProductTypeInventoryCardGrouping.BY_DAYS)) {
            events = groupInventoryCardByDays(events);
        }

        // compute available amounts starting from the beginning of the interval
        Date fromDate = interval == null ? null : interval.getFromDate();
        // When neither the interval nor its start is given, DateUtils.createDate supplies a fixed
        // early date, so each inventory's seed is its stock at that date.
        setAvailableAmounts(events, inventories,
                (fromDate == null ? DateUtils.createDate(1900, 1, 1) : fromDate));

        // we have all events loaded in and the dates, lets get the price for every event
        updateUnitValues(events);

        return events;
    }

    private Date getEndOfLastSalesInterval(Map<Party, List<DateTimeInterval>> salesIntervals) {
        Date date = null;
        for (List<DateTimeInterval> intervals : salesIntervals.values()) {
            for (DateTimeInterval interval : intervals) {
                Date toDate = interval.getToDate();
                if (toDate == null) {
                    return null;
                }
                if (date == null) {
                    date = toDate;
                } else if (toDate.after(date)) {
                    date = toDate;
                }
            }
        }

        return date;
    }

    /**
     * Grupira izpis bele kartice (inventarne kartice) po prodajnih intervalih.
     * Slednje pomeni, da so vse prodaje v posameznemu prodajnem intervalu združene
     * v eno postavko inventarne kartice.
     *
     * @param interval          Časovni interval ki ga pregledujemo.
     * @param salesIntervals    Prodajni intervali.
     * @param inventoryCardData Originalna bela kartica.
     * @return Groupirana bela kartica
     */
    private List<InventoryEventSummary> groupInventoryCardBySalesIntervals(
            DateTimeInterval interval, Map<Party, List<DateTimeInterval>> salesIntervals,
            List<InventoryEventSummary> inventoryCardData) {

        // summary collected so far per organization unit and inventory, and its sales interval
        Map<Pair<Party, Inventory>, InventoryEventSummary> tempSummariesByOrgUnits = new HashMap<>();
        Map<Party, DateTimeInterval> tempIntervalsByOrgUnits = new HashMap<>();

        List<InventoryEventSummary> summariesBySaleIntervals = new ArrayList<>();
        for (List<DateTimeInterval> list : salesIntervals.values()) Collections.reverse(list);

        for (InventoryEventSummary summary : inventoryCardData) {
            if (!summary.isSale() || summary.isVatInvoice()) {
                if (interval == null || interval.getToDate() == null
                        || summary.getTimestamp().compareTo(interval.getToDate()) <= 0) {
                    // Include events that are not after the end of the interval.
                    summariesBySaleIntervals.add(summary);
                }
            } else {

                Party orgUnit = summary.getOrgUnit();
                List<DateTimeInterval> orgUnitIntervals = salesIntervals.get(orgUnit);
                Pair<Party, Inventory> summaryKeyPair = new Pair(orgUnit, summary.getInventory());

                if ((orgUnitIntervals == null || orgUnitIntervals.isEmpty()) &&
                        tempSummariesByOrgUnits.get(summaryKeyPair) == null) {
                    // There are no sales intervals left for this organization unit.
                    summariesBySaleIntervals.add(summary);
                    continue;
                }

                InventoryEventSummary tempSummary = tempSummariesByOrgUnits.get(summaryKeyPair);

                if (tempSummary != null && tempIntervalsByOrgUnits.get(orgUnit).contains(summary.getTimestamp())) {
                    // Add to the summary already collected for this sales interval.
                    tempSummary.addAmount(summary.getAmount());
                } else {
                    Iterator<DateTimeInterval> itt = orgUnitIntervals.iterator();
                    DateTimeInterval dti = null;
                    while ((dti == null || !dti.contains(summary.getTimestamp())) && itt.hasNext()) {
                        dti = itt.next();
                        itt.remove();
                    }
                    if (dti != null) {
                        summary.setOrderNumber(null);
                        summary.setPartyName("");
                        summary.setSalesAgentName("");
                        summary.setTimestamp(dti.isOpen() ? new Date() : dti.getToDate());
                        summary.setType(
                                summary.getType() + " " +
                                        i18n("ProductType.StockCard.GroupBySalesIntervalsSuffix",
                                                "(POS for sales interval)"));
                        summariesBySaleIntervals.add(summary);
                        tempSummariesByOrgUnits.put(summaryKeyPair, summary);
                        tempIntervalsByOrgUnits.put(orgUnit, dti);
                    } else {
                        summariesBySaleIntervals.add(summary);
                    }
                }
            }
        }
        Collections.sort(summariesBySaleIntervals);
        Collections.reverse(summariesBySaleIntervals);
        return summariesBySaleIntervals;
    }

    /**
     * Grupira izpis bele kartice (inventarne kartice) po dneh.
     * Slednje pomeni, da so vse prodaje v posameznemu dnevu združene
     * v eno postavko inventarne kartice.
     *
     * @param inventoryCardData Originalna bela kartica.
     * @return Groupirana bela kartica
     */
    private List<InventoryEventSummary> groupInventoryCardByDays(
            List<InventoryEventSummary> inventoryCardData) {
        // Rows that are not sales, and sales with a VAT invoice, pass through unchanged. For each
        // inventory, the map holds the row collecting the current day's sales. Example: sales of 2
        // and 3 from inventory X in the morning and afternoon of one day yield a single row with
        // amount 5, dated at that day's end.
        List<InventoryEventSummary> listByDays = new ArrayList<>();
        Map<Inventory, InventoryEventSummary> summarisedEventsForCurrentDay = new HashMap<>();
        for (InventoryEventSummary summary : inventoryCardData) {
            if (!summary.isSale() || summary.isVatInvoice()) {
                listByDays.add(summary);
            } else {
                Inventory inventory = summary.getInventory();
                InventoryEventSummary summarisedEvent = summarisedEventsForCurrentDay.get(inventory);
                // A sale joins the held row only when its end of day equals that row's already
                // shifted timestamp. A sale on another day starts a new row and replaces the map
                // entry for its inventory.
                if (summarisedEvent != null && DateUtils.getEndOfTheDay(summary.getTimestamp())
                        .compareTo(summarisedEvent.getTimestamp()) == 0) {
                    summarisedEvent.addAmount(summary.getAmount());
                } else {
                    listByDays.add(summary);
                    // The first sale of a day becomes the collecting row: its time moves to the
                    // end of the day, its type gets a suffix, and order number, party and sales
                    // agent are cleared. It is changed in place after being added, so the list and
                    // the map share one object and later addAmount calls change the listed row.
                    summarisedEventsForCurrentDay.put(inventory, summary);
                    summary.setTimestamp(DateUtils.getEndOfTheDay(summary.getTimestamp()));
                    summary.setType(summary.getType() + " " + i18n("ProductType.StockCard.GroupByDaysSuffix",
                            "(POS for day)"));
                    summary.setOrderNumber(null);
                    summary.setPartyName("");
                    summary.setSalesAgentName("");
                }
            }
        }
        // Sorts by InventoryEventSummary's natural order and then reverses, so the list leaves in
        // the opposite of that order, and setAvailableAmounts walks it in that order.
        Collections.sort(listByDays);
        Collections.reverse(listByDays);
        return listByDays;
    }

    private void updateUnitValues(List<InventoryEventSummary> summaries) {
        // Missing unit values are filled only for products whose current method is
        // INVENTORY_BY_PRODUCT_TYPE, and rows that already carry a unit value from the query keep
        // it. Each fill values the row's inventory at the row's timestamp through getUnitValue,
        // which returns the purchase price when one is stored.
        if (getInventoryKeepingMethod() != InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
            return;
        }

        for (InventoryEventSummary inventoryEventSummary : summaries) {
            if (inventoryEventSummary.unitValue == null) {
                Money unitValue = getUnitValue(inventoryEventSummary.getInventory(),
                        inventoryEventSummary.getTimestamp());

                inventoryEventSummary.setUnitValue(unitValue);
            }
        }
    }

    // Walks the rows in list order, tracking the current amount per inventory, seeded with each
    // inventory's stock at fromDate. Example: A holds 10 and B holds 5. A sale of 2 in A gives A 8
    // and a total of 13. A transfer of 3 from A to B gives A 5, then B 8, and both rows keep the
    // total at 13 because the other inventory is in the set.
    private void setAvailableAmounts(List<InventoryEventSummary> summaries,
                                     Set<Inventory> inventories, Date fromDate) {
        // create set of inventory ids for the given inventories
        Set<Long> inventoryIds = EntityUtils.extractIds(inventories);

        // collect all quantities in inventories from passed params
        Map<Inventory, BigDecimal> inventoryToAmountMap
                = collectQuantitiesInInventories(inventories, fromDate);

        // initialize amount and total amount
        BigDecimal totalQuantity = BigDecimal.ZERO;

        // calculate amount at every event
        for (InventoryEventSummary event : summaries) {
            BigDecimal newQuantity = calculateNewQuantity(inventoryToAmountMap, event);

            // set calculated quantity as amount available
            event.setAmountAvailable(newQuantity);

            // remember the new quantity of the event's inventory
            inventoryToAmountMap.put(event.getInventory(), newQuantity);

            // The total is recomputed from the whole map after any other event. A transfer between
            // two listed inventories keeps the previous total, so stock moving from one side to
            // the other is not shown as a loss between its two rows.
            if (!(event.isInventoryTransfer() && inventoryIds.contains(event.getOtherInventoryId()))) {
                // transfers between the given inventories don't change the total
                totalQuantity = calculateTotalAmount(inventoryToAmountMap);
            }
            event.setTotalAmountAvailable(totalQuantity);
        }
    }

    private BigDecimal calculateNewQuantity(Map<Inventory, BigDecimal> inventoryToAmountMap,
                                            InventoryEventSummary event) {
        // Change events add their signed amount to the inventory's last amount, starting from zero
        // for an inventory missing from the map. Any other event carries an absolute amount that
        // replaces the tracked one.
        if (event.isChange()) {
            BigDecimal quantity = inventoryToAmountMap.get(event.getInventory());
            if (quantity == null) {
                quantity = BigDecimal.ZERO;
            }
            return quantity.add(event.getAmount());
        } else {
            return event.getAmount();
        }
    }

    // Sums every inventory in the map, including ones added during the walk that were not in the
    // seed.
    private BigDecimal calculateTotalAmount(Map<Inventory, BigDecimal> inventoryToAmountMap) {
        BigDecimal quantity = BigDecimal.ZERO;
        for (BigDecimal value : inventoryToAmountMap.values()) {
            quantity = quantity.add(value);
        }
        return quantity;
    }

    private Map<Inventory, BigDecimal> collectQuantitiesInInventories(Set<Inventory> inventories,
                                                                      Date fromDate) {
        Map<Inventory, BigDecimal> inventoryToAmountMap = new HashMap<>();
        for (Inventory inventory : inventories) {
            // Inventories that do not contain this product are left out of the seed. Their first
            // event starts from zero in calculateNewQuantity, and they count in totals only from
            // then on.
            if (inventory.containsProductType(this)) {
                BigDecimal quantity = inventory.getAmountAvailable(this, fromDate);
                inventoryToAmountMap.put(inventory, quantity);
            }
        }
        return inventoryToAmountMap;
    }

    private Map<DocumentNumber, InventoryEventSummary> findConsignmentOrderIds(
            Session session, List<InventoryEventSummary> events) {
        Map<DocumentNumber, InventoryEventSummary> orderNumberToSummaryMap = new HashMap<>();
        for (InventoryEventSummary event : events) {
            if (event.getOrderId() == null && event.getOrderNumber() != null) {
                orderNumberToSummaryMap.put(event.getOrderNumber(), event);
            }
        }

        if (!orderNumberToSummaryMap.isEmpty()) {
            List<Object[]> rows = session.createQuery(
                    "SELECT number, id FROM SalesOrder WHERE number IN (:numbers)")
                    .setParameterList("numbers", orderNumberToSummaryMap.keySet())
                    .list();
            for (Object[] row : rows) {
                orderNumberToSummaryMap.get(row[0]).setOrderId((Long) row[1]);
            }
        }

        return orderNumberToSummaryMap;
    }

    public void mergeInto(ProductType productType, Session session) {
        // Passes this product type as the first product and the argument as the second to
        // ProductTypeJoiner, working in the given session.
        ProductTypeJoiner joiner = new ProductTypeJoiner(this, productType, session);
        joiner.mergeFirstProductIntoSecond();
    }

    public Collection<ProductType> getInventoryProductTypes() {
        // Key set of a fresh component map for one unit now. Products stocked by product type or
        // transiently return themselves; NO_INVENTORY products return an empty set.
        return getComponentQuantitiesMap().keySet();
    }

    /**
     * Dobi vse artikle, po katerih se vodi zaloga za ta artikel.
     */
    public Set<ProductType> getAllIncludedInventoryProductTypes() {
        // Recurses through the current bills of material. A product kept by product type returns
        // itself, one kept by included products returns the union of its components' results, and
        // any other method contributes nothing. So, unlike getInventoryProductTypes, a
        // TRANSIENTLY_STOCK product is not included.
        Set<ProductType> set = new HashSet<>();
        BillOfMaterialSnapshot currentBillOfMaterial = getCurrentBillOfMaterialSnapshot();
        if (currentBillOfMaterial.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
            set.add(this);
        } else if (currentBillOfMaterial.getInventoryKeepingMethod()
                == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES) {
            for (ProductType component : currentBillOfMaterial.getComponentProductTypes()) {
                set.addAll(component.getAllIncludedInventoryProductTypes());
            }
        }
        return set;
    }

    public ProductType getInventoryProductType(Date date) {
        // Each of these two getters builds a new snapshot; a caller needing both parts can call
        // getInventoryProductTypeAndAmount once.
        return getInventoryProductTypeAndAmount(date).getFirst();
    }

    public BigDecimal getInventoryProductTypeAmount(Date date) {
        return getInventoryProductTypeAndAmount(date).getSecond();
    }

    public Pair<ProductType, BigDecimal> getInventoryProductTypeAndAmount(Date date) {
        return getBillOfMaterialSnapshot(date).getInventoryProductTypeAndAmount();
    }

    public Quantity getAmountAvailable(Inventory inventory) {
        return getAmountAvailable(inventory, null);
    }

    public Quantity getAmountAvailable(Inventory inventory, Date date) {
        return getAmountAvailable(inventory, date, false);
    }

    public Quantity getAmountAvailable(Inventory inventory, Date date, boolean returnDecimalAmount) {
        // Uses no reservations and no additional quantities.
        return getAmountAvailable(inventory, date,
                Collections.emptyMap(),
                returnDecimalAmount,
                Collections.emptyMap());
    }

    public Quantity getAmountAvailable(Inventory inventory, Date date, Map<ProductType, Quantity> reservedQuantities) {
        return getAmountAvailable(inventory, date, reservedQuantities, false, Collections.emptyMap());
    }

    /**
     * Vrne količino artikla, ki jo je mogoče dobiti iz zaloge sestavnih artiklov v inventuri,
     * upoštevajoč rezervirane in dodatne količine.
     *
     * @param inventory inventura, iz katere se bere zaloga
     */
    public Quantity getAmountAvailable(Inventory inventory,
                                       Date date, Map<ProductType, Quantity> reservedQuantities,
                                       boolean returnDecimalAmount,
                                       Map<ProductType, Quantity> additionalQuantities) {
        // Computes how many units can be built. For each stock-keeping product needed per unit it
        // divides available by needed and keeps the smallest ratio. Example: needing 2 of A with 7
        // available and 1 of B with 5 available gives min(3.5, 5) = 3.5, returned as 3, or 3.50
        // with decimals. Products that keep no inventory report zero at once.
        assert inventory != null;

        if (getInventoryKeepingMethod() == InventoryKeepingMethod.NO_INVENTORY) {
            return new Quantity(BigDecimal.ZERO, getMetric());
        }

        Map<ProductType, Quantity> neededMap = getComponentQuantitiesMap(date);

        // poberemo razpoložljive količine sestavnih artiklov
        HashMap<ProductType, Quantity> availableMap = new HashMap<>();

        for (ProductType productType : neededMap.keySet()) {
            availableMap.put(productType, inventory.getQuantityAvailable(productType, date));
        }

        for (Entry<ProductType, Quantity> entry : reservedQuantities.entrySet()) {
            ProductType productType = entry.getKey();
            Quantity reservedQuantity = entry.getValue();
            // Reserved quantities are expanded into their own stock-keeping components and
            // subtracted from the available amounts. Entries for products this product does not
            // need are added to the map but ignored in the loop below.
            productType.fillComponentQuantitiesMap(availableMap, reservedQuantity.getAmount().negate());
        }

        for (Entry<ProductType, Quantity> entry : additionalQuantities.entrySet()) {
            ProductType productType = entry.getKey();
            Quantity additionalQuantity = entry.getValue();
            // Additional quantities are expanded the same way but added, which raises the
            // available amounts of the matching components.
            productType.fillComponentQuantitiesMap(availableMap, additionalQuantity.getAmount());
        }

        BigDecimal availableOnStock = null;

        // izračunamo dostopno količino
        for (Entry<ProductType, Quantity> entry : neededMap.entrySet()) {
            ProductType productType = entry.getKey();
            Quantity availableQuantity = availableMap.get(productType);
            Quantity neededQuantity = entry.getValue();

            // Components needed in zero amount are skipped. If every needed amount is zero, or
            // nothing is needed, availableOnStock stays null and the result is zero.
            if (neededQuantity.getAmount().compareTo(BigDecimal.ZERO) != 0) {
                // ne smemo deliti z 0
                BigDecimal currentQuantity = availableQuantity.getAmount()
                        .divide(neededQuantity.getAmount(), 8, RoundingMode.HALF_UP);
                if (availableOnStock == null || availableOnStock.compareTo(currentQuantity) > 0) {
                    // najmanjše x
                    availableOnStock = currentQuantity;
                }
            }
        }

        // The result is truncated, not rounded: 3.5 becomes 3 at scale 0 and 3.456 becomes 3.45 at
        // scale 2. Negative ratios also truncate toward zero, so -1.5 becomes -1.
        int roundDigits = returnDecimalAmount ? 2 : 0;
        return new Quantity(availableOnStock == null ? BigDecimal.ZERO
                : availableOnStock.setScale(roundDigits, RoundingMode.DOWN), getMetric());
    }

    public void addBillOfMaterial(BillOfMaterial billOfMaterial) {
        // A bill whose interval intersects or touches any existing one is refused with a
        // RuntimeException, leaving the set unchanged; otherwise the bill is added.
        for (BillOfMaterial bom : billsOfMaterial) {
            if (bom.getDateInterval().intersectsOrTouches(billOfMaterial.getDateInterval())) {
                throw new RuntimeException("eek");
            }
        }
        billsOfMaterial.add(billOfMaterial);
    }

    public void replaceCurrentBillOfMaterial(BillOfMaterial billOfMaterial) {
        // The new bill must be open-ended, which is checked by assertion only. A new bill with an
        // open start replaces every existing bill.
        assert (billOfMaterial.getDateInterval().getToDate() == null);
        if (billOfMaterial.getDateInterval().getFromDate() == null) {
            billsOfMaterial.clear();
        } else {
            // Each old bill meeting the new interval is cut to end the day before the new start,
            // and removed when that leaves no dates. Example: for a new bill from day 10, an old
            // bill from day 1 ends on day 9. An old bill starting on day 10 or later becomes empty
            // and is removed, and orphan deletion drops its row on flush.
            Iterator<BillOfMaterial> it = billsOfMaterial.iterator();
            while (it.hasNext()) {
                BillOfMaterial oldBom = it.next();
                if (oldBom.getDateInterval().intersectsOrTouches(billOfMaterial.getDateInterval())) {
                    DateInterval newDateInterval = new DateInterval(
                            oldBom.getDateInterval().getFromDate(),
                            DateUtils.getPreviousDay(billOfMaterial.getDateInterval().getFromDate()),
                            false);
                    if (newDateInterval.containsNoDates()) {
                        it.remove();
                    } else {
                        oldBom.setDateInterval(newDateInterval);
                    }
                }
            }
        }
        // The final add still applies the intersect-or-touch check against the shortened bills.
        addBillOfMaterial(billOfMaterial);
    }

    public BillOfMaterial createAndAddMainBillOfMaterial(InventoryKeepingMethod inventoryKeepingMethod) {
        // Uses an always-valid interval, so the add succeeds only when addBillOfMaterial finds no
        // existing bill it intersects or touches.
        BillOfMaterial billOfMaterial = new BillOfMaterial(this, DateInterval.always(), inventoryKeepingMethod);
        addBillOfMaterial(billOfMaterial);
        return billOfMaterial;
    }

    /**
     * Vrne true, če se zaloga artikla vodi po sestavnih artiklih in trenutna sestavnica vsebuje več kot eno
     * komponento.
     */
    public boolean isPackageOfMultipleProducts() {
        return getInventoryKeepingMethod()
                == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES &&
                getCurrentBillOfMaterialSnapshot().containsMoreThanOneComponent();
    }

    /**
     * Vrne true, če artikel ni ne prodajni, ne nabavni in ne proizveden.
     */
    public boolean isVirtual() {
        return !selling && !purchasing && !manufactured;
    }

    public Collection<Party> getOrganizationUnits() {
        // Union of the organization units of all linked catalogs; a unit reached through several
        // catalogs appears once.
        Set<Party> set = new HashSet<>();
        for (Catalog catalog : getCatalogs()) {
            set.addAll(catalog.getOrganizationUnits());
        }
        return set;
    }

    public void setOrganizationUnits(Collection<Party> organizationUnits) {
        // Looks up the catalogs belonging to the given units and updates the linked catalog set
        // from them through CollectionUtils.updateCollection.
        Set<Catalog> catalogs = Catalog.getCatalogs(organizationUnits);
        CollectionUtils.updateCollection(catalogs, this.catalogs);
    }

    public void addOrganizationUnit(Party organizationUnit) {
        assert (organizationUnit != null) : "organizationUnit should not be null";
        // Adding requires the unit to have a catalog, since getCatalogOrThrowException throws
        // otherwise; removal goes through getCatalog.
        catalogs.add(organizationUnit.getCatalogOrThrowException());
    }

    public void removeOrganizationUnit(Party organizationUnit) {
        assert (organizationUnit != null) : "organizationUnit should not be null";
        catalogs.remove(organizationUnit.getCatalog());
    }

    @Override
    public void setDeleted(boolean deleted) {
        // Validation runs before the flag changes, so refusing to delete a product used elsewhere
        // leaves it undeleted. Product types that are not yet persistent skip the check.
        if (HibernateUtils.isPersistent(this) && deleted) {
            validateBillOfMaterials(getSession());
        }

        super.setDeleted(deleted);

        if (deleted) {
            // Odstranimo pripadajoče proizvode v katalogu
            for (CatalogProduct catalogProduct : getNotDeletedCatalogProducts()) {
                // Soft deleting the product type also soft deletes every live catalog product;
                // undeleting does not restore them.
                catalogProduct.setDeleted(true);
            }
        }
    }

    private void validateBillOfMaterials(Session session) {
        // Uses the given session or opens one, and closes only a session it opened itself.
        Session localSession = (session == null ? HibernateUtils.createSession() : session);
        try {
            // Check if we can delete this product type
            List<ProductType> packageTypes = ProductUtils.getPackageTypes(this, localSession);

            // Any product type returned by ProductUtils.getPackageTypes blocks deletion, and the
            // message lists their names one per line.
            if (!packageTypes.isEmpty()) {
                throw new BusinessException(i18n("ProductType.CanNotDeleteBecauseProductIsUsedAsComponent",
                        "Can not delete {0} because it's user as component of other products.", getName()) +
                        "\n" + StringUtils.build(packageTypes, "\n", "", "name"));
            }
        } finally {
            if (session == null) {
                localSession.close();
            }
        }
    }

    public boolean isProduct() {
        // Goes through getType, so hardcoded product types answer from HardcodedProductsManager.
        return getType() == PRODUCT;
    }

    public boolean isService() {
        return getType() == SERVICE;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Izpis bele kartice (t.j. inventarne kartice) glede na inventoryGrouping
     */
    public enum ProductTypeInventoryCardGrouping {
        /**
         * Skupinski prikaz po dneh - prodaje posameznega dne se združijo
         */
        BY_DAYS,

        /**
         * Brez skupinskega prikaza
         */
        NONE
    }

    private Set<Catalog> getCatalogs() {
        return catalogs;
    }

    public boolean shouldSetLastModifiedInLifecycleEventListener() {
        return true;
    }

    @Override
    public void delete(Session session) {
        // Removes this product's empty stock count entries in the same session before the
        // superclass delete runs.
        deleteEmptyInventoryRevisionEntriesForThisProductType(session);
        super.delete(session);
    }

    public void deleteEmptyInventoryRevisionEntriesForThisProductType(Session session) {
        boolean isQuasara = Party.defaultParty().isQuasara();
        // An entry is empty when all six counters are null or zero. For the Quasara party,
        // inventory events of revisions holding such an entry are deleted first. Then triggers on
        // inventory_revision_entries are disabled for the delete, and the finally block re-enables
        // them even if the delete fails.
        if (isQuasara) {
            // Najprej pobrišemo inventarne dogodke popisov, v katerih ima ta artikel prazen popisni vnos.
            session.createQuery("" +
                    "DELETE FROM InventoryEventTable " +
                    "WHERE productType=:productType " +
                    "AND inventoryRevision.id IN (" +
                    "SELECT ire.inventoryRevision.id " +
                    "FROM InventoryRevisionEntry ire " +
                    "WHERE ire.productType=:revisionProductType " +
                    "AND (ire.numberOfFullContainers IS NULL OR ire.numberOfFullContainers = 0) " +
                    "AND (ire.numberOfOpenContainers IS NULL OR ire.numberOfOpenContainers = 0) " +
                    "AND (ire.numberOfAddOns IS NULL OR ire.numberOfAddOns = 0) " +
                    "AND (ire.weightOfOpenContainers IS NULL OR ire.weightOfOpenContainers = 0) " +
                    "AND (ire.additionalQuantityAmount IS NULL OR ire.additionalQuantityAmount = 0) " +
                    "AND (ire.baseQuantityAmount IS NULL OR ire.baseQuantityAmount = 0))")
                    .setParameter("productType", this)
                    .setParameter("revisionProductType", this)
                    .executeUpdate();

            // Med brisanjem popisnih vnosov so prožilci na tabeli onemogočeni.
            session.createSQLQuery("ALTER TABLE inventory_revision_entries DISABLE TRIGGER ALL")
                    .executeUpdate();
        }
        try {
            // This delete runs for every party and matches the same six empty-counter conditions
            // as the subquery above.
            session.createQuery("" +
                    "DELETE FROM InventoryRevisionEntry " +
                    "WHERE productType=:productType " +
                    "AND (numberOfFullContainers IS NULL OR numberOfFullContainers = 0) " +
                    "AND (numberOfOpenContainers IS NULL OR numberOfOpenContainers = 0) " +
                    "AND (numberOfAddOns IS NULL OR numberOfAddOns = 0) " +
                    "AND (weightOfOpenContainers IS NULL OR weightOfOpenContainers = 0) " +
                    "AND (additionalQuantityAmount IS NULL OR additionalQuantityAmount = 0) " +
                    "AND (baseQuantityAmount IS NULL OR baseQuantityAmount = 0)")
                    .setParameter("productType", this).executeUpdate();
        } finally {
            if (isQuasara) {
                session.createSQLQuery("ALTER TABLE inventory_revision_entries ENABLE TRIGGER ALL")
                        .executeUpdate();
            }
        }
    }

    public boolean isCatalogProductQuantityDecimal() {
        // The first live catalog product decides; with none the answer is false.
        CatalogProduct catalogProduct = getFirstCatalogProduct();
        return catalogProduct == null ? false : catalogProduct.isQuantityDecimal();
    }

    public boolean hasNonZeroAmountInventoryEvents() {
        return hasNonZeroAmountInventoryEvents(getSession());
    }

    // Counts every inventory event of this product with a non-zero amount and returns true for a
    // count above zero. Unlike the check in setOwner, it also counts events tied to a stock count.
    public boolean hasNonZeroAmountInventoryEvents(Session session) {
        Long count = (Long) session.createQuery(
                "SELECT count(*) FROM InventoryEvent ie " +
                        "WHERE ie.productType.id = :productTypeId " +
                        "AND ie.amount != 0")
                .setParameter("productTypeId", getId())
                .uniqueResult();
        return count > 0;
    }

    public boolean isHardcoded() {
        return HardcodedProductsManager.isHardcoded(this);
    }

    // Builds HQL subquery strings for stock amounts. Aliases and expressions are pasted into the
    // text, and the named parameters must be bound by the query that embeds them.
    public static class Hql {

        public static String inventoryAmount(String productTypeAlias,
                                             String timestampParameter,
                                             String inventoryIdParameter) {
            // Sums the product's event amounts in one inventory before a timestamp, counting only
            // events after the latest stock count event before that timestamp. Stock count events
            // are shifted by one microsecond, so the count event at time T itself is included
            // while a plain event at T is not. Example: a count event of 10 at T and a sale of -2
            // after T give 8. Without any count, the cutoff falls back to an early date and all
            // earlier events count; with no events the result is NULL.
            return "" +
                    "(SELECT SUM(ie.amount) " +
                    "FROM InventoryEvent ie\n" +
                    "WHERE ie.productType.id = " + productTypeAlias + "\n" +
                    "AND ie.inventory.id = :" + inventoryIdParameter + "\n" +
                    "AND ie.timestamp < :" + timestampParameter + "" +

                    // consider only events after the last inventory revision
                    "\nAND (" +
                    "CASE WHEN ie.inventoryRevision.id IS NULL" +
                    " THEN ie.timestamp" +
                    " ELSE date_add(ie.timestamp, '1 microsecond')" +
                    " END" +
                    ") > (\n" +
                    "    SELECT COALESCE(MAX(ie1.timestamp),'1900-01-01')\n" +
                    "    FROM InventoryEventTable ie1\n" +
                    "    WHERE ie1.inventory.id = :" + inventoryIdParameter + "\n" +
                    "    AND ie1.productType.id = ie.productType.id\n" +
                    "    AND ie1.timestamp < :" + timestampParameter + "\n" +
                    "    AND ie1.inventoryRevision.id IS NOT NULL" +
                    "))";
        }

        /**
         * Vrne HQL podpoizvedbo za trenutno količino artikla v inventuri.
         *
         * @param productType          alias za id artikla
         * @param inventoryIdParameter ime parametra z id-jem inventure
         * @return podpoizvedba za količino
         */
        public static String currentInventoryAmount(
                String productType, String inventoryIdParameter) {
            // The same sum as inventoryAmount without a timestamp bound, so it covers every event
            // after the latest stock count. The _IEA alias suffix lets the subquery sit inside
            // queries that already use ie.
            return "(SELECT SUM(ie_IEA.amount) FROM InventoryEvent ie_IEA\n" +
                    "WHERE ie_IEA.productType.id = " +
                    productType +
                    " AND ie_IEA.inventory.id = :" + inventoryIdParameter +
                    " AND (CASE WHEN ie_IEA.inventoryRevision.id IS NULL" +
                    " THEN ie_IEA.timestamp" +
                    " ELSE date_add(ie_IEA.timestamp, '1 microsecond')" +
                    " END) > (\n" +
                    "    SELECT COALESCE(MAX(ie_IEA1.timestamp),'1900-01-01') " +
                    "    FROM InventoryEventTable ie_IEA1 " +
                    "    WHERE ie_IEA1.productType.id = " + productType +
                    "     AND ie_IEA1.inventory.id = :" + inventoryIdParameter +
                    "    AND ie_IEA1.inventoryRevision.id IS NOT NULL))";
        }

        /**
         * Poizvedba, ki poišče zapis inventarnega dogodka, ki mu pripada inventarni zaključek in ta ima najnovejši
         * datum za nek produkt.
         */
        public static String findAccountingInventoryEventIdQuery(
                String productType, String timestamp) {
            // Picks the highest id among the product's events that have a total inventory amount
            // and lie at the latest such timestamp. That timestamp is bounded by the given
            // expression when it is not null. Both arguments are HQL expressions inserted
            // verbatim, and several events at that timestamp resolve to the largest id.
            return "(SELECT MAX(ie_CUV1.id) FROM InventoryEvent ie_CUV1 " +
                    "\nWHERE ie_CUV1.totalInventoryAmount IS NOT NULL AND " +
                    "ie_CUV1.productType = " + productType +
                    " AND ie_CUV1.timestamp = " +
                    "\n(SELECT MAX(ie_CUV2.timestamp) FROM InventoryEvent ie_CUV2 " +
                    "\nWHERE ie_CUV2.totalInventoryAmount IS NOT NULL AND " +
                    (timestamp == null ? "1=1" : " ie_CUV2.timestamp <= " + timestamp) +
                    " AND ie_CUV2.productType = " + productType + "))";
        }
    }
}
