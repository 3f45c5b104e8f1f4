package si.quasara.blagajna.inventory.data;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.log4j.Logger;
import org.hibernate.annotations.BatchSize;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.product.data.BillOfMaterialSnapshot;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.BusinessException;
import si.quasara.common.Pair;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

/*
* Bean representing one entry in the inventory revision instance; contains a product type in a
* department and quantity of the product on stock, according to the inventory
*/
@Entity
@Table(uniqueConstraints = { @UniqueConstraint(columnNames = { "inventory_revision_id",
        "department_id", "product_type_id" }) })
// the table constraint does not cover rows where the department is null;
// to counter this problem, we have to add this SQL manually:
@AdditionalSql("CREATE UNIQUE INDEX inventory_revision_entries_inventory_revision_id_2_key ON inventory_revision_entries (inventory_revision_id, product_type_id) WHERE department_id IS NULL;")
public class InventoryRevisionEntry extends si.quasara.common.data.Entity {

    private static final Logger LOG = Logger.getLogger(InventoryRevisionEntry.class);

    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    // Both insertable and updatable are false, so this field never writes the join column; setting
    // it only changes the in-memory link that the quantity calculations read the revision
    // timestamp from.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(insertable = false, updatable = false, nullable = false)
    private InventoryRevision inventoryRevision;

    // Eager, but fetched in batches of up to 50, so loading many entries does not issue one
    // product type query per entry.
    @ManyToOne(fetch = FetchType.EAGER, optional = false)
    @BatchSize(size = 50)
    private ProductType productType;

    // May be null; uniqueness for null departments comes from the partial index declared on the
    // class, not from the table constraint.
    @ManyToOne
    private Department department;

    @Basic
    @Column(scale = 8, precision = 19)
    private BigDecimal numberOfFullContainers;

    @Basic
    private Integer numberOfOpenContainers;

    @Basic
    private Integer numberOfAddOns;

    @Basic
    private Integer weightOfOpenContainers;

    // Derived value, rewritten by recalculateQuantity whenever an input field changes through a
    // setter.
    @Column(name = "base_amount", scale = 8, precision = 19)
    private BigDecimal baseQuantityAmount;

    // Stored as entered; it is converted per container only when read through getQuantityAmount.
    @Column(name = "additional_amount", scale = 8, precision = 19)
    private BigDecimal additionalQuantityAmount;

    // Needed by the persistence provider; leaves every field null.
    protected InventoryRevisionEntry() {
    }

    /*
     * Creates new inventory revision entry bean with specified inventory revision, department and
     * product type; the product type must not be null
     */
    public InventoryRevisionEntry(InventoryRevision inventoryRevision, Department department,
            ProductType productType) {
        // This constructor does not call recalculateQuantity, so the base amount and piece
        // quantity stay null until a setter runs. The assert only fires when assertions are
        // enabled.
        this.inventoryRevision = inventoryRevision;
        this.department = department;
        assert productType != null : "productType should not be null";
        this.productType = productType;
    }

    /**
     * @param weightOfOpenContainers weight of all open containers used in the inventory revision
     *            entry
     */
    public InventoryRevisionEntry(InventoryRevision inventoryRevision, Department department,
            ProductType productType, BigDecimal numberOfFullContainers, Integer numberOfOpenContainers,
            Integer numberOfAddOns, Integer weightOfOpenContainers, BigDecimal additionalAmount) {
        // All inputs are assigned before recalculating because recalculateQuantity reads them. The
        // revision and product type must be non-null, since the calculation reads the revision
        // timestamp and the product's inventory settings.
        this.inventoryRevision = inventoryRevision;
        this.productType = productType;
        this.department = department;
        this.numberOfFullContainers = numberOfFullContainers;
        this.numberOfOpenContainers = numberOfOpenContainers;
        this.numberOfAddOns = numberOfAddOns;
        this.weightOfOpenContainers = weightOfOpenContainers;
        this.additionalQuantityAmount = additionalAmount;

        recalculateQuantity();
    }

    /**
     * @return product type of product this inventory revision entry represents
     */
    public ProductType getProductType() {
        return productType;
    }

    public BigDecimal getQuantityAmount() {

        // Null only when both stored amounts are null. Otherwise a missing part, or an additional
        // amount that cannot be converted, counts as zero. For example, base 3 plus additional 1.5
        // with a component amount of 0.5 gives 3 + 3 = 6.
        if (baseQuantityAmount == null && additionalQuantityAmount == null) {
            return null;
        }

        BigDecimal totalAmount = ObjectUtils.coalesce(baseQuantityAmount, BigDecimal.ZERO)
                .add(ObjectUtils.coalesce(
                        calculateAdditionalQuantity(productType, getInventory().getTimestamp(),
                                additionalQuantityAmount),
                        BigDecimal.ZERO));

        return totalAmount;
    }

    public InventoryRevision getInventory() {
        return inventoryRevision;
    }

    public void setInventory(InventoryRevision inventory) {
        this.inventoryRevision = inventory;
    }

    public Department getDepartment() {
        return department;
    }

    // Null unless the product keeps inventory by its own product type.
    public BigDecimal getCurrentInventoryQuantity(Date timestamp) {
        ProductType productType = getProductType();
        if (productType.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE) {
            return getInventory().getInventory().getAmountAvailable(productType, timestamp);
        } else {
            return null;
        }
    }

    public Integer getNumberOfAddOns() {
        return numberOfAddOns;
    }

    // Every input setter recalculates, so the revision must already be set; otherwise reading its
    // timestamp throws a NullPointerException.
    public void setNumberOfAddOns(Integer numberOfAddOns) {
        this.numberOfAddOns = numberOfAddOns;
        recalculateQuantity();
    }

    public BigDecimal getNumberOfFullContainers() {
        return numberOfFullContainers;
    }

    public void setNumberOfFullContainers(BigDecimal numberOfFullContainers) {
        this.numberOfFullContainers = numberOfFullContainers;
        recalculateQuantity();
    }

    public Integer getNumberOfOpenContainers() {
        return numberOfOpenContainers;
    }

    public void setNumberOfOpenContainers(Integer numberOfOpenContainers) {
        this.numberOfOpenContainers = numberOfOpenContainers;
        recalculateQuantity();
    }

    public Integer getWeightOfOpenContainers() {
        return weightOfOpenContainers;
    }

    // Validates before assigning, so a rejected value leaves the stored weight unchanged. Clearing
    // the weight with null is always allowed.
    public void setWeightOfOpenContainers(Integer weightOfOpenContainers) {

        // check that packaging weight is not null, if weight of open
        // containers is not null
        if (weightOfOpenContainers != null && getProductType().getPackagingWeight() == null) {
            throw new BusinessException(
                    I18n.i18n("InventoryRevisionEntry.ProductTypePackagingWeightIsNull",
                            "The weight of open container cannot be set as packaging weight for product {0} is not set!",
                            getProductType().getName()),
                    InventoryRevisionEntry.class, "weightOfOpenContainers");
        }

        this.weightOfOpenContainers = weightOfOpenContainers;
        recalculateQuantity();
    }

    public BigDecimal getAdditionalAmount() {
        return additionalQuantityAmount;
    }

    // The additional amount does not enter the base quantity; it is recalculated here only to keep
    // the derived values in step with the setter contract.
    public void setAdditionalAmount(BigDecimal additionalAmount) {
        this.additionalQuantityAmount = additionalAmount;
        recalculateQuantity();
    }

    /**
     * Recalculates the quantity amount <code>baseQuantityAmount</code> and the packaging piece
     * quantity based on input values. Expects input data (e.g. the
     * <code>numberOfFullContainers</code>) to be filled, otherwise the calculated quantity will be
     * null.
     *
     * @see {@link #baseQuantityAmount}
     */
    protected void recalculateQuantity() {

        // save base quantity and piece quantity

        this.baseQuantityAmount = calculateBaseQuantity(getProductType(), getInventory().getTimestamp(),
                numberOfFullContainers, numberOfOpenContainers, weightOfOpenContainers, numberOfAddOns);

        ProductType productType = getProductType();
        setPackagingPieceQuantity(calculatePieceQuantity(productType, getInventory().getTimestamp(), baseQuantityAmount,
                getInventoryMetricCode(productType, getInventory().getTimestamp())));
    }

    /**
     * Returns the quantity of packaging pieces calculated from quantity and unit quantity.
     *
     * @return packagingPieceQuantity or null if not available (e.g. if quantity or unit quantity
     *         are null).
     */
    public BigDecimal getPackagingPieceQuantity() {
        // Kept as text in an inherited string field. A null or empty string reads back as null,
        // and BigDecimal.toString output parses back to the same value.
        return (StringUtils.isEmptyOrNull(this.zzString1) ? null
                : new BigDecimal(this.zzString1));
    }

    public void setPackagingPieceQuantity(BigDecimal packagingQuantity) {
        this.zzString1 = (packagingQuantity == null ? null : packagingQuantity.toString());
    }

    /**
     * Calculate piece quantity.
     *
     * @return piece quantity or null, if everything can't be calculated
     */
    public static BigDecimal calculatePieceQuantity(ProductType productType, Date date,
            BigDecimal inventoryAmount, String inventoryMetric) {
        // inventory has pieces, this entry also has pieces, thus we can calculate piece quantity
        // (the inventory unit type is shown in the sales interface in 'inventory quantity metric'
        // column)
        if (inventoryMetric.equalsIgnoreCase("KOS")
                && inventoryAmount != null) {
            // Calculate piece quantity, rounded to whole pieces
            return productType.getInventoryProductTypeAmount(date).multiply(inventoryAmount)
                    .setScale(0, BigDecimal.ROUND_HALF_UP);

        }
        // Also reached when the amount is null. Otherwise, with metric KOS, 2.5 times an inventory
        // amount of 12 gives 30.0, which is rounded half up to 30 pieces. The metric must not be
        // null, since equalsIgnoreCase is called on it.
        return null;
    }

    /**
     * Calculation the total quantity amount for the specified parameters.
     *
     * @return BigDecimal the calculated total amount or <code>null</code> if neither the base nor
     *         the additional quantity can be calculated.
     */
    public static BigDecimal calculateTotalQuantity(ProductType productType, Date date,
            BigDecimal numberOfFullContainers, Integer numberOfOpenContainers, Integer weightOfOpenContainers,
            Integer numberOfAddOns, BigDecimal additionalQuantityAmount) {
        BigDecimal baseQuantity = calculateBaseQuantity(productType, date, numberOfFullContainers,
                numberOfOpenContainers, weightOfOpenContainers, numberOfAddOns);
        BigDecimal additionalQuantity = calculateAdditionalQuantity(productType, date, additionalQuantityAmount);

        // The total is null only when both parts are null; a single missing part yields the other
        // unchanged, e.g. base 4 and additional null give 4.
        if (baseQuantity == null) {
            return additionalQuantity;
        } else if (additionalQuantity == null) {
            return baseQuantity;
        }

        return baseQuantity.add(additionalQuantity);
    }

    /**
     * Calculation the base quantity amount for the specified parameters.
     *
     * @return BigDecimal the calculated base amount or <code>null</code> if any of the needed
     *         parameters isn't specified.
     */
    public static BigDecimal calculateBaseQuantity(ProductType productType, Date date,
            BigDecimal numberOfFullContainers, Integer numberOfOpenContainers, Integer weightOfOpenContainers,
            Integer numberOfAddOns) {

        // for products that are not weighed, the number of full containers is used and
        // for those that are, the quantity of open containers is added from their net weight
        if (productType.isInventoryByWeighing()) {

            BigDecimal quantityOfOpenContainers = calculateQuantityOfOpenContainers(productType, date,
                    numberOfOpenContainers, weightOfOpenContainers, numberOfAddOns);

            // Null only when both the full containers and the open-container quantity are missing;
            // otherwise the missing one counts as zero.
            if (numberOfFullContainers == null && quantityOfOpenContainers == null) {
                return null;
            }

            return ObjectUtils.coalesce(numberOfFullContainers, BigDecimal.ZERO)
                    .add(ObjectUtils.coalesce(quantityOfOpenContainers, BigDecimal.ZERO));
        } else {
            // For products that are not weighed, the open-container count, the weight and the
            // add-ons are ignored.
            return numberOfFullContainers;
        }
    }

    // Example: total weight 2050, 2 open containers at packaging weight 400, 1 add-on at 50 gives
    // net weight 2050 - 800 - 50 = 1200. With a net package weight of 1500 this is 0.80
    // containers. Null when no weight is given.
    private static BigDecimal calculateQuantityOfOpenContainers(ProductType productType, Date date,
            Integer numberOfOpenContainers, Integer weightOfOpenContainers, Integer numberOfAddOns) {
        // if weight is null, quantity is null
        if (weightOfOpenContainers == null) {
            return null;
        }

        // Calculate pure weight: subtract number of (quantity) packagings times the packaging weight
        // or 0.0, if no packaging weight defined from total weight
        BigDecimal packagingWeight = productType.getPackagingWeight();
        // With no packaging weight, the whole measured weight counts as product.
        if (packagingWeight == null) {
            packagingWeight = BigDecimal.ZERO;
        }
        BigDecimal packagingWeights = packagingWeight.multiply(
                (numberOfOpenContainers == null ? BigDecimal.ZERO : new BigDecimal(numberOfOpenContainers)));

        // Add-ons are subtracted only when both their count and the product's add-on weight are
        // set.
        BigDecimal addOnWeights = ((numberOfAddOns == null) || productType.getAddOnWeight() == null ? BigDecimal.ZERO
                : productType.getAddOnWeight().multiply(new BigDecimal(numberOfAddOns)));

        // total weight amount computed
        BigDecimal netWeight = new BigDecimal(weightOfOpenContainers).subtract(packagingWeights)
                .subtract(addOnWeights);

        // finally, calculate quantity of open containers to the nearest hundredth (i.e. two decimals)
        BigDecimal netWeightOfOnePackage = calculateNetWeightOfOnePackage(productType, date);
        // Two decimals, half up. A zero net package weight makes divide throw ArithmeticException.
        // A total weight below the subtracted weights yields a negative quantity.
        return netWeight.divide(netWeightOfOnePackage, 2, RoundingMode.HALF_UP);
    }

    public static BigDecimal calculateAdditionalQuantity(ProductType productType, Date date,
            BigDecimal additionalAmount) {

        return getAdditionalAmountByContainer(productType, date, additionalAmount);
    }

    /**
     * Calculates the net weight of one package of specified product
     *
     * @param productType product type to calculate the net weight for
     * @return net weight of one package
     */
    public static BigDecimal calculateNetWeightOfOnePackage(ProductType productType, Date date) {
        // Get the actual inventory product and the corresponding amount for product type.
        // This to support the case where the defined product type is a different one
        // then the inventory product type. In such case, we can obtain the net weight for
        // a single package by using the product type's amount,
        // multiplied by product density.
        Pair<ProductType, BigDecimal> pair = productType.getInventoryProductTypeAndAmount(date);
        ProductType virtualProductType = pair.getFirst();

        // A weighed product needs an inventory product to derive the package weight from; without
        // one the recalculation fails with a BusinessException.
        if (virtualProductType == null) {
            throw new BusinessException(
                    I18n.i18n("InventoryRevisionEntry.WeighedProductWithoutVirtualProduct",
                            "Cannot recalculate quantity of product {0}, because it has no inventory product defined.",
                            productType.getName()));
        }

        // if the virtual product has a weight metric, its grams factor is taken as density
        final BigDecimal virtualProductDensity = AdvantikModelConstants.isWeight(virtualProductType.getMetric())
                ? AdvantikModelConstants.getGramsFactor(virtualProductType.getMetric())
                : virtualProductType.getDensity();

        // The error message names both the product and its inventory product.
        if (virtualProductDensity == null) {
            throw new BusinessException(
                    I18n.i18n("InventoryRevisionEntry.VirtualProductWithoutDensityError",
                            "Cannot recalculate quantity of product {0}, because product {1} has no density defined!",
                            productType.getName(), virtualProductType.getName()));
        }

        // Inventory amount times density, e.g. 0.7 * 1.2 = 0.84.
        return pair.getSecond().multiply(virtualProductDensity);
    }

    // Falls back to the product's own metric when no inventory product is defined for the date.
    public String getInventoryMetricCode(ProductType productType, Date date) {
        // the metric code of the inventory product type, if one is defined,
        // otherwise the metric code of the product type itself
        Pair<ProductType, BigDecimal> pair = productType.getInventoryProductTypeAndAmount(date);
        ProductType virtualProductType = pair.getFirst();

        return virtualProductType != null ? virtualProductType.getMetric().getCode()
                : productType.getMetric().getCode();
    }

    /**
     * Calculates the weight of the packaging together with the add-ons
     *
     * @return packaging weight
     */
    public BigDecimal getPackagingWeight() {
        // get package weight
        BigDecimal packagingWeight = productType.getPackagingWeight();
        // Counts as zero when not set.
        if (packagingWeight == null) {
            packagingWeight = BigDecimal.ZERO;
        }

        BigDecimal addOnWeights = ((numberOfAddOns == null) || productType.getAddOnWeight() == null
                ? BigDecimal.ZERO
                : productType.getAddOnWeight().multiply(new BigDecimal(numberOfAddOns)));
        // This is one packaging weight plus all add-ons; it is not multiplied by the number of
        // open containers as in calculateQuantityOfOpenContainers. For example, 400 + 2 * 50 =
        // 500.
        return packagingWeight.add(addOnWeights);
    }

    /**
     * Calculates additional amount (kg for package and 'price of additional amount'/kg for unit
     * price)
     *
     * @return amount by one container
     */
    private static BigDecimal getAdditionalAmountByContainer(ProductType productType, Date date,
            BigDecimal additionalAmount) {

        if (additionalAmount == null) {
            return null;
        }

        // if inventory is kept by the included product types, the additional amount has to be
        // converted based on the amount of the included inventory product; if that amount is not
        // determined, the additional amount cannot be converted
        BillOfMaterialSnapshot bomSnapshot = productType.getBillOfMaterialSnapshot(date);
        // For any other keeping method the amount is returned unchanged.
        if (bomSnapshot.getInventoryKeepingMethod() == InventoryKeepingMethod.INVENTORY_BY_INCLUDED_PRODUCT_TYPES) {

            Pair<ProductType, BigDecimal> pair = bomSnapshot.getInventoryProductTypeAndAmount();
            BigDecimal componentAmount = pair.getSecond();

            if (componentAmount != null && (componentAmount.compareTo(BigDecimal.ZERO) != 0)) {
                if (componentAmount.compareTo(BigDecimal.ZERO) == 0) {
                    LOG.warn(InventoryRevisionEntry.class.getSimpleName() + " has additionalAmount = "
                            + additionalAmount.toPlainString()
                            + ", but the productType's BOM contains a component with quantity = 0! " + "Date: "
                            + date + ", ProductType: " + productType);
                    additionalAmount = null;
                } else {
                    // Rounded to 12 significant digits, e.g. 1.5 / 0.5 = 3.
                    additionalAmount = additionalAmount.divide(componentAmount, new MathContext(12));
                }
            } else {
                // Reached when the component amount is null or zero; the amount is dropped to
                // null, which callers treat as zero.
                LOG.warn(InventoryRevisionEntry.class.getSimpleName() + " has additionalAmount = "
                        + additionalAmount.toPlainString()
                        + ", but the productType's BOM either contains a single component on which inventory"
                        + " is not kept, or the BOM contains more than one component! Date: " + date
                        + ", ProductType: "
                        + productType);
                additionalAmount = null;
            }
        }

        return additionalAmount;
    }

    // The copy uses the same revision and department. The new product type's price in the
    // revision's map is overwritten with this entry's price, which may be null.
    public InventoryRevisionEntry createCopyWithNewProductType(ProductType productType) {

        InventoryRevisionEntry inventoryRevisionEntry = new InventoryRevisionEntry(inventoryRevision,
                getDepartment(), productType);

        // set to second product the same price as to first product
        inventoryRevision.getPrices().put(productType, inventoryRevision.getPrices().get(getProductType()));

        // Inputs are copied only when this entry has a quantity. Each setter recalculates, and the
        // weight setter throws if the new product type has no packaging weight.
        if (getQuantityAmount() != null) {
            inventoryRevisionEntry.setAdditionalAmount(getAdditionalAmount());
            inventoryRevisionEntry.setNumberOfAddOns(getNumberOfAddOns());
            inventoryRevisionEntry.setNumberOfFullContainers(getNumberOfFullContainers());
            inventoryRevisionEntry.setNumberOfOpenContainers(getNumberOfOpenContainers());
            inventoryRevisionEntry.setWeightOfOpenContainers(getWeightOfOpenContainers());
        }

        return inventoryRevisionEntry;
    }

    /**
     * Adds quantities from the provided another entry to this revision entry.
     *
     * @param inventoryRevisionEntry
     */
    public void add(InventoryRevisionEntry inventoryRevisionEntry) {

        // A null field on the other entry leaves this one unchanged, and a null field here counts
        // as zero. Integer sums use int arithmetic and wrap on overflow.
        if (inventoryRevisionEntry.getAdditionalAmount() != null) {
            setAdditionalAmount(
                    ObjectUtils.coalesce(getAdditionalAmount(), BigDecimal.ZERO)
                            .add(inventoryRevisionEntry.getAdditionalAmount()));
        }

        if (inventoryRevisionEntry.getNumberOfFullContainers() != null) {
            setNumberOfFullContainers((ObjectUtils.coalesce(getNumberOfFullContainers(),
                    BigDecimal.ZERO)).add(inventoryRevisionEntry.getNumberOfFullContainers()));
        }

        if (inventoryRevisionEntry.getNumberOfOpenContainers() != null) {
            setNumberOfOpenContainers(
                    ((Integer) ObjectUtils.coalesce(getNumberOfOpenContainers(), 0).intValue()
                            + inventoryRevisionEntry.getNumberOfOpenContainers().intValue()));
        }

        addNumberOfAddOns(inventoryRevisionEntry.getNumberOfAddOns());

        if (inventoryRevisionEntry.getWeightOfOpenContainers() != null) {
            setWeightOfOpenContainers(
                    ((Integer) ObjectUtils.coalesce(getWeightOfOpenContainers(), 0).intValue()
                            + inventoryRevisionEntry.getWeightOfOpenContainers().intValue()));
        }
    }

    public ProductType getInventoryProductType() {
        return getProductType().getInventoryProductType(getInventory().getTimestamp());
    }

    // The product type argument must be non-null, since equals is called on it.
    public boolean entryMatches(ProductType productType, Department department) {
        return productType.equals(getProductType()) && (!ObjectUtils.isDifferent(getDepartment(), department));
    }

    // add full containers to the current value
    public void addFullContainers(BigDecimal numberOfFullContainers) {
        if (numberOfFullContainers != null) {
            BigDecimal currentNumber = ObjectUtils.coalesce(getNumberOfFullContainers(),
                    BigDecimal.ZERO);
            setNumberOfFullContainers(currentNumber.add(numberOfFullContainers));
        }
    }

    // add open containers to the current value
    public void addOpenContainers(Integer numberOfOpenContainers, Integer weightOfOpenContainers) {
        if (numberOfOpenContainers != null) {
            setNumberOfOpenContainers(((Integer) ObjectUtils.coalesce(getNumberOfOpenContainers(), 0).intValue()
                    + numberOfOpenContainers.intValue()));
        }

        if (weightOfOpenContainers != null) {
            setWeightOfOpenContainers(((Integer) ObjectUtils.coalesce(getWeightOfOpenContainers(), 0).intValue()
                    + weightOfOpenContainers.intValue()));
        }
    }

    // add add-ons to the current value
    public void addNumberOfAddOns(Integer numberOfAddOns) {
        if (numberOfAddOns != null) {
            setNumberOfAddOns(
                    ((Integer) ObjectUtils.coalesce(getNumberOfAddOns(), 0).intValue() + numberOfAddOns.intValue()));
        }
    }

    // add additional amount to the current value
    public void addAdditionalAmount(BigDecimal additionalAmount) {
        if (additionalAmount != null) {
            setAdditionalAmount(ObjectUtils.coalesce(getAdditionalAmount(), BigDecimal.ZERO)
                    .add(additionalAmount));
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Pair<ProductType, Department> toProductTypeDepartmentPair() {
        return new Pair<ProductType, Department>(getProductType(), getDepartment());
    }

    // Looks only at the input fields; the derived base amount and piece quantity are not checked.
    public boolean isEmpty() {
        return numberOfFullContainers == null && numberOfOpenContainers == null && numberOfAddOns == null
                && weightOfOpenContainers == null && additionalQuantityAmount == null;
    }

    @Override
    public String toString() {
        return super.toString() + ", productType=" + productType + ", department=" + department;
    }

}
