/*
 * Holds a copy of an inventory revision's fields for display without keeping the entity. It is
 * built from a revision or from single values, refreshed from a revision with update, and turned
 * back into the entity with getDataObject. getCloseType works out how a closed revision was
 * settled from the stored consumption order id and status.
 */
package si.quasara.blagajna.inventory.data;

import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.common.DataSummary;

/**
 * Summary data for {@link InventoryRevision}.
 * 
 */
public class InventoryRevisionSummary implements DataSummary<InventoryRevision> {

	private Long id;
	private String inventoryName;
	private Date timestamp;
	private boolean closed;
	private String description;
	private Long consumptionOrderId;
	private OrderStatus consumptionOrderStatus;
	private boolean overlappingWithSalesInterval;
	private String lastModifiedBy;
	private Date lastModifiedTimestamp;

	/**
	 * The order status is read only when a consumption order is present and is null otherwise.
	 */
	public InventoryRevisionSummary(InventoryRevision inventoryRevision) {
		this(inventoryRevision.getId(), inventoryRevision.getInventory().getName(), inventoryRevision.getTimestamp(),
				inventoryRevision.isClosed(), inventoryRevision.getDescription(), inventoryRevision.getConsumptionOrderId(),
				inventoryRevision.getConsumptionOrder() == null ? null : inventoryRevision.getConsumptionOrder().getStatus(),
				inventoryRevision.isOverlappingWithSalesInterval(), inventoryRevision.getLastModifiedBy(),
				inventoryRevision.getLastModifiedTimestamp());
	}

	public InventoryRevisionSummary(Long id, String inventoryName, Date timestamp, boolean closed,
			String description, Long consumptionOrderId, OrderStatus consumptionOrderStatus,
			boolean overlappingWithSalesInterval, String lastModifiedBy, Date lastModifiedTimestamp) {
		this.id = id;
		this.inventoryName = inventoryName;
		this.timestamp = timestamp;
		this.closed = closed;
		this.description = description;
		this.consumptionOrderId = consumptionOrderId;
		this.consumptionOrderStatus = consumptionOrderStatus;
		this.overlappingWithSalesInterval = overlappingWithSalesInterval;
		this.lastModifiedBy = lastModifiedBy;
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public Long getId() {
		return id;
	}

	public String getInventoryName() {
		return inventoryName;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public boolean isClosed() {
		return closed;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * A closed revision whose consumption order id is set and not cancelled gives AS_SOLD. A
	 * closed revision with no order id, or with a cancelled order, gives AS_DIFFERENCE. An open
	 * revision gives null.
	 */
	public InventoryRevisionCloseType getCloseType() {
		if (closed) {
			return (consumptionOrderId != null && consumptionOrderStatus != OrderStatus.CANCELLED)
					? InventoryRevisionCloseType.AS_SOLD : InventoryRevisionCloseType.AS_DIFFERENCE;
		} else {
			return null;
		}
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public Date getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}

	@Override
	public InventoryRevision getDataObject(Session session) {
		// Session.load can return an uninitialized proxy, so an id with no row fails only when the
		// proxy is first used.
		return (InventoryRevision) session.load(InventoryRevision.class, id);
	}

	public Class<InventoryRevision> getDataClass() {
		return InventoryRevision.class;
	}

	/**
	 * Copies every field except id from the revision, reading the consumption order status the
	 * same null-safe way as the constructor.
	 */
	@Override
	public void update(InventoryRevision inventoryRevision) {
		inventoryName = inventoryRevision.getInventory().getName();
		timestamp = inventoryRevision.getTimestamp();
		description = inventoryRevision.getDescription();
		closed = inventoryRevision.isClosed();
		consumptionOrderId = inventoryRevision.getConsumptionOrderId();
		consumptionOrderStatus = (inventoryRevision.getConsumptionOrder() == null ? null
						: inventoryRevision.getConsumptionOrder().getStatus());
		overlappingWithSalesInterval = inventoryRevision.isOverlappingWithSalesInterval();
		lastModifiedBy = inventoryRevision.getLastModifiedBy();
		lastModifiedTimestamp = inventoryRevision.getLastModifiedTimestamp();
	}

	public boolean isOverlappingWithSalesInterval() {
		return overlappingWithSalesInterval;
	}

}
