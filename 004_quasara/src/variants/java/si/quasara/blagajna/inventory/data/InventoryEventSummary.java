/*
 * Builds one display row for an inventory event from flat query columns. Several values arrive as
 * a primary and a secondary column and are merged into one field. Money values are rounded on the
 * way in. A localized type label and the isSale flag are derived from which ids and order types
 * are present. The resulting rows sort newest first, with ties broken by event id. Related
 * Hibernate entities are loaded on demand through a caller-supplied session, using the stored ids.
 */
package si.quasara.blagajna.inventory.data;

import java.math.BigDecimal;
import java.util.Date;

import org.hibernate.Session;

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

	/**
	 * Returned by getUnitValue in place of a null unit value, shown as "***" with a message about
	 * negative stock.
	 */
	private NullMoney negativeQuantityUnitValue = new NullMoney("***", I18n.i18n("NullMoney.NegativeQuantity", "The value cannot be calculated, because the inventory stock is negative at some point."));

	public InventoryEventSummary(
			String inventoryEventId,
			Inventory inventory,
			Party orgUnit,
			Date createdTimestamp,
			BigDecimal amount, Long inventoryRevisionId, Long salesIntervalId,
			Long primaryOrderId, Long secondaryOrderId, Long inventoryTransferId, DocumentNumber inventoryTransferNumber,
			Long workOrderId,
			DocumentNumber workOrderNumber,
			DocumentNumber primaryOrderNumber, DocumentNumber secondaryOrderNumber, String primaryOrderType,
			String secondaryOrderType, String primaryPartyName, String secondaryPartyName,
			String primarySalesAgentName, String secondarySalesAgentName, Money actualPrice,
			BigDecimal amountAvailable, Money totalInventoryValue, Money unitValue, Long otherInventoryId, String otherInventory,
			Boolean vatInvoice, SalesOrderType salesOrderType
	) {

		this.inventoryEventId = inventoryEventId;
		this.workOrderId = workOrderId;
		this.workOrderNumber = workOrderNumber;
		// MyDate keeps the event id with the time, so two events with equal timestamps still have
		// a defined order in compareTo.
		this.timestamp = new MyDate(createdTimestamp, inventoryEventId);
		this.inventoryRevisionId = inventoryRevisionId;
		this.salesIntervalId = salesIntervalId;
		this.amount = amount;
		// The primary column wins when it is non-null, otherwise the secondary one is used; the
		// same rule applies to order number, party name, sales agent and order type.
		this.orderId = ObjectUtils.coalesce(primaryOrderId, secondaryOrderId);
		this.orderNumber = ObjectUtils.coalesce(primaryOrderNumber, secondaryOrderNumber);
		this.partyName = ObjectUtils.coalesce(primaryPartyName, secondaryPartyName);
		this.salesAgentName = ObjectUtils.coalesce(primarySalesAgentName, secondarySalesAgentName);
		this.actualPrice = actualPrice == null ? null : actualPrice.round();
		this.amountAvailable = amountAvailable;
		this.totalInventoryValue = totalInventoryValue == null ? null : totalInventoryValue.round();
		this.otherInventoryId = otherInventoryId;
		this.setUnitValue(unitValue);
		String orderType = ObjectUtils.coalesce(primaryOrderType, secondaryOrderType);
		// A revision id overrides everything and gives "Revision". Without one, an order type
		// picks a document label; with no order type, the label comes from the transfer id, the
		// sales interval or the sales order type, in that order.
		if(inventoryRevisionId == null) {
			if(orderType == null) {
				if(inventoryTransferId != null) {

					// amount must be non-null here. For example, +5 gives "Transfer from X", while
					// -5 or 0 gives "Transfer to X", because only signum 1 counts as incoming.
					type = (amount.signum() == 1)
							? I18n.i18n("InventoryEntryForm.TransferFromDescription", "Transfer from {0}", otherInventory)
							: I18n.i18n("InventoryEntryForm.TransferToDescription",   "Transfer to {0}",   otherInventory);

				} else if(salesIntervalId != null) {
					// salesOrderType must be non-null when a sales interval id is present, since
					// its label is read here.
					type = I18n.i18n("InventoryEventType.AggregatedSalesInterval", "POS sales - {0}", salesOrderType.toLocalizedString());
				} else if (salesOrderType != null) {
					// SALE is shown as "Open order", and any other type uses its own label; every
					// event in this branch is marked as a sale.
					type = SalesOrderType.SALE.equals(salesOrderType) ? I18n.i18n("InventoryEventType.OpenOrder", "Open order") : salesOrderType.toLocalizedString();
					isSale = true;
				} else {
					type = I18n.i18n("InventoryEventType.CHANGE", "Change");
				}
			} else if(orderType.equals("PurchaseOrder")) {
				type = DocumentType.RECEIPT_DOCUMENT.toLocalizedString();
			} else if(orderType.equals("ReturnReverse")) {
				type = DocumentType.REVERSE_RETURN.toLocalizedString();
			} else if(orderType.equals("ReturnLease")) {
				type = DocumentType.LEASE_RETURN.toLocalizedString();
			} else if (SalesOrderType.valueOf(orderType).equals(SalesOrderType.SALE)){
				type = DocumentType.DISPATCH_DOCUMENT.toLocalizedString();
				isSale = true;
			} else {
				type = SalesOrderType.valueOf(orderType).toLocalizedString();
			}
		} else {
			type = I18n.i18n("InventoryEventType.REVISION", "Revision");
		}

		this.inventory = inventory;
		this.inventoryTransferId = inventoryTransferId;
		this.inventoryTransferNumber = inventoryTransferNumber;
		// A null flag from the query is treated as false.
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
	 * Only change events, meaning those without a revision id, report movement. For example,
	 * amount 3 gives 3 here and null from getAmountDecrease.
	 */
	public BigDecimal getAmountIncrease() {
		return isChange() && amount.signum() == 1 ? amount : null;
	}

	public BigDecimal getAmountDecrease() {
		// The decrease is reported as a positive number: an amount of -3 gives 3.
		return isChange() && amount.signum() == -1 ? amount.negate() : null;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void addAmount(BigDecimal augend) {
		// amount must be non-null; this lets rows be merged by summing their amounts.
		amount = amount.add(augend);
	}

	public Money getActualPrice() {
		return actualPrice;
	}

	public Money getUnitValue() {
		// Never returns null: a missing value becomes the negative-stock placeholder.
		return unitValue == null ? negativeQuantityUnitValue : unitValue;
	}

	public void setUnitValue(Money unitValue) {
		// Rounded here so that both the constructor and later setters store rounded values.
		this.unitValue = unitValue == null ? null : unitValue.round();
	}

	public BigDecimal getTotalAmountAvailable() {
		return totalAmountAvailable;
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
		// Loads the event by its string id in the caller's session; the summary keeps no session
		// of its own.
		return (InventoryEvent) session.load(InventoryEvent.class, inventoryEventId);
	}

	public Class<InventoryEvent> getDataClass() {
		return InventoryEvent.class;
	}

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
		// Loads the order by the merged primary or secondary order id.
		return (Order) session.load(Order.class, orderId);
	}

	public InventoryTransfer getInventoryTransfer(Session session) {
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
	 * A row is a change unless it comes from an inventory revision.
	 */
	public boolean isChange() {
		return inventoryRevisionId == null;
	}

	public void setTimestamp(Date timestamp) {
		// A plain Date set here has no event-id tie-break, so equal timestamps then compare as
		// equal.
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

	public int compareTo(InventoryEventSummary o) {
		// The arguments are reversed so that sorting puts the latest timestamp first.
		return o.getTimestamp().compareTo(getTimestamp());
	}

	public boolean isInventoryTransfer() {
		return inventoryTransferId != null;
	}

	/**
	 * A Date that carries the event id as a secondary sort key.
	 */
	private static class MyDate extends Date {
		private String inventoryEventId;

		public MyDate(Date date, String inventoryEventId) {
			super(date.getTime());
			this.inventoryEventId = inventoryEventId;
		}

		@Override
		public int compareTo(Date anotherDate) {
			int result = super.compareTo(anotherDate);
			// The tie-break applies only when both dates are MyDate; otherwise equal times compare
			// as 0.
			if (result == 0 && anotherDate instanceof MyDate) {
				MyDate otherDate = (MyDate) anotherDate;
				return inventoryEventId.compareTo(otherDate.inventoryEventId);
			}
			return result;
		}
	}
}
