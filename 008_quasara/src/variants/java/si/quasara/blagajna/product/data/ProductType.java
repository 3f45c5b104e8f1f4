package si.quasara.blagajna.product.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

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
import org.hibernate.annotations.Index;
import org.hibernate.annotations.Table;
import org.hibernate.type.LongType;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.card.data.MembershipProductRuleSet;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.ConditionallyUpdatable;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.data.EntityWithCustomProperties;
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
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.SoftDeletableCatalogEntity;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.EntityUtils;
import si.quasara.common.util.StringUtils;

/**
 * Models a type of product.
 */
@Entity
@Table(appliesTo = "product_types", indexes = { @Index(name = "product_types_code_index", columnNames = { "code" }) })
// only allow one unique barcode per undeleted product types
@AdditionalSql("CREATE UNIQUE INDEX product_type_barcode_unique_idx ON product_types (barcode) WHERE deleted = false;")
public class ProductType extends SoftDeletableCatalogEntity implements Localized, EntityWithCustomProperties, ConditionallyUpdatable {
    private static final Logger LOG = Logger.getLogger(ProductType.class);

    // Matches the barcode column length; setBarcode rejects longer values.
    public static final int BARCODE_MAX_LENGTH = 30;
    // Used as the scale: amount columns hold 19 digits, 8 of them after the decimal point.
    private static final int PRECISION = 8;

    // Stored as int4, so ids must fit in a 32-bit integer even though the field is a Long.
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    /**
     * Type of products.
     */
    @Basic(optional = false)
    @Enumerated(value = EnumType.STRING)
    private ProductTypeType type;

    /**
     * The critical amount that must be on stock.
     */
    @Basic(optional = true)
    @Column(name = "critical_quantity_amount", scale = 8, precision = 19)
    private BigDecimal criticalQuantityAmount;

    /**
     * Optimal amount that should be on stock.
     */
    @Basic(optional = true)
    @Column(name = "optimal_quantity_amount", scale = 8, precision = 19)
    private BigDecimal optimalQuantityAmount;

    /**
     * The maximum amount that should be on stock.
     */
    @Basic(optional = true)
    @Column(name = "maximum_quantity_amount", scale = 8, precision = 19)
    private BigDecimal maximumQuantityAmount;

    @Basic
    private boolean includedInInventoryRevision;

    @Basic
    private boolean isInventoryByWeighing;

    @ManyToOne
    private Metric metric;

    /**
     * Product's default tax type for purchasing (VAT).
     */
    @ManyToOne
    private TaxType inputTaxType;

    /**
     * Barcode for the product.
     */
    @Column(length = BARCODE_MAX_LENGTH, nullable = true)
    private String barcode;

    /**
     * CatalogProducts which are a concrete representation of this ProductType in different catalogs.
     */
    @OneToMany(mappedBy = "productType", cascade = { CascadeType.ALL })
    @Fetch(FetchMode.SELECT)
    @BatchSize(size = 200)
    private Set<CatalogProduct> catalogProducts = new HashSet<CatalogProduct>();

    /**
     * Bill of Materials. A hierarchy like that can be modeled with components:
     * * BACON
     * --> ANIMAL
     * ----> PIG
     */
    @OneToMany(mappedBy = "parentProductType", fetch = FetchType.EAGER, cascade = CascadeType.ALL)
    @Cascade({ org.hibernate.annotations.CascadeType.DELETE_ORPHAN })
    @BatchSize(size = 50)
    private Set<BillOfMaterial> billsOfMaterial = new HashSet<BillOfMaterial>();

    /**
     * The base sales value.
     */
    @Embedded
    @AttributeOverrides({
            // The sales value is stored in the inventory_price columns, so queries must use those
            // column names.
            @AttributeOverride(name = "amount", column = @Column(name = "inventory_price_amount", scale = PRECISION, precision = 19)),
            @AttributeOverride(name = "currency", column = @Column(name = "inventory_price_currency_code", length = 3)) })
    private Money salesValue;

    /**
     * The base price.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "amount", column = @Column(name = "purchase_price_amount", scale = PRECISION, precision = 19)),
            @AttributeOverride(name = "currency", column = @Column(name = "purchase_price_currency_code", length = 3)) })
    private Money purchasePrice;

    /**
     * Marks the flag if this product type should appear in sales catalogs.
     */
    @Basic
    private boolean selling;

    /**
     * Marks the flag if this product type should appear in purchase catalogs.
     */
    @Basic
    private boolean purchasing;

    /**
     * Marks the flag if this product type is manufactured, fe. with recipe.
     */
    @Basic
    private boolean manufactured;

    /**
     * Product type group.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private ProductTypeGroup productTypeGroup;

    /**
     * OneToMany relation to custom properties of this product type.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "product_type_id")
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    private Set<CustomProperty> customProperties = new HashSet<CustomProperty>();

    /**
     * The density in percent. The standard density is 1 kg/l => a liter has 1 kg. Setting the density to 80% will make it 0.8 kg/l => 'reduced' volume weight.
     */
    @Column(scale = PRECISION, precision = 19, nullable = true)
    private BigDecimal density;

    /**
     * Weight of the packaging; this quantity is used during inventory.
     */
    @Column(scale = PRECISION, precision = 19, nullable = true)
    private BigDecimal packagingWeight;

    /**
     * Name of the add on (solely for the informative purposes)
     */
    @Column(length = 255, nullable = true)
    private String addOnName;

    /**
     * Weight of the add on
     */
    @Column(scale = PRECISION, precision = 19, nullable = true)
    private BigDecimal addOnWeight;

    /**
     * Marks if quantity is set by waiter or cashdesk operator.
     */
    @Basic
    private boolean quantitySetAtSale;

    /**
     * Marks the flag if this product type can have a decimal quantity.
     */
    @Basic
    private boolean quantityDecimal = true;

    /**
     * If the current flag is set to false, then the product type remains in the database but is hidden from the user.
     */
    @Basic
    private boolean current = true;

    // DELETE_ORPHAN is not cascaded here, so removing a measurement from the set does not delete
    // its row.
    @OneToMany(mappedBy = "productType")
    @Cascade({ org.hibernate.annotations.CascadeType.PERSIST, org.hibernate.annotations.CascadeType.SAVE_UPDATE, org.hibernate.annotations.CascadeType.DELETE,
            org.hibernate.annotations.CascadeType.REFRESH, org.hibernate.annotations.CascadeType.EVICT })
    private Set<Measurement> measurements = new HashSet<Measurement>();

    /**
     * Holds all the relationships of this product to other products: Accessories, Similar products, Related products
     */
    @OneToMany(mappedBy = "sourceProductType", cascade = { CascadeType.ALL })
    private Set<ProductRelationship> relatedProducts = new HashSet<ProductRelationship>();

    @ManyToOne(fetch = FetchType.LAZY)
    private Party owner;

    /**
     * Bookkeeping accounts of this product type.
     */
    @ManyToMany
    @JoinTable(
            name = "product_type_bookkeeping_accounts",
            joinColumns = @JoinColumn(name = "product_type_id"),
            inverseJoinColumns = @JoinColumn(name = "bookkeeping_account_id")
    )
    private Set<BookKeepingAccount> bookKeepingAccounts = new HashSet<BookKeepingAccount>();

    @Basic
    private String comment;

    @Basic
    private boolean isVisibleInPOSStatistics;

    /**
     * Determines if product can be represent with another product.
     */
    @Basic
    private boolean representationAllowed;

    /**
     * Points (awards) which sales agent receives on the sale of the product.
     */
    @Column(scale = 3, precision = 12)
    private BigDecimal salesAgentAwardPoints;

    /**
     * Points (awards) which are added to purchaser's membership card on selling the product.
     */
    @Column(scale = 3, precision = 12)
    private BigDecimal purchaserAwardPoints;

    /**
     * Price in points. Product can be purchased if purchaser's award points balance is greater or equals price in points.
     */
    @Column(scale = 3, precision = 12)
    private BigDecimal priceInPoints;

    /**
     * Catalogs in which a CatalogProduct, corresponding to this ProductType, exists.
     */
    @ManyToMany
    @JoinTable(
            name = "product_type_catalogs",
            joinColumns = @JoinColumn(name = "product_type_id"),
            inverseJoinColumns = @JoinColumn(name = "catalog_id")
    )
    private Set<Catalog> catalogs = new HashSet<Catalog>();

    /**
     * Nutrition data cache
     */
    private transient NutritionData nutritionData;

    /**
     * The rule set of this product type for memberships.
     */
    private transient MembershipProductRuleSet membershipProductRuleSet = new MembershipProductRuleSet(this);

    /**
     * Hibernate constructor.
     */
    public ProductType() {
    }

    // The empty barcode is stored as null by setBarcode.
    public ProductType(ProductTypeType type, boolean includedInInventoryRevision, String code, String name, String description) {
        this(type, includedInInventoryRevision, code, name, description, null, "");
    }

    public ProductType(ProductTypeType type, boolean includedInInventoryRevision, String code, String name, String description, String barcode) {
        this(type, includedInInventoryRevision, code, name, description, null, barcode);
    }

    public ProductType(ProductTypeType type, boolean includedInInventoryRevision, String code, String name, String description, Metric metric) {
        this(type, includedInInventoryRevision, code, name, description, metric, "");
    }

    // Set after the chained constructor because the setter checks the inventory keeping method.
    // Passing true is rejected whenever that method is NO_INVENTORY.
    public ProductType(ProductTypeType type, boolean includedInInventoryRevision, String code, String name, String description, Metric metric, String barcode) {
        this(type, code, name, description, metric, barcode, null);
        this.setIncludedInInventoryRevision(includedInInventoryRevision);
    }

    // The barcode setter queries the database, so constructing with a non-empty barcode needs a
    // working session factory. It also fails if another product type already uses that barcode.
    public ProductType(ProductTypeType type, String code, String name, String description, Metric metric, String barcode, TaxType inputTaxType) {
        super(code, name, description);
        this.setType(type);
        this.setMetric(metric);
        this.setBarcode(barcode);
        this.setInputTaxType(inputTaxType);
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

    /**
     * Returns the tax types of all not deleted CatalogProducts.
     *
     * @return tax types of the CatalogProducts
     */
    public Set<TaxType> getOutputTaxTypes() {
        // The map serves as a set, so each tax type appears once and a null tax type appears at
        // most once. The returned set is a read-only view.
        Map<TaxType, Object> taxes = new HashMap<TaxType, Object>();
        for (CatalogProduct product : this.getNotDeletedCatalogProducts()) {
            taxes.put(product.getTaxType(), null);
        }
        return Collections.unmodifiableSet(taxes.keySet());
    }


    public String getBarcode() {
        return barcode;
    }

    @NotNull
    public EanCode getEanCode() {
        // A null barcode maps to the shared NULL_EAN_CODE. setBarcode never stores an empty
        // string, so barcode is either null or non-empty.
        return barcode == null ? EanCode.NULL_EAN_CODE : new EanCode(barcode);
    }

    public boolean isEanCodeEncoded() {
        return getEanCode().isEncoded();
    }

    public BigDecimal extractQuantityAmountFromEanCode(String eanCode) {
        return getEanCode().extractQuantityAmount(eanCode);
    }

    /**
     * Set the barcode.
     *
     * @param barcode New barcode.
     */
    public void setBarcode(String barcode) {
        // Null and empty are both stored as null. Nulls never conflict in the unique barcode
        // index, so any number of product types may have no barcode.
        if (barcode == null || barcode.isEmpty()) {
            this.barcode = null;
        } else {
            // The length is checked before the database lookup, so an over-long barcode fails
            // without opening a session.
            if (barcode.length() > BARCODE_MAX_LENGTH) {
                throw new BusinessException(I18n.i18n("ProductType.BarcodeTooLong", "Barcode may contain only up to {0} characters", BARCODE_MAX_LENGTH), this.getClass(), "barcode");
            }
            // Setting a non-empty barcode queries the database, including from the constructors.
            checkBarCode(barcode);
            this.barcode = barcode;
        }
    }

    /**
     * Get all CatalogProducts corresponding to this ProductType.
     *
     * @return A {@link java.util.Set} of {@link CatalogProduct}s.
     */
    public Set<CatalogProduct> getCatalogProducts() {
        return getOneToManyBiDirAwareSet(catalogProducts, "catalogProducts", "productType");
    }

    public List<CatalogProduct> getNotDeletedCatalogProducts() {
        return getNotDeletedCatalogProducts(null);
    }

    /**
     * Get undeleted CatalogProducts corresponding to this this ProductType. If catalog is not null, only catalog products in this catalog will be returned.
     *
     * @param catalog catalog to get products from
     * @return An unmodifiable {@link java.util.List} of {@link CatalogProduct}s.
     */
    public List<CatalogProduct> getNotDeletedCatalogProducts(Catalog catalog) {
        List<CatalogProduct> validCatalogProducts = new ArrayList<>();

        for (CatalogProduct catalogProduct : catalogProducts) {
            if (catalogProduct.isDeleted(true)) {
                continue;
            }

            // exclude products without catalog
            if (!catalogProduct.isInCatalog()) {
                continue;
            }

            // if no catalog specified or catalog OK, add:
            if (catalog == null || catalogProduct.getParentCategory().getCatalog().equals(catalog)) {
                validCatalogProducts.add(catalogProduct);
            }
        }
        return Collections.unmodifiableList(validCatalogProducts);
    }

    /**
     * Return the type.
     *
     * @return The ProductTypeType.
     */
    public ProductTypeType getType() {
        return type;
    }

    /**
     * Set the type.
     *
     * @param type New product type. May not be null.
     */
    public void setType(ProductTypeType type) {
        if (type == null) {
            throw new NullPointerException("type should not be null!");
        }

        this.type = type;

        if (type == ProductTypeType.SERVICE) {
        }
    }

    public InventoryKeepingMethod getInventoryKeepingMethod() {
        return getCurrentBillOfMaterialSnapshot().getInventoryKeepingMethod();
    }

    public InventoryKeepingMethod getInventoryKeepingMethod(Date timeStamp) {
        return getBillOfMaterialSnapshot(timeStamp).getInventoryKeepingMethod();
    }

    public Quantity getCriticalQuantity() {
        return getCriticalQuantityAmount() == null ? null : new Quantity(getCriticalQuantityAmount(), getMetric());
    }

    /**
     * Get the critical baseQuantity of this ProductType.
     *
     * @return The critical amount.
     */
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

    public void setIncludedInInventoryRevision(boolean includedInInventoryRevision) {
        // Setting the flag to true is refused while the bill of material valid now keeps no
        // inventory. Setting it to false is always accepted. Later bill of material changes do not
        // re-check the flag.
        if (includedInInventoryRevision && getInventoryKeepingMethod() == InventoryKeepingMethod.NO_INVENTORY) {
            throw new IllegalArgumentException("You cannot set InventoryRevisionEntry to true if InventoryKeepingMethod is set to NO_INVENTORY");
        }
        this.includedInInventoryRevision = includedInInventoryRevision;
    }

    /**
     * Return the Bill of Materials as a snapshot valid on the given timestamp. If no BillOfMaterial is valid on the timestamp, a snapshot without one is returned.
     *
     * @param timeStamp Timestamp to return the Bill of Materials snapshot for.
     * @return The BillOfMaterialSnapshot.
     */
    @NotNull
    public BillOfMaterialSnapshot getBillOfMaterialSnapshot(@NotNull Date timeStamp) {
        assert timeStamp != null : "timeStamp should not be null";

        // A bill of material that contains this product type, directly or through a component,
        // recurses without end. The resulting StackOverflowError is turned into a
        // BusinessException that names the product.
        try {
            // addBillOfMaterial keeps the date intervals from intersecting, so at most one bill of
            // material is valid on any date, and the first match is the only one.
            for (BillOfMaterial billOfMaterial : billsOfMaterial) {
                if (billOfMaterial.isValidOn(timeStamp)) {
                    return new BillOfMaterialSnapshot(timeStamp, billOfMaterial);
                }
            }
        } catch (StackOverflowError e) {
            LOG.error("Artikel " + getName() + " vsebuje samega sebe. Popravite sestavnico!");
            throw new BusinessException("Artikel " + getName() + " vsebuje samega sebe. Popravite sestavnico!");
        }

        // A snapshot is always returned, never null, even when no bill of material covers the
        // timestamp.
        return new BillOfMaterialSnapshot(timeStamp);
    }

    public Set<BillOfMaterial> getBillsOfMaterial() {
        return billsOfMaterial;
    }

    /**
     * Returns the sorted start dates of all {@link BillOfMaterial}s that start within the given date interval.
     *
     * @param changedWithinInterval interval in which the changes are searched for
     * @return sorted set of change dates
     */
    public SortedSet<Date> getBillOfMaterialChangeDates(@NotNull DateInterval changedWithinInterval) {
        assert changedWithinInterval != null : "interval should not be null";

        // The TreeSet sorts dates ascending and records equal dates once.
        SortedSet<Date> set = new TreeSet<>();
        for (BillOfMaterial billOfMaterial : billsOfMaterial) {
            Date fromDate = billOfMaterial.getDateInterval().getFromDate();
            // only a bill of material starting within the interval counts as a change
            if (fromDate != null && changedWithinInterval.contains(fromDate)) {
                set.add(fromDate); // equal dates are recorded only once
            }
        }

        return set;
    }

    /**
     * Returns the Bill of Materials snapshot valid now.
     *
     * @return The current BillOfMaterialSnapshot.
     */
    public BillOfMaterialSnapshot getCurrentBillOfMaterialSnapshot() {
        return this.getBillOfMaterialSnapshot(new Date());
    }

    /**
     * Returns the cached NutritionData of this ProductType.
     *
     * @return the cached NutritionData
     */

    public NutritionData getNutritionData() {
        return nutritionData;
    }

    /**
     * Returns nutritions calculated from the current BillOfMaterial, or this ProductType's own nutrition data if the BillOfMaterial is empty,
     * scaled by the density if it is set.
     *
     * @return calculated nutritions
     */
    public NutritionData calculateNutritions() {

        BillOfMaterialSnapshot billOfMaterial = this.getCurrentBillOfMaterialSnapshot();
        // With an empty bill of material, the product type's own cached nutrition data is used.
        // That cache is transient, so it is null after loading until it is set.
        NutritionData calculatedData = billOfMaterial.isEmpty() ? this.getNutritionData() : billOfMaterial.calculateNutritions();
        if (calculatedData != null && getDensity() != null) {
            // Density is a percentage, turned into a factor with 4 decimals, rounding half up.
            // Example: 80 gives 0.8000, and 33.333 gives 0.3333.
            calculatedData = calculatedData.multiply(getDensity().divide(new BigDecimal(100), 4, BigDecimal.ROUND_HALF_UP));
        }
        return calculatedData;
    }

    public void setNutritionData(NutritionData nutritionData) {
        this.nutritionData = nutritionData;
    }

    public boolean isInCatalog() {
        return !this.getNotDeletedCatalogProducts().isEmpty();
    }

    @Override
    public String toLocalizedString() {
        return I18n.i18n("ProductType.LocalizedString", "{0}", this.getName());
    }

    @Override
    protected void checkCode(String code) {
    }

    /**
     * Checks that the barcode is not already assigned to another product type.
     *
     * @param barcode barcode to check. An exception is thrown if it is already in use.
     */
    private void checkBarCode(String barcode) {
        if (barcode.length() > 0) {
            // Runs in its own session, so it sees only what is already stored in the database, not
            // unflushed changes in the caller's session.
            Session session = HibernateUtils.createSession();
            try {
                List<ProductType> duplicatedEANCodes = ProductTypeDAO.getInstance(session).findByEanCode(barcode);
                for (ProductType duplicate : duplicatedEANCodes) {
                    // A product type that already holds this barcode finds itself. Excluding it
                    // lets the same barcode be set again.
                    if (!duplicate.equals(this)) {
                        throw new BusinessException(I18n.i18n("ProductType.BarcodeIsUsed", "The EAN number '{0}' is already assigned to product '{1}'.", barcode, duplicate.getName()),
                                this.getClass(), "barcode");
                    }
                }
            } finally {
                session.close();
            }
        }
    }


    /**
     * Get the quantities of the components contained in the bill of material valid now. Since each component may contain multiple items of another ProductType, and the Bill
     * of materials is hierarchical all parts will be traversed in order to calculate the full quantities of the inner most components. Note: For every
     * component its quantity is the product of the quantity of the direct parent in the hierarchy and the bill of material quantity of itself!
     * <p/>
     * If the bill of material of any of the components is the component itself or an ancestor an infinite recursion would occur. The resulting stack overflow
     * is reported as a {@link BusinessException}.
     * <p/>
     *
     * @return Map with the components represented by their ProductType / quantities.
     */
    public Map<ProductType, Quantity> getComponentQuantitiesMap() {
        return this.getComponentQuantitiesMap(new Date());
    }

    /**
     * Returns a map holding the components of the bill of materials effective on the provided date as keys and the full quantity of the component as values which is the product
     * of the quantity of itself and the containing super component.
     *
     * @param date the bill of materials effective on the provided date as keys
     * @return Map with the components represented by their ProductType / quantities.
     */
    public Map<ProductType, Quantity> getComponentQuantitiesMap(Date date) {
        Map<ProductType, Quantity> componentQuantitiesMap = new HashMap<ProductType, Quantity>();
        // Starting from an amount of one makes every value the quantity needed for a single unit.
        this.fillComponentQuantitiesMap(componentQuantitiesMap, BigDecimal.ONE, date);

        return componentQuantitiesMap;
    }

    /**
     * Fills the map with the components contained if this product type's bill of materials

     * @param productToQuantityMap the map to fill
     * @param amount the amount of the main product type
     */
    public void fillComponentQuantitiesMap(Map<ProductType, Quantity> productToQuantityMap, BigDecimal amount) {
        fillComponentQuantitiesMap(productToQuantityMap, amount, new Date());
    }

    public void fillComponentQuantitiesMap(Map<ProductType, Quantity> productToQuantityMap, BigDecimal amount, Date timestamp) {
        // The keeping method comes from the bill of material valid now. The components below come
        // from the one valid at the given timestamp.
        switch (this.getInventoryKeepingMethod()) {
            case INVENTORY_BY_PRODUCT_TYPE:
                Quantity currentQuantity = productToQuantityMap.get(this);
                // A component reached along several paths is summed. Example: 2 and then 3 give 5
                // in the metric of this product type.
                productToQuantityMap.put(this, currentQuantity == null ? new Quantity(amount, getMetric()) : currentQuantity.add(amount));
                break;
            case INVENTORY_BY_INCLUDED_PRODUCT_TYPES:
                // A null timestamp means now.
                BillOfMaterialSnapshot billOfMaterial = getBillOfMaterialSnapshot(timestamp == null ? new Date() : timestamp);
                billOfMaterial.fillComponentQuantitiesMap(productToQuantityMap, amount);
                break;
            // Product types without inventory add nothing, so the map may stay empty.
            case NO_INVENTORY:
            default:
                break;
        }
    }

    /**
     * Return the salesValue.
     *
     * @return The Money.
     */
    public Money getSalesValue() {
        return salesValue;
    }

    /**
     * Set the salesValue.
     *
     * @param salesValue The Money.
     */
    public void setSalesValue(Money salesValue) {
        this.salesValue = salesValue;
    }

    /**
     * Return the purchase price.
     *
     * @return The Money.
     */
    public Money getPurchasePrice() {
        return purchasePrice;
    }

    /**
     * Set the purchase price.
     *
     * @param purchasePrice The Money.
     */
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

    public boolean isQuantitySetAtSale() {
        return quantitySetAtSale;
    }

    public void setQuantitySetAtSale(boolean quantitySetAtSale) {
        this.quantitySetAtSale = quantitySetAtSale;
    }

    public boolean isQuantityDecimal() {
        return quantityDecimal;
    }

    public void setQuantityDecimal(boolean quantityDecimal) {
        this.quantityDecimal = quantityDecimal;
    }

    public ProductTypeGroup getProductTypeGroup() {
        return productTypeGroup;
    }

    public void setProductTypeGroup(ProductTypeGroup productTypeGroup) {
        this.productTypeGroup = productTypeGroup;
    }


    @Override
    public Set<CustomProperty> getCustomProperties() {
        // While custom properties are disabled, an immutable empty set is returned and the stored
        // properties are kept untouched.
        if (GlobalSettings.getInstance().isCustomPropertiesEnabled()) {
            return customProperties;
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Sets the density as percentage (weight (in kg) / volume (in liter)).
     *
     * @param density the volume weight in %, so it can be 80 (80% = 0.8kg/l) or 130 (=1,3kg/l)
     */
    public void setDensity(final BigDecimal density) {
        this.density = density;
    }

    public BigDecimal getDensity() {
        return density;
    }

    public BigDecimal getPackagingWeight() {
        return packagingWeight;
    }

    /**
     * Set the weight of the packaging of this product type.
     *
     * @param packagingWeight The weight of the packaging.
     */
    public void setPackagingWeight(BigDecimal packagingWeight) {
        this.packagingWeight = packagingWeight;
    }

    /**
     * Get name of the add on.
     */
    public String getAddOnName() {
        return addOnName;
    }

    /**
     * Set name of the add on.
     */
    public void setAddOnName(String addOnName) {
        this.addOnName = addOnName;
    }

    /**
     * Get weight of the add on, in the form of {@link java.math.BigDecimal}.
     */
    public BigDecimal getAddOnWeight() {
        return addOnWeight;
    }

    /**
     * Set weight of the add on, in the form of {@link java.math.BigDecimal}.
     */
    public void setAddOnWeight(BigDecimal addOnWeight) {
        this.addOnWeight = addOnWeight;
    }

    public boolean isInventoryByWeighing() {
        return isInventoryByWeighing;
    }


    /**
     * Set whether inventory is being done by weighing.
     */
    public void setInventoryByWeighing(boolean inventoryByWeighing) {
        this.isInventoryByWeighing = inventoryByWeighing;
    }

    public Set<Measurement> getMeasurements(MeasurementType type) {
        Set<Measurement> set = new HashSet<Measurement>();
        for (Measurement measurement : measurements) {
            if (measurement.getType() == type) {
                set.add(measurement);
            }
        }
        return set;
    }

    /**
     * Return a set of all measurements.
     *
     * @return measurements
     */
    public Set<Measurement> getMeasurements() {
        return measurements;
    }

    /**
     * @return true if product type is active -> false when product type is "retired"
     */
    public boolean isCurrent() {
        return current;
    }

    /**
     * Set the current state. When the current flag is set to false, then the product type remains in the database but is hidden from the user.
     */
    public void setCurrent(boolean current) {
        this.current = current;
    }

    /**
     * Gets the Party that owns the product that currently resides in ConsigneeWarehouses.
     *
     * @return owner of the product
     */
    public Party getOwner() {
        return this.owner;
    }

    /**
     * Get bookkeeping account used by some specific document type.
     *
     * @param documentType document type
     * @return Bookkeeping account used by some specific document type (if document type is supported; empty otherwise)
     */
    public Set<BookKeepingAccount> getBookKeepingAccounts(DocumentType documentType) {
        // Only receipt documents use the product type's accounts; every other document type gets
        // an immutable empty set.
        if (documentType == DocumentType.RECEIPT_DOCUMENT) {
            return getBookKeepingAccounts();

        }

        return Collections.emptySet();
    }

    public Set<BookKeepingAccount> getBookKeepingAccounts() {
        return bookKeepingAccounts;
    }

    public String getBookKeepingAccountCodes() {
        return StringUtils.build(this.getBookKeepingAccounts(), ", ", ", ", "code");
    }

    @Override
    public void setName(String name) {
        // Only an exactly empty name is rejected; null and blank names are passed on to the
        // superclass.
        if ("".equals(name)) {
            throw new BusinessException(I18n.i18n("ProductType.NameException", "Please enter a name for this product"));
        }
        super.setName(name);
    }

    public boolean isVisibleInPOSStatistics() {
        return isVisibleInPOSStatistics;
    }

    public void setVisibleInPOSStatistics(boolean visibleInPOSStatistics) {
        isVisibleInPOSStatistics = visibleInPOSStatistics;
    }

    /**
     * Sets the owner of the product that will be stored in the consignee warehouses.
     * <p/>
     * Fails if the product already belongs to another consigner. Fails if the product has no owner yet and matching inventory events already exist.
     *
     * @param owner {@link Party} of type CONSIGNER who owns the product
     */
    public void setOwner(Party owner) {
        // Once an owner is set, it can only be set to the same party again. Clearing it to null is
        // also refused.
        if (this.owner != null && !this.owner.equals(owner)) {
            throw new BusinessException(I18n.i18n("ProductType.OwnerCantBeChanged", "Product '{0}' already has a consigner '{1}'!", getName(), this.owner.getName()), ProductType.class, "owner");
        }

        // Inventory is only checked when an owner is first assigned to a product type that has
        // none.
        if (this.owner == null && owner != null) {
            Session session = HibernateUtils.createSession();
            try {
                // Runs in a separate session and transaction. The transaction is committed in
                // finally even when the check throws; the query only reads.
                Transaction tx = session.beginTransaction();

                try {
                    // setMaxResults(1) loads at most one row, so uniqueResult cannot fail on
                    // several matches.
                    if (session.createQuery("FROM InventoryEvent WHERE inventoryRevision IS NULL AND amount <> 0 AND productType = :productType")
                            .setParameter("productType", this)
                            .setMaxResults(1)
                            .uniqueResult() != null) {
                        throw new BusinessException(I18n.i18n("ProductType.OwnerCantBeChangedFromNull", "Product '{0}' can't be set to consigner '{1}' as it already has inventory!", getName(), owner.getName()), ProductType.class, "owner");
                    }
                } finally {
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
        // Editing is refused when exactly one catalog product exists and its catalog hides product
        // types.
        if (isEditableOnlyThroughCatalogProduct()) {
            throw new NotEditableException(I18n.i18n("ProductType.EditableThroughCatalogProductOnly", "This product should be edited via its catalog product!"));
        }
    }

    /**
     * Determines if product type should/must be edited through {@link CatalogProduct}.
     *
     * @return true if product type should to be edited through {@link CatalogProduct}
     */
    public boolean isEditableOnlyThroughCatalogProduct() {
        List<CatalogProduct> validCatalogProducts = getNotDeletedCatalogProducts();
        // Exactly one undeleted catalog product, with a parent category whose catalog does not
        // show product types.
        return validCatalogProducts.size() == 1 && validCatalogProducts.get(0).getParentCategory() != null && !validCatalogProducts.get(0).getParentCategory().getCatalog().isProductTypesVisible();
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

    public BigDecimal getSalesAgentAwardPoints() {
        return salesAgentAwardPoints;
    }

    public void setSalesAgentAwardPoints(BigDecimal salesAgentAwardPoints) {
        this.salesAgentAwardPoints = salesAgentAwardPoints;
    }

    public BigDecimal getPurchaserAwardPoints() {
        return purchaserAwardPoints;
    }

    public void setPurchaserAwardPoints(BigDecimal purchaserAwardPoints) {
        this.purchaserAwardPoints = purchaserAwardPoints;
    }

    public BigDecimal getPriceInPoints() {
        return priceInPoints;
    }

    public void setPriceInPoints(BigDecimal priceInPoints) {
        this.priceInPoints = priceInPoints;
    }

    @Override
    public void save(Session session) {
        // Runs before super.save. A failed count is only reported, and the save still goes ahead.
        validateCatalogProductsCount();

        super.save(session);
    }

    /**
     * Verify whether only one catalog product per product type exist. If not, post exception as product type - catalog product relationship is one-to-one.
     */
    public void validateCatalogProductsCount() {
        try {
            // The one catalog product per product type rule applies only while product types are
            // hidden globally.
            if (!GlobalSettings.getInstance().isProductTypesVisible() && getNotDeletedCatalogProducts().size() > 1) {
                IllegalStateException ex = new IllegalStateException("There is more than one catalog product per product type (" + this.getId() + ")");
                // The exception is handed to the Mediator, not thrown.
                Mediator.getInstance().handleInvalidCatalogProductCount(ex);
            }
        } catch (HibernateException e) {
            // the catalog products may not be loadable here; the check is skipped then
        }
    }

    /**
     * Get the set of {@link DocumentType}s for which account can be selected.
     *
     * @return the set of {@link DocumentType}s for which account can be selected
     */
    public static Set<DocumentType> getBookKeepingPlanDocumentTypes() {
        // A new mutable set on every call, holding only the receipt document type.
        return new HashSet<>(Collections.singletonList(DocumentType.RECEIPT_DOCUMENT));
    }

    /**
     * Get the first not deleted {@link CatalogProduct}.
     *
     * @return first not deleted {@link CatalogProduct}
     */
    public CatalogProduct getFirstCatalogProduct() {
        return getFirstCatalogProduct(null);
    }

    /**
     * Get the first not deleted {@link CatalogProduct} in a specified {@link Catalog}. If catalog is null, any catalog product will suffice.
     *
     * @return first not deleted {@link CatalogProduct}
     */
    public CatalogProduct getFirstCatalogProduct(Catalog catalog) {
        List<CatalogProduct> list = this.getNotDeletedCatalogProducts(catalog);

        // Catalog products come from a HashSet, so which one is first is not fixed.
        return list.isEmpty() ? null : list.iterator().next();
    }

    /**
     * Gets a catalog product for this product type if it is present only once in catalog.
     */
    public CatalogProduct getSingleCatalogProduct() {
        // Exactly one undeleted catalog product is required; none or several throw a
        // BusinessException.
        List<CatalogProduct> catalogProducts = this.getNotDeletedCatalogProducts();
        if (catalogProducts.isEmpty()) {
            throw new BusinessException(I18n.i18n("InventoryTransfersForm.ProductTypeNotInCatalog",
                    "Product '{0}' is not in catalog", this.getName()));
        } else if (catalogProducts.size() > 1) {
            throw new BusinessException(I18n.i18n("InventoryTransfersForm.ProductTypeMultipleTimesInCatalog",
                    "Product '{0}' is in catalog more than once", this.getName()));
        } else {
            return catalogProducts.get(0);
        }
    }

    /**
     * Returns catalog product for this ProductType if there is only one CatalogProduct
     *
     * @return {@link CatalogProduct}
     */
    public CatalogProduct getCatalogProductIfThereIsOnlyOne() {
        List<CatalogProduct> catalogProducts = this.getNotDeletedCatalogProducts();

        // Several catalog products give null, just like none.
        return (catalogProducts.size() == 1 ? catalogProducts.get(0) : null);
    }

    /**
     * Returns the best estimate of the ProductType's value at the given time.
     *
     * @return the best estimate of the value
     */
    public Money getUnitValue(Date timestamp) {
        return this.getUnitValue(timestamp, this.getSession());
    }

    /**
     * Returns the best estimate of the ProductType's value at the given time.
     *
     * @param session   session to load the default inventory in
     * @return the best estimate of the value
     */
    public Money getUnitValue(Date timestamp, Session session) {
        // Uses the current workstation's default inventory, loaded into the given session.
        Inventory inventory = HibernateUtils.loadInSession(session, Workstation.currentWorkstation().getDefaultInventory());

        return getUnitValue(inventory, timestamp);
    }

    /**
     * Returns the best estimate of the ProductType's value at the given time.
     *
     * @return the best estimate of the value
     */
    public Money getUnitValue(Inventory inventory, Date timestamp) {
        return getUnitValue(inventory.getNullSafeGroup(), timestamp);
    }

    /**
     * Returns the best estimate of the ProductType's value at the given time.
     *
     * @return the best estimate of the value
     */
    public Money getUnitValue(InventoryGroup inventoryGroup, Date timestamp) {
        // A stored purchase price always wins, whatever the timestamp. Only without one is the
        // value taken from the inventory group.
        if (this.getPurchasePrice() == null) {
            if (inventoryGroup == null) {
                // A missing group falls back to NULL_GROUP, so an inventory group lookup is always
                // possible.
                inventoryGroup = InventoryGroup.NULL_GROUP;
            }

            return inventoryGroup.getUnitValue(timestamp, this);
        } else {
            return this.getPurchasePrice();
        }
    }

    /**
     * Returns supplier's gross price at the given time. This is done by a database function.
     *
     * @return supplier's gross price at the given time.
     */
    public Money getSupplierGrossPrice() {
        return getSupplierGrossPrice(null, new Date());
    }

    /**
     * Returns supplier's gross price at the given time. This is done by a database function.
     *
     * @param supplier supplier to get purchase price by
     * @param date     date to get price on
     * @return supplier's gross price at the given time.
     */
    public Money getSupplierGrossPrice(Party supplier, Date date) {
        Currency currency = OrganizationUnitSettings.getInstance().getCurrency();

        Session session = HibernateUtils.createSession();
        try {
            // The price comes from a database function. A null supplier is bound as a typed
            // LongType null so the parameter still has a type. The timestamp is cast to a
            // timestamp without time zone.
            BigDecimal value = (BigDecimal) session.createSQLQuery("SELECT get_suppliers_purchase_price_from_list(:productTypeId, :supplierId, cast(:ts as timestamp without time zone), :currencyCode) AS value")
                    .addScalar("value", Hibernate.BIG_DECIMAL)
                    .setLong("productTypeId", this.getId())
                    .setParameter("supplierId", supplier == null ? null : supplier.getId(), new LongType())
                    .setTimestamp("ts", date)
                    .setString("currencyCode", currency.getCode())
                    .uniqueResult();

            // A null result from the function means no price; the amount is wrapped in the
            // organization unit's currency.
            return value == null ? null : new Money(value, currency);

        } finally {
            session.close();
        }
    }

    public Set<ProductRelationship> getRelatedProducts() {
        return relatedProducts;
    }

    /**
     * Get the product's bookkeeping accounts for a specific document. Only return the {@link BookKeepingAccount} if there is only one defined (otherwise we cannot be sure
     * which one is used, so the user is presented with the option to select the account).
     *
     * @param documentType document type for which book keeping account is retrieved
     * @return Bookkeeping account independent of document type (if supported; null otherwise)
     */
    public BookKeepingAccount getDefaultBookKeepingAccount(DocumentType documentType) {
        // Only received invoices and receipt documents have a default account, and only when
        // exactly one account is assigned. With none or several, the result is null.
        if (documentType == DocumentType.RECEIVED_INVOICE || documentType == DocumentType.RECEIPT_DOCUMENT) {
            return this.getBookKeepingAccounts().size() == 1
                    ? this.getBookKeepingAccounts().iterator().next()
                    : null;
        }

        return null;
    }

    public List<InventoryEventSummary> getProductTypeInventoryCard(Session session, Set<Inventory> inventories,
                                                                   DateTimeInterval dateInterval, ProductTypeInventoryCardGrouping grouping) {
        // An empty inventory set would produce an empty IN list, so it is rejected up front.
        if (inventories.isEmpty()) {
            throw new IllegalArgumentException("inventories should not be empty!");
        }

        // Each value has two sources. The first is read from the order of the event's own order
        // event. The second is read from the sales order reached through the inventory transfer's
        // order events.
        String orderId1 = "o.id", orderId2 = "(SELECT DISTINCT so.id "
                + "    FROM InventoryTransfer it2 "
                + "    JOIN it2.orderEvents oe2 "
                + "    JOIN oe2.order so "
                + "    WHERE it2 = it)";
        String orderNumber1 = "(CASE WHEN o.class = PurchaseOrder THEN o.purchaseOrderNumber ELSE o.salesOrderNumber END)",
                orderNumber2 = "(SELECT DISTINCT so.salesOrderNumber "
                        + "    FROM InventoryTransfer it2 "
                        + "    JOIN it2.orderEvents oe2 "
                        + "    JOIN oe2.order so "
                        + "    WHERE it2 = it)";
        String orderType1 = "(CASE WHEN o.class = PurchaseOrder THEN 'PurchaseOrder' ELSE o.salesOrderType END)", orderType2;
        // The type label for returns depends on the default party. In this branch a
        // ReturnLeaseEvent is labelled separately; otherwise it falls through to the sales order
        // type.
        if (Party.defaultParty().isQuasara()) {
            orderType2 = "(SELECT (CASE WHEN oe2.class = ReturnReverseEvent THEN 'ReturnReverse' WHEN oe2.class = ReturnLeaseEvent THEN 'ReturnLease' ELSE CAST(so.salesOrderType AS text) END) "
                    + "    FROM InventoryTransfer it2 "
                    + "    JOIN it2.orderEvents oe2 "
                    + "    JOIN oe2.order so "
                    + "    WHERE it2 = it)";
        } else {
            orderType2 = "(SELECT (CASE WHEN oe2.class = ReturnReverseEvent THEN 'ReturnReverse' ELSE CAST(so.salesOrderType AS text) END) "
                    + "    FROM InventoryTransfer it2 "
                    + "    JOIN it2.orderEvents oe2 "
                    + "    JOIN oe2.order so "
                    + "    WHERE it2 = it)";
        }
        String partyName1 = "(CASE WHEN o.class = PurchaseOrder THEN vendor.name ELSE purchaser.name END)", partyName2 = "(SELECT p.name "
                + "    FROM InventoryTransfer it2 "
                + "    JOIN it2.orderEvents oe2 "
                + "    JOIN oe2.order so "
                + "    JOIN so.purchaser p "
                + "    WHERE it2 = it)";
        String salesAgentName1 = "salesAgent.name", salesAgentName2 = "(SELECT sa.name "
                + "    FROM InventoryTransfer it2 "
                + "    JOIN it2.orderEvents oe2 "
                + "    JOIN oe2.order so "
                + "    JOIN so.salesAgent sa "
                + "    WHERE it2 = it)";
        // The values in the constructor expression must match the InventoryEventSummary
        // constructor argument by argument. The rows come back ordered by timestamp and then id.
        Query q = session.createQuery("SELECT new si.quasara.blagajna.inventory.data.InventoryEventSummary( "
                + "  ie.id, i, ou, ie.timestamp, ie.amount, ie.inventoryRevision.id, ie.salesInterval.id, "
                + orderId1 + ", " + orderId2 + ", it.id, it.number, wo.id, wo.number, "
                + "   " + orderNumber1 + ",\n"
                + "   " + orderNumber2 + ",\n"
                + "   " + orderType1 + ", "
                + "   " + orderType2 + ", "
                + "   " + partyName1 + ", "
                + "   " + partyName2 + ", "
                + "   " + salesAgentName1 + ", "
                + "   " + salesAgentName2 + ", "
                + "   ie.actualPrice, ie.totalInventoryAmount, ie.totalInventoryValue, ie.unitValue, "
                + "   (CASE WHEN toInventory = i THEN fromInventory.id ELSE toInventory.id END), "
                + "   (CASE WHEN toInventory = i THEN fromInventory.name ELSE toInventory.name END), "
                + "   (SELECT DISTINCT i.vatInvoice"
                + "        FROM Invoice i"
                + "        WHERE i.order = o), "
                + "   ie.salesOrderType)\n"
                + "FROM InventoryEvent ie\n"
                + "   JOIN ie.inventory i\n"
                + "   LEFT JOIN i.organizationUnit ou\n"
                + "   LEFT JOIN ie.inventoryTransfer it\n"
                + "   LEFT JOIN it.to toInventory\n"
                + "   LEFT JOIN it.from fromInventory\n"
                + "   LEFT JOIN ie.orderEvent oe\n"
                + "   LEFT JOIN oe.order o\n"
                + "   LEFT JOIN o.vendor vendor\n"
                + "   LEFT JOIN o.purchaser purchaser\n"
                + "   LEFT JOIN ie.workOrder wo\n"
                + "   LEFT JOIN o.salesAgent salesAgent\n"
                + "WHERE ie.productType = :productType AND i IN (:inventories) " + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "ie.timestamp")
                + " ORDER BY ie.timestamp, ie.id");
        q.setParameter("productType", this);
        if (!inventories.isEmpty()) {
            q.setParameterList("inventories", inventories);
        }
        if (dateInterval != null) {
            DateTimeInterval.Hql.setQueryParameters(q, dateInterval);
        }
        List<InventoryEventSummary> events = q.list();

        // The grouping must not be null; it is compared with equals here.
        if (!events.isEmpty() && grouping.equals(ProductTypeInventoryCardGrouping.BY_DAYS)) {
            events = groupInventoryCardByDays(events);
        }

        Date fromDate = dateInterval == null ? null : dateInterval.getFromDate();
        // Without a start date, the opening balances are taken at 1900-01-01.
        setAvailableAmounts(events, inventories, fromDate == null ? DateUtils.createDate(1900, 1, 1) : fromDate);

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
                } else if (date == null) {
                    date = toDate;
                } else if (toDate.after(date)) {
                    date = toDate;
                }
            }
        }

        return date;
    }

    private List<InventoryEventSummary> groupInventoryCardBySalesIntervals(DateTimeInterval dateInterval, Map<Party, List<DateTimeInterval>> salesIntervals,
                                                                           List<InventoryEventSummary> events) {
        Map<Pair<Party, Inventory>, InventoryEventSummary> tempSummariesByOrgUnits = new HashMap<>();
        Map<Party, DateTimeInterval> tempIntervalsByOrgUnits = new HashMap<>();
        List<InventoryEventSummary> summariesBySaleIntervals = new ArrayList<>();

        for (List<DateTimeInterval> list : salesIntervals.values()) {
            // reverse to save oldest dates to lowest indices of arraylist...
            Collections.reverse(list);
        }

        for (InventoryEventSummary summary : events) {
            if (summary.isSale() && !summary.isVatInvoice()) {
                Party orgUnit = summary.getOrgUnit();

                List<DateTimeInterval> orgUnitIntervals = salesIntervals.get(orgUnit);
                Pair<Party, Inventory> summaryKeyPair = new Pair<>(orgUnit, summary.getInventory());
                if (orgUnitIntervals == null || orgUnitIntervals.isEmpty()) {
                    if (tempSummariesByOrgUnits.get(summaryKeyPair) == null) {
                        summariesBySaleIntervals.add(summary);

                        continue;
                    }
                }

                InventoryEventSummary tempSummary = tempSummariesByOrgUnits.get(summaryKeyPair);
                if (tempSummary != null && tempIntervalsByOrgUnits.get(orgUnit).contains(summary.getTimestamp())) {
                    tempSummary.addAmount(summary.getAmount());
                } else {
                    Iterator<DateTimeInterval> itt = orgUnitIntervals.iterator();
                    DateTimeInterval interval = null;

                    while ((interval == null || !interval.contains(summary.getTimestamp())) && itt.hasNext()) { // find correct sales interval for orgunit
                        interval = itt.next();
                        itt.remove(); // (possibly) skip this interval
                    }

                    if (interval != null) {
                        summary.setOrderNumber(null);
                        summary.setPartyName("");
                        summary.setSalesAgentName("");

                        summary.setTimestamp(interval.isOpen() ? new Date() : interval.getToDate());
                        summary.setType(summary.getType() + " " + I18n.i18n("ProductType.StockCard.GroupBySalesIntervalsSuffix", "(POS for sales interval)"));
                        summariesBySaleIntervals.add(summary);

                        tempSummariesByOrgUnits.put(summaryKeyPair, summary);
                        tempIntervalsByOrgUnits.put(orgUnit, interval);
                    } else {
                        // no sales interval found for the summary - keep it ungrouped
                        summariesBySaleIntervals.add(summary);
                    }
                }
            } else {
                if (dateInterval == null || dateInterval.getToDate() == null || summary.getTimestamp().compareTo(dateInterval.getToDate()) <= 0) {
                    summariesBySaleIntervals.add(summary);
                }
            }
        }

        Collections.sort(summariesBySaleIntervals);
        Collections.reverse(summariesBySaleIntervals);
        return summariesBySaleIntervals;
    }

    // Sales that are not VAT invoices are merged into one row per inventory per day. Example:
    // sales at 09:00 and 17:00 on the same day become one row at the end of that day with both
    // amounts summed. The summaries passed in are changed in place.
    private List<InventoryEventSummary> groupInventoryCardByDays(List<InventoryEventSummary> events) {
        List<InventoryEventSummary> listByDays = new ArrayList<>();
        Map<Inventory, InventoryEventSummary> summarisedEventsForCurrentDay = new HashMap<>();

        for (InventoryEventSummary summary : events) {
            if (summary.isSale() && !summary.isVatInvoice()) {
                Inventory inventory = summary.getInventory();
                InventoryEventSummary summarisedEvent = summarisedEventsForCurrentDay.get(inventory);
                // A sale is merged into the kept row only when the end of its day equals the kept
                // row's timestamp. This works because the kept row's timestamp was moved to the
                // end of its day below.
                if (summarisedEvent != null && DateUtils.getEndOfTheDay(summary.getTimestamp()).compareTo(summarisedEvent.getTimestamp()) == 0) {
                    summarisedEvent.addAmount(summary.getAmount());
                } else {
                    listByDays.add(summary);
                    summarisedEventsForCurrentDay.put(inventory, summary);

                    // The merged row mixes several orders, so its timestamp moves to the end of
                    // the day and its order number, party and sales agent are cleared.
                    summary.setTimestamp(DateUtils.getEndOfTheDay(summary.getTimestamp()));
                    summary.setType(summary.getType() + " " + I18n.i18n("ProductType.StockCard.GroupByDaysSuffix", "(POS for day)"));
                    summary.setOrderNumber(null);
                    summary.setPartyName("");
                    summary.setSalesAgentName("");
                }
            } else {
                listByDays.add(summary);
            }
        }

        // Sorted by the summaries' natural order and then reversed, so the returned list runs in
        // the opposite direction to that order.
        Collections.sort(listByDays);
        Collections.reverse(listByDays);

        return listByDays;
    }

    private void updateUnitValues(List<InventoryEventSummary> summaries) {
        // Only product types kept by product type have their missing unit values filled in. All
        // other product types keep the values returned by the query.
        if (this.getInventoryKeepingMethod() != InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
            // only products with inventory by product type get their unit values filled in
            return;
        }

        for (InventoryEventSummary inventoryEventSummary : summaries) {
            // Only events without a unit value are filled, using the value at the event's own
            // inventory and timestamp.
            if (inventoryEventSummary.unitValue == null) {
                Money unitValue = this.getUnitValue(inventoryEventSummary.getInventory(), inventoryEventSummary.getTimestamp());
                inventoryEventSummary.setUnitValue(unitValue);
            }
        }
    }

    // Walks the events in list order, starting from the per-inventory balances at fromDate. Each
    // event gets both its own inventory's balance and the total over all inventories.
    private void setAvailableAmounts(List<InventoryEventSummary> summaries, Set<Inventory> inventories, Date fromDate) {
        final Set<Long> inventoryIds = EntityUtils.extractIds(inventories);
        final Map<Inventory, BigDecimal> inventoryToAmountMap = collectQuantitiesInInventories(inventories, fromDate);
        BigDecimal totalQuantity = BigDecimal.ZERO;


        for (InventoryEventSummary event : summaries) {
            // calc new single inventory quantity
            BigDecimal newQuantity = calculateNewQuantity(inventoryToAmountMap, event);

            event.setAmountAvailable(newQuantity);
            // Each event's result becomes the starting balance for the next event in the same
            // inventory.
            inventoryToAmountMap.put(event.getInventory(), newQuantity);

            // calc new total quantity
            if (!event.isInventoryTransfer() || !inventoryIds.contains(event.getOtherInventoryId())) {
                totalQuantity = calculateTotalAmount(inventoryToAmountMap);
            }

            event.setTotalAmountAvailable(totalQuantity);
        }
    }

    private BigDecimal calculateNewQuantity(Map<Inventory, BigDecimal> inventoryToAmountMap, InventoryEventSummary event) {
        // Change events add to the running balance of their inventory, and a missing balance
        // counts as zero. Any other event carries an absolute amount that replaces the balance.
        // Example: a balance of 10 and a change of -3 give 7; a following non-change event of 12
        // gives 12.
        if (event.isChange()) {
            BigDecimal quantity = inventoryToAmountMap.get(event.getInventory());

            if (quantity == null) {
                quantity = BigDecimal.ZERO;
            }

            return quantity.add(event.getAmount());
        }

        return event.getAmount();
    }

    private BigDecimal calculateTotalAmount(Map<Inventory, BigDecimal> inventoryToAmountMap) {
        BigDecimal quantity = BigDecimal.ZERO;

        for (BigDecimal value : inventoryToAmountMap.values()) {
            quantity = quantity.add(value);
        }

        return quantity;
    }

    // Inventories that do not contain this product type get no entry. They count as zero until
    // their first event appears, and until then they add nothing to the total.
    private Map<Inventory, BigDecimal> collectQuantitiesInInventories(Set<Inventory> inventories, Date fromDate) {
        Map<Inventory, BigDecimal> inventoryToAmountMap = new HashMap<>();
        for (Inventory inventory : inventories) {
            if (inventory.containsProductType(this)) {
                BigDecimal quantity = inventory.getAmountAvailable(this, fromDate);
                inventoryToAmountMap.put(inventory, quantity);
            }
        }
        return inventoryToAmountMap;
    }

    private Map<DocumentNumber, InventoryEventSummary> findConsignmentOrderIds(Session session, List<InventoryEventSummary> events) {
        Map<DocumentNumber, InventoryEventSummary> orderNumberToSummaryMap = new HashMap<>();
        for (InventoryEventSummary event : events) {
            if (event.getOrderId() == null && event.getOrderNumber() != null) {
                orderNumberToSummaryMap.put(event.getOrderNumber(), event);
            }
        }

        if (!orderNumberToSummaryMap.isEmpty()) {
            List<Object[]> rows = session.createQuery("SELECT number, id FROM SalesOrder WHERE number IN (:numbers)")
                    .setParameterList("numbers", orderNumberToSummaryMap.keySet())
                    .list();

            for (Object[] row : rows) {
                orderNumberToSummaryMap.get(row[0]).setOrderId((Long) row[1]);
            }
        }

        return orderNumberToSummaryMap;
    }

    public void mergeInto(ProductType productType, Session session) {
        ProductTypeJoiner joiner = new ProductTypeJoiner(this, productType, session);
        joiner.mergeFirstProductIntoSecond();
    }

    /**
     * Get all ProductTypes of type {@link InventoryKeepingMethod}.INVENTORY_BY_PRODUCT_TYPE from the hierarchy starting at this ProductType.
     */
    public Collection<ProductType> getInventoryProductTypes() {
        // The component map for now includes this product type itself when it keeps inventory by
        // product type.
        return getComponentQuantitiesMap().keySet();
    }

    /**
     * Returns a set of product types with inventory keeping method set to {@link InventoryKeepingMethod#INVENTORY_BY_PRODUCT_TYPE} This includes the product type itself
     * which is assumed to be the root of hierarchy.
     * A product is included in two cases:
     * 1. Product type uses {@link InventoryKeepingMethod#INVENTORY_BY_PRODUCT_TYPE} directly
     * 2. Product type uses {@link InventoryKeepingMethod#INVENTORY_BY_INCLUDED_PRODUCT_TYPES} BUT it has
     * one of its components with inventoryKeepingMethod {@link InventoryKeepingMethod#INVENTORY_BY_PRODUCT_TYPE}.
     *
     * @return set of product types with inventory keeping method {@link InventoryKeepingMethod#INVENTORY_BY_PRODUCT_TYPE}
     */
    public Set<ProductType> getAllIncludedInventoryProductTypes() {
        // Walks every bill of material regardless of its dates, including components of
        // components.
        Set<ProductType> set = new HashSet<>();
        for (BillOfMaterial bom : getBillsOfMaterial()) {
            if (bom.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
                set.add(this);
            } else if (bom.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES) {
                for (ProductType component : bom.getComponents().keySet()) {
                    set.addAll(component.getAllIncludedInventoryProductTypes());
                }
            }
        }
        return set;
    }

    /**
     * Get the inventory product type of the bill of material valid at given date.
     *
     * @return inventory product type at given date
     */
    public ProductType getInventoryProductType(Date date) {
        return (ProductType) getInventoryProductTypeAndAmount(date).getFirst();
    }

    public BigDecimal getInventoryProductTypeAmount(Date date) {
        return (BigDecimal) getInventoryProductTypeAndAmount(date).getSecond();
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
        return getAmountAvailable(inventory, date, Collections.<ProductType, Quantity>emptyMap(), returnDecimalAmount, Collections.<ProductType, Quantity>emptyMap());
    }

    public Quantity getAmountAvailable(Inventory inventory, Date date, Map<ProductType, Quantity> reservedQuantities) {
        return getAmountAvailable(inventory, date, reservedQuantities, false, Collections.<ProductType, Quantity>emptyMap());
    }

    /**
     * Returns the amount that is available to sale.
     *
     * @param inventory            - The inventory you check the ProductType's amount in.
     * @param date                 - The date of the stock being checked. NULL returns the currently available amount.
     * @param reservedQuantities   - The quantities of the ProductTypes that are in the inventory "reserved" by other ongoing actions (like pending orders).
     * @param returnDecimalAmount  - If this flag and the quantityDecimal flag are both false, amount is truncated to 0 decimal places; otherwise to 2
     * @param additionalQuantities - Quantities added to the available quantities
     * @return Calculated quantity available.
     */
    public Quantity getAmountAvailable(Inventory inventory, Date date, Map<ProductType, Quantity> reservedQuantities, boolean returnDecimalAmount,
                                       Map<ProductType, Quantity> additionalQuantities) {
        assert inventory != null;
        // Product types without inventory always report zero.
        if (this.getInventoryKeepingMethod() == InventoryKeepingMethod.NO_INVENTORY) {
            return new Quantity(BigDecimal.ZERO, getMetric());
        }

        Map<ProductType, Quantity> neededMap = this.getComponentQuantitiesMap(date);

        Map<ProductType, Quantity> availableMap = new HashMap<ProductType, Quantity>();
        for (ProductType productType : neededMap.keySet()) {
            availableMap.put(productType, inventory.getQuantityAvailable(productType, date));
        }
        //reserved amounts reduce the available amount
        for (Map.Entry<ProductType, Quantity> entry : reservedQuantities.entrySet()) {
            ProductType productType = entry.getKey();
            Quantity reservedQuantity = entry.getValue();
            // Reserved quantities are broken down into inventory components and subtracted.
            // Example: reserving 2 of a package that holds 3 of X lowers X by 6. Components not
            // needed by this product only add unused keys to the map.
            productType.fillComponentQuantitiesMap(availableMap, reservedQuantity.getAmount().negate());
        }
        //amount that is possible to add to product type quantities
        for (Map.Entry<ProductType, Quantity> entry : additionalQuantities.entrySet()) {
            ProductType productType = entry.getKey();
            Quantity additionalQuantity = entry.getValue();
            // Additional quantities are broken down the same way, but added instead of subtracted.
            productType.fillComponentQuantitiesMap(availableMap, additionalQuantity.getAmount());
        }


        BigDecimal availableOnStock = null;
        for (Map.Entry<ProductType, Quantity> entry : neededMap.entrySet()) {
            ProductType productType = entry.getKey();
            Quantity availableQuantity = availableMap.get(productType);
            Quantity neededQuantity = entry.getValue();
            // Components needed in zero amount would divide by zero, so they are left out and do
            // not limit availability.
            if (neededQuantity.getAmount().compareTo(BigDecimal.ZERO) != 0) {
                // The number of units this component allows is the available amount divided by the
                // amount needed per unit, kept to 8 decimals. The smallest figure over all
                // components wins. Example: one unit needs 2 of A (7 available) and 0.5 of B (3
                // available), giving 3.5 and 6, so 3.5 units are available.
                BigDecimal currentQuantity = availableQuantity.getAmount().divide(neededQuantity.getAmount(), 8, RoundingMode.HALF_UP);
                if (availableOnStock == null || availableOnStock.compareTo(currentQuantity) > 0) {
                    availableOnStock = currentQuantity;
                }
            }
        }

        // if product quantity is not decimal - round down to 0 decimal places
        int roundDigits = this.isQuantityDecimal() || returnDecimalAmount ? 2 : 0;
        // Rounding is always DOWN, so the result never overstates stock. Example: 3.5 gives 3 for
        // a non-decimal product, and 3.50 otherwise. When no component has a non-zero need, the
        // result is zero.
        return new Quantity(availableOnStock == null ? BigDecimal.ZERO : availableOnStock.setScale(roundDigits, RoundingMode.DOWN), this.getMetric());

    }

    /**
     * Add a BillOfMaterial to the ProductType. Throws an exception if the ValidDateInterval of the BillOfMaterial intersects with those of the already added ones in order to guarantee
     * that only one BillOfMaterial is effective at one date.
     *
     * @param billOfMaterial A BillOfMaterial to add.
     */
    public void addBillOfMaterial(BillOfMaterial billOfMaterial) {
        // Rejects a bill of material whose interval intersects or touches an existing one.
        // getBillOfMaterialSnapshot relies on this to find at most one valid bill of material per
        // date.
        for (BillOfMaterial bom : billsOfMaterial) {
            if (bom.getDateInterval().intersectsOrTouches(billOfMaterial.getDateInterval())) {
                throw new RuntimeException("eek");
            }
        }
        billsOfMaterial.add(billOfMaterial);
    }

    public void replaceCurrentBillOfMaterial(BillOfMaterial billOfMaterial) {
        // The replacement must be open-ended.
        assert billOfMaterial.getDateInterval().getToDate() == null; // this is current bill of material...

        // Without a start date the new bill of material covers all time, so every existing one is
        // dropped. Because the mapping uses DELETE_ORPHAN, the dropped rows are deleted on flush.
        if (billOfMaterial.getDateInterval().getFromDate() == null) { // ...starting 'eternity' ago
            billsOfMaterial.clear();
        } else {
            for (Iterator<BillOfMaterial> it = billsOfMaterial.iterator(); it.hasNext(); ) {
                BillOfMaterial oldBom = it.next();
                if (oldBom.getDateInterval().intersectsOrTouches(billOfMaterial.getDateInterval())) {
                    // An overlapping old bill of material is cut to end the day before the new one
                    // starts. Example: old from day 1, open-ended, and new from day 10 leave the
                    // old one covering days 1 to 9.
                    DateInterval newDateInterval = new DateInterval(oldBom.getDateInterval().getFromDate(),
                            DateUtils.getPreviousDay(billOfMaterial.getDateInterval().getFromDate()), false);
                    // An old bill of material starting on or after the new start day has no days
                    // left and is removed.
                    if (newDateInterval.containsNoDates()) {
                        // the old Bill of Material would have no valid dates left, so remove it
                        it.remove();
                    } else {
                        oldBom.setDateInterval(newDateInterval);
                    }
                }
            }
        }

        // Goes through addBillOfMaterial, so the overlap check runs again after trimming.
        addBillOfMaterial(billOfMaterial);
    }

    public BillOfMaterial createAndAddMainBillOfMaterial(InventoryKeepingMethod inventoryKeepingMethod) {
        // The main bill of material covers all dates. Any later addBillOfMaterial on this product
        // type is rejected until replaceCurrentBillOfMaterial trims or removes it.
        BillOfMaterial billOfMaterial = new BillOfMaterial(this, DateInterval.always(), inventoryKeepingMethod);
        this.addBillOfMaterial(billOfMaterial);

        return billOfMaterial;
    }

    /**
     * Determines whether this product is package of multiple products.
     *
     * @return true if the product type contains more than one component in current {@link BillOfMaterial} , false otherwise
     */
    public boolean isPackageOfMultipleProducts() {
        return this.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES && this.getCurrentBillOfMaterialSnapshot().containsMoreThanOneComponent();
    }

    /**
     * Determines whether product type is considered as virtual. Virtual is article type that is not {@link #selling}, {@link #purchasing} nor {@link #manufactured}.
     *
     * @return true if product type is virtual, false otherwise
     */
    public boolean isVirtual() {
        return !selling && !purchasing && !manufactured;
    }

    /**
     * Get the organization units of the {@link Catalog}s to which {@link ProductType} is associated.
     *
     * @return organization units of the associated {@link Catalog}s
     */
    public Collection<Party> getOrganizationUnits() {
        Set<Party> set = new HashSet<>();
        for (Catalog catalog : this.getCatalogs()) {
            set.addAll(catalog.getOrganizationUnits());
        }
        return set;
    }

    public void setOrganizationUnits(Collection<Party> organizationUnits) {
        Set<Catalog> catalogs = Catalog.getCatalogs(organizationUnits);
        CollectionUtils.updateCollection(catalogs, this.catalogs);
    }

    /**
     * Adds the {@link Catalog} of the organizationUnit to the catalogs of this product type.
     *
     * @param organizationUnit organizationUnit to add
     */
    public void addOrganizationUnit(Party organizationUnit) {
        assert organizationUnit != null : "organizationUnit should not be null";
        // Adding requires the organization unit to have a catalog and throws otherwise.
        this.catalogs.add(organizationUnit.getCatalogOrThrowException());
    }

    public void removeOrganizationUnit(Party organizationUnit) {
        assert organizationUnit != null : "organizationUnit should not be null";
        this.catalogs.remove(organizationUnit.getCatalog());
    }

    /**
     * Marks product as deleted. Not allowed if product is a component of other product's BillOfMaterial.
     */
    @Override
    public void setDeleted(boolean deleted) {
        // Only persistent product types can be components of stored bills of material, so new ones
        // skip the check. The check runs both when deleting and when undeleting.
        if (HibernateUtils.isPersistent(this)) {
            validateBillOfMaterials();
        }

        // Marks the product type itself before its catalog products are marked.
        super.setDeleted(deleted);

        // when the product type is deleted, its catalog products are deleted too
        if (deleted) {
            // Deleting cascades to the catalog products, but undeleting does not restore them. The
            // loop walks a separate list, so marking items does not change the list being walked.
            for (CatalogProduct catalogProduct : getNotDeletedCatalogProducts()) {
                catalogProduct.setDeleted(true);
            }
        }
    }

    private void validateBillOfMaterials() {
        Session session = HibernateUtils.createSession();

        try {
            // Looks up product types that use this one as a component, in its own session.
            List<ProductType> packageTypes = ProductUtils.getPackageTypes(this, session);
            if (!packageTypes.isEmpty()) {
                throw new BusinessException(
                        I18n.i18n("ProductType.CanNotDeleteBecauseProductIsUsedAsComponent", "Can not delete {0} because it's user as component of other products.", this.getName()) + "\n" +
                                StringUtils.build(packageTypes, "\n", "", "name")
                );
            }
        } finally {
            session.close();
        }
    }

    /**
     * Creates set of custom property copies. This is useful for copying product types.
     *
     * @return set of custom property copies
     */
    public Set<CustomProperty> getCopyOfCustomProperties() {
        Set<CustomProperty> customProperties = new HashSet<CustomProperty>();
        for (CustomProperty property : this.getCustomProperties()) {
            customProperties.add(property.createCopy());
        }

        return customProperties;
    }

    /**
     * Determines whether product type is product.
     *
     * @return true if product type is product
     */
    public boolean isProduct() {
        return this.getType() == ProductTypeType.PRODUCT;
    }

    /**
     * Determines whether product type is service.
     *
     * @return true if product type is service
     */
    public boolean isService() {
        return this.getType() == ProductTypeType.SERVICE;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // BY_DAYS merges sales per inventory and day on the inventory card; NONE leaves the events as
    // they are.
    public enum ProductTypeInventoryCardGrouping {BY_DAYS, NONE}

    private Set<Catalog> getCatalogs() {
        return catalogs;
    }

    public MembershipProductRuleSet getMembershipProductRuleSet() {
        return membershipProductRuleSet;
    }

    @Override
    public boolean shouldSetLastModifiedInLifecycleEventListener() {
        return true;
    }

    @Override
    public void delete(Session session) {
        // Empty inventory revision entries are removed before the product type is deleted. Entries
        // with any non-zero value are left alone here.
        deleteEmptyInventoryRevisionEntriesForThisProductType(session);
        super.delete(session);
    }

    public void deleteEmptyInventoryRevisionEntriesForThisProductType(Session session) {
        // An entry counts as empty when all six measures are null or zero.
        session.createQuery("DELETE FROM InventoryRevisionEntry "
                + "WHERE productType=:productType AND "
                + "(numberOfFullContainers IS NULL OR numberOfFullContainers = 0) AND "
                + "(numberOfOpenContainers IS NULL OR numberOfOpenContainers = 0) AND "
                + "(numberOfAddOns IS NULL OR numberOfAddOns = 0) AND "
                + "(weightOfOpenContainers IS NULL OR weightOfOpenContainers = 0) AND "
                + "(additionalQuantityAmount IS NULL OR additionalQuantityAmount = 0) AND "
                + "(baseQuantityAmount IS NULL OR baseQuantityAmount = 0)")
                .setParameter("productType", this)
                .executeUpdate();
    }

    /**
     * Generates HQL substrings used in inventory amount queries.
     */
    public static class Hql {
        /**
         * Sums this product type's events in one inventory strictly before the timestamp, counting
         * only those after the latest inventory revision event before that timestamp. Revision
         * events are shifted by one microsecond, so the revision event at exactly that latest
         * instant is itself counted, while ordinary events at the same instant are not. The
         * revision amount therefore acts as the opening balance. If there is no revision, the
         * floor is 1900-01-01 and every earlier event counts. SUM yields NULL when no row matches.
         * The alias and parameter names are pasted into the HQL text as they are.
         */
        public static String inventoryAmount(String productTypeAlias, String timestampParameter, String inventoryIdParameter) {
            return "(SELECT SUM(ie.amount) FROM InventoryEvent ie\n"
                    + "WHERE ie.productType.id = " + productTypeAlias
                    + "\nAND ie.inventory.id = :" + inventoryIdParameter
                    + "\nAND ie.timestamp < :" + timestampParameter
                    + "\nAND (CASE WHEN ie.inventoryRevision.id IS NULL THEN ie.timestamp ELSE date_add(ie.timestamp, '1 microsecond') END) > (\n"
                    + "    SELECT COALESCE(MAX(ie1.timestamp),'1900-01-01')\n"
                    + "    FROM InventoryEventTable ie1\n"
                    + "    WHERE ie1.inventory.id = :" + inventoryIdParameter
                    + "\n    AND ie1.productType.id = ie.productType.id"
                    + "\n    AND ie1.timestamp < :" + timestampParameter
                    + "\n    AND ie1.inventoryRevision.id IS NOT NULL))";
        }

        /**
         * Same rule as inventoryAmount, but without an upper time bound: the latest revision event
         * of all counts plus every event after it. Revision events get the same one-microsecond
         * shift, so the latest revision's own amount is included.
         */
        public static String currentInventoryAmount(String productTypeAlias, String inventoryIdParameter) {
            return "(SELECT SUM(ie_IEA.amount) FROM InventoryEvent ie_IEA\n"
                    + "WHERE ie_IEA.productType.id = " + productTypeAlias
                    + " AND ie_IEA.inventory.id = :" + inventoryIdParameter
                    + " AND (CASE WHEN ie_IEA.inventoryRevision.id IS NULL THEN ie_IEA.timestamp ELSE date_add(ie_IEA.timestamp, '1 microsecond') END) > (\n"
                    + "    SELECT COALESCE(MAX(ie_IEA1.timestamp),'1900-01-01') "
                    + "    FROM InventoryEventTable ie_IEA1 "
                    + "    WHERE ie_IEA1.productType.id = " + productTypeAlias
                    + "     AND ie_IEA1.inventory.id = :" + inventoryIdParameter
                    + "    AND ie_IEA1.inventoryRevision.id IS NOT NULL))";
        }

        /**
         * Picks the id of the latest event that carries a totalInventoryAmount, at or before the
         * timestamp. When several share that timestamp, the highest id wins. A null timestamp puts
         * no upper bound on the search. Both arguments are HQL expressions inserted as text, not
         * parameter values.
         */
        public static String findAccountingInventoryEventIdQuery(String productType, String timestamp) {
            return "(SELECT MAX(ie_CUV1.id) FROM InventoryEvent ie_CUV1 \n" +
                    "WHERE ie_CUV1.totalInventoryAmount IS NOT NULL " +
                    "AND ie_CUV1.productType = " + productType + " " +
                    "AND ie_CUV1.timestamp = \n" +
                    "(SELECT MAX(ie_CUV2.timestamp) FROM InventoryEvent ie_CUV2 \n" +
                    "WHERE ie_CUV2.totalInventoryAmount IS NOT NULL AND " +
                    (timestamp == null
                            ? "1=1"
                            : " ie_CUV2.timestamp <= " + timestamp)
                    + " AND ie_CUV2.productType = " + productType + "))";
        }
    }


}
