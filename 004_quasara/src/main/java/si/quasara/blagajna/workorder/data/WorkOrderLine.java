/*
 * Represents one line of a work order: a product type with a planned quantity per unit of the
 * order's output, actual and billable quantities, an inventory, a unit price and a comment. The
 * workOrder link is mapped read-only, so its foreign key is written by WorkOrder's lines mapping.
 * getPlannedQuantity scales the per-unit amount by the order's planned quantity, and getTotalPrice
 * multiplies the unit price by the actual quantity.
 */
package si.quasara.blagajna.workorder.data;

import java.math.BigDecimal;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.FieldRequiredException;
import si.quasara.common.i18n.I18nName;
import si.quasara.common.i18n.I18nNamePlural;

@Entity
@I18nName("Work order line")
@I18nNamePlural("Work order lines")
public class WorkOrderLine extends si.quasara.common.data.Entity
{
    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    /**
     * insertable and updatable are false, so setting this field alone does not change the stored
     * link; the line must be in the order's lines list.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(insertable = false, updatable = false, nullable = false)
    private WorkOrder workOrder;

    /**
     * Required in the mapping; setProductType also rejects null.
     */
    @ManyToOne(optional = false)
    protected ProductType productType;

    @Column(scale = 8, precision = 19, nullable = false)
    private BigDecimal plannedQuantityPerUnit = BigDecimal.ZERO;

    @Column(scale = 8, precision = 19, nullable = false)
    private BigDecimal quantity = BigDecimal.ZERO;

    //billable quantity, quantity dedicated to the customer, so that he/she can be billed
    @Column(scale = 8, precision = 19, nullable = true)
    private BigDecimal billableQuantity = BigDecimal.ZERO;

    @ManyToOne(fetch = FetchType.LAZY)
    private Inventory inventory;

    /**
     * Stores the embedded Money in two columns: the amount with scale 8, and a currency code of up
     * to three characters.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "amount",   column = @Column(name = "price_per_unit_amount", scale = 8, precision = 19)),
            @AttributeOverride(name = "currency", column = @Column(name = "price_per_unit_currency_code", length = 3))
    })
    protected Money pricePerUnit;

    @Basic
    protected String comment;


    /**
     * Leaves workOrder and productType null; JPA entities need a no-argument constructor.
     */
    public WorkOrderLine()
    {
    }

    public WorkOrderLine(WorkOrder workOrder)
    {
        this.setWorkOrder(workOrder);
    }

    /**
     * Only productType goes through a null-checking setter; plannedQuantityPerUnit and
     * pricePerUnit are assigned as given, null included.
     */
    public WorkOrderLine(WorkOrder workOrder, ProductType productType, BigDecimal plannedQuantityPerUnit, Money pricePerUnit)
    {
        this.setWorkOrder(workOrder);
        this.setProductType(productType);
        this.plannedQuantityPerUnit = plannedQuantityPerUnit;
        this.pricePerUnit = pricePerUnit;
    }

    public WorkOrder getWorkOrder()
    {
        return workOrder;
    }

    /**
     * The assert runs only when assertions are enabled.
     */
    public void setWorkOrder(WorkOrder workOrder)
    {
        assert (workOrder != null): "workOrder is null";
        this.workOrder = workOrder;
    }

    public ProductType getProductType()
    {
        return productType;
    }

    public void setProductType(ProductType productType)
    {
        if (productType == null) throw new FieldRequiredException(WorkOrderLine.class, "productType");
        this.productType = productType;
    }

    public BigDecimal getPlannedQuantityPerUnit()
    {
        return plannedQuantityPerUnit;
    }

    public void setPlannedQuantityPerUnit(BigDecimal plannedQuantityPerUnit)
    {
        this.plannedQuantityPerUnit = plannedQuantityPerUnit;
    }

    /**
     * Requires workOrder to be set, and returns null if either factor is null. For example, 0.5
     * per unit with an order planned quantity of 20 gives 10.0.
     */
    public BigDecimal getPlannedQuantity()
    {
        return (getPlannedQuantityPerUnit() != null && workOrder.getPlannedQuantity() != null) ? getPlannedQuantityPerUnit().multiply(workOrder.getPlannedQuantity()) : null;
    }

    public BigDecimal getQuantity()
    {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity)
    {
        this.quantity = quantity;
    }

    public BigDecimal getBillableQuantity()
    {
        return billableQuantity;
    }

    public void setBillableQuantity(BigDecimal billableQuantity)
    {
        this.billableQuantity = billableQuantity;
    }

    public Inventory getInventory()
    {
        return inventory;
    }

    public void setInventory(Inventory inventory)
    {
        this.inventory = inventory;
    }

    public Money getPricePerUnit()
    {
        return pricePerUnit;
    }

    public void setPricePerUnit(Money pricePerUnit)
    {
        this.pricePerUnit = pricePerUnit;
    }

    /**
     * Uses the actual quantity, not the billable one, and returns null if either value is missing;
     * for example, a unit price of 2.50 times 4 gives 10.00.
     */
    public Money getTotalPrice()
    {
        return (pricePerUnit != null && quantity != null) ? pricePerUnit.multiply(quantity) : null;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(final String comment)
    {
        this.comment = comment;
    }

    /**
     * Adds nothing to the inherited save; it only delegates.
     */
    @Override
    public void save(final Session session)
    {
        super.save(session);
    }

    public Long getId()
    {
        return id;
    }

    public void setId(final Long id)
    {
        this.id = id;
    }
}
