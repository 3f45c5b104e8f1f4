/*
 * Shared persistence mapping for inventory events: each has a required timestamp, product type,
 * inventory and amount, and optional links to a revision, transfer, transfer line, order event,
 * work order, work order line, sales interval and group. Three money values are embedded: actual
 * price, unit value and total inventory value. The last two share one currency column. Only
 * getters are exposed and the constructor is protected, so values come from loaded rows or from
 * subclasses such as InventoryEvent, which names the table.
 */
package si.quasara.blagajna.inventory.data;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.data.event.InventoryChangingEvent;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.blagajna.workorder.data.WorkOrderLine;

@MappedSuperclass
public class AbstractInventoryEvent {
    /**
     * String identifier with no generator declared, so it must be assigned before saving or come
     * from the mapped table.
     */
    @Id
    protected String id;

    @Basic(optional = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date timestamp;

    @Basic(optional = true)
    @Enumerated(EnumType.STRING)
    private SalesOrderType salesOrderType;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private ProductType productType;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Inventory inventory;

    /**
     * Required quantity with up to 8 decimal places in 19 digits; Inventory.getAmountAvailable
     * adds these values up.
     */
    @Basic(optional = false)
    @Column(scale = 8, precision = 19)
    private BigDecimal amount;

    @ManyToOne(fetch = FetchType.LAZY)
    private InventoryRevision inventoryRevision;

    @ManyToOne(fetch = FetchType.LAZY)
    private InventoryTransferLine inventoryTransferLine;

    /**
     * Actual price keeps its own amount and currency-code columns, separate from the currency
     * shared by the two values below.
     */
    @Embedded
    @AttributeOverrides(value = { //
            @AttributeOverride(name = "amount", column = @Column(name = "actual_price_amount", scale = 8, precision = 19)), //
            @AttributeOverride(name = "currency", column = @Column(name = "actual_price_currency_code",
                    length = 3)) //
    })
    protected Money actualPrice;

    @ManyToOne(fetch = FetchType.LAZY)
    private InventoryTransfer inventoryTransfer;

    @ManyToOne(fetch = FetchType.LAZY)
    private InventoryChangingEvent orderEvent;

    @ManyToOne(fetch = FetchType.LAZY)
    private WorkOrderLine workOrderLine;

    @ManyToOne(fetch = FetchType.LAZY)
    private WorkOrder workOrder;

    @ManyToOne(fetch = FetchType.LAZY)
    private SalesInterval salesInterval;

    /**
     * Unit value owns the shared currency column, and both of its parts may be null.
     */
    @Embedded
    @AttributeOverrides(value = { //
            @AttributeOverride(name = "amount",
                    column = @Column(name = "unit_value_amount", scale = 8, precision = 19, nullable = true)), //
            @AttributeOverride(name = "currency", column = @Column(name = "currency", length = 3, nullable = true))})
    private Money unitValue;

    @Column(scale = 8, precision = 19)
    @Basic
    private BigDecimal totalInventoryAmount;

    /**
     * Maps the same currency column as unitValue but read-only (neither insertable nor updatable),
     * so after a load the total value carries the unit value's currency and only unitValue writes
     * it.
     */
    @Embedded
    @AttributeOverrides(value = { //
            @AttributeOverride(name = "amount",
                    column = @Column(name = "total_inventory_value_amount", scale = 8, precision = 19, nullable =
                            true)), //
            @AttributeOverride(name = "currency",
                    column = @Column(name = "currency", length = 3, nullable = true, insertable = false,
                            updatable = false))})
    private Money totalInventoryValue;

    /**
     * No fetch type is given, so by JPA default this link loads eagerly, unlike the lazy links
     * above.
     */
    @ManyToOne
    private InventoryGroup inventoryGroup;

    /**
     * No-argument constructor needed by the persistence provider; this class has no setters.
     */
    protected AbstractInventoryEvent() {
    }

    public SalesOrderType getSalesOrderType() {
        return salesOrderType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Money getActualPrice() {
        return actualPrice;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Money getUnitValue() {
        return unitValue;
    }
}
