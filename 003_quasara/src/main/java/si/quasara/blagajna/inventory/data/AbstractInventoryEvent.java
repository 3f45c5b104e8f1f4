/*
 * Holds the columns shared by persisted inventory events: a signed quantity of a product type in
 * an inventory at a timestamp, plus optional links to whatever caused it, such as a revision, a
 * transfer, an order event, a work order or a sales interval. As a JPA mapped superclass, it
 * passes these mappings on to each entity subclass's own table. The constructor sets only id,
 * timestamp, product type, inventory and amount. Apart from the protected id and actualPrice, the
 * other fields have no setters here and are filled through field access when rows are loaded.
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
     * Signed quantity whose sign gives the direction of the movement. Scale 8 within precision 19
     * leaves 11 digits before the decimal point.
     */
    @Basic(optional = false)
    @Column(scale = 8, precision = 19)
    private BigDecimal amount;

    @ManyToOne(fetch = FetchType.LAZY)
    private InventoryRevision inventoryRevision;

    @ManyToOne(fetch = FetchType.LAZY)
    private InventoryTransferLine inventoryTransferLine;

    /**
     * The embedded Money columns are renamed to actual_price_* so they do not clash with the other
     * embedded Money fields mapped to the same table.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "amount", column = @Column(name = "actual_price_amount", scale = 8, precision = 19)),
            @AttributeOverride(name = "currency", column = @Column(name = "actual_price_currency_code", length = 3))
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

    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "amount", column = @Column(name = "unit_value_amount", scale = 8, precision = 19, nullable = true)),
            @AttributeOverride(name = "currency", column = @Column(name = "currency", length = 3, nullable = true))
    })
    private Money unitValue;

    @Basic
    @Column(scale=8,precision= 19)
    private BigDecimal totalInventoryAmount;

    /**
     * Maps to the same "currency" column as unitValue but is marked non-insertable and
     * non-updatable, so JPA writes that column only from unitValue and both values read back one
     * shared currency.
     */
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "amount", column = @Column(name = "total_inventory_value_amount", scale = 8, precision = 19, nullable = true)),
            @AttributeOverride(name = "currency", column = @Column(name = "currency", length = 3, nullable = true, insertable = false, updatable = false))
    })
    private Money totalInventoryValue;

    @ManyToOne
    private InventoryGroup inventoryGroup;

    /**
     * A no-argument constructor is required by JPA to instantiate loaded rows.
     */
    protected AbstractInventoryEvent() {
    }

    protected AbstractInventoryEvent(String id, Date timestamp, ProductType productType,
                                     Inventory inventory, BigDecimal amount) {
        this.id = id;
        this.timestamp = timestamp;
        this.productType = productType;
        this.inventory = inventory;
        this.amount = amount;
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
