/*
 * Keeps a flat copy of the fields a list of inventory revisions needs, so the list can show them
 * without keeping the entity loaded. It is filled either from a revision by the first constructor
 * or from separate values by the second, refreshed from a revision by update, and turned back into
 * the entity with getDataObject. The close type is derived on demand from the closed flag and the
 * consumption order's id and status.
 */
package si.quasara.blagajna.inventory.data;

import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.common.DataSummary;
import si.quasara.common.util.ObjectUtils;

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

	private boolean handledByRevisionService;

	public InventoryRevisionSummary(InventoryRevision inventoryRevision) {
		// The consumption order's status is read only when a consumption order exists, so a
		// revision without one gets a null status instead of failing.
		this(inventoryRevision.getId(), inventoryRevision.getInventory()
				.getName(), inventoryRevision.getTimestamp(),
				inventoryRevision.isClosed(), inventoryRevision
						.getDescription(), inventoryRevision.getConsumptionOrderId(),
				(inventoryRevision.getConsumptionOrder(
						) == null ? null
						: inventoryRevision.getConsumptionOrder().getStatus()), inventoryRevision.isOverlappingWithSalesInterval(),
				inventoryRevision.getLastModifiedBy(), inventoryRevision
						.getLastModifiedTimestamp(),
				inventoryRevision.isHandledByInventoryRevisionService());
	}

	public InventoryRevisionSummary(Long id, String inventoryName, Date timestamp, boolean closed,
			String description, Long consumptionOrderId, OrderStatus consumptionOrderStatus,
			boolean overlappingWithSalesInterval, String lastModifiedBy, Date lastModifiedTimestamp,
			Boolean handledByRevisionService) {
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
		// The parameter is a boxed Boolean, unlike the other flags, so callers may pass null; null
		// is stored as false.
		this.handledByRevisionService = (boolean) ObjectUtils.coalesce(handledByRevisionService, false);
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

	public InventoryRevisionCloseType getCloseType() {
		// Open revisions have no close type. A closed revision counts as AS_SOLD only when it has
		// a consumption order id and the status is not CANCELLED. For example, closed with id 5
		// and status CANCELLED gives AS_DIFFERENCE, as does closed with no id; id 5 with a null
		// status gives AS_SOLD.
		if (closed) {
			return ((consumptionOrderId != null) && (consumptionOrderStatus != OrderStatus.CANCELLED)
					? InventoryRevisionCloseType.AS_SOLD : InventoryRevisionCloseType.AS_DIFFERENCE);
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

	public boolean isHandledByRevisionService() {
		return handledByRevisionService;
	}

	@Override
	public InventoryRevision getDataObject(Session session) {
		// Hibernate's load may return a proxy without querying; if no row has this id, the error
		// appears only when the proxy is first used.
		return (InventoryRevision) session.load(InventoryRevision.class, id);
	}

	public Class<InventoryRevision> getDataClass() {
		return InventoryRevision.class;
	}

	@Override
	public void update(InventoryRevision inventoryRevision) {
		// Copies the same fields as the first constructor except the id, which stays unchanged.
		this.inventoryName = inventoryRevision.getInventory().getName();
		this.timestamp = inventoryRevision.getTimestamp();
		this.description = inventoryRevision.getDescription();
		this.closed = inventoryRevision.isClosed();
		this.consumptionOrderId = inventoryRevision.getConsumptionOrderId();
		this.consumptionOrderStatus = (inventoryRevision
				.getConsumptionOrder() == null ? null : inventoryRevision.getConsumptionOrder().getStatus());
		this.overlappingWithSalesInterval = inventoryRevision.isOverlappingWithSalesInterval();
		this.lastModifiedBy = inventoryRevision.getLastModifiedBy();
		this.lastModifiedTimestamp = inventoryRevision.getLastModifiedTimestamp();
		this.handledByRevisionService = inventoryRevision.isHandledByInventoryRevisionService();
	}

	public boolean isOverlappingWithSalesInterval() {
		return overlappingWithSalesInterval;
	}

}
