/*
 * Models one persisted order line: a product, a quantity, a gross unit price, an optional line
 * discount and an optional tax, from which gross, net and tax totals are derived with rounding at
 * fixed steps. Content setters such as those for quantity, price, discount and tax first pass
 * checkIfEditable, then ask the owning order, if any, to recalculate its totals. Lines can be
 * linked to each other as goods and charge lines; the persisted link entities and the transient
 * caches of linked lines are reconciled in setOrder. Static helpers total line collections, group
 * them into per-rate tax lines and value them against inventories, and the nested Hql class builds
 * matching query expressions.
 */
package si.quasara.blagajna.order.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Index;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.accounting.data.BookKeepingAccount;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.ConditionallyUpdatable;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CustomProperty;
import si.quasara.blagajna.common.data.CustomPropertyTargetType;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.ProductDiscountExceededException;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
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
 * The extra SQL ties columns together: a line in an order must have a line number, a line on an
 * invoice must have an invoice line number, an inventory changing event may only be set together
 * with an order, and the quantity amount is never zero, which keeps the divisions by quantity
 * amount in the unit price methods defined.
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

	// instance fields
	// ---------------
	
	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	// The product type is what inventory value and contract price lookups key on, and what
	// supplies the metric and custom properties in the constructors.
	@ManyToOne
	protected ProductType productType;

	// Null for lines not built from a catalog product; containsPurchaseProducts treats such lines
	// as purchase lines, and getMaxProductDiscount then falls back to Discount.NO_DISCOUNT.
	@ManyToOne
	protected CatalogProduct catalogProduct;

	// Never null: the constructors start from an empty string and setProductName and setComment
	// throw NullPointerException on null.
	@Basic(optional=false)
	protected String productName;
	@Basic(optional=false)
	protected String comment;

	// The amount is stored with 8 decimals and may not be zero in the database; the metric column
	// is required as well.
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "amount", column = @Column(name = "quantity_amount", scale = 8, precision = 19, nullable = false))
	})
	@AssociationOverrides({
		@AssociationOverride(name = "metric", joinColumns = @JoinColumn(name = "quantity_metric_id", nullable = false))
	})
	protected Quantity quantity;

	// Null means no line discount; isTaxationContentSameAs treats null and Discount.NO_DISCOUNT as
	// the same value.
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "percentage", column = @Column(name = "discount_percentage"))
	})
	private Discount discount;

	// The scale of 8 matches the round(8) in setGrossUnitPrice. A null price makes the static
	// getGrossTotal return null, which calculateGrossTotalForQuantity turns into zero.
	@Embedded
	@AttributeOverrides({
		@AttributeOverride(name = "amount", column = @Column(name = "gross_unit_price_amount", scale = 8, precision = 19)),
		@AttributeOverride(name = "currency", column = @Column(name = "gross_unit_price_currency_code", length = 3))
	})
	protected Money grossUnitPrice;

	// Per-unit price in points, copied as given; it is separate from the points field, which goes
	// through the points calculator.
	@Basic
	private BigDecimal priceInPoints;

	@Temporal(TemporalType.TIMESTAMP)
	protected Date expectedDeliveryDate;

	@ManyToOne(fetch = FetchType.LAZY)
	protected PartySummary deliveryReceiver;

	// Null means the line carries no tax; getTaxType then returns null and the query form divides
	// by 1 instead of a tax factor.
	@Embedded
	protected TaxOnLine taxOnLine;

	// Only set through the package-level setOrder, which also rebuilds the charge links and picks
	// a default inventory.
	@ManyToOne(fetch = FetchType.LAZY)
	@Index(name = "order_lines_order_id_index")
	protected Order order;

	@ManyToOne(fetch = FetchType.LAZY)
	protected User user;
	
	@ManyToOne(fetch = FetchType.LAZY)
	protected User serviceAgent;

	// Holds the value returned by the points calculator in setPoints, not necessarily the value
	// passed in.
	@Column(scale = 3, precision = 12)
	private BigDecimal points;

	// Defaults to the moment the object is built; copies and updateFrom overwrite it with the
	// source line's timestamp.
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdTimestamp = new Date();

	// Link entities in which this line is the goods line; chargesFor holds the links in which this
	// line is the charge line. With cascading and orphan deletion, clearing either set removes
	// those links from the database.
	@OneToMany(mappedBy = "goodsOrderLine", cascade = CascadeType.ALL)
	@Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	private Set<AdditionalOrderLineCharge> additionalCharges = new HashSet<AdditionalOrderLineCharge>();
	
	// Wrapper around additionalCharges built lazily by getAdditionalCharges; chargesForSet plays
	// the same role for chargesFor.
	private transient AdditionalOrderLineChargeSet additionalChargesSet;

	@OneToMany(mappedBy = "chargeOrderLine", cascade = CascadeType.ALL)
	@Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	private Set<AdditionalOrderLineCharge> chargesFor = new HashSet<AdditionalOrderLineCharge>();
	
	private transient AdditionalOrderLineChargeSet chargesForSet;
	// Caches of the linked lines derived from the link entities; null means they are rebuilt on
	// the next get. The copy constructor adds lines here before the line has an order, and
	// setOrder turns them into link entities.
	private transient Set<OrderLine> additionalChargeLineCopies;
	private transient Set<OrderLine> chargesForLineCopies;
	
	@Enumerated(EnumType.STRING)
	private PurchaseItemType purchaseItemType;

	@Basic
	private boolean vatDeductible;

	// Stored as smallint; the database check requires it whenever order_id is set.
	@Basic
	@Column(columnDefinition = "smallint")
	private Integer lineNumber;
	
	@ManyToOne
	private Invoice invoice;
	
	@Basic
	@Column(columnDefinition = "smallint")
	private Integer invoiceLineNumber;
	// Lines with this flag cleared get no tax type from the private getTaxType, so getTaxLines
	// leaves them out.
	@Basic
	private boolean visibleOnReceipt;

	// Owned properties joined by order_line_id and deleted as orphans; the constructors and
	// updateFrom only fill them when custom properties are enabled globally.
	@OneToMany(cascade = CascadeType.ALL)
	@BatchSize(size = 50)
	@JoinColumn(name = "order_line_id")
	@Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
	private Set<CustomProperty> customProperties = new HashSet<CustomProperty>();
	
	@ManyToOne
	private BookKeepingAccount bookKeepingAccount;

	@ManyToOne(fetch = FetchType.LAZY)
	private Inventory inventory;

	// Invoices linked through the voided_invoice_order_lines join table, kept apart from the
	// single invoice set by setInvoiceAndLineNumber.
	@ManyToMany
	@JoinTable(name = "voided_invoice_order_lines",
		inverseJoinColumns = { @JoinColumn(name = "invoice_id") },
		joinColumns = { @JoinColumn(name = "order_line_id") }
	)
	protected Set<Invoice> invoices = new HashSet<Invoice>();

	// Zero is kept as null; getCourse maps null back to 0.
	@Basic
	@Column(columnDefinition = "smallint")
	private Integer course;
	
	// Loaded eagerly with the line; the database allows it only when the line belongs to an order.
	@ManyToOne(fetch = FetchType.EAGER)
	@Index(name = "order_lines_inventory_changing_event_index")
	private InventoryChangingEvent inventoryChangingEvent;

	// Transient, so every loaded or newly built line starts writable; isEditable returns false
	// while it is set.
	private transient boolean readOnly = false;

	// Transient reference to another line, reattached to a session in updateToSession.
	private transient OrderLine originalOrderLine;

	// constructors
	// ------------

	protected OrderLine() {
		// for hibernate
		productName = "";
		comment = "";
		// Without initialised Globals no current user is looked up and user stays null, a value
		// setUser itself would refuse.
		user = Globals.isInstantiated() ? User.currentUser() : null;
	}

	// Builds an unattached copy: quantity and tax on line are new objects, while product type,
	// price, discount and other references are passed on as they are. The false flag stops the
	// product type's custom properties from being added, since the original's own properties are
	// copied below instead.
	private OrderLine(OrderLine originalOrderLine) {
		this(originalOrderLine.getProductType(),
				false, originalOrderLine.getProductName(),
				originalOrderLine.getDescription(), originalOrderLine.getComment(),
				new Quantity(originalOrderLine.getQuantity()), originalOrderLine.getGrossUnitPrice(),
				originalOrderLine.getDiscount(),
				originalOrderLine.getExpectedDeliveryDate(),
				originalOrderLine.getTaxOnLine() == null ? null :
						new TaxOnLine(originalOrderLine.getTaxOnLine()),
				originalOrderLine.getDeliveryReceiver(),
				originalOrderLine.getPoints(), originalOrderLine.getCatalogProduct(),
				originalOrderLine.isVisibleOnReceipt());
		setPriceInPoints(originalOrderLine.getPriceInPoints());
		// Charge links are copied only when the original is not in a sales order; they go into the
		// cached line sets and become link entities once setOrder attaches the copy.
		if (originalOrderLine.getOrder() == null || !originalOrderLine.getOrder().isSalesOrder()) {
			getAdditionalChargeOrderLines().addAll(originalOrderLine.getAdditionalChargeOrderLines());
			getChargeForOrderLines().addAll(originalOrderLine.getChargeForOrderLines());
		}
		setPurchaseItemType(originalOrderLine.purchaseItemType);
		setVatDeductible(originalOrderLine.isVatDeductible());
		// Keeps the original's creation time instead of the time this copy was built.
		setCreatedTimestamp(originalOrderLine.getCreatedTimestamp());
		setCourse(originalOrderLine.getCourse());
		setTimeHandled(originalOrderLine.isTimeHandled());
		setAccommodationReservationId(originalOrderLine.getAccommodationReservationId());
		if (GlobalSettings.getInstance().isCustomPropertiesEnabled()) {
			for (CustomProperty property : originalOrderLine.getCustomProperties())
				getCustomProperties().add(property.createCopy());
		}
		setInventory(originalOrderLine.getInventory());
		setBookKeepingAccount(originalOrderLine.getBookKeepingAccount());
		// setUser throws on null, so the user is copied only when present; otherwise the current
		// user set in the private constructor remains.
		if (originalOrderLine.getUser() != null)
			setUser(originalOrderLine.getUser());
		if (originalOrderLine.getServiceAgent() != null)
			setServiceAgent(originalOrderLine.getServiceAgent());
	}

	public OrderLine(ProductType productType) {
		// Starts with a zero quantity, no price and no tax; the database rejects a zero quantity,
		// so the amount must be changed before the line is saved.
		this(productType, BigDecimal.ZERO, null, null);
	}

	public OrderLine(ProductType productType, BigDecimal pAmountOrdered,
			Money grossPrice, TaxType taxType) {
		// The product type's name, description, metric and custom properties seed the line; it
		// starts visible on receipt with zero points.
		this(productType, true, productType.getName(), 
				productType.getDescription(), "",
				new Quantity(pAmountOrdered, productType.getMetric()),
				grossPrice, null, null,
				taxType == null ? null : new TaxOnLine(taxType), null,
				BigDecimal.ZERO, null, true);
	}

	public OrderLine(CatalogProduct catalogProduct, BigDecimal pAmountOrdered,
			CatalogProductPrice catalogProductPrice) {
		// A missing catalog price gives a zero gross price in place of a null one, and the tax
		// type comes from CatalogProductPrice.getActualTaxType for the product and price.
		this(catalogProduct, pAmountOrdered,
				catalogProductPrice == null ? new Money(BigDecimal.ZERO) :
						catalogProductPrice.getGrossPrice(),
				CatalogProductPrice.getActualTaxType(catalogProduct, catalogProductPrice));
	}

	public OrderLine(CatalogProduct catalogProduct, BigDecimal pAmountOrdered,
			Money grossPrice, TaxType taxType) {
		// The catalog product's name, description, visibility and course replace those taken from
		// the product type.
		this(catalogProduct.getProductType(), pAmountOrdered, grossPrice, taxType);
		setCatalogProduct(catalogProduct);
		setVisibleOnReceipt(catalogProduct.isVisibleOnReceipt());
		setProductName(catalogProduct.getName());
		setDescription(catalogProduct.getDescription());
		// setPoints runs here after setCatalogProduct, so the points calculator receives a line
		// whose catalog product is already set, unlike the call in the private constructor.
		setPoints(catalogProduct.getProductType().getSalesAgentAwardPoints());
		setCourse(catalogProduct.getCourse());
		// The inventory is chosen from the catalog product's preparation points, falling back to
		// the workstation default.
		setDefaultInventory();
	}

	// All other constructors end up here. No order is set yet, so the recalculateOrderTotals calls
	// inside the setters do nothing, while each setter still runs checkIfEditable. VAT is
	// deductible by default.
	private OrderLine(ProductType productType, boolean copyCustomPropertiesFromProduct, String productName, 
			String description, String comment,
			Quantity quantity, Money grossPrice, Discount discount, 
			Date expectedDeliveryDate, TaxOnLine taxOnLine, 
			PartySummary deliveryReceiver, BigDecimal points, 
			CatalogProduct catalogProduct,
			boolean visibleOnReceipt) {
		super(description);
		// Replaces the user from the no-argument constructor only when Globals is instantiated.
		if (Globals.isInstantiated())
			setUser(User.currentUser());
		setProductType(productType, copyCustomPropertiesFromProduct);
		setProductName(productName);
		setComment(comment);
		setQuantity(quantity);
		setTaxOnLine(taxOnLine);
		setGrossUnitPrice(grossPrice);
		setExpectedDeliveryDate(expectedDeliveryDate);
		setDeliveryReceiver(deliveryReceiver);
		setDiscount(discount);
		setPoints(points);
		setCatalogProduct(catalogProduct);
		setVisibleOnReceipt(visibleOnReceipt);
		setVatDeductible(true);	
	}
	
	@Nullable
	public Order getOrder() {
		return order;
	}

	// Attaching gives the line a default inventory if it has none, then turns the cached
	// linked-line sets into link entities when they differ from the persisted links. Detaching
	// with null drops every link. Lines linked before and after the change are collected so that
	// those still in an order can adjust their inventory unit value.
	void setOrder(Order order) {
		this.order = order;
		if (order != null && getInventory() == null) {
			setDefaultInventory();
		}
		// Collected before any change so that lines linked only under the old links are included
		// as well.
		Set<OrderLine> orderLinesForInventoryUpdate = new HashSet<OrderLine>();
		Set<OrderLine> originalAdditionalChargeOrderLines =
			AdditionalOrderLineCharge.getChargeOrderLines(additionalCharges);
		for (OrderLine orderLine : originalAdditionalChargeOrderLines)
			orderLinesForInventoryUpdate.addAll(orderLine.getChargeForOrderLines());
		Set<OrderLine> originalChargeForOrderLines = AdditionalOrderLineCharge.getGoodsOrderLines(chargesFor);
		orderLinesForInventoryUpdate.addAll(originalChargeForOrderLines);
		// A detached line keeps no charge links; clearing the sets deletes the link entities as
		// orphans.
		if (order == null) {
			getAdditionalCharges().clear();
			getChargesFor().clear();
			resetChargeSets();
		} else {
			// Rebuilt only when the cached set differs from the lines derived from the persisted
			// links; the linked line's caches are reset because its side of the link changed too.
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
			// Drops this line's caches so later gets derive them again from the rebuilt link
			// entities.
			resetChargeSets();
			for (OrderLine orderLine : getAdditionalChargeOrderLines())
				orderLinesForInventoryUpdate.addAll(orderLine.getChargeForOrderLines());
			orderLinesForInventoryUpdate.addAll(getChargeForOrderLines());
		}
		// The line itself is skipped, and so are lines not yet in an order.
		for (OrderLine orderLine : orderLinesForInventoryUpdate) {
			if (this != orderLine && orderLine.getOrder() != null)
				orderLine.adjustInventoryUnitValue();
		}
	}
	
	private void adjustInventoryUnitValue() {
		// intentionally does nothing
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

	// Null for untaxed lines; the PriceUtils conversions receive it as the tax rate.
	private BigDecimal getTaxMathValue() {
		return getTaxOnLine() == null ? null : getTaxOnLine().getMathValue();
	}

	// Null when the line has no order, so the order discount is then skipped.
	private Discount getOrderDiscount() {
		return order == null ? null : order.getDiscount();
	}

	// Converts the gross unit price to net with the line's tax rate; no rounding is applied here.
	public Money getNetUnitPrice() {
		return PriceUtils.convertToNet(getGrossUnitPrice(), getTaxMathValue());
	}

	public Money getNetUnitPriceRoundedToCalculation() {
		return getNetUnitPrice() == null ? getNetUnitPrice() : getNetUnitPrice().roundToCalculation();
	}

	public Money getGrossUnitPrice() {
		return grossUnitPrice;
	}

	// Divides the line-discounted gross total by the quantity amount, e.g. a discounted total of
	// 27.00 for a quantity of 3 gives 9.00 per unit. The database keeps the amount non-zero.
	public Money getGrossUnitPriceWithLineDiscount() {
		return getGrossUnitPrice() == null ? getGrossUnitPrice() :
			getGrossTotal(true, false).divide(quantity.getAmount());
	}

	public Money getGrossUnitPriceRoundedToCalculation() {
		return getGrossUnitPrice() == null ? getGrossUnitPrice() : getGrossUnitPrice().roundToCalculation();
	}

	// The total is rounded after the conversion to net, not before.
	public Money getNetTotalWithoutDiscounts() {
		Money totalNetPriceWithoutDiscounts = PriceUtils.convertToNet(getGrossTotalWithoutDiscounts(),
				getTaxMathValue());
		return totalNetPriceWithoutDiscounts == null ? null : totalNetPriceWithoutDiscounts.round();
	}

	public Money getNetTotalWithOnlyOrderLineDiscount() {
		Money totalNetPrice = PriceUtils.convertToNet(getGrossTotalWithOnlyOrderLineDiscount(),
				getTaxMathValue());
		return totalNetPrice == null ? null : totalNetPrice.round();
	}

	public Money getNetTotalWithBothDiscounts() {
		// Unlike the two methods above, the result of the conversion is rounded without a null
		// check.
		return PriceUtils.convertToNet(getGrossTotalWithBothDiscounts(), 
				getTaxMathValue()).round();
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

	// The first flag applies the line's own discount, the second the discount of the order the
	// line belongs to.
	public Money getGrossTotal(boolean applyOrderLineDiscount, boolean applyOrderDiscount) {
		return calculateGrossTotalForQuantity(applyOrderLineDiscount, applyOrderDiscount, getQuantity());
	}

	public Money calculateGrossTotalForQuantity(boolean applyOrderLineDiscount, boolean applyOrderDiscount,
			Quantity quantity) {
		return calculateGrossTotalForQuantity(applyOrderLineDiscount,
				applyOrderDiscount ? getOrderDiscount() : null, quantity);
	}

	// Takes the second discount as given instead of reading the order's, which lets callers price
	// a line against a different order discount. A null total becomes a zero Money.
	public Money calculateGrossTotalForQuantity(boolean applyOrderLineDiscount,
			Discount discount, Quantity quantity) {
		Money grossTotal = getGrossTotal(grossUnitPrice, quantity.getAmount(),
				applyOrderLineDiscount ? getDiscount() : null, discount);
		return grossTotal == null ? new Money(BigDecimal.ZERO) : grossTotal;
	}
	
	// Same as the static getGrossTotal, then converted to net with the decimal tax rate and
	// rounded; null when there is no price.
	public static Money getNetTotal(Money grossUnitPrice, BigDecimal quantityAmount, BigDecimal decimalTaxRate,
			Discount lineDiscount, Discount orderDiscount) {
		Money netTotal = PriceUtils.convertToNet(
				getGrossTotal(grossUnitPrice, quantityAmount, lineDiscount, orderDiscount), decimalTaxRate);
		return netTotal == null ? null : netTotal.round();
	}
	
	// Multiplies price by amount, applies the line discount, rounds, applies the order discount
	// and rounds again. Rounding between the two discounts is what the Hql
	// grossTotalWithOrderDiscount expression repeats.
	public static Money getGrossTotal(Money grossUnitPrice, BigDecimal quantityAmount,
			Discount lineDiscount, Discount orderDiscount) {
		if (grossUnitPrice == null)
			return null;
		
		Money lineTotalWithoutDiscounts = grossUnitPrice.multiply(quantityAmount);
		Money discountedLineTotal = Discount.apply(lineTotalWithoutDiscounts, lineDiscount, false);
		
		Money secondDiscountedLineTotal = Discount.apply(discountedLineTotal.round(), orderDiscount);
		return secondDiscountedLineTotal.round();
	}
	
	// Tax is what remains of the gross total after subtracting the net total, both with only the
	// line discount, e.g. gross 12.20 and net 10.00 give 2.20.
	public Money getTaxTotal() {
		return getGrossTotalWithOnlyOrderLineDiscount() == null ?
				null : 
				getGrossTotalWithOnlyOrderLineDiscount().subtract(
					getNetTotalWithOnlyOrderLineDiscount());
	}

	// Same as getTaxTotal but both totals include the order discount as well.
	public Money getTaxTotalWithBothDiscounts() {
		return getGrossTotalWithBothDiscounts() == null ?
				null :
				getGrossTotalWithBothDiscounts().subtract(getNetTotalWithBothDiscounts());
	}

	@Override
	public void setDescription(String description) {
		checkIfEditable();
		super.setDescription(description);
	}
	
	// The read-only flag is lifted for the duration of the call and restored in finally, so a
	// read-only line can still get a price; the other editability conditions still apply. An
	// untaxed line stores the net price unchanged as its gross price.
	public void setNetUnitPrice(Money netUnitPrice) {
		boolean wasReadOnly = readOnly;
		setReadOnly(false);
		try {
			checkIfEditable();
			if (taxOnLine == null)
				setGrossUnitPrice(netUnitPrice);
			else
				setGrossUnitPrice(PriceUtils.convertToGross(netUnitPrice, 
						getTaxOnLine().getMathValue()));
		} finally {
			setReadOnly(wasReadOnly);
		}
	}

	// A new tax changes the net and tax totals, so the order is asked to recalculate.
	public void setTaxOnLine(TaxOnLine taxOnLine) {
		checkIfEditable();
		this.taxOnLine = taxOnLine;
		recalculateOrderTotals();
	}
	
	public void setProductName(String pProductName) {
		if (pProductName == null)
			throw new NullPointerException("productName should not be null!");
		checkIfEditable();
		productName = pProductName;
	}
	
	public void setDeliveryReceiver(PartySummary deliveryReceiver) {
		checkIfEditable();
		this.deliveryReceiver = deliveryReceiver;
	}
	
	public void setProductType(ProductType productType) {
		setProductType(productType, true);
	}
	
	// With copying on and custom properties enabled, only properties whose type targets ORDER_LINE
	// are copied, and they are added to the existing set rather than replacing it.
	private void setProductType(ProductType productType, boolean copyCustomProperties) {
		checkIfEditable();
		this.productType = productType;
		// sync the custom properties
		if (copyCustomProperties && GlobalSettings.getInstance().isCustomPropertiesEnabled()) {
			for (CustomProperty property : productType.getCustomProperties()) {
				if (property.getType().getTargets().contains(CustomPropertyTargetType.ORDER_LINE))
					getCustomProperties().add(property.createCopy());
			}
		}
	}

	public void setComment(String pComment) {
		if (pComment == null)
			throw new NullPointerException("Comment should not be null!");
		checkIfEditable();
		comment = pComment;
	}

	public Discount getDiscount() {
		return discount;
	}

	public boolean isDiscounted() {
		// True only for a strictly positive percentage; null or zero discounts give false.
		return getDiscount() != null && getDiscount().getPercentage().compareTo(BigDecimal.ZERO) == 1;
	}

	// Lifts the read-only flag for this call only and restores it in finally, so discounts can be
	// changed on a read-only line while the other editability conditions still apply.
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

	public void setExpectedDeliveryDate(Date pExpectedDeliveryDate) {
		checkIfEditable();
		expectedDeliveryDate = pExpectedDeliveryDate;
	}
	
	public User getUser() {
		return user;
	}
	
	// Null is rejected, so a line that has a user always keeps one; the copy constructor and
	// updateFrom check for null before calling this.
	public void setUser(User user) {
		if (user == null)
			throw new NullPointerException("user should not be null!");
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
		// The assert only runs when assertions are enabled; otherwise a null quantity is stored
		// and later total calculations dereference it.
		assert quantity != null : "quantity should not be null!";

		checkIfEditable();

		this.quantity = quantity;
		recalculateOrderTotals();
	}
	
	@Override
	public void checkIfEditable() {
		if (!isEditable()) {
			if (!OrderLineAgeCheck.getInstance().canBeAltered(this)) 
				throw new ValidationException(OrderLineAgeCheck.getInstance().getDisabledText(this));
			else
				throw new RuntimeException("You cannot modify an orderline already associated with "
					+ "an Order. First create a copy and then call replace(origOrderLine, newOrderLine) on "
					+ "order.getOrderLines()");
		}
	}
	
	public boolean isEditable() {
		// All four must hold: not read-only, either no order or no order history being recorded,
		// the age check allows the change, and no accommodation reservation id is set. A line in
		// an order while history is recorded is therefore never editable in place.
		return !readOnly && (order == null || !OrderHistoryHelper.getInstance().shouldRecordHistory())
			&& OrderLineAgeCheck.getInstance().canBeAltered(this)
			&& StringUtils.isEmptyOrNull(getAccommodationReservationId());
	}
	
	// Compares the fields that decide price and tax, after a short cut on equals. The charge line
	// sets are compared only when this line's own order is missing or is not a sales order.
	public boolean isTaxationContentSameAs(OrderLine other) {
		if (equals(other))
			return true;
		if (other == null)
			return false;
		
		if (ObjectUtils.isDifferent(quantity, other.getQuantity()))
			return false;
		if (ObjectUtils.isDifferent(productName, other.productName))
			return false;
		if (ObjectUtils.isDifferent(productType, other.productType))
			return false;
		
		// Lines with and without tax differ; when both are taxed, only their tax types are
		// compared below.
		if ((taxOnLine == null && other.taxOnLine != null) ||
				(taxOnLine != null && other.taxOnLine == null))
			return false;
		
		if (taxOnLine != null && 
				ObjectUtils.isDifferent(taxOnLine.getTaxType(), other.taxOnLine.getTaxType()))
			return false;
	
		if (ObjectUtils.isDifferent(grossUnitPrice, other.grossUnitPrice))
			return false;
		
		if (ObjectUtils.isDifferent(ObjectUtils.coalesce(discount, Discount.NO_DISCOUNT), 
				ObjectUtils.coalesce(other.discount, Discount.NO_DISCOUNT)))
			return false;
		
		if (ObjectUtils.isDifferent(getCatalogProduct(), other.getCatalogProduct()))
			return false;
		
		if (getOrder() == null || !getOrder().isSalesOrder()) {
			if (!getAdditionalChargeOrderLines().equals(other.getAdditionalChargeOrderLines()))
				return false;
			if (!getChargeForOrderLines().equals(other.getChargeForOrderLines()))
				return false;
		}
		
		if (isVatDeductible() != other.isVatDeductible())
			return false;
		
		if (isVisibleOnReceipt() != other.isVisibleOnReceipt())
			return false;
		
		return true;
	}
	

	// Adds the non-tax fields to isTaxationContentSameAs. Comments compare with null read as
	// empty, and custom properties match when the counts agree and each property has some
	// isEqualAs partner in the other line.
	public boolean isContentSameAs(OrderLine other) {
		if (equals(other))
			return true;
		if (!isTaxationContentSameAs(other))
			return false;
		
		if (ObjectUtils.isDifferent(StringUtils.emptyIfNull(comment), StringUtils.emptyIfNull(other.comment)))
			return false;
		if (ObjectUtils.isDifferent(deliveryReceiver, other.deliveryReceiver))
			return false;
		if (ObjectUtils.isDifferent(expectedDeliveryDate, 
				other.expectedDeliveryDate))
			return false;
		if (ObjectUtils.isDifferent(getDescription(), other.getDescription()))
			return false;
		if (ObjectUtils.isDifferent(getPoints(), other.getPoints()))
			return false;
		
		if (ObjectUtils.isDifferent(getMaxProductDiscount(), 
				other.getMaxProductDiscount()))
			return false;
		if (ObjectUtils.isDifferent(getPurchaseItemType(), other.getPurchaseItemType()))
			return false;
		if (ObjectUtils.isDifferent(getBookKeepingAccount(), other.getBookKeepingAccount()))
			return false;
		if (ObjectUtils.isDifferent(getInventory(), other.getInventory()))
			return false;
		if (ObjectUtils.isDifferent(getServiceAgent(), other.getServiceAgent()))
			return false;
		if (ObjectUtils.isDifferent(getCourse(), other.getCourse()))
			return false;
		
		if (GlobalSettings.getInstance().isCustomPropertiesEnabled()) {
			if (getCustomProperties().size() != other.getCustomProperties().size())
				return false;
			for (CustomProperty property : getCustomProperties()) {
				boolean atLeastOneIsEqual = false;
				for (CustomProperty otherProperty : other.getCustomProperties())
					if (otherProperty.isEqualAs(property)) {
						atLeastOneIsEqual = true;
						break;
					}
				if (!atLeastOneIsEqual)
					return false;
			}
		}
			
		return true;
	}

	// Rounds to 8 decimals, matching the column scale, so stored and in-memory prices agree.
	public void setGrossUnitPrice(Money money) {
		checkIfEditable();
		if (money == null)
			grossUnitPrice = null;
		else {
			grossUnitPrice = money.round(8);
		}
		recalculateOrderTotals();
	}

	// Does nothing for a line without an order.
	private void recalculateOrderTotals() {
		if (order != null)
			order.recalculateTotals();
	}
	
	public Discount getMaxProductDiscount() {
		// Without a catalog product there is no product limit to read, so NO_DISCOUNT is used.
		return getCatalogProduct() == null ? Discount.NO_DISCOUNT :
			getCatalogProduct().getMaxDiscount();
	}

	public BigDecimal getPoints() {
		return points;
	}

	public void setPoints(BigDecimal points) {
		// The passed value goes through the points calculator with this line and its order, which
		// is null while the line is not attached.
		checkIfEditable();
		this.points = PointsCalculatorFactory.getPointsCalculator().calculate(points, this,
			getOrder());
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

	// The boolean given to the wrapper differs between this and getChargesFor.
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

	public PurchaseItemType getPurchaseItemType() {
		// PurchaseItemType.nullSafe replaces a stored null, so callers do not need a null check.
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
	
	// Derived once from the link entities and then cached; later changes to the links need
	// resetChargeSets before they are visible here.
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

	public boolean isVisibleOnReceipt() {
		return visibleOnReceipt;
	}

	public void setVisibleOnReceipt(boolean visibleOnReceipt) {
		this.visibleOnReceipt = visibleOnReceipt;
	}

	protected void resetChargeSets() {
		additionalChargeLineCopies = null;
		chargesForLineCopies = null;
	}
	
	// Net total with both discounts and the additional charges, divided by the quantity amount.
	public Money getNetUnitPriceWithBothDiscountsAndAdditionalCharges() {
		Money totalValue = this.getNetTotalWithBothDiscountsAndAdditionalCharges();
		return totalValue == null ? null : totalValue.divide(this.getQuantity().getAmount());
	}

	public Money getNetTotalWithBothDiscountsAndAdditionalCharges() {
		// Iterates the raw additionalCharges field, so links present only in the cached line sets,
		// before setOrder runs, are not counted.
		Sum<Money> totalAmount = new Sum<Money>(getNetTotalWithBothDiscounts());
		for (AdditionalOrderLineCharge additionalCharge : additionalCharges)
			totalAmount.add(additionalCharge.getAdditionalCharges());
		return totalAmount.getValue();
	}

	public Set<CustomProperty> getCustomProperties() {
		return customProperties;
	}
	
	// A single-valued property type replaces every existing property of that type, while a
	// multi-valued type is simply appended; each added property is a fresh copy.
	public void addCustomProperties(Set<CustomProperty> customProperties) {
		for (CustomProperty property : customProperties) {
			if (!property.getType().isMulti()) {
				for (Iterator<CustomProperty> iter = getCustomProperties().iterator(); iter.hasNext();) {
					CustomProperty customProperty = iter.next();
					if (customProperty.getType().equals(property.getType()))
						iter.remove();
				}
			}
			getCustomProperties().add(property.createCopy());
		}
	}

	public BookKeepingAccount getBookKeepingAccount() {
		return bookKeepingAccount;
	}

	public void setBookKeepingAccount(BookKeepingAccount bookKeepingAccount) {
		this.bookKeepingAccount = bookKeepingAccount;
	}
	
	// The message shows the product name and its maximum discount percentage.
	public void checkDiscount(Discount totalOrderLineDiscount) {
		if (!canHaveDiscount(totalOrderLineDiscount))
			throw new ProductDiscountExceededException(
					I18n.i18n("OrderUtils.MaxProductOrderLineDiscountException",
							"Maximum total discount for {0} is {1}%",
							getProductName(),
							I18n.i18n(getMaxProductDiscountPercentage())));
	}

	// A null discount is always allowed; otherwise the percentage must not exceed the product
	// maximum, e.g. a 20% discount against a 15% maximum is refused.
	boolean canHaveDiscount(Discount discount) {
		return discount == null || discount.getPercentage().compareTo(
				getMaxProductDiscountPercentage()) <= 0; 
	}
	
	public boolean isAvailableForPoints() {
		// Reads the product type's price in points, not the line's priceInPoints; a zero or
		// missing price means the product cannot be paid in points.
		BigDecimal priceInPoints = getProductType().getPriceInPoints();
		return priceInPoints != null && priceInPoints.compareTo(new BigDecimal(0)) != 0;
	}
	
	public void setPriceInPoints(BigDecimal points) {
		priceInPoints = points;
	}
	
	public BigDecimal getPriceInPoints() {
		return priceInPoints;
	}
	
	public BigDecimal getTotalPriceInPoints() {
		// Null when no per-unit points price is set; otherwise per-unit price times quantity
		// amount.
		return getPriceInPoints() == null ? null : getPriceInPoints().multiply(getQuantity().getAmount());
	}
	
	private BigDecimal getMaxProductDiscountPercentage() {
		// A null maximum is read as zero percent.
		return getMaxProductDiscount() == null ? BigDecimal.ZERO : getMaxProductDiscount().getPercentage();
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}
	
	// Only another name for setUser, so a null user throws as well.
	public void setLastModifiedUser(User user) {
		setUser(user);
	}

	public Inventory getInventory() {
		return inventory;
	}

	public void setInventory(Inventory inventory) {
		this.inventory = inventory;
	}
	
	@Override
	public void onPreSave() {
		if (order != null && inventory == null)
			throw new BusinessException("Inventory should not be null!");
	}
	
	// Uses the inventory of the first preparation point the set yields for the current
	// organisation unit, and falls back to the workstation's default inventory when there is no
	// catalog product or no preparation point.
	public void setDefaultInventory() {
		Inventory inventory = null;
		if (getCatalogProduct() != null) {
			Set<OrderPreparationPoint> orderPreparationPoints = getCatalogProduct().getOrderPreparationPoints(
					Party.currentOrganizationUnit());
			if (!orderPreparationPoints.isEmpty())
				inventory = orderPreparationPoints.iterator().next().getInventory();
		}
		setInventory(inventory == null ?
				Workstation.currentWorkstation().getDefaultInventory() :
				inventory);
	}
	
	public Party getBookKeepingOrganizationUnit() {
		// Needs an order. Purchase orders book on the delivery receiver's party when one is set;
		// every other case uses the order's organisation unit.
		if (getOrder().getDocumentType() == DocumentType.PURCHASE_ORDER &&
				getDeliveryReceiver() != null)
			return getDeliveryReceiver().getParty();
		else
			return getOrder().getBookKeepingOrganizationUnit();
	}
	
	public void checkOrderLineDiscount(User user, Discount orderLineDiscount, Discount orderDiscount) {
		// Users with unlimited discount skip both checks; others have the combined line and order
		// discount checked against their own limit first, then against the product maximum.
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

	// Always applies the line discount; only the order discount is optional.
	public static Money calculateGrossTotal(Collection<OrderLine> orderLines, boolean applyOrderDiscount) {
		return calculateGrossTotal(orderLines, true, applyOrderDiscount);
	}

	public static Money calculateGrossTotal(Collection<OrderLine> orderLines, boolean applyOrderLineDiscount,
			boolean applyOrderDiscount) {
		// Null or empty input gives zero; null lines and lines without a total are skipped, and
		// each line total is rounded before it is added.
		if (orderLines == null || orderLines.isEmpty())
			return new Money(BigDecimal.ZERO);
		Sum<Money> total = new Sum<Money>();
		for (OrderLine orderLine : orderLines) {
			if (orderLine == null)
				continue;
			Money orderLineGrossTotal = orderLine.getGrossTotal(applyOrderLineDiscount, applyOrderDiscount);
			if (orderLineGrossTotal == null)
				continue;
			total.add(orderLineGrossTotal.round());
		}
		return total.getValue();
	}

	/* Applies the order discount to each order line's total with order line discount,
	 * rounding each line separately. */
	public static Money calculateGrossTotal(Collection<OrderLine> orderLines, Discount orderDiscount) {
		// Unlike the overloads above, null lines are not skipped here.
		if (orderLines == null || orderLines.isEmpty())
			return new Money(BigDecimal.ZERO);
		Sum<Money> total = new Sum<Money>();
		for (OrderLine orderLine : orderLines)
			total.add(Discount.apply(orderLine.getGrossTotalWithOnlyOrderLineDiscount(), orderDiscount).round());
		return total.getValue();
	}

	public static Money calculateNetTotal(Collection<OrderLine> orderLines) {
		return calculateNetTotal(orderLines, true);
	}

	// Tax lines and untaxed lines both use the given discount in place of each line's own order
	// discount.
	public static Money calculateNetTotal(Collection<OrderLine> orderLines, Discount discount) {
		return calculateNetTotal(orderLines, getTaxLines(orderLines, discount), discount, false);
	}

	public static Money calculateNetTotal(Collection<OrderLine> orderLines, boolean applyOrderDiscount) {
		return calculateNetTotal(orderLines, getTaxLines(orderLines, applyOrderDiscount), null,
				applyOrderDiscount);
	}

	// Taxed lines are netted per tax line, which rounds once per rate. Untaxed lines add their own
	// net total, with the given order discount, or their own order's discount when
	// useLineOrderDiscount is set.
	private static Money calculateNetTotal(Collection<OrderLine> orderLines, List<TaxLine> taxLines,
			Discount orderDiscount, boolean useLineOrderDiscount) {
		if (orderLines == null || orderLines.isEmpty())
			return new Money(BigDecimal.ZERO);
		Money netTotal = new Money(BigDecimal.ZERO);
		// Taxed lines only contribute through their tax lines; the loop below adds lines whose
		// getTaxType is null.
		for (TaxLine taxLine : taxLines)
			netTotal = netTotal.add(taxLine.getNetTotal());
		for (OrderLine orderLine : orderLines) {
			if (orderLine.getTaxType() == null) {
				Money grossTotal = orderLine.calculateGrossTotalForQuantity(true,
						useLineOrderDiscount ? orderLine.getOrderDiscount() : orderDiscount,
						orderLine.getQuantity());
				netTotal = netTotal.add(PriceUtils.convertToNet(grossTotal, orderLine.getTaxMathValue()).round());
			}
		}
		return netTotal;
	}

	public static List<TaxLine> getTaxLines(Collection<OrderLine> orderLines) {
		return getTaxLines(orderLines, true);
	}

	public static List<TaxLine> getTaxLines(Collection<OrderLine> orderLines,
			boolean useCatalogProductTaxType, TaxTypeSubstitute substitutions) {
		return getTaxLines(orderLines, useCatalogProductTaxType, substitutions, true);
	}

	public static List<TaxLine> getTaxLines(Collection<OrderLine> orderLines, boolean applyOrderDiscount) {
		return getTaxLines(orderLines, false, null, applyOrderDiscount);
	}

	// With useCatalogProductTaxType set, each line's tax type comes from its catalog product,
	// which must then be present, and the gross amount is rebuilt from the line's net total with
	// that tax type, so a substituted rate changes the gross. Otherwise the stored gross totals
	// are used.
	private static List<TaxLine> getTaxLines(Collection<OrderLine> orderLines,
			boolean useCatalogProductTaxType, TaxTypeSubstitute substitutions, boolean applyOrderDiscount) {
		Map<TaxType, TaxLine> taxLineMap = getComparableTaxTypeMap();
		for (OrderLine orderLine : orderLines) {
			if (orderLine == null)
				continue;
			TaxType taxType = orderLine.getTaxType(useCatalogProductTaxType, substitutions);
			if (taxType != null) {
				Money grossTotal = useCatalogProductTaxType ?
						PriceUtils.convertToGross(
								applyOrderDiscount ? orderLine.getNetTotalWithBothDiscounts() :
									orderLine.getNetTotalWithOnlyOrderLineDiscount(),
								taxType) :
						applyOrderDiscount ? orderLine.getGrossTotalWithBothDiscounts() :
							orderLine.getGrossTotalWithOnlyOrderLineDiscount();
				addTaxLine(taxType, grossTotal, taxLineMap);
			}
		}
		return new ArrayList<TaxLine>(taxLineMap.values());
	}

	// Groups gross totals by the line's own tax type, with the given discount in place of the
	// order's.
	private static List<TaxLine> getTaxLines(Collection<OrderLine> orderLines, Discount orderDiscount) {
		Map<TaxType, TaxLine> taxLineMap = getComparableTaxTypeMap();
		for (OrderLine orderLine : orderLines) {
			if (orderLine == null)
				continue;
			TaxType taxType = orderLine.getTaxType();
			if (taxType != null) {
				Money grossTotal = orderLine.calculateGrossTotalForQuantity(true, orderDiscount, orderLine.getQuantity());
				addTaxLine(taxType, grossTotal, taxLineMap);
			}
		}
		return new ArrayList<TaxLine>(taxLineMap.values());
	}

	private static Map<TaxType, TaxLine> getComparableTaxTypeMap() {
		// Tax types with the same percentage and group share one tax line even when they are
		// different objects, and a missing group counts as OTHER. The list built from the map is
		// sorted by ascending percentage.
		return new TreeMap<TaxType, TaxLine>(
			new Comparator<TaxType>() {
				@Override
				public int compare(TaxType o1, TaxType o2) {
					int percentageComparison = o1.getPercentage().compareTo(o2.getPercentage());
					if (percentageComparison != 0)
						return percentageComparison;
					else
						return ObjectUtils.coalesce(o1.getGroup(), TaxTypeGroup.OTHER).compareTo(
								ObjectUtils.coalesce(o2.getGroup(), TaxTypeGroup.OTHER));
				}
			});
	}

	// The first line seen for a tax type creates its tax line; later lines only add to its gross
	// total.
	private static void addTaxLine(TaxType taxType, Money grossTotal, Map<TaxType, TaxLine> taxLineMap) {
		TaxLine taxLine = taxLineMap.get(taxType);
		if (taxLine == null) {
			taxLine = new TaxLine(taxType);
			taxLineMap.put(taxType, taxLine);
		}
		taxLine.add(grossTotal);
	}
	
	/** Returns a list of order lines which can have the given discount. */
	public static List<OrderLine> findDiscountableLines(Discount discount, 
			List<OrderLine> orderLines) {
		List<OrderLine> list = new ArrayList<OrderLine>();
		for (OrderLine orderLine : orderLines) {
			// A null discount passes canHaveDiscount for every line, so all lines are returned.
			if (orderLine.canHaveDiscount(discount))
				list.add(orderLine);
		}
		return list;
	}

	public TaxType getTaxType() {
		// Null for untaxed lines; these are the lines netted one by one in calculateNetTotal.
		return getTaxOnLine() == null ? null : getTaxOnLine().getTaxType();
	}
	
	private TaxType getTaxType(
			boolean useCatalogProductTaxTypeInsteadOfTaxOnLineTaxType,
			TaxTypeSubstitute substitutions) {
		// Lines hidden on the receipt get no tax type here, which leaves them out of the tax lines
		// built through this method.
		if (!isVisibleOnReceipt())
			return null;
		if (useCatalogProductTaxTypeInsteadOfTaxOnLineTaxType) {
			// The catalog product's tax type is used unless the substitute offers a replacement
			// for it.
			TaxType taxType = getCatalogProduct().getTaxType();
			if (substitutions != null && substitutions.hasSubstitutionFor(taxType))
				return substitutions.getSubstitutionFor(taxType);
			else
				return taxType;
		} else
			return getTaxType();
	}

	public static Money getTotalInventoryValue(List<OrderLine> orderLines, Date date) {
		return getTotalInventoryValue(orderLines, date, 
				OrganizationUnitSettings.getInstance().getCurrency());
	}

	public static Money getTotalInventoryValue(List<OrderLine> orderLines, Date timestamp,
			Currency currency) {
		// An empty list returns zero in the requested currency.
		if (orderLines.isEmpty())
			return new Money(BigDecimal.ZERO, currency);
		// Product type ids are grouped per inventory so unit values are fetched once per
		// inventory, at the given time. Lines without an inventory, or whose product type has no
		// unit value, add nothing.
		Map<Inventory, Set<Long>> inventoryToProductTypeIdsMap = extractProductTypeIdsPerInventory(orderLines);
		Money totalInventoryValue = new Money(BigDecimal.ZERO, currency);
		for (Map.Entry<Inventory, Set<Long>> entry : inventoryToProductTypeIdsMap.entrySet()) {
			Map<Long, Money> productTypeIdToValueMap = entry.getKey().getUnitValues(
					entry.getValue(), timestamp, currency);
			for (OrderLine orderLine : orderLines) {
				if (orderLine.getInventory() != null && orderLine.getInventory().equals(entry.getKey())) {
					Money unitValue = productTypeIdToValueMap.get(orderLine.getProductType().getId());
					if (unitValue != null) {
						Money totalValue = unitValue.multiply(orderLine.getQuantity().getAmount());
						totalInventoryValue = totalInventoryValue == null ? totalValue :
							totalInventoryValue.add(totalValue);
					}
				}
			}
		}
		return totalInventoryValue;
	}

	// Lines without an inventory are skipped; duplicate product types in one inventory collapse
	// into one id.
	private static Map<Inventory, Set<Long>> extractProductTypeIdsPerInventory(List<OrderLine> orderLines) {
		Map<Inventory, Set<Long>> inventoryGroupToProductTypeIdMap = new HashMap<Inventory, Set<Long>>();
		for (OrderLine orderLine : orderLines) {
			if (orderLine.getInventory() != null) {
				Set<Long> set = inventoryGroupToProductTypeIdMap.get(orderLine.getInventory());
				if (set == null) {
					set = new HashSet<Long>();
					inventoryGroupToProductTypeIdMap.put(orderLine.getInventory(), set);
				}
				set.add(orderLine.getProductType().getId());
			}
		}
		return inventoryGroupToProductTypeIdMap;
	}
	
	public Money getContractPrice(SupplierPriceList supplierPriceList) {
		List<Money> list = getContractPrices(supplierPriceList);
		// The first price the list holds, or null when the price list has no net unit price for
		// the product type.
		return list.isEmpty() ? null : list.iterator().next();
	}
	
	// Only supplier lines with a net unit price are kept, in the order the returned set yields
	// them.
	public List<Money> getContractPrices(SupplierPriceList supplierPriceList) {
		List<Money> list = new ArrayList<Money>();
		Set<SupplierPriceListLine> supplierPriceListLines = supplierPriceList.getLines(getProductType());
		for (SupplierPriceListLine line : supplierPriceListLines) {
			if (line.getNetUnitPrice() != null)
				list.add(line.getNetUnitPrice());
		}
		return list;
	}	

	// Keeps the metric and goes through setQuantity(Quantity), so editability is checked and the
	// order recalculates.
	public void increaseQuantity(BigDecimal amount) {
		setQuantity(getQuantity().add(amount));
	}
	
	// Replaces only the amount; the metric of the current quantity stays.
	public void setQuantity(BigDecimal newAmount) {
		setQuantity(getQuantity().newAmount(newAmount));
	}

	// Fills the account only when none is set, using the product type's default for received
	// invoices.
	public void setupDefaultBookKeepingAccount() {
		if (getBookKeepingAccount() == null)
			setBookKeepingAccount(getProductType().getDefaultBookKeepingAccount(DocumentType.RECEIVED_INVOICE));
	}

	public boolean isProductOrderLine() {
		return getProductType().isProduct();
	}
	
	// Rebinds the referenced entities to the given session; the tax on line updates its own
	// references.
	public void updateToSession(Session session) {
		productType = HibernateUtils.loadInSession(session, productType);
		catalogProduct = HibernateUtils.loadInSession(session, catalogProduct);
		originalOrderLine = HibernateUtils.loadInSession(session, originalOrderLine);
		user = HibernateUtils.loadInSession(session, user);
		if (taxOnLine != null)
			taxOnLine.updateToSession(session);
	}

	// Trims the new text and appends it after ", ", e.g. "no ice" then " extra lemon " give "no
	// ice, extra lemon". The field is written directly, so no editability check runs, and a null
	// argument throws.
	public void addComment(String comment) {
		comment = comment.trim();
		if (this.comment == null || this.comment.isEmpty())
			this.comment = comment;
		else
			this.comment += ", " + comment;
	}

	public void clearComment() {
		// Writes the field directly, without the editability check that setComment makes.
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

	public void setLineNumber(Integer lineNumber) {
		this.lineNumber = lineNumber;
	}

	public boolean wasPriceEnteredManually() {
		return false;
	}

	public int getCourse() {
		// A course never set, or set to zero, reads as 0.
		return ObjectUtils.coalesce(course, 0);
	}

	public void setCourse(Integer course) {
		// store zero as null
		this.course = course == null || course == 0 ? null : course;
	}

	public InventoryChangingEvent getInventoryChangingEvent() {
		return inventoryChangingEvent;
	}

	public void setInventoryChangingEvent(InventoryChangingEvent inventoryChangingEvent) {
		// Delegates to the protected method, which is where the field is actually written.
		setInventoryChangingEventInternal(inventoryChangingEvent);
	}
	
	protected void setInventoryChangingEventInternal(InventoryChangingEvent inventoryChangingEvent) {
		this.inventoryChangingEvent = inventoryChangingEvent;
	}

	// Sets the invoice and its line number together, which the database check on
	// invoice_line_number needs.
	public void setInvoiceAndLineNumber(Invoice invoice, Integer lineNumber) {
		this.invoice = invoice;
		invoiceLineNumber = lineNumber;
	}
	
	public void updateFrom(OrderLine copy) {
		// The age check is switched off only when price, tax and comment all stay the same, so
		// those changes alone are validated by age; finally switches it back on even if a setter
		// throws.
		boolean validateAge = !isTaxationContentSameAs(copy) || !StringUtils.equalOrBothNull(comment, copy.getComment());
		OrderLineAgeCheck ageCheck = OrderLineAgeCheck.getInstance();
		if (!validateAge)
			ageCheck.disable();
		try {
			// False keeps the product type's properties from being added, since the copy's
			// properties replace the existing ones below.
			setProductType(copy.getProductType(), false);
			setProductName(copy.getProductName());
			setDescription(copy.getDescription());
			setComment(copy.getComment());
			setQuantity(copy.getQuantity());
			setTaxOnLine(copy.getTaxOnLine() == null ? null : 
				new TaxOnLine(copy.getTaxOnLine()));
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
			
			// Copied properties replace the existing ones.
			if (GlobalSettings.getInstance().isCustomPropertiesEnabled()) {
				getCustomProperties().clear();
				for (CustomProperty property : copy.getCustomProperties())
					getCustomProperties().add(property.createCopy());
			}
			setInventory(copy.getInventory());
			setBookKeepingAccount(copy.getBookKeepingAccount());
			// setUser throws on null, so the current user is kept when the copy has none; the
			// service agent, in contrast, may be cleared.
			if (copy.getUser() != null)
				setUser(copy.getUser());
			setServiceAgent(copy.getServiceAgent());
		} finally {
			ageCheck.enable();
		}
	}

	public static OrderLine createFrom(OrderLine orderLine) {
		if (orderLine == null)
			throw new NullPointerException("orderLine is null");
		// The copy has no order, so it stays editable until it is attached.
		return new OrderLine(orderLine);
	}

	public static boolean containsPurchaseProducts(Collection<OrderLine> orderLines) {
		// Any line without a catalog product makes the whole collection count as containing
		// purchase products.
		for (OrderLine line : orderLines) {
			if (line.getCatalogProduct() == null)
				return true;
		}
		return false;
	}

	public boolean isTimeHandled() {
		// A null zzBool1 reads as false.
		return zzBool1 != null && zzBool1;
	}

	public void setTimeHandled(boolean handled) {
		zzBool1 = handled;
	}

	public String getAccommodationReservationId() {
		return zzString1;
	}

	public void setAccommodationReservationId(String id) {
		// Null or empty ids are ignored, so an id once set cannot be cleared here; a non-empty id
		// makes isEditable return false.
		if (!StringUtils.isEmptyOrNull(id))
			zzString1 = id;
	}
	
	// inner classes
	// -------------
	
	public interface TaxTypeSubstitute {
		
		/**
		 * Used when tax lines are built from catalog product tax types to swap a tax type before
		 * grouping.
		 */
		boolean hasSubstitutionFor(TaxType taxType);
		
		TaxType getSubstitutionFor(TaxType taxType);

	}

	// Builds HQL expression strings around the alias given as ol, and the alias given as o for the
	// order discount, so queries can total lines the way the Java methods do.
	public static class Hql {
		
		public static String quantityAmount(String ol) {
			return ol + ".quantity.amount";
		}
		
		public static String orderLineDiscount(String ol) {
			// A null discount gives factor 1; a discount of 10 gives 1 - 10 / 100 = 0.9.
			return "(CASE WHEN " + ol + ".discount IS NULL THEN 1 ELSE (1 - " + ol +
				".discount / 100) END)";
		}
		
		public static String decimalTaxRate(String ol) {
			// Untaxed lines get factor 1; a 22 percent tax gives 1.22, so a gross of 122 divides
			// to a net of 100.
			String t = ol + ".taxOnLine";
			return "(CASE WHEN " + t + " IS NULL THEN 1 " +
				"ELSE (1 + " + t + ".percentage / 100) END)";
		}
		
		public static String grossUnitPrice(String ol) {
			return ol + ".grossUnitPrice.amount";
		}
		
		public static String grossTotal(String ol) {
			return grossTotal(ol, true);
		}
			
		public static String grossTotal(String ol, boolean applyOrderLineDiscount) {
			// Price times amount, optionally times the line discount factor, rounded once, e.g. 10
			// × 3 × 0.9 = 27.
			return Money.Hql.round(grossUnitPrice(ol) + " * " + quantityAmount(ol) +
					(applyOrderLineDiscount ? " * " + orderLineDiscount(ol) : ""));
		}
		
		public static String grossTotalWithOrderDiscount(String ol, String o) {
			return grossTotalWithOrderDiscount(ol, o, true);
		}
			
		public static String grossTotalWithOrderDiscount(String ol, String o,
				boolean applyOrderLineDiscount) {
			// Rounds the line total before multiplying by the order discount and rounds again,
			// mirroring the two roundings in the static getGrossTotal.
			return Money.Hql.round(grossTotal(ol, applyOrderLineDiscount)
					+ " * " + Order.Hql.orderDiscount(o));
		}
		
		public static String netUnitPrice(String ol) {
			return grossUnitPrice(ol) + " / " + decimalTaxRate(ol);
		}
			
		/**
		 * Left unrounded so callers can round once at the end.
		 */
		public static String netTotalForCalculation(String ol, boolean applyOrderLineDiscount) {
			return grossTotal(ol, applyOrderLineDiscount) + " / " + decimalTaxRate(ol);
		}

		public static String netTotal(String ol, boolean applyOrderLineDiscount) {
			return Money.Hql.round(netTotalForCalculation(ol, applyOrderLineDiscount));
		}
		
		public static String taxTotal(String o, String ol) {
			// Gross minus net, both with line and order discounts.
			return grossTotalWithBothDiscounts(o, ol) + "-" + netTotalWithBothDiscounts(o, ol);
		}

		public static String grossTotalWithBothDiscounts(String o, String ol) {
			return grossTotal(o, ol, true, true);
		}

		public static String grossTotalWithoutDiscounts(String o, String ol) {
			return grossTotal(o, ol, false, false);
		}
		
		public static String grossTotalWithOnlyOrderLineDiscount(String o, String ol) {
			// The order discount flag comes before the line discount flag, so this call applies
			// only the line discount.
			return grossTotal(o, ol, false, true);
		}

		public static String grossTotal(String o, String ol, boolean applyOrderDiscount) {
			return grossTotal(o, ol, applyOrderDiscount, true);
		}

		public static String grossTotal(String o, String ol, boolean applyOrderDiscount,
				boolean applyOrderLineDiscount) {
			return applyOrderDiscount ? grossTotalWithOrderDiscount(ol, o, applyOrderLineDiscount) :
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

		public static String netTotal(String o, String ol, boolean applyOrderDiscount, boolean applyOrderLineDiscount) {
			// With the order discount, the net expression is rounded once, after dividing the
			// doubly rounded gross total by the tax factor.
			if (applyOrderDiscount)
				return Money.Hql.round(netTotalForCalculation(ol, o, applyOrderLineDiscount, true));
			else
				return netTotal(ol, applyOrderLineDiscount);
		}

		public static String netTotalForCalculation(String ol, String o, boolean applyOrderLineDiscount,
				boolean applyOrderDiscount) {
			// The unrounded net: the chosen gross total divided by the tax factor.
			if (applyOrderDiscount)
				return grossTotalWithOrderDiscount(ol, o, applyOrderLineDiscount) + " / " + decimalTaxRate(ol);
			else
				return grossTotal(ol, applyOrderLineDiscount) + " / " + decimalTaxRate(ol);
		}

	}

}
