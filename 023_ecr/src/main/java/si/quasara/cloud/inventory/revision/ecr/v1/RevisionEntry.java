/*
 * Holds one inventory revision entry as exchanged in JSON, with Bean Validation constraints and
 * OpenAPI descriptions. Jackson binds the fields directly and ignores the accessors. An entry
 * describes either a counted product (baseQuantityAmount, weight) or a weighted product
 * (containers, add-ons, weights, density). The descriptions tie each field to one of these modes,
 * but no code in this class checks those cross-field rules, so any combination of values is
 * accepted.
 */
package si.quasara.cloud.inventory.revision.ecr.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.Digits;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.microprofile.openapi.annotations.media.Schema;

/**
 * Jackson reads and writes only the fields, so renaming a field changes the JSON property name
 * while renaming a getter or setter does not; unknown incoming properties are skipped instead of
 * failing deserialization.
 */
@JsonAutoDetect(fieldVisibility= JsonAutoDetect.Visibility.ANY, getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RevisionEntry {

    /**
     * NotBlank rejects null, empty and whitespace-only strings.
     */
    @Schema(description = "ID of revision entry in ECR environment.")
    @NotBlank
    private String posId;

    @Schema(description = "ID of product in ECR environment.")
    @NotBlank
    private String productPosId;

    /**
     * This field has no Schema annotation, so it carries no description in the OpenAPI document.
     */
    @NotBlank
    private String productName;

    /**
     * Starts as an empty LinkedHashSet, which keeps insertion order and drops duplicates as
     * decided by Barcode's equals and hashCode; no constraint applies, so it may be replaced with
     * null.
     */
    private Set<Barcode> productBarcodes = new LinkedHashSet<>();

    @Schema(description = "Quantity metric for entry.")
    @NotBlank
    private String metric;

    /**
     * As a primitive, this field stays false when the JSON omits it.
     */
    @Schema(description = "A flag indicating inventory for an item is entered using a weight measurement.")
    @NotNull
    private boolean weighted;

    /**
     * Also a primitive that stays false when absent; the description ties it to weighted products,
     * but nothing here checks that.
     */
    @Schema(description = "Inventory/department contains mainly opened containers of product. Only for weighted products.")
    @NotNull
    private boolean containsOpenContainers;

    /**
     * Digits allows up to 12 integer and 3 fraction digits, so 123.5 passes and 1.2345 fails; a
     * null value passes, as Bean Validation treats null as valid for Digits.
     */
    @Schema(description = "Used for calculation of g/lit in stock based on number of closed/full containers. " +
            "Entered only for weighted products and in inventories/departments that can contain closed containers.")
    @Digits(integer = 12, fraction = 3)
    private BigDecimal numberOfFullContainers;

    /**
     * Unlike numberOfFullContainers, this count is a whole Integer and may be null; no constraint
     * applies.
     */
    @Schema(description = "Used for calculation of g/lit in stock of product inside opened containers. " +
            "Weight of empty containers id deducted from weightOfOpenContainers amount to calculate in stock weight. " +
            "Entered only for weighted products and in inventories/departments that can contain opened containers.")
    private Integer numberOfOpenContainers;

    /**
     * Stays false when absent; numberOfAddOns is meant to be read only when this flag is true.
     */
    @Schema(description = "A flag indicating add ons (amount limiters for spirits,...) can be attached to product containers. " +
            "Only for weighted products.")
    @NotNull
    private boolean addOnsInUse;

    /**
     * This class does not check that the value is absent when addOnsInUse is false.
     */
    @Schema(description = "Only for entries with addOnsInUse flag set to true.")
    private Integer numberOfAddOns;

    /**
     * This weight is a whole Integer, whereas the other weights use BigDecimal with three fraction
     * digits.
     */
    @Schema(description ="Summarised result of weighting. Only for weighted products.")
    private Integer weightOfOpenContainers;

    /**
     * Same 12.3 digit limit as the other decimal amounts; null passes.
     */
    @Schema(description = "The physical count of individual items as recorded in the inventory revision. " +
            "On for products that are counted.")
    @Digits(integer = 12, fraction = 3)
    private BigDecimal baseQuantityAmount;

    /**
     * Expressed in the entry's metric units rather than grams, so it must not be added directly to
     * gram-based weights.
     */
    @Schema(description = "Used when product amount in open container is estimated without weighing. " +
            "The user estimates the quantity of an item, which is usually inventoried by weight, and enters the quantity in metric units of the item, not grams. " +
            "Only for weighted products.")
    @Digits(integer = 12, fraction = 3)
    private BigDecimal additionalQuantityAmount;

    /**
     * Both department fields are optional and are not required to be set together.
     */
    @Schema(description = "ID of department in ECR environment if departments in use.")
    private String departmentId;

    @Schema(description = "Name of department in ECR environment if departments in use.")
    private String departmentName;

    /**
     * Defaults to INCLUDED when the JSON omits it; an explicit JSON null replaces the default with
     * null.
     */
    @Schema(description = "Type of revision entry indicating if entry is included or excluded in revision.")
    private RevisionEntryType type = RevisionEntryType.INCLUDED;

    @Schema(description = "Density of product in g/lit. Only for weighted products.")
    @Digits(integer = 12, fraction = 3)
    private BigDecimal density;

    @Schema(description = "Packaging weight of product in g. For weighted products and counted products with weight entered.")
    @Digits(integer = 12, fraction = 3)
    private BigDecimal packagingWeight;

    @Schema(description = "Weight of product in grams. Only for counted products.")
    @Digits(integer = 12, fraction = 3)
    private BigDecimal weight;

    @Schema(description = "Total bookkeeping stock amount of product in inventory in ECR environment.")
    @Digits(integer = 12, fraction = 3)
    private BigDecimal inventoryStockAmount;

    /**
     * Primitive, so it stays false when the JSON omits it.
     */
    @Schema(description = "A flag indicating if any amount was entered in previous revision for entry of this product in same department.")
    @NotNull
    private boolean enteredInPreviousRevision;

    public String getPosId() {
        return posId;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public String getProductPosId() {
        return productPosId;
    }

    public void setProductPosId(String productPosId) {
        this.productPosId = productPosId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    /**
     * Returns the set this entry holds, not a copy, so changes made by the caller alter the entry.
     */
    public Set<Barcode> getProductBarcodes() {
        return productBarcodes;
    }

    /**
     * Accepts only a LinkedHashSet, which keeps the set ordered, and stores the caller's instance
     * itself; Jackson does not call this setter, since it binds the field.
     */
    public void setProductBarcodes(LinkedHashSet<Barcode> productBarcodes) {
        this.productBarcodes = productBarcodes;
    }

    public String getMetric() {
        return metric;
    }

    public void setMetric(String metric) {
        this.metric = metric;
    }

    public boolean isWeighted() {
        return weighted;
    }

    public void setWeighted(boolean weighted) {
        this.weighted = weighted;
    }

    public boolean isContainsOpenContainers() {
        return containsOpenContainers;
    }

    public void setContainsOpenContainers(boolean containsOpenContainers) {
        this.containsOpenContainers = containsOpenContainers;
    }

    public BigDecimal getNumberOfFullContainers() {
        return numberOfFullContainers;
    }

    public void setNumberOfFullContainers(BigDecimal numberOfFullContainers) {
        this.numberOfFullContainers = numberOfFullContainers;
    }

    public Integer getNumberOfOpenContainers() {
        return numberOfOpenContainers;
    }

    public void setNumberOfOpenContainers(Integer numberOfOpenContainers) {
        this.numberOfOpenContainers = numberOfOpenContainers;
    }

    public boolean isAddOnsInUse() {
        return addOnsInUse;
    }

    public void setAddOnsInUse(boolean addOnsInUse) {
        this.addOnsInUse = addOnsInUse;
    }

    public Integer getNumberOfAddOns() {
        return numberOfAddOns;
    }

    public void setNumberOfAddOns(Integer numberOfAddOns) {
        this.numberOfAddOns = numberOfAddOns;
    }

    public Integer getWeightOfOpenContainers() {
        return weightOfOpenContainers;
    }

    public void setWeightOfOpenContainers(Integer weightOfOpenContainers) {
        this.weightOfOpenContainers = weightOfOpenContainers;
    }

    public BigDecimal getBaseQuantityAmount() {
        return baseQuantityAmount;
    }

    public void setBaseQuantityAmount(BigDecimal baseQuantityAmount) {
        this.baseQuantityAmount = baseQuantityAmount;
    }

    public BigDecimal getAdditionalQuantityAmount() {
        return additionalQuantityAmount;
    }

    public void setAdditionalQuantityAmount(BigDecimal additionalQuantityAmount) {
        this.additionalQuantityAmount = additionalQuantityAmount;
    }

    public String getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(String departmentId) {
        this.departmentId = departmentId;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    /**
     * This can return null if the type was set to null, despite the INCLUDED default.
     */
    public RevisionEntryType getType() {
        return type;
    }

    public void setType(RevisionEntryType type) {
        this.type = type;
    }

    public BigDecimal getDensity() {
        return density;
    }

    public void setDensity(BigDecimal density) {
        this.density = density;
    }

    public BigDecimal getPackagingWeight() {
        return packagingWeight;
    }

    public void setPackagingWeight(BigDecimal packagingWeight) {
        this.packagingWeight = packagingWeight;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    public BigDecimal getInventoryStockAmount() {
        return inventoryStockAmount;
    }

    public void setInventoryStockAmount(BigDecimal inventoryStockAmount) {
        this.inventoryStockAmount = inventoryStockAmount;
    }

    public boolean isEnteredInPreviousRevision() {
        return enteredInPreviousRevision;
    }

    public void setEnteredInPreviousRevision(boolean enteredInPreviousRevision) {
        this.enteredInPreviousRevision = enteredInPreviousRevision;
    }
}
