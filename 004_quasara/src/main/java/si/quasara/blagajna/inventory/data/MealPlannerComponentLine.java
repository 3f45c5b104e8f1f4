/*
 * A product type's line in a meal plan that holds two amounts: the persisted consumed quantity and
 * a transient planned quantity. getConsumed falls back to the planned quantity while no consumed
 * amount is set. addAmount accumulates planned amounts, creating the quantity in the product
 * type's metric on first use. findAll loads every line stored for one meal plan.
 */
package si.quasara.blagajna.inventory.data;

import java.math.BigDecimal;
import java.util.List;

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

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.annotations.Index;

import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.data.DescribedEntity;

@Entity
public class MealPlannerComponentLine extends DescribedEntity {

    public MealPlannerComponentLine() {
    }

    /**
     * Records only the consumed amount, in the product type's metric; the planned quantity stays
     * null.
     */
    public MealPlannerComponentLine(ProductType productType, BigDecimal consumed, MealPlan mealPlan, String description) {
        super(description);
        this.productType = productType;
        this.consumed = new Quantity(consumed, productType.getMetric());
        this.mealPlan = mealPlan;
    }

    /**
     * Records only the planned quantity, with an empty description; consumed stays null, so
     * getConsumed returns this quantity.
     */
    public MealPlannerComponentLine(ProductType productType, Quantity quantity, MealPlan mealPlan) {
        super("");
        this.productType = productType;
        this.quantity = quantity;
        this.mealPlan = mealPlan;
    }

    public ProductType getProductType() {
        return productType;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    public MealPlan getMealPlan() {
        return mealPlan;
    }


    /**
     * @return Amount contained in meal plan.
     */
    public Quantity getQuantity() {
        return quantity;
    }

    /**
     * Sets amount contained in meal plan.
     * @param quantity
     */
    public void setQuantity(Quantity quantity) {
        this.quantity = quantity;
    }

    /**
     * @return Amount consumed in reality.
     */
    public Quantity getConsumed() {
        // Example: a line built with a planned 5 and no consumed amount reports 5 consumed until
        // setConsumed is called.
        return consumed == null ? getQuantity() : consumed;
    }

    /**
     * Sets consumed amount.
     * @param consumed
     */
    public void setConsumed(Quantity consumed) {
        this.consumed = consumed;
    }

    public boolean isCanBeDeleted() {
        return canBeDeleted;
    }

    public void setCanBeDeleted(boolean canBeDeleted) {
        this.canBeDeleted = canBeDeleted;
    }

    public void addAmount(BigDecimal value) {
        // The result of add is assigned back, so Quantity.add is used for its return value; a
        // product type is needed when the quantity is still null.
        setQuantity(getQuantity() == null ? new Quantity(value, getProductType().getMetric()) : getQuantity().add(value));
    }

    public static List<MealPlannerComponentLine> findAll(Session session, MealPlan plan) {
        // The HQL compares the association with the given plan entity, so the plan must be one
        // Hibernate can identify.
        Query findComponentsQuery = session.createQuery("FROM MealPlannerComponentLine mpcl WHERE mpcl.mealPlan = :mealPlan");
        findComponentsQuery.setParameter("mealPlan", plan);
        return findComponentsQuery.list();
    }

    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    @ManyToOne(optional = false)
    private ProductType productType;

    @Embedded
    @AttributeOverrides(@AttributeOverride(name = "amount", column = @Column(name = "consumed_amount", scale = 8, precision = 19, nullable = false)))
    @AssociationOverrides(@AssociationOverride(name = "metric", joinColumns = @JoinColumn(name = "consumed_metric_id", nullable = false)))
    private Quantity consumed;

    /**
     * Insertable but not updatable: the plan is written when the line is first saved, and later
     * changes to the field are not stored; only the constructors set it, since there is no setter.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(insertable = true, updatable = false, nullable = false)
    @Index(name = "meal_planner_component_lines_meal_plan_id_index")
    private MealPlan mealPlan;

    /**
     * Amount listed/reserved in the meal plan.
     */
    private transient Quantity quantity;

    /**
     * Transient and true by default, so every loaded line starts out deletable until a caller
     * clears the flag.
     */
    private transient boolean canBeDeleted = true;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
