/*
 * OrderLine is one persisted line of an order, holding a product, a quantity, a gross unit price,
 * an optional line discount and tax, and links to its order, invoice, inventory and
 * additional-charge lines. Totals are derived on demand: unit price times quantity, then the line
 * discount, then the order discount, rounding after each step, with net values obtained by
 * removing the tax rate. Most content setters first call checkIfEditable and then have the owning
 * order recalculate its totals. Static helpers sum lines or group them into TaxLine objects by tax
 * type, and the nested Hql class builds query expressions for the same arithmetic.
 */
package si.quasara.blagajna.order.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.persistence.AssociationOverride;
import javax.persistence.AssociationOverrides;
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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Session;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Formula;
import org.hibernate.annotations.Index;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.ConditionallyUpdatable;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.ProductDiscountExceededException;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.data.event.InventoryChangingEvent;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.points.PointsCalculatorFactory;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.SupplierPriceList;
import si.quasara.blagajna.product.data.SupplierPriceListLine;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.ValidationException;
import si.quasara.common.data.DescribedEntity;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.Sum;

/**
 * The extra SQL adds database checks: a line number is required once order_id is set, an invoice
 * line number is required once invoice_id is set, an inventory changing event may exist only on a
 * line with an order, and the quantity amount may never be zero. A line built with the
 * single-argument ProductType constructor has quantity zero, so it cannot be saved until its
 * quantity changes.
 */
@Entity
@AdditionalSql({
        "ALTER TABLE order_lines ADD CONSTRAINT check_line_number_is_set_when_order_id_is_set CHECK (order_id IS NULL OR line_number IS NOT NULL);",
        "ALTER TABLE order_lines ADD CONSTRAINT check_invoice_line_number_is_set_when_invoice_id_is_set CHECK (invoice_id IS NULL OR invoice_line_number IS NOT NULL);",
        "ALTER TABLE order_lines ADD CONSTRAINT check_inventory_changing_event_is_set_only_if_order_id_is_set CHECK (inventory_changing_event_id IS NULL OR order_id IS NOT NULL);",
        "ALTER TABLE order_lines ADD CONSTRAINT check_quantity_amount_not_zero CHECK (quantity_amount <> 0);",
        "CREATE INDEX order_lines_product_type_id ON order_lines (product_type_id);"
})
public class OrderLine extends DescribedEntity implements ConditionallyUpdatable {

    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    @ManyToOne
    protected ProductType productType;

    @ManyToOne
    protected CatalogProduct catalogProduct;

    // Never null: the no-argument constructor starts it as an empty string, and setProductName
    // rejects null.
    @Basic(optional = false)
    protected String productName;

    // Never null, just like productName. setComment, addComment and clearComment are the only
    // writers.
    @Basic(optional = false)
    protected String comment;

    // Stored as quantity_amount with 8 decimal places and a required quantity_metric_id.
    // setQuantity asserts that the value is non-null.
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "amount", column = @Column(name = "quantity_amount", scale = 8, precision = 19, nullable = false)),
    })
    @AssociationOverrides({
            @AssociationOverride(name = "metric", joinColumns = @JoinColumn(name = "quantity_metric_id", nullable = false))
    })
    protected Quantity quantity;

    // A null value means the line has no line discount. isTaxationContentSameAs treats it as equal
    // to Discount.NO_DISCOUNT.
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "percentage", column = @Column(name = "discount_percentage"))
    })
    private Discount discount;

    // Stored with 8 decimals. setGrossUnitPrice rounds to that scale before storing, so values
    // read back from the database match values held in memory.
    @Embedded
    @AttributeOverrides({
            @AttributeOverride(name = "amount", column = @Column(name = "gross_unit_price_amount", scale = 8, precision = 19)),
            @AttributeOverride(name = "currency", column = @Column(name = "gross_unit_price_currency_code", length = 3))
    })
    protected Money grossUnitPrice;

    // Price of one unit in points. getTotalPriceInPoints multiplies it by the quantity amount, so
    // 50 points at quantity 3 gives 150.
    @Basic
    private BigDecimal priceInPoints;

    @Temporal(TemporalType.TIMESTAMP)
    protected Date expectedDeliveryDate;

    @ManyToOne(fetch = FetchType.LAZY)
    protected PartySummary deliveryReceiver;

    // A null value means the line is untaxed. getTaxType and getTaxMathValue then return null, and
    // getTaxLines leaves the line out of every TaxLine.
    @Embedded
    protected TaxOnLine taxOnLine;

    // A null order means the line is detached. Edit checks then ignore order history, and
    // recalculateOrderTotals does nothing.
    @ManyToOne(fetch = FetchType.LAZY)
    @Index(name = "order_lines_order_id_index")
    protected Order order;

    @ManyToOne(fetch = FetchType.LAZY)
    protected User user;

    @ManyToOne(fetch = FetchType.LAZY)
    protected User serviceAgent;

    // Always written through the points calculator in setPoints, so the stored value can differ
    // from what the caller passed.
    @Column(scale = 3, precision = 12)
    private BigDecimal points;

    // Defaults to the moment of construction. The copy constructor and updateFrom overwrite it
    // with the source line's timestamp.
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdTimestamp = new Date();

    // Link rows in which this line is the goods line being charged. The cascade plus orphan
    // deletion means that removing a link from this set deletes its row.
    @OneToMany(mappedBy = "goodsOrderLine", cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    private Set<AdditionalOrderLineCharge> additionalCharges = new HashSet<AdditionalOrderLineCharge>();

    // Lazily built wrapper around additionalCharges, created by getAdditionalCharges with the flag
    // true.
    private transient AdditionalOrderLineChargeSet additionalChargesSet;

    // Link rows in which this line is the charge that applies to other goods lines. Cascade and
    // orphan deletion work as for additionalCharges.
    @OneToMany(mappedBy = "chargeOrderLine", cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    private Set<AdditionalOrderLineCharge> chargesFor = new HashSet<AdditionalOrderLineCharge>();

    // Lazily built wrapper around chargesFor, created by getChargesFor with the flag false.
    private transient AdditionalOrderLineChargeSet chargesForSet;
    // Cached sets of the lines on the other side of each link. Callers may edit these sets, and
    // setOrder compares them against the link rows to decide whether the links must be rebuilt.
    // resetChargeSets discards both caches.
    private transient Set<OrderLine> additionalChargeLineCopies;
    private transient Set<OrderLine> chargesForLineCopies;

    // Stored as the enum name. The getter passes the value through PurchaseItemType.nullSafe, so
    // callers never see the raw null.
    @Enumerated(EnumType.STRING)
    private PurchaseItemType purchaseItemType;

    @Basic
    private boolean vatDeductible;

    // Must be non-null whenever the line has an order, because of the database check above.
    @Basic
    private Integer lineNumber;

    @ManyToOne
    private Invoice invoice;

    // Stored as a smallint. setInvoiceAndLineNumber writes it together with the invoice.
    @Basic
    @Column(columnDefinition = "smallint")
    private Integer invoiceLineNumber;

    @Basic
    private boolean visibleOnReceipt;

    @ManyToOne
    private BookKeepingAccount bookKeepingAccount;

    @ManyToOne(fetch = FetchType.LAZY)
    private Inventory inventory;

    // Invoices joined through the voided_invoice_order_lines table, separate from the single
    // invoice field above.
    @ManyToMany
    @JoinTable(name = "voided_invoice_order_lines", inverseJoinColumns = @JoinColumn(name = "invoice_id"), joinColumns = @JoinColumn(name = "order_line_id"))
    protected Set<Invoice> invoices = new HashSet<>();

    // Stored as a smallint. setCourse turns 0 into null and getCourse turns null into 0, so both
    // mean "no course".
    @Basic
    @Column(columnDefinition = "smallint")
    private Integer course;

    // Loaded eagerly. The database allows it only on a line that also has an order.
    @ManyToOne(fetch = FetchType.EAGER)
    @Index(name = "order_lines_inventory_changing_event_index")
    private InventoryChangingEvent inventoryChangingEvent;

    // Not persisted. When true, isEditable is false, except inside setNetUnitPrice and
    // setDiscount, which lift the flag for their own duration.
    private transient boolean readOnly = false;

    // Not persisted. updateFrom sets it to false so that every setter it calls skips
    // checkIfEditable, and then restores it.
    private transient boolean editableCheck = true;

    private transient OrderLine originalOrderLine;

    @Basic
    private boolean timeHandled;

    // Any non-empty value makes the line external, which gives checkIfEditable its external-origin
    // message.
    @Basic
    protected String accommodationReservationId;

    // Computed by the database from advance_payment_document_order_lines when the line is loaded,
    // never written by this class. The copy constructor copies it only when isClone is false.
    @Formula("(EXISTS (SELECT 1 FROM advance_payment_document_order_lines apdol WHERE apdol.orderline_id = id))")
    private boolean onAdvancedPaymentDocument;

    private transient String transientComment;

    private transient boolean newlyAdded = false;

    // No-argument constructor, as JPA requires for entities. It fills both required string columns
    // with empty strings, and it sets the current user only when Globals is instantiated, leaving
    // user null otherwise.
    protected OrderLine() {
        productName = "";
        comment = "";
        user = Globals.isInstantiated() ? User.currentUser() : null;
    }

    // Builds a detached copy through the main constructor. The quantity and TaxOnLine are new
    // objects, while every other reference is shared with the original. The id, order, line
    // numbers, invoice, inventory changing event and readOnly flag are not carried over, so the
    // copy starts detached and editable.
    private OrderLine(OrderLine originalOrderLine, boolean isClone) {
        this(
                originalOrderLine.getProductType(),
                originalOrderLine.getProductName(),
                originalOrderLine.getDescription(),
                originalOrderLine.getComment(),
                new Quantity(originalOrderLine.getQuantity()),
                originalOrderLine.getGrossUnitPrice(),
                originalOrderLine.getDiscount(),
                originalOrderLine.getExpectedDeliveryDate(),
                originalOrderLine.getTaxOnLine() == null ? null : new TaxOnLine(originalOrderLine.getTaxOnLine()),
                originalOrderLine.getDeliveryReceiver(),
                originalOrderLine.getPoints(),
                originalOrderLine.getCatalogProduct(),
                originalOrderLine.isVisibleOnReceipt()
                );
        setPriceInPoints(originalOrderLine.getPriceInPoints());
        // Charge links are copied only when the original has no order or has a non-sales order, so
        // copies of sales-order lines start without charge lines.
        if (originalOrderLine.getOrder() == null || !originalOrderLine.getOrder().isSalesOrder()) {
            getAdditionalChargeOrderLines().addAll(originalOrderLine.getAdditionalChargeOrderLines());
            getChargeForOrderLines().addAll(originalOrderLine.getChargeForOrderLines());
        }
        setPurchaseItemType(originalOrderLine.purchaseItemType);
        setVatDeductible(originalOrderLine.isVatDeductible());
        setCreatedTimestamp(originalOrderLine.getCreatedTimestamp());
        setCourse(originalOrderLine.getCourse());
        setTimeHandled(originalOrderLine.isTimeHandled());
        setInventory(originalOrderLine.getInventory());
        setBookKeepingAccount(originalOrderLine.getBookKeepingAccount());
        setAccommodationReservationId(originalOrderLine.getAccommodationReservationId());
        // A clone leaves the advance-payment flag, the scale flag and the last-modified fields at
        // their defaults. Assigning onAdvancedPaymentDocument only here, after the delegated
        // constructor ran its setters, means those setters' edit checks still saw it as false.
        if (!isClone) {
            this.onAdvancedPaymentDocument = originalOrderLine.onAdvancedPaymentDocument;
            setWeightedByScale(originalOrderLine.isWeightedByScale());
            setLastModifiedBy(originalOrderLine.getLastModifiedBy());
            setLastModifiedTimestamp(originalOrderLine.getLastModifiedTimestamp());
        }
        // If the original has no user, the copy keeps the current user that the main constructor
        // set.
        if (originalOrderLine.getUser() != null) {
            setUser(originalOrderLine.getUser());
        }
        if (originalOrderLine.getServiceAgent() != null) {
            setServiceAgent(originalOrderLine.getServiceAgent());
        }
    }

    // Writes the inherited last-modified field directly. The copy constructor uses it to keep the
    // original's audit values for non-clone copies.
    private void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    private void setLastModifiedTimestamp(Date lastModifiedTimestamp) {
        this.lastModifiedTimestamp = lastModifiedTimestamp;
    }

    // Creates a line with quantity zero, no price and no tax.
    public OrderLine(ProductType productType) {
        this(productType, BigDecimal.ZERO, null, null);
    }

    // Takes the name, description and metric from the product type. The comment is empty, points
    // are zero, the line is visible on the receipt, and it has no line discount.
    public OrderLine(ProductType productType, BigDecimal amountOrdered, Money grossPrice, TaxType taxType) {
        this(
                productType,
                productType.getName(),
                productType.getDescription(),
                "",
                new Quantity(amountOrdered, productType.getMetric()),
                grossPrice,
                null,
                null,
                taxType == null ? null : new TaxOnLine(taxType),
                null,
                BigDecimal.ZERO,
                null,
                true
        );
    }

    // A null catalog price becomes a zero gross price. The tax type comes from
    // CatalogProductPrice.getActualTaxType for this product and price pair.
    public OrderLine(CatalogProduct catalogProduct, BigDecimal amountOrdered, CatalogProductPrice catalogProductPrice) {
        this(
                catalogProduct,
                amountOrdered,
                catalogProductPrice == null ? new Money(BigDecimal.ZERO) : catalogProductPrice.getGrossPrice(),
                CatalogProductPrice.getActualTaxType(catalogProduct, catalogProductPrice)
        );
    }

    // Builds the line from the product type first, then overrides the name, description, points,
    // course and receipt visibility with the catalog product's values. It finally picks an
    // inventory through setDefaultInventory.
    public OrderLine(CatalogProduct catalogProduct, BigDecimal amountOrdered, Money grossPrice, TaxType taxType) {
        this(catalogProduct.getProductType(), amountOrdered, grossPrice, taxType);
        setCatalogProduct(catalogProduct);
        setVisibleOnReceipt(catalogProduct.isVisibleOnReceipt());
        setProductName(catalogProduct.getName());
        setDescription(catalogProduct.getDescription());
        setPoints(catalogProduct.getSalesAgentAwardPoints());
        setCourse(catalogProduct.getCourse());
        setDefaultInventory();
    }

    // Every constructor ends up here. The setters run on a line without an order, so
    // recalculateOrderTotals does nothing and the edit check can fail only on the age rule. The
    // tax is set before the price, and vatDeductible always starts as true.
    private OrderLine(
            ProductType productType,
            String productName,
            String description,
            String comment,
            Quantity quantity,
            Money grossPrice,
            Discount discount,
            Date expectedDeliveryDate,
            TaxOnLine taxOnLine,
            PartySummary deliveryReceiver,
            BigDecimal points,
            CatalogProduct catalogProduct,
            boolean visibleOnReceipt
    ) {
        super(description);

        // Outside an instantiated Globals context, the user stays null.
        if (Globals.isInstantiated()) {
            setUser(User.currentUser());
        }

        setProductType(productType);
        setProductName(productName);
        setComment(comment);
        setQuantity(quantity);
        setTaxOnLine(taxOnLine);
        setGrossUnitPrice(grossPrice);
        setExpectedDeliveryDate(expectedDeliveryDate);
        setDeliveryReceiver(deliveryReceiver);
        setDiscount(discount);
        // The points calculator receives a null order at this point, because no order is attached
        // yet.
        setPoints(points);
        setCatalogProduct(catalogProduct);
        setVisibleOnReceipt(visibleOnReceipt);
        setVatDeductible(true);
    }

    @Nullable
    public Order getOrder() {
        return order;
    }

    // Attaches the line to an order or, when given null, detaches it. When an order is given, the
    // edited charge-line caches are turned into link rows, and every other attached line whose
    // charges could change gets its inventory unit value adjusted. Package-private, so only code
    // in this package can move a line between orders.
    void setOrder(Order order) {
        this.order = order;
        // An attached line must have an inventory, which onPreSave enforces, so one is chosen here
        // if it is missing.
        if (order != null && getInventory() == null) {
            setDefaultInventory();
        }
        // Collects the lines affected by the links as they stood before this call: the goods lines
        // of every charge line this line has, and the goods lines this line is a charge for.
        Set<OrderLine> orderLinesForInventoryUpdate = new HashSet<OrderLine>();
        Set<OrderLine> originalAdditionalChargeOrderLines =
            AdditionalOrderLineCharge.getChargeOrderLines(additionalCharges);
        for (OrderLine orderLine : originalAdditionalChargeOrderLines)
            orderLinesForInventoryUpdate.addAll(orderLine.getChargeForOrderLines());
        Set<OrderLine> originalChargeForOrderLines = AdditionalOrderLineCharge.getGoodsOrderLines(chargesFor);
        orderLinesForInventoryUpdate.addAll(originalChargeForOrderLines);
        // Detaching drops every link row, through orphan deletion, and discards the cached copies.
        if (order == null) {
            getAdditionalCharges().clear();
            getChargesFor().clear();
            resetChargeSets();
        } else {
            // The cached copy differs from the stored links only when a caller edited it, for
            // example the copy constructor's addAll. In that case the links are rebuilt from the
            // copy, and each partner line's caches are reset so that the partner sees the new
            // link.
            if (!getAdditionalChargeOrderLines().equals(originalAdditionalChargeOrderLines)) {
                getAdditionalCharges().clear();
                for (OrderLine orderLine : getAdditionalChargeOrderLines()) {
                    getAdditionalCharges().add(new AdditionalOrderLineCharge(this, orderLine));
                    orderLine.resetChargeSets();
                }
            }
            if (!getChargeForOrderLines().equals(originalChargeForOrderLines)) {
                getChargesFor().clear();
                for (OrderLine orderLine : getChargeForOrderLines()) {
                    getChargesFor().add(new AdditionalOrderLineCharge(orderLine, this));
                    orderLine.resetChargeSets();
                }
            }
            // Clears this line's caches so the following reads rebuild them from the link rows
            // just written. The lines affected after the change are then added to the set.
            resetChargeSets();
            for (OrderLine orderLine : getAdditionalChargeOrderLines())
                orderLinesForInventoryUpdate.addAll(orderLine.getChargeForOrderLines());
            orderLinesForInventoryUpdate.addAll(getChargeForOrderLines());
        }
        // This line itself and detached lines are skipped.
        for (OrderLine orderLine : orderLinesForInventoryUpdate) {
            if (this != orderLine && orderLine.getOrder() != null)
                orderLine.adjustInventoryUnitValue();
        }
        updateLastModifiedFields();
    }

    private void adjustInventoryUnitValue() {
    }

    public TaxOnLine getTaxOnLine() {
        return taxOnLine;
    }

    public String getProductName() {
        return productName;
    }

    public PartySummary getDeliveryReceiver() {
        return deliveryReceiver;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getComment() {
        return comment;
    }

    public Date getExpectedDeliveryDate() {
        return expectedDeliveryDate;
    }

    // Returns the rate that PriceUtils uses to convert between gross and net, or null for an
    // untaxed line.
    private BigDecimal getTaxMathValue() {
        return getTaxOnLine() == null ? null : getTaxOnLine().getMathValue();
    }

    // Returns null for a detached line, so detached lines never get an order discount.
    private Discount getOrderDiscount() {
        return order == null ? null : order.getDiscount();
    }

    public Money getNetUnitPrice() {
        return PriceUtils.convertToNet(getGrossUnitPrice(), getTaxMathValue());
    }

    public Money getNetUnitPriceRoundedToCalculation() {
        return getNetUnitPrice() == null ? getNetUnitPrice() : getNetUnitPrice().roundToCalculation();
    }

    public Money getGrossUnitPrice() {
        return grossUnitPrice;
    }

    // Unit price after the line discount only, obtained by dividing the rounded discounted total
    // by the quantity amount, which must be non-zero. Example: 4 units at 10.00 with 25% off give
    // a total of 30.00, so the result is 7.50.
    public Money getGrossUnitPriceWithLineDiscount() {
        return getGrossUnitPrice() == null ? getGrossUnitPrice() : getGrossTotal(true, false).divide(this.quantity.getAmount());
    }

    public Money getGrossUnitPriceRoundedToCalculation() {
        return getGrossUnitPrice() == null ? getGrossUnitPrice() : getGrossUnitPrice().roundToCalculation();
    }

    // Net values are derived from the rounded gross total and then rounded again, never computed
    // from the net unit price.
    public Money getNetTotalWithoutDiscounts() {
        Money totalNetPriceWithoutDiscounts = PriceUtils.convertToNet(getGrossTotalWithoutDiscounts(), getTaxMathValue());
        return totalNetPriceWithoutDiscounts == null ? null : totalNetPriceWithoutDiscounts.round();
    }

    public Money getNetTotalWithOnlyOrderLineDiscount() {
        Money totalNetPrice = PriceUtils.convertToNet(getGrossTotalWithOnlyOrderLineDiscount(), getTaxMathValue());
        return totalNetPrice == null ? null : totalNetPrice.round();
    }

    public Money getNetTotalWithBothDiscounts() {
        return PriceUtils.convertToNet(getGrossTotalWithBothDiscounts(), getTaxMathValue()).round();
    }

    public Money getGrossTotalWithoutDiscounts() {
        return getGrossTotal(false, false);
    }

    public Money getGrossTotalWithOnlyOrderLineDiscount() {
        return getGrossTotal(true, false);
    }

    public Money getGrossTotalWithBothDiscounts() {
        return getGrossTotal(true, true);
    }

    // All instance gross totals go through this method with the line's own quantity.
    public Money getGrossTotal(boolean applyOrderLineDiscount, boolean applyOrderDiscount) {
        return calculateGrossTotalForQuantity(applyOrderLineDiscount, applyOrderDiscount, getQuantity());
    }

    // Resolves the order-discount flag to the discount of the attached order, or null for a
    // detached line.
    public Money calculateGrossTotalForQuantity(boolean applyOrderLineDiscount, boolean applyOrderDiscount, Quantity quantity) {
        return calculateGrossTotalForQuantity(applyOrderLineDiscount, applyOrderDiscount ? getOrderDiscount() : null, quantity);
    }

    // The Discount argument is the order-level discount, while the flag controls only the line's
    // own discount. A line without a price yields a zero amount instead of null.
    public Money calculateGrossTotalForQuantity(boolean applyOrderLineDiscount, Discount discount, Quantity quantity) {
        Money grossTotal = getGrossTotal(grossUnitPrice, quantity.getAmount(), applyOrderLineDiscount ? getDiscount() : null, discount);
        return grossTotal == null ? new Money(BigDecimal.ZERO) : grossTotal;
    }

    // Static form of the net total. It removes the tax from the doubly discounted gross total and
    // rounds the result.
    public static Money getNetTotal(Money grossUnitPrice, BigDecimal quantityAmount, BigDecimal decimalTaxRate, Discount lineDiscount, Discount orderDiscount) {
        Money netTotal = PriceUtils.convertToNet(getGrossTotal(grossUnitPrice, quantityAmount, lineDiscount, orderDiscount), decimalTaxRate);
        return netTotal == null ? null : netTotal.round();
    }

    // Rounds after the line discount and again after the order discount, so the order discount
    // applies to a rounded amount. Example: 3 units at 10.00 give 30.00; a 10% line discount gives
    // 27.00; a 5% order discount gives 25.65. Returns null only when the unit price is null.
    public static Money getGrossTotal(Money grossUnitPrice, BigDecimal quantityAmount, Discount lineDiscount, Discount orderDiscount) {
        if (grossUnitPrice == null) return null;
        Money lineTotalWithoutDiscounts = grossUnitPrice.multiply(quantityAmount);
        Money discountedLineTotal = Discount.apply(lineTotalWithoutDiscounts, lineDiscount, false);
        Money secondDiscountedLineTotal = Discount.apply(discountedLineTotal.round(), orderDiscount);
        return secondDiscountedLineTotal.round();
    }

    // Tax is gross minus net, both taken with only the line discount applied.
    public Money getTaxTotal() {
        return getGrossTotalWithOnlyOrderLineDiscount() == null ? null : getGrossTotalWithOnlyOrderLineDiscount().subtract(getNetTotalWithOnlyOrderLineDiscount());
    }

    // Same calculation as getTaxTotal, but with the order discount applied as well.
    public Money getTaxTotalWithBothDiscounts() {
        return getGrossTotalWithBothDiscounts().subtract(getNetTotalWithBothDiscounts());
    }

    // Overridden only to add the edit check before the description changes.
    @Override
    public void setDescription(String description) {
        checkIfEditable();
        super.setDescription(description);
    }

    // Lifts readOnly for the duration of the call, so a read-only line can still be repriced.
    // Order history, the age rule and the advance-payment flag still apply. The finally block
    // restores the flag even when the check throws. For an untaxed line, the net price is stored
    // unchanged as the gross price.
    public void setNetUnitPrice(Money netUnitPrice) {
        boolean wasReadOnly = readOnly;
        setReadOnly(false);
        try {
            checkIfEditable();
            if (taxOnLine == null) {
                setGrossUnitPrice(netUnitPrice);
            } else {
                setGrossUnitPrice(PriceUtils.convertToGross(netUnitPrice, getTaxOnLine().getMathValue()));
            }
        } finally {
            setReadOnly(wasReadOnly);
        }
    }

    // Changing the tax changes net totals, so the owning order recalculates.
    public void setTaxOnLine(TaxOnLine taxOnLine) {
        checkIfEditable();
        this.taxOnLine = taxOnLine;
        recalculateOrderTotals();
    }

    // The null check runs before the edit check, so a null argument always raises
    // NullPointerException.
    public void setProductName(String productName) {
        if (productName == null) {
            throw new NullPointerException("productName should not be null!");
        }
        checkIfEditable();
        this.productName = productName;
    }

    public void setDeliveryReceiver(PartySummary deliveryReceiver) {
        checkIfEditable();
        this.deliveryReceiver = deliveryReceiver;
    }

    public void setProductType(ProductType productType) {
        checkIfEditable();
        this.productType = productType;
    }

    public void setComment(String comment) {
        if (comment == null) {
            throw new NullPointerException("Comment should not be null!");
        }
        checkIfEditable();
        this.comment = comment;
    }

    public Discount getDiscount() {
        return discount;
    }

    // True only for a percentage strictly above zero. A 0% discount counts as no discount.
    public boolean isDiscounted() {
        return getDiscount() != null && getDiscount().getPercentage().compareTo(BigDecimal.ZERO) == 1;
    }

    // Uses the same readOnly bypass as setNetUnitPrice. Passing null removes the line discount,
    // and the order totals are then recalculated.
    public void setDiscount(@Nullable Discount discount) {
        boolean wasReadOnly = readOnly;
        setReadOnly(false);
        try {
            checkIfEditable();
            this.discount = discount;
            recalculateOrderTotals();
        } finally {
            setReadOnly(wasReadOnly);
        }
    }

    public void setExpectedDeliveryDate(Date expectedDeliveryDate) {
        checkIfEditable();
        this.expectedDeliveryDate = expectedDeliveryDate;
    }

    public User getUser() {
        return user;
    }

    // Rejects null but skips the edit check, so the user can be changed on a locked line.
    public void setUser(User user) {
        if (user == null) {
            throw new NullPointerException("user should not be null!");
        }
        this.user = user;
    }

    public User getServiceAgent() {
        return serviceAgent;
    }

    public void setServiceAgent(User serviceAgent) {
        this.serviceAgent = serviceAgent;
    }

    public Quantity getQuantity() {
        return quantity;
    }

    public void setQuantity(Quantity quantity) {
        setQuantity(quantity, true);
    }

    // The editableCheck parameter shadows the field: passing false skips checkIfEditable entirely,
    // whatever the field holds. The null assertion runs only when assertions are enabled.
    public void setQuantity(Quantity quantity, boolean editableCheck) {
        assert quantity != null : "quantity should not be null!";
        if (editableCheck) {
            checkIfEditable();
        }
        this.quantity = quantity;
        recalculateOrderTotals();
    }

    // Throws nothing while the editableCheck field is false. Otherwise, a non-editable line gets
    // the message of the first condition that holds: external origin, then advance payment, then
    // age. Any other cause, such as readOnly or recorded order history, falls through to the
    // generic RuntimeException.
    @Override
    public void checkIfEditable() {
        if (editableCheck && !isEditable()) {
            if (isExternal()) {
                throw new ValidationException(I18n.i18n("OrderLine.ExternalNotEditableMessage", "This order line can not be altered due to external origin."));
            } else if (onAdvancedPaymentDocument) {
                throw new ValidationException(I18n.i18n("OrderLine.OnAdvancedPaymentDocumentNotEditableMessage", "This order line can not be altered because it is included advanced payment document."));
            } else if (!OrderLineAgeCheck.getInstance().canBeAltered(this)) {
                throw new ValidationException(OrderLineAgeCheck.getInstance().getDisabledText(this));
            } else {
                throw new RuntimeException("You cannot modify an orderline already associated with an Order. First create a copy and then call replace(origOrderLine, newOrderLine) on order.getOrderLines()");
            }
        }
    }

    // All four conditions must hold. An attached line is locked while order history is being
    // recorded. A line on an advance payment document stays editable only when the default party
    // passes the flag check in the last clause.
    public boolean isEditable() {
        return !isReadOnly()
               && (order == null || !OrderHistoryHelper.getInstance().shouldRecordHistory())
               && OrderLineAgeCheck.getInstance().canBeAltered(this)
               && (!onAdvancedPaymentDocument || Party.defaultParty().isQuasara());
    }

    // Compares only the fields that affect taxation. Tax is compared by tax type alone, and a null
    // discount equals Discount.NO_DISCOUNT. Returns false for a null argument unless equals
    // already matched.
    public boolean isTaxationContentSameAs(OrderLine other) {
        if (this.equals(other)) {
            return true;
        } else if (other == null) {
            return false;
        } else if (ObjectUtils.isDifferent(quantity, other.getQuantity())) {
            return false;
        } else if (ObjectUtils.isDifferent(productName, other.productName)) {
            return false;
        } else if (ObjectUtils.isDifferent(productType, other.productType)) {
            return false;
        } else if ((taxOnLine == null && other.taxOnLine != null) || (taxOnLine != null && other.taxOnLine == null)) {
            return false;
        } else if (taxOnLine != null && ObjectUtils.isDifferent(taxOnLine.getTaxType(), other.taxOnLine.getTaxType())) {
            return false;
        } else if (ObjectUtils.isDifferent(grossUnitPrice, other.grossUnitPrice)) {
            return false;
        } else if (ObjectUtils.isDifferent(ObjectUtils.coalesce(discount, Discount.NO_DISCOUNT), ObjectUtils.coalesce(other.discount, Discount.NO_DISCOUNT))) {
            return false;
        } else if (ObjectUtils.isDifferent(getCatalogProduct(), other.getCatalogProduct())) {
            return false;
        } else if (isVatDeductible() != other.isVatDeductible()) {
            return false;
        } else if (isVisibleOnReceipt() != other.isVisibleOnReceipt()) {
            return false;
        }
        return true;
    }

    // Adds the non-tax fields to the taxation comparison. A null comment equals an empty one, and
    // course, purchase item type and maximum discount are compared through their getters, so null
    // and default values compare equal.
    public boolean isContentSameAs(OrderLine other) {
        if (this.equals(other)) {
            return true;
        }

        if (!isTaxationContentSameAs(other)) {
            return false;
        }

        if (ObjectUtils.isDifferent(StringUtils.emptyIfNull(comment), StringUtils.emptyIfNull(other.comment))) {
            return false;
        } else if (ObjectUtils.isDifferent(deliveryReceiver, other.deliveryReceiver)) {
            return false;
        } else if (ObjectUtils.isDifferent(expectedDeliveryDate, other.expectedDeliveryDate)) {
            return false;
        } else if (ObjectUtils.isDifferent(getDescription(), other.getDescription())) {
            return false;
        } else if (ObjectUtils.isDifferent(getPoints(), other.getPoints())) {
            return false;
        } else if (ObjectUtils.isDifferent(getMaxProductDiscount(), other.getMaxProductDiscount())) {
            return false;
        } else if (ObjectUtils.isDifferent(getPurchaseItemType(), other.getPurchaseItemType())) {
            return false;
        } else if (ObjectUtils.isDifferent(getBookKeepingAccount(), other.getBookKeepingAccount())) {
            return false;
        } else if (ObjectUtils.isDifferent(getInventory(), other.getInventory())) {
            return false;
        } else if (ObjectUtils.isDifferent(getServiceAgent(), other.getServiceAgent())) {
            return false;
        } else if (ObjectUtils.isDifferent(getCourse(), other.getCourse())) {
            return false;
        }

        return true;
    }

    public void setGrossUnitPrice(Money money) {
        checkIfEditable();
        // Passing null clears the price. The total methods then treat the line as zero.
        if (money == null) {
            grossUnitPrice = null;
        } else {
            grossUnitPrice = money.round(8); // 8, because the db column has a scale of 8
        }
        recalculateOrderTotals();
    }

    public String getTransientComment() {
        return transientComment;
    }

    public void setTransientComment(String transientComment) {
        this.transientComment = transientComment;
    }

    // Runs after every change to price, tax, discount or quantity, so the attached order's totals
    // stay current. Detached lines skip it.
    private void recalculateOrderTotals() {
        if (order != null) {
            order.recalculateTotals();
        }
    }

    // A line without a catalog product returns Discount.NO_DISCOUNT as its limit.
    public Discount getMaxProductDiscount() {
        return getCatalogProduct() == null ? Discount.NO_DISCOUNT : getCatalogProduct().getMaxDiscount();
    }

    public BigDecimal getPoints() {
        return points;
    }

    // The stored value is whatever the points calculator returns for the given points, this line
    // and its current order.
    public void setPoints(BigDecimal points) {
        checkIfEditable();
        this.points = PointsCalculatorFactory.getPointsCalculator().calculate(points, this, getOrder());
    }

    public CatalogProduct getCatalogProduct() {
        return catalogProduct;
    }

    public void setCatalogProduct(CatalogProduct catalogProduct) {
        checkIfEditable();
        this.catalogProduct = catalogProduct;
    }

    public Date getCreatedTimestamp() {
        return createdTimestamp;
    }

    public void setCreatedTimestamp(Date createdTimestamp) {
        this.createdTimestamp = createdTimestamp;
    }

    public PurchaseItemType getPurchaseItemType() {
        return PurchaseItemType.nullSafe(purchaseItemType);
    }

    public void setPurchaseItemType(PurchaseItemType purchaseItemType) {
        this.purchaseItemType = purchaseItemType;
    }

    public boolean isVatDeductible() {
        return vatDeductible;
    }

    public void setVatDeductible(boolean vatDeductible) {
        this.vatDeductible = vatDeductible;
    }

    public boolean isVisibleOnReceipt() {
        return visibleOnReceipt;
    }

    public void setVisibleOnReceipt(boolean visibleOnReceipt) {
        this.visibleOnReceipt = visibleOnReceipt;
    }

    // Total net value including charges, divided by the quantity amount, which must be non-zero.
    public Money getNetUnitPriceWithBothDiscountsAndAdditionalCharges() {
        Money totalValue = getNetTotalWithBothDiscountsAndAdditionalCharges();
        return  totalValue == null ? null : totalValue.divide(getQuantity().getAmount());
    }

    // Starts from the net total with both discounts and adds the amount of each link in which this
    // line is the charged goods.
    public Money getNetTotalWithBothDiscountsAndAdditionalCharges() {
        Sum<Money> totalAmount = new Sum<>(getNetTotalWithBothDiscounts());
        for (AdditionalOrderLineCharge additionalCharge : additionalCharges)
            totalAmount.add(additionalCharge.getAdditionalCharges());
        return totalAmount.getValue();
    }

    // Built once and then reused. Changes made through the wrapper reach the persisted
    // additionalCharges set.
    protected Set<AdditionalOrderLineCharge> getAdditionalCharges() {
        if (additionalChargesSet == null)
            additionalChargesSet = new AdditionalOrderLineChargeSet(additionalCharges, true);
        return additionalChargesSet;
    }

    protected Set<AdditionalOrderLineCharge> getChargesFor() {
        if (chargesForSet == null)
            chargesForSet = new AdditionalOrderLineChargeSet(chargesFor, false);
        return chargesForSet;
    }

    // Computed once from the charge links and then cached. Edits to the returned set take effect
    // only when setOrder compares it with the links and rebuilds them.
    public Set<OrderLine> getAdditionalChargeOrderLines() {
        if (additionalChargeLineCopies == null)
            additionalChargeLineCopies = AdditionalOrderLineCharge.getChargeOrderLines(getAdditionalCharges());
        return additionalChargeLineCopies;
    }

    public Set<OrderLine> getChargeForOrderLines() {
        if (chargesForLineCopies == null)
            chargesForLineCopies = AdditionalOrderLineCharge.getGoodsOrderLines(getChargesFor());
        return chargesForLineCopies;
    }

    // Drops only the line-copy caches, not the charge-set wrappers, so the next getter call
    // recomputes the copies from the current links.
    protected void resetChargeSets() {
        additionalChargeLineCopies = null;
        chargesForLineCopies = null;
    }

    public BookKeepingAccount getBookKeepingAccount() {
        return bookKeepingAccount;
    }

    public void setBookKeepingAccount(BookKeepingAccount bookKeepingAccount) {
        this.bookKeepingAccount = bookKeepingAccount;
    }

    // Throws ProductDiscountExceededException, naming the product and its maximum percentage, when
    // the total exceeds the product's limit.
    public void checkDiscount(Discount totalOrderLineDiscount) {
        if (!canHaveDiscount(totalOrderLineDiscount)) {
            throw new ProductDiscountExceededException(I18n.i18n("OrderUtils.MaxProductOrderLineDiscountException", "Maximum total discount for {0} is {1}%", getProductName(), I18n.i18n(getMaxProductDiscountPercentage())));
        }
    }

    // A null discount is always allowed, and a discount exactly at the maximum also passes. The
    // maximum is zero when the product's maximum discount is null.
    boolean canHaveDiscount(Discount discount) {
        return discount == null || discount.getPercentage().compareTo(getMaxProductDiscountPercentage()) <= 0;
    }

    // Any non-zero points price counts, including a negative one. Requires a catalog product.
    public boolean isAvailableForPoints() {
        BigDecimal priceInPoints = getCatalogProduct().getPriceInPoints();
        return priceInPoints != null && priceInPoints.compareTo(new BigDecimal(0)) != 0;
    }

    public void setPriceInPoints(BigDecimal points) {
        this.priceInPoints = points;
    }

    public BigDecimal getPriceInPoints() {
        return priceInPoints;
    }

    public BigDecimal getTotalPriceInPoints() {
        return getPriceInPoints() == null ? null : getPriceInPoints().multiply(getQuantity().getAmount());
    }

    private BigDecimal getMaxProductDiscountPercentage() {
        return getMaxProductDiscount() == null ? BigDecimal.ZERO : getMaxProductDiscount().getPercentage();
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    // External means the line carries an accommodation reservation id.
    public boolean isExternal() {
        return !StringUtils.isEmptyOrNull(getAccommodationReservationId());
    }

    public void setLastModifiedUser(User user) {
        setUser(user);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    // Blocks saving an attached line that has no inventory. setOrder normally assigns one through
    // setDefaultInventory.
    @Override
    public void onPreSave() {
        if (order != null && inventory == null) {
            throw new BusinessException("Inventory should not be null!");
        }
    }

    // Prefers the inventory of the first order preparation point that the set's iterator returns
    // for the current organization unit. Falls back to the current workstation's default inventory
    // when there is no catalog product, no point, or the point has no inventory.
    public void setDefaultInventory() {
        Inventory inventory = null;
        if (getCatalogProduct() != null) {
            Set<OrderPreparationPoint> orderPreparationPoints = getCatalogProduct().getOrderPreparationPoints(Party.currentOrganizationUnit());
            if (!orderPreparationPoints.isEmpty()) {
                inventory = orderPreparationPoints.iterator().next().getInventory();
            }
        }
        setInventory(inventory == null ? Workstation.currentWorkstation().getDefaultInventory() : inventory);
    }

    // On a purchase order with a delivery receiver, the receiver's party is used; otherwise the
    // order's unit is used. Requires the line to have an order.
    public Party getBookKeepingOrganizationUnit() {
        if (getOrder().getDocumentType() == DocumentType.PURCHASE_ORDER && getDeliveryReceiver() != null) {
            return getDeliveryReceiver().getParty();
        }
        return getOrder().getBookKeepingOrganizationUnit();
    }

    // Users with unlimited discount skip every check. Otherwise the combined line and order
    // discount must pass both the user's limit and the product's limit, and the user's limit is
    // checked first.
    public void checkOrderLineDiscount(User user, Discount orderLineDiscount, Discount orderDiscount) {
        if (!user.isUnlimitedDiscount()) {
            Discount totalOrderLineDiscount = Discount.calculateTotalDiscount(orderLineDiscount, orderDiscount);
            user.checkDiscount(totalOrderLineDiscount);
            checkDiscount(totalOrderLineDiscount);
        }
    }

    public OrderLine getOriginalOrderLine() {
        return originalOrderLine;
    }

    public void setOriginalOrderLine(OrderLine originalOrderLine) {
        this.originalOrderLine = originalOrderLine;
    }

    public static Money calculateGrossTotal(Collection<OrderLine> orderLines) {
        return calculateGrossTotal(orderLines, true);
    }

    public static Money calculateGrossTotal(Collection<OrderLine> orderLines, boolean applyOrderDiscount) {
        return calculateGrossTotal(orderLines, true, applyOrderDiscount);
    }

    // An empty or null collection gives zero. Null lines and null totals are skipped, and each
    // line total is rounded before it is added, so the sum matches the sum of the displayed line
    // totals.
    public static Money calculateGrossTotal(Collection<OrderLine> orderLines, boolean applyOrderLineDiscount, boolean applyOrderDiscount) {
        if (orderLines == null || orderLines.isEmpty()) return new Money(BigDecimal.ZERO);
        Sum<Money> total = new Sum<>();
        for (OrderLine orderLine : orderLines) {
            if (orderLine == null) continue;
            Money orderLineGrossTotal = orderLine.getGrossTotal(applyOrderLineDiscount, applyOrderDiscount);
            if (orderLineGrossTotal == null) continue;
            total.add(orderLineGrossTotal.round());
        }
        return total.getValue();
    }

    // Applies the given order discount to each line's line-discounted total, instead of the
    // discount of each line's own order, and rounds each result before summing.
    public static Money calculateGrossTotal(Collection<OrderLine> orderLines, Discount orderDiscount) {
        if (orderLines == null || orderLines.isEmpty()) return new Money(BigDecimal.ZERO);
        Sum<Money> total = new Sum<>();
        for (OrderLine orderLine : orderLines) {
            total.add(Discount.apply(orderLine.getGrossTotalWithOnlyOrderLineDiscount(), orderDiscount).round());
        }
        return total.getValue();
    }

    public static Money calculateNetTotal(Collection<OrderLine> orderLines) {
        return calculateNetTotal(orderLines, true);
    }

    // The given discount is used both for the tax lines and for the untaxed lines.
    public static Money calculateNetTotal(Collection<OrderLine> orderLines, Discount discount) {
        return calculateNetTotal(orderLines, getTaxLines(orderLines, discount), discount, false);
    }

    // Each line uses its own order's discount when applyOrderDiscount is true.
    public static Money calculateNetTotal(Collection<OrderLine> orderLines, boolean applyOrderDiscount) {
        return calculateNetTotal(orderLines, getTaxLines(orderLines, applyOrderDiscount), null, applyOrderDiscount);
    }

    // The net total is the net of each tax line plus the net of every line that has no tax type.
    // Lines without tax take the given order discount, or their own order's discount when
    // useLineOrderDiscount is set, as the tax lines do.
    private static Money calculateNetTotal(Collection<OrderLine> orderLines, List<TaxLine> taxLines,
            Discount orderDiscount, boolean useLineOrderDiscount) {
        if (orderLines == null || orderLines.isEmpty()) return new Money(BigDecimal.ZERO);

        Money netTotal = new Money(BigDecimal.ZERO);

        // net totals of the taxed lines
        for (TaxLine taxLine : taxLines) {
            netTotal = netTotal.add(taxLine.getNetTotal());
        }

        // order lines without tax
        for (OrderLine orderLine : orderLines) {
            if (orderLine == null) continue;
            // Taxed lines are already counted through the tax lines, so only untaxed lines are
            // added here.
            if (orderLine.getTaxType() == null) {
                Money grossTotal = orderLine.calculateGrossTotalForQuantity(true,
                        useLineOrderDiscount ? orderLine.getOrderDiscount() : orderDiscount, orderLine.getQuantity());
                netTotal = netTotal.add(PriceUtils.convertToNet(grossTotal, orderLine.getTaxMathValue()).round());
            }
        }

        return netTotal;
    }

    public static List<TaxLine> getTaxLines(Collection<OrderLine> orderLines) {
        return getTaxLines(orderLines, true);
    }

    public static List<TaxLine> getTaxLines(
            Collection<OrderLine> orderLines, boolean useCatalogProductTaxType, TaxTypeSubstitute substitutions
    ) {
        return getTaxLines(orderLines, useCatalogProductTaxType, substitutions, true);
    }

    public static List<TaxLine> getTaxLines(Collection<OrderLine> orderLines, boolean applyOrderDiscount) {
        return getTaxLines(orderLines, false, null, applyOrderDiscount);
    }

    // Groups the lines' gross totals per tax type. Lines hidden from the receipt are left out. In
    // catalog mode, the gross total is rebuilt from the line's net total using the catalog
    // product's tax type, after any substitution. Otherwise the line's own gross total is used.
    // The list follows the comparator order, by percentage and then by group.
    private static List<TaxLine> getTaxLines(
            Collection<OrderLine> orderLines, boolean useCatalogProductTaxType, TaxTypeSubstitute substitutions, boolean applyOrderDiscount
    ) {
        Map<TaxType, TaxLine> taxLineMap = getComparableTaxTypeMap();
        for (OrderLine orderLine : orderLines) {
            if (orderLine == null) continue;
            TaxType taxType = orderLine.getTaxType(useCatalogProductTaxType, substitutions);
            if (taxType != null) {
                Money grossTotal = useCatalogProductTaxType ?
                        PriceUtils.convertToGross(
                                applyOrderDiscount ?
                                        orderLine.getNetTotalWithBothDiscounts():
                                        orderLine.getNetTotalWithOnlyOrderLineDiscount(),
                                taxType) :
                        applyOrderDiscount ? orderLine.getGrossTotalWithBothDiscounts() :
                                orderLine.getGrossTotalWithOnlyOrderLineDiscount();
                addTaxLine(taxType, grossTotal, taxLineMap);
            }
        }
        return new ArrayList<>(taxLineMap.values());
    }

    // Unlike the other overload, this includes lines hidden from the receipt, because it reads
    // each line's own tax type directly.
    private static List<TaxLine> getTaxLines(Collection<OrderLine> orderLines, Discount orderDiscount) {
        Map<TaxType, TaxLine> taxLineMap = getComparableTaxTypeMap();
        for (OrderLine orderLine : orderLines) {
            if (orderLine == null) continue;
            TaxType taxType = orderLine.getTaxType();
            if (taxType != null) {
                Money grossTotal = orderLine.calculateGrossTotalForQuantity(true, orderDiscount, orderLine.getQuantity());
                addTaxLine(taxType, grossTotal, taxLineMap);
            }
        }
        return new ArrayList<>(taxLineMap.values());
    }

    // The TreeMap uses this comparator as its key equality, so two tax types with the same
    // percentage and group share one TaxLine. A missing group counts as OTHER, so a 22% type
    // without a group merges with a 22% type in OTHER.
    private static Map<TaxType, TaxLine> getComparableTaxTypeMap() {
        return new TreeMap<>(new Comparator<TaxType>() {
            @Override
            public int compare(TaxType o1, TaxType o2) {
                int percentageComparison = o1.getPercentage().compareTo(o2.getPercentage());
                if (percentageComparison != 0) {
                    return percentageComparison;
                } else {
                    // group may be null
                    TaxTypeGroup taxTypeGroup1 = ObjectUtils.coalesce(o1.getGroup(), TaxTypeGroup.OTHER);
                    TaxTypeGroup taxTypeGroup2 = ObjectUtils.coalesce(o2.getGroup(), TaxTypeGroup.OTHER);
                    return taxTypeGroup1.compareTo(taxTypeGroup2);
                }
            }
        });
    }

    // The first tax type seen for a key creates the TaxLine, and later equal types add to it.
    private static void addTaxLine(TaxType taxType, Money grossTotal, Map<TaxType, TaxLine> taxLineMap) {
        TaxLine taxLine = taxLineMap.get(taxType);
        if (taxLine == null) {
            taxLine = new TaxLine(taxType);
            taxLineMap.put(taxType, taxLine);
        }
        taxLine.add(grossTotal);
    }

    // A null discount keeps every line, because canHaveDiscount accepts null.
    public static List<OrderLine> findDiscountableLines(Discount discount, List<OrderLine> orderLines) {
        List<OrderLine> list = new ArrayList<>();
        for (OrderLine orderLine : orderLines) {
            if (orderLine.canHaveDiscount(discount)) {
                list.add(orderLine);
            }
        }
        return list;
    }

    public TaxType getTaxType() {
        return getTaxOnLine() == null ? null : getTaxOnLine().getTaxType();
    }

    // Hidden lines return null, so getTaxLines skips them. Catalog mode requires a catalog
    // product.
    private TaxType getTaxType(boolean useCatalogProductTaxTypeInsteadOfTaxOnLineTaxType, TaxTypeSubstitute substitutions) {
        if (!isVisibleOnReceipt()) {
            return null;
        } else if (useCatalogProductTaxTypeInsteadOfTaxOnLineTaxType) {
            TaxType taxType  = getCatalogProduct().getTaxType();
            if (substitutions != null && substitutions.hasSubstitutionFor(taxType)) {
                return substitutions.getSubstitutionFor(taxType);
            }
            return taxType;
        } else {
            return getTaxType();
        }
    }

    public static Money getTotalInventoryValue(List<OrderLine> orderLines, Date date) {
        return getTotalInventoryValue(orderLines, date, OrganizationUnitSettings.getInstance().getCurrency());
    }

    // Asks each inventory once for the unit values of all its product types at the given time,
    // then adds unit value times quantity for each line stored in that inventory. Lines without an
    // inventory or without a known value add nothing. Example: a unit value of 2.00 with lines of
    // quantity 3 and 2 gives 10.00.
    public static Money getTotalInventoryValue(List<OrderLine> orderLines, Date timestamp, Currency currency) {
        if (orderLines.isEmpty()) {
            return new Money(BigDecimal.ZERO, currency);
        }
        // Grouping the ids per inventory lets getUnitValues run once per inventory instead of once
        // per line.
        Map<Inventory, Set<Long>> inventoryToProductTypeIdsMap = extractProductTypeIdsPerInventory(orderLines);
        Money totalInventoryValue = new Money(BigDecimal.ZERO, currency);
        for (Map.Entry<Inventory, Set<Long>> entry : inventoryToProductTypeIdsMap.entrySet()) {
            Map<Long, Money> productTypeIdToValueMap = entry.getKey().getUnitValues(entry.getValue(), timestamp, currency);
            for (OrderLine orderLine : orderLines) {
                if (orderLine.getInventory() != null && orderLine.getInventory().equals(entry.getKey())) {
                    Money unitValue = productTypeIdToValueMap.get(orderLine.getProductType().getId());
                    if (unitValue != null) {
                        Money totalValue = unitValue.multiply(orderLine.getQuantity().getAmount());
                        totalInventoryValue = totalInventoryValue == null ? totalValue : totalInventoryValue.add(totalValue);
                    }
                }
            }
        }
        return totalInventoryValue;
    }

    private static Map<Inventory, Set<Long>> extractProductTypeIdsPerInventory(List<OrderLine> orderLines) {
        Map<Inventory, Set<Long>> inventoryGroupToProductTypeIdMap = new HashMap<>();
        for (OrderLine orderLine : orderLines) {
            if (orderLine.getInventory() != null) {
                Set<Long> set = inventoryGroupToProductTypeIdMap.get(orderLine.getInventory());
                if (set == null) {
                    set = new HashSet<>();
                    inventoryGroupToProductTypeIdMap.put(orderLine.getInventory(), set);
                }
                set.add(orderLine.getProductType().getId());
            }
        }
        return inventoryGroupToProductTypeIdMap;
    }

    // Returns the first non-null net price in the order given by the price list's line set, or
    // null when there is none.
    public Money getContractPrice(SupplierPriceList supplierPriceList) {
        List<Money> list = getContractPrices(supplierPriceList);
        return list.isEmpty() ? null : list.iterator().next();
    }

    public List<Money> getContractPrices(SupplierPriceList supplierPriceList) {
        List<Money> list = new ArrayList<>();
        Set<SupplierPriceListLine> supplierPriceListLines = supplierPriceList.getLines(getProductType());
        for (SupplierPriceListLine line : supplierPriceListLines) {
            if (line.getNetUnitPrice() != null) {
                list.add(line.getNetUnitPrice());
            }
        }
        return list;
    }

    // Goes through setQuantity, so the edit check and the order recalculation both apply.
    public void increaseQuantity(BigDecimal amount) {
        setQuantity(getQuantity().add(amount));
    }

    // Keeps the current metric and replaces only the amount.
    public void setQuantity(BigDecimal newAmount) {
        setQuantity(getQuantity().newAmount(newAmount));
    }

    // Fills the account only when it is empty, using the product type's default for received
    // invoices.
    public void setupDefaultBookKeepingAccount() {
        if (getBookKeepingAccount() == null) {
            setBookKeepingAccount(getProductType().getDefaultBookKeepingAccount(DocumentType.RECEIVED_INVOICE));
        }
    }

    public boolean isProductOrderLine() {
        return getProductType().isProduct();
    }

    // Replaces the product type, catalog product, original line and user with their instances from
    // the given session, and refreshes the tax. The order, inventory and other references are not
    // reloaded.
    public void updateToSession(Session session) {
        this.productType = HibernateUtils.loadInSession(session, productType);
        this.catalogProduct = HibernateUtils.loadInSession(session, catalogProduct);
        this.originalOrderLine = HibernateUtils.loadInSession(session, originalOrderLine);
        this.user = HibernateUtils.loadInSession(session, user);
        if (this.taxOnLine != null) {
            this.taxOnLine.updateToSession(session);
        }
    }

    /**
     * Appends the given comment to the current one, separated by a comma.
     *
     * @param comment to be added to the current one (if any)
     */
    public void addComment(String comment) {
        // Trims the argument, so appending " lemon " to "no ice" gives "no ice, lemon". It skips
        // the edit check and does not recalculate the order, and a null argument fails on trim.
        comment = comment.trim();
        if (this.comment != null && !this.comment.isEmpty()) {
            this.comment = this.comment + ", " + comment;
        } else {
            this.comment = comment;
        }
    }

    /**
     * Clear the current stored comment.
     */
    public void clearComment() {
        // Skips the edit check, unlike setComment.
        this.comment = "";
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(final Integer lineNumber) {
        this.lineNumber = lineNumber;
    }

    public boolean wasPriceEnteredManually() {
        return false;
    }

    public int getCourse() {
        return ObjectUtils.coalesce(course, 0);
    }

    public void setCourse(Integer course) {
        // Zero and null both store null, which keeps the smallint column empty for "no course".
        this.course = course == null || course == 0 ? null : course;
    }

    public InventoryChangingEvent getInventoryChangingEvent() {
        return inventoryChangingEvent;
    }

    public void setInventoryChangingEvent(InventoryChangingEvent inventoryChangingEvent) {
        setInventoryChangingEventInternal(inventoryChangingEvent);
    }

    protected void setInventoryChangingEventInternal(InventoryChangingEvent inventoryChangingEvent) {
        this.inventoryChangingEvent = inventoryChangingEvent;
    }

    // The invoice and its line number are set together, because the database requires the number
    // whenever an invoice is set.
    public void setInvoiceAndLineNumber(Invoice invoice, Integer lineNumber) {
        this.invoice = invoice;
        this.invoiceLineNumber = lineNumber;
    }

    // Copies content from an edited copy into this line with every edit check off. The age rule is
    // lifted only when neither the taxation content nor the comment changed. The advance-payment
    // flag, charge links and reservation id are not copied; the service agent is copied even when
    // null, and the user only when non-null.
    public void updateFrom(OrderLine copy) {
        boolean validateAge = !isTaxationContentSameAs(copy) || !StringUtils.equalOrBothNull(comment, copy.getComment());
        OrderLineAgeCheck ageCheck = OrderLineAgeCheck.getInstance();
        if (!validateAge) {
            // The age check is a shared instance, so disabling it also affects every other line
            // until the finally block runs.
            ageCheck.disable();
        }
        editableCheck = false;
        try {
            setProductType(copy.getProductType());
            setProductName(copy.getProductName());
            setDescription(copy.getDescription());
            setComment(copy.getComment());
            setQuantity(copy.getQuantity());
            setTaxOnLine(copy.getTaxOnLine() == null ? null : new TaxOnLine(copy.getTaxOnLine()));
            setGrossUnitPrice(copy.getGrossUnitPrice());
            setExpectedDeliveryDate(copy.getExpectedDeliveryDate());
            setDeliveryReceiver(copy.getDeliveryReceiver());
            setDiscount(copy.getDiscount());
            setPoints(copy.getPoints());
            setCatalogProduct(copy.getCatalogProduct());
            setVisibleOnReceipt(copy.isVisibleOnReceipt());
            setTimeHandled(copy.isTimeHandled());
            setPriceInPoints(copy.getPriceInPoints());
            setPurchaseItemType(copy.purchaseItemType);
            setVatDeductible(copy.isVatDeductible());
            setCreatedTimestamp(copy.getCreatedTimestamp());
            setCourse(copy.getCourse());
            setInventory(copy.getInventory());
            setBookKeepingAccount(copy.getBookKeepingAccount());
            if (copy.getUser() != null) {
                setUser(copy.getUser());
            }
            setServiceAgent(copy.getServiceAgent());
        } finally {
            // enable runs unconditionally, even when disable was never called.
            ageCheck.enable();
            editableCheck = true;
        }
    }

    public static OrderLine createFrom(OrderLine orderLine) {
        return createFrom(orderLine, false);
    }

    // Rejects null up front with its own message. The clone flag decides whether the
    // advance-payment flag, scale flag and audit fields are copied.
    public static OrderLine createFrom(OrderLine orderLine, boolean isClone) {
        if (orderLine == null) {
            throw new NullPointerException("orderLine is null");
        }
        return new OrderLine(orderLine, isClone);
    }

    // True as soon as any line has no catalog product, and false for an empty collection.
    public static boolean containsPurchaseProducts(Collection<OrderLine> orderLines) {
        for (OrderLine line : orderLines) {
            if (line.getCatalogProduct() == null) {
                return true;
            }
        }
        return false;
    }

    public boolean isTimeHandled() {
        return timeHandled;
    }

    public void setTimeHandled(boolean handled) {
        this.timeHandled = handled;
    }

    public String getAccommodationReservationId() {
        return accommodationReservationId;
    }

    // Null or empty ids are ignored, so once set, the id can only be replaced and never cleared
    // through this setter.
    public void setAccommodationReservationId(String id) {
        if (!StringUtils.isEmptyOrNull(id)) {
            this.accommodationReservationId = id;
        }
    }

    // Stored in the inherited zzBool1 field. A null value reads back as false.
    public void setWeightedByScale(boolean weightedByScale) {
        zzBool1 = weightedByScale;
    }

    public boolean isWeightedByScale() {
        return ObjectUtils.coalesce(zzBool1, false);
    }

    public void setNewlyAdded(boolean added) {
        this.newlyAdded = added;
    }

    public boolean isNewlyAdded() {
        return newlyAdded;
    }

    // Stored in the inherited zzString1 field.
    public String getSlorderId() {
        return zzString1;
    }

    public void setSlorderId(String slorderId) {
        zzString1 = slorderId;
    }

    // Lets getTaxLines replace a catalog product's tax type with another one when catalog tax
    // types are used.
    public interface TaxTypeSubstitute {
        boolean hasSubstitutionFor(TaxType taxType);

        TaxType getSubstitutionFor(TaxType taxType);
    }

    // Builds HQL expressions for the same arithmetic as the Java methods. ol is the alias of the
    // order line and o the alias of the order.
    public static class Hql {

        public static String quantityAmount(String ol) {
            return ol + ".quantity.amount";
        }

        public static String orderLineDiscount(String ol) {
            // Turns the line discount into a multiplier: 15 becomes 0.85, and no discount becomes
            // 1.
            return "(CASE WHEN " + ol + ".discount IS NULL THEN 1 ELSE (1 - " + ol + ".discount / 100) END)";
        }

        public static String decimalTaxRate(String ol) {
            String t = ol + ".taxOnLine";
            // Turns the tax percentage into a divisor: 22 becomes 1.22, and no tax becomes 1.
            return "(CASE WHEN " + t + " IS NULL THEN 1 ELSE (1 + " + t + ".percentage / 100) END)";
        }

        public static String grossUnitPrice(String ol) {
            return ol + ".grossUnitPrice.amount";
        }

        public static String grossTotal(String ol) {
            return grossTotal(ol, true);
        }

        public static String grossTotal(String ol, boolean applyOrderLineDiscount) {
            // Multiplies price, quantity and the optional discount factor, and rounds once at the
            // end.
            return Money.Hql.round(grossUnitPrice(ol) + " * " + quantityAmount(ol) + (applyOrderLineDiscount ? " * " + orderLineDiscount(ol) : ""));
        }

        public static String grossUnitPriceWithOrderLineDiscount(String ol) {
            return Money.Hql.round(grossUnitPrice(ol) + " * " + orderLineDiscount(ol));
        }

        public static String grossUnitPriceWithBothDiscounts(String o, String ol) {
            // Rounds the line-discounted unit price before applying the order discount, then
            // rounds again.
            return Money.Hql.round(grossUnitPriceWithOrderLineDiscount(ol) + " * " + Order.Hql.orderDiscount(o));
        }

        public static String grossTotalWithOrderDiscount(String ol, String o) {
            return grossTotalWithOrderDiscount(ol, o, true);
        }

        public static String grossTotalWithOrderDiscount(String ol, String o, boolean applyOrderLineDiscount) {
            // Applies the order discount factor to the already rounded line total, then rounds the
            // product.
            return Money.Hql.round(grossTotal(ol, applyOrderLineDiscount) + " * " + Order.Hql.orderDiscount(o));
        }

        public static String netUnitPrice(String ol) {
            // Left unrounded. Example: 12.20 at 22% tax gives 12.20 / 1.22 = 10.00.
            return grossUnitPrice(ol) + " / " + decimalTaxRate(ol);
        }

        public static String netTotalForCalculation(String ol, boolean applyOrderLineDiscount) {
            // Divides the rounded gross total by the tax divisor without rounding, for use inside
            // larger expressions.
            return grossTotal(ol, applyOrderLineDiscount) + " / " + decimalTaxRate(ol);
        }

        public static String netTotal(String ol, boolean applyOrderLineDiscount) {
            return Money.Hql.round(netTotalForCalculation(ol, applyOrderLineDiscount));
        }

        public static String taxTotal(String o, String ol) {
            // Tax equals the gross total with both discounts minus the net total with both
            // discounts, the same as getTaxTotalWithBothDiscounts.
            return grossTotalWithBothDiscounts(o, ol) + "-" + netTotalWithBothDiscounts(o, ol);
        }

        public static String grossTotalWithBothDiscounts(String o, String ol) {
            return grossTotal(o, ol, true, true);
        }

        public static String grossTotalWithoutDiscounts(String o, String ol) {
            return grossTotal(o, ol, false, false);
        }

        public static String grossTotalWithOnlyOrderLineDiscount(String o, String ol) {
            return grossTotal(o, ol, false, true);
        }

        public static String grossTotal(String o, String ol, boolean applyOrderDiscount) {
            return grossTotal(o, ol, applyOrderDiscount, true);
        }

        /**
         * The flags come in the order order discount, then line discount, which is the reverse of
         * the Java getGrossTotal(boolean, boolean).
         */
        public static String grossTotal(String o, String ol, boolean applyOrderDiscount, boolean applyOrderLineDiscount) {
            return applyOrderDiscount ?
                    grossTotalWithOrderDiscount(ol, o, applyOrderLineDiscount) :
                    grossTotal(ol, applyOrderLineDiscount);
        }

        public static String netTotal(String o, String ol, boolean applyOrderDiscount) {
            return netTotal(o, ol, applyOrderDiscount, true);
        }

        public static String netTotalWithBothDiscounts(String o, String ol) {
            return netTotal(o, ol, true, true);
        }

        public static String netTotalWithoutDiscounts(String o, String ol) {
            return netTotal(o, ol, false, false);
        }

        /**
         * With the order discount, the doubly discounted gross total is divided by the tax divisor
         * and rounded once.
         */
        public static String netTotal(String o, String ol, boolean applyOrderDiscount, boolean applyOrderLineDiscount) {
            if (applyOrderDiscount) {
                return Money.Hql.round(netTotalForCalculation(ol, o, applyOrderLineDiscount, true));
            } else {
                return netTotal(ol, applyOrderLineDiscount);
            }
        }

        /**
         * With the order discount, this divides the order-discounted gross total by the line's tax
         * divisor without rounding.
         */
        public static String netTotalForCalculation(String ol, String o, boolean applyOrderLineDiscount, boolean applyOrderDiscount) {
            if (applyOrderDiscount) {
                return grossTotalWithOrderDiscount(ol, o, applyOrderLineDiscount) + " / " + decimalTaxRate(ol);
            } else {
                return grossTotalWithOnlyOrderLineDiscount(o, ol) + " / " + decimalTaxRate(ol);
            }
        }
    }

}
