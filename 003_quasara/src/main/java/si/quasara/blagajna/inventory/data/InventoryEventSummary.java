/*
 * Read-only row model for one inventory event in a history list, built from query columns rather
 * than from the entity itself. The constructor coalesces paired alternative columns for order,
 * party, agent and order type, and rounds money values. It also derives a localized type label and
 * a sale flag from whichever of revision, order type, transfer, sales interval or sales order type
 * is present. Timestamps are wrapped so that sorting puts newer events first, with the event id
 * breaking ties. Running totals and retail prices are set afterwards through setters and feed the
 * retail value methods. The entity and related documents can be loaded later by id through a
 * Hibernate session.
 */
package si.quasara.blagajna.inventory.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import org.hibernate.Session;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.NullMoney;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.workorder.data.WorkOrder;
import si.quasara.common.DataSummary;
import si.quasara.common.util.ObjectUtils;

public class InventoryEventSummary implements DataSummary<InventoryEvent>, Comparable<InventoryEventSummary> {

	private Date timestamp;
	private BigDecimal amount;
	private Money actualPrice;
	private Money totalInventoryValue;
	public Money unitValue;
	private DocumentNumber orderNumber;
	private DocumentNumber inventoryTransferNumber;
	private DocumentNumber workOrderNumber;
	private String partyName;
	private String salesAgentName;
	private BigDecimal amountAvailable;
	private BigDecimal totalAmountAvailable;
	private String type;
	private Inventory inventory;
	private Party orgUnit;
	private Long orderId;
	private Long inventoryTransferId;
	private Long otherInventoryId;
	private Long workOrderId;
	private Long inventoryRevisionId;
	private final Long salesIntervalId;
	private String inventoryEventId;
	private boolean isSale = false;
	private boolean vatInvoice;

	private Money retailPrice = Money.ZERO;
	private Money retailNetPrice = Money.ZERO;
	/**
	 * Returned in place of a missing unit value. Its message attributes the gap to stock that went
	 * negative at some point.
	 */
	private NullMoney negativeQuantityUnitValue = new NullMoney("***", I18n.i18n("NullMoney.NegativeQuantity", "The value cannot be calculated, because the inventory stock is negative at some point."));

	/**
	 * Parameters ending in 1 and 2 are alternative sources for one value, and each pair is
	 * coalesced. The otherInventory name is used only in transfer labels.
	 */
	public InventoryEventSummary(
			String inventoryEventId,
			Inventory inventory,
			Party orgUnit,
			Date createdTimestamp1,
			BigDecimal amount1,
			Long inventoryRevisionId1,
			Long salesIntervalId,
			Long orderId1,
			Long orderId2,
			Long inventoryTransferId,
			DocumentNumber inventoryTransferNumber,
			Long workOrderId1,
			DocumentNumber workOrderNumber1,
			DocumentNumber orderNumber1,
			DocumentNumber orderNumber2,
			String orderType1,
			String orderType2,
			String partyName1,
			String partyName2,
			String salesAgentName1,
			String salesAgentName2,
			Money actualPrice,
			BigDecimal amountAvailable,
			Money totalInventoryValue,
			Money unitValue,
			Long otherInventoryId,
			String otherInventory,
			Boolean vatInvoice,
			SalesOrderType salesOrderType
	) {
		this.inventoryEventId = inventoryEventId;
		this.workOrderId = workOrderId1;
		this.workOrderNumber = workOrderNumber1;
		// Wrapped in MyDate so that equal timestamps sort by event id. createdTimestamp1 must be
		// non-null because its time is read immediately.
		this.timestamp = new MyDate(createdTimestamp1, inventoryEventId);
		this.inventoryRevisionId = inventoryRevisionId1;
		this.salesIntervalId = salesIntervalId;
		this.amount = amount1;
		this.orderId = ObjectUtils.coalesce(orderId1, orderId2);
		this.orderNumber = ObjectUtils.coalesce(orderNumber1, orderNumber2);
		this.partyName = ObjectUtils.coalesce(partyName1, partyName2);
		this.salesAgentName = ObjectUtils.coalesce(salesAgentName1, salesAgentName2);
		// Money values are rounded once here, and null stays null.
		this.actualPrice = actualPrice == null ? null : actualPrice.round();
		this.amountAvailable = amountAvailable;
		this.totalInventoryValue = totalInventoryValue == null ? null : totalInventoryValue.round();
		this.otherInventoryId = otherInventoryId;
		setUnitValue(unitValue);
		String orderType = ObjectUtils.coalesce(orderType1, orderType2);

		// A revision id overrides every other source, so a revision row is labelled Revision even
		// if it also carries an order.
		if (inventoryRevisionId1 == null) {
			if (orderType == null) {
				if (inventoryTransferId != null) {
					// A positive amount entered this inventory, so the other inventory is the
					// source. Zero or negative amounts are labelled as transfers to it. Example:
					// amount 3 with other inventory "Main" gives "Transfer from Main".
					if (amount1.signum() == 1) {
						this.type = I18n.i18n("InventoryEntryForm.TransferFromDescription", "Transfer from {0}", otherInventory);
					} else {
						this.type = I18n.i18n("InventoryEntryForm.TransferToDescription", "Transfer to {0}", otherInventory);
					}
				} else if (salesIntervalId != null) {
					// Aggregated sales rows need salesOrderType to be set, because its localized
					// name fills the label.
					this.type = I18n.i18n("InventoryEventType.AggregatedSalesInterval", "POS sales - {0}", salesOrderType.toLocalizedString());
				} else if (salesOrderType != null) {
					// Only SALE is relabelled as an open order, but isSale is set for every sales
					// order type reaching this branch.
					this.type = salesOrderType == SalesOrderType.SALE ? I18n.i18n("InventoryEventType.OpenOrder", "Open order") : salesOrderType.toLocalizedString();
					isSale = true;
				} else {
					this.type = I18n.i18n("InventoryEventType.CHANGE", "Change");
				}
			} else if (orderType.equals("PurchaseOrder")) {
				type = DocumentType.RECEIPT_DOCUMENT.toLocalizedString();
			} else if (orderType.equals("ReturnReverse")) {
				type = DocumentType.REVERSE_RETURN.toLocalizedString();
			} else if (orderType.equals("ReturnLease")) {
				type = DocumentType.LEASE_RETURN.toLocalizedString();
			} else if (SalesOrderType.valueOf(orderType).equals(SalesOrderType.SALE)) {
				type = DocumentType.DISPATCH_DOCUMENT.toLocalizedString();
				isSale = true;
			} else {
				type = SalesOrderType.valueOf(orderType).toLocalizedString();
			}
		} else {
			this.type = I18n.i18n("InventoryEventType.REVISION", "Revision");
		}
		this.inventory = inventory;
		this.inventoryTransferId = inventoryTransferId;
		this.inventoryTransferNumber = inventoryTransferNumber;
		// A null flag counts as false.
		this.vatInvoice = vatInvoice == null ? false : vatInvoice.booleanValue();
		this.orgUnit = orgUnit;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Only change rows report an increase or a decrease, and revision rows return null for both.
	 * Example: amount -3 gives a decrease of 3 and an increase of null, while zero gives null for
	 * both.
	 */
	public BigDecimal getAmountIncrease() {
		return isChange() && amount.signum() == 1 ? amount : null;
	}

	public BigDecimal getAmountDecrease() {
		return isChange() && amount.signum() == -1 ? amount.negate() : null;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	/**
	 * Folds a further amount into this row. Both the current amount and augend must be non-null.
	 */
	public void addAmount(BigDecimal augend) {
		amount = amount.add(augend);
	}

	public Money getActualPrice() {
		return actualPrice;
	}

	/**
	 * Callers never receive null here: a missing unit value becomes the negative-stock
	 * placeholder.
	 */
	public Money getUnitValue() {
		return unitValue == null ? negativeQuantityUnitValue : unitValue;
	}

	public void setUnitValue(Money unitValue) {
		this.unitValue = unitValue == null ? null : unitValue.round();
	}

	/**
	 * For the default party selected by this check, the total is rounded to three decimals
	 * half-up, so 1.23456 becomes 1.235. Otherwise it is returned as set. The constructor never
	 * sets it, so setTotalAmountAvailable must be called first.
	 */
	public BigDecimal getTotalAmountAvailable() {
		if (Party.defaultParty().isDrKonekt()) {
			return totalAmountAvailable.setScale(3, RoundingMode.HALF_UP);
		} else {
			return totalAmountAvailable;
		}
	}

	public void setTotalAmountAvailable(BigDecimal totalAmountAvailable) {
		this.totalAmountAvailable = totalAmountAvailable;
	}

	public Money getInventoryValue() {
		return totalInventoryValue;
	}

	public DocumentNumber getOrderNumber() {
		return orderNumber;
	}

	public void setOrderNumber(DocumentNumber orderNumber) {
		this.orderNumber = orderNumber;
	}

	public String getPartyName() {
		return partyName;
	}

	public void setPartyName(String partyName) {
		this.partyName = partyName;
	}

	public BigDecimal getAmountAvailable() {
		return amountAvailable;
	}

	public void setAmountAvailable(BigDecimal amountAvailable) {
		this.amountAvailable = amountAvailable;
	}

	@Override
	public InventoryEvent getDataObject(Session session) {
		// load returns a proxy by id without querying at once. The event must exist by the time
		// the proxy is first used.
		return (InventoryEvent) session.load(InventoryEvent.class, inventoryEventId);
	}

	public Class<InventoryEvent> getDataClass() {
		return InventoryEvent.class;
	}

	/**
	 * Nothing is copied from the event, so the summary keeps the values it was built with.
	 */
	@Override
	public void update(InventoryEvent event) {
	}

	public Inventory getInventory() {
		return inventory;
	}

	public Party getOrgUnit() {
		return orgUnit;
	}

	public boolean isVatInvoice() {
		return vatInvoice;
	}

	public boolean isSale() {
		return isSale;
	}

	public Order getOrder(Session session) {
		return (Order) session.load(Order.class, orderId);
	}

	public InventoryTransfer getInventoryTransfer(Session session) {
		// A null id yields null instead of a load.
		return inventoryTransferId == null ? null : (InventoryTransfer) session.load(InventoryTransfer.class, inventoryTransferId);
	}

	public WorkOrder getWorkOrder(Session session) {
		return workOrderId == null ? null : (WorkOrder) session.load(WorkOrder.class, workOrderId);
	}

	public DocumentNumber getInventoryTransferNumber() {
		return inventoryTransferNumber;
	}

	public void setInventoryTransferNumber(DocumentNumber inventoryTransferNumber) {
		this.inventoryTransferNumber = inventoryTransferNumber;
	}

	public void setInventory(Inventory inventory) {
		this.inventory = inventory;
	}

	public Long getOrderId() {
		return orderId;
	}

	public void setOrderId(Long orderId) {
		this.orderId = orderId;
	}

	/**
	 * Any row without a revision id counts as a change, which decides what getAmountIncrease and
	 * getAmountDecrease return.
	 */
	public boolean isChange() {
		return inventoryRevisionId == null;
	}

	/**
	 * A plain Date set here compares without MyDate's event-id tie-break.
	 */
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getSalesAgentName() {
		return salesAgentName;
	}

	public void setSalesAgentName(String salesAgentName) {
		this.salesAgentName = salesAgentName;
	}

	public DocumentNumber getWorkOrderNumber() {
		return workOrderNumber;
	}

	public void setWorkOrderNumber(DocumentNumber workOrderNumber) {
		this.workOrderNumber = workOrderNumber;
	}

	public Long getOtherInventoryId() {
		return otherInventoryId;
	}

	public Long getSalesIntervalId() {
		return salesIntervalId;
	}

	/**
	 * The reversed comparison sorts newest first. When both timestamps are MyDate, equal times
	 * fall back to descending event id.
	 */
	@Override
	public int compareTo(InventoryEventSummary o) {
		return o.getTimestamp().compareTo(getTimestamp());
	}

	/**
	 * A Date that carries the event id so equal times still order consistently. The id tie-break
	 * applies only when both sides are MyDate.
	 */
	private static class MyDate extends Date {
		private String inventoryEventId;

		public MyDate(Date date, String inventoryEventId) {
			super(date.getTime());
			this.inventoryEventId = inventoryEventId;
		}

		@Override
		public int compareTo(Date anotherDate) {
			int compare0 = super.compareTo(anotherDate);
			if (compare0 == 0 && anotherDate instanceof MyDate) {
				MyDate otherDate = (MyDate) anotherDate;
				return inventoryEventId.compareTo(otherDate.inventoryEventId);
			}
			return compare0;
		}
	}

	public boolean isInventoryTransfer() {
		return inventoryTransferId != null;
	}

	public void setRetailPrice(Money price) {
		retailPrice = price;
	}

	/**
	 * The price is rounded on every read, while the setter stores it as given.
	 */
	public Money getRetailPrice() {
		return retailPrice.round();
	}

	public Money getRetailNetPrice() {
		return retailNetPrice.round();
	}

	public void setRetailNetPrice(Money retailNetPrice) {
		this.retailNetPrice = retailNetPrice;
	}

	/**
	 * Retail value is the rounded retail price times the total amount available. Example: 2.50 × 4
	 * = 10.00.
	 */
	public Money getRetailValue() {
		return calculateTotalValue(getRetailPrice());
	}

	public Money getRetailNetValue() {
		return calculateTotalValue(getRetailNetPrice());
	}

	/**
	 * A null price yields null, and totalAmountAvailable must already be set before this runs.
	 */
	@Nullable
	private Money calculateTotalValue(Money price) {
		if (price == null) {
			return null;
		}
		return price.multiply(totalAmountAvailable).round();
	}
}
