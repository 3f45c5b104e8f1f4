/*
 * A persisted line of a meal plan that names a product type and a quantity, and can break that
 * quantity down into basic components. The recursive calculateBasicComponents walks a map from a
 * product id to its per-unit component amounts. It scales the amounts as it descends and sums the
 * leaves into one map. The instance method feeds it this line's amount and product id and keeps
 * the result in the non-persisted basicComponents field. The mealPlan and lineNumber columns are
 * read-only from this side.
 */
package si.quasara.blagajna.inventory.data;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.AssociationOverride;
import javax.persistence.AssociationOverrides;
import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.Index;

import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.data.DescribedEntity;

@Entity
public class MealPlanLine extends DescribedEntity {
    public MealPlanLine() {}

    public MealPlanLine(String desciption, ProductType productType, Quantity quantity) {
        super(desciption);
        this.productType = productType;
        this.quantity = quantity;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(Integer lineNumber) {
        this.lineNumber = lineNumber;
    }

    public ProductType getProductType() {
        return productType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    public MealPlan getMealPlan() {
        return mealPlan;
    }

    public void setMealPlan(MealPlan mealPlan) {
        this.mealPlan = mealPlan;
    }

    public Map<Long, BigDecimal> getBasicComponents() {
        return basicComponents;
    }

    public void setBasicComponents(Map<Long, BigDecimal> basicComponents) {
        this.basicComponents = basicComponents;
    }

    /**
     * Breaks down any product id and amount without needing a line; each call starts from a fresh
     * map, so the results of separate calls never mix.
     */
    public static Map<Long, BigDecimal> calculateBasicComponentsForProduct(Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap, BigDecimal amount, Long productId) {
        return calculateBasicComponents(packageTypeComponentsMap, amount, productId, new HashMap<Long, BigDecimal>());
    }

    /**
     * Needs quantity and productType to be set; the result replaces basicComponents, and a product
     * id with no entry in the map yields an empty map.
     */
    public Map<Long, BigDecimal> calculateBasicComponents(Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap) {
        setBasicComponents(calculateBasicComponents(packageTypeComponentsMap, getQuantity().getAmount(), getProductType().getId(), new HashMap<Long, BigDecimal>()));
        return getBasicComponents();
    }

    /**
     * Works depth-first: a component that has its own key in packageTypeComponentsMap is expanded
     * with the scaled amount, and any other component is basic, with its amounts added up across
     * all paths. Example: product 1 = {2: 0.5, 3: 2} and product 2 = {3: 4} with amount 3 give
     * component 2 at 1.5, which expands to 3 at 6, plus 3 directly at 6, so the result is {3: 12}.
     */
    private static Map<Long, BigDecimal> calculateBasicComponents(Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap, BigDecimal amount, Long productId, Map<Long, BigDecimal> basicComponents) {
        Map<Long, BigDecimal> componentsMap = packageTypeComponentsMap.get(productId);
        if (componentsMap != null && !componentsMap.isEmpty()) {
            for (Map.Entry<Long, BigDecimal> entry : componentsMap.entrySet()) {
                Long key = entry.getKey();
                BigDecimal value = entry.getValue();
                BigDecimal augend = value.multiply(amount);
                // containsKey, not a non-empty check, decides recursion, so a component whose
                // entry is null or empty is expanded into nothing and drops out of the result.
                if (packageTypeComponentsMap.containsKey(key)) {
                    calculateBasicComponents(packageTypeComponentsMap, augend, key, basicComponents);
                } else {
                    if (basicComponents.containsKey(key))
                        basicComponents.put(key, basicComponents.get(key).add(augend));
                    else
                        basicComponents.put(key, augend);
                }
            }
        }
        return basicComponents;
    }


    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    /**
     * Not insertable or updatable, so Hibernate never writes this column through this field;
     * setMealPlan only changes the object in memory.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(insertable = false, updatable = false, nullable = false)
    @Index(name = "meal_plan_lines_meal_plan_id_index")
    private MealPlan mealPlan;

    /**
     * Read-only like mealPlan and stored as smallint, so values must fit that column's range.
     */
    @Column(insertable = false, updatable = false, nullable = false, columnDefinition = "smallint")
    private Integer lineNumber;

    @ManyToOne(optional = false)
    private ProductType productType;

    @Embedded
    @AttributeOverrides(@AttributeOverride(name = "amount", column = @Column(name = "quantity_amount", scale = 8, precision = 19, nullable = false)))
    @AssociationOverrides(@AssociationOverride(name = "metric", joinColumns = @JoinColumn(name = "quantity_metric_id", nullable = false)))
    private Quantity quantity;

    /**
     * A Java transient field, so it is not persisted; it stays null until calculateBasicComponents
     * or setBasicComponents runs.
     */
    private transient Map<Long, BigDecimal> basicComponents;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
