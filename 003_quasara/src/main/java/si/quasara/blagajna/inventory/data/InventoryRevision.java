/*
 * Holds one physical count of an inventory at a point in time: a list of counted entries per
 * product type and department, per-product net prices, and an optional link to consumption sales
 * orders. The timestamp is checked whenever it is set, and checked again against future dates and
 * sales intervals before closing. close() expands the counted quantities into component
 * quantities, rejects timestamps already used by another revision's events, and for AS_SOLD posts
 * the gap between expected and counted stock as a consumption order. reopen() and delete() cancel
 * that order. Notes are kept as JSON text in an inherited string field and parsed lazily.
 */
package si.quasara.blagajna.inventory.data;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.annotations.CollectionOfElements;
import org.hibernate.annotations.Formula;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.MapKeyManyToMany;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.StockUpdateTimestampOption;
import si.quasara.blagajna.inventory.dao.InventoryRevisionDAO;
import si.quasara.blagajna.inventory.util.InventoryMode;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.dao.ProductTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.Pair;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.ValidationUtils;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.StringUtils;

@Entity
public class InventoryRevision extends si.quasara.common.data.Entity {
	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	/**
	 * Defaults to the creation time, but both public constructors replace it through setTimestamp,
	 * so it is always validated.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	private Date timestamp = new Date();

	/**
	 * Set only by close() and cleared only by reopen(); getCloseType() reads the close type from
	 * this flag together with consumptionOrders.
	 */
	@Basic
	private boolean closed;

	@ManyToOne(fetch=FetchType.LAZY, optional=false)
	private Inventory inventory;

	/**
	 * Ordered entries stored with an index column. Slots may be null, so every loop here skips
	 * null entries, and createEntries throws on them.
	 */
	@OneToMany(cascade=CascadeType.ALL)
	@JoinColumn(name = "inventory_revision_id", nullable = false)
	@IndexColumn(name="index", nullable=false)
	private List<InventoryRevisionEntry> entries = new ArrayList<InventoryRevisionEntry>();

	/**
	 * Filled only by close() with AS_SOLD. getConsumptionOrder() uses whichever element the set's
	 * iterator returns first.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "inventoryRevision")
	private Set<SalesOrder> consumptionOrders = new HashSet<SalesOrder>();

	@Basic
	private String description;

	/**
	 * Net unit price per product type, kept in the inventory_revision_prices join table with an
	 * 8-digit scale and a 3-letter currency code.
	 */
	@CollectionOfElements
	@AttributeOverrides({
			@AttributeOverride(name = "amount", column = @Column(name= "net_unit_price_amount",
					scale = 8, precision = 19, nullable = false)),
			@AttributeOverride(name = "currency", column = @Column(name= "net_unit_price_currency_code",
					length = 3, nullable = false)),
	})
	@JoinTable(name="inventory_revision_prices",
			joinColumns= @JoinColumn(name="inventory_revision_id")
	)
	@MapKeyManyToMany(
			joinColumns=@JoinColumn(name="product_type_id")
	)
	private Map<ProductType, Money> prices = new HashMap<ProductType, Money>();

	/**
	 * Computed by the database on load: true when a sales interval started at or before this
	 * timestamp and is still open, or ends (stock update timestamp, otherwise to_date) at or after
	 * it.
	 */
	@Formula("(EXISTS (SELECT 1 FROM sales_intervals si WHERE si.from_date <= timestamp AND (si.to_date IS NULL OR COALESCE(si.stock_update_timestamp, si.to_date) >= timestamp)))")
	private boolean overlappingWithSalesInterval;

	/**
	 * Cache of the parsed JSON notes; transient, so it is rebuilt from zzString2 after loading.
	 */
	private transient List<Note> notes;

	protected InventoryRevision() {
	}

	public InventoryRevision(Inventory inventory, Date timestamp) {
		this(inventory, timestamp, null);
	}

	public InventoryRevision(Inventory inventory, Date timestamp, String description) {
		this.inventory = inventory;
		this.description = description;
		setTimestamp(timestamp);
	}

	/**
	 * Builds new entries for each product type the DAO finds for the groups, crossed with each
	 * department of the inventory, and leaves out pairs the given revision already holds. For
	 * example, 3 products, 2 departments and 1 existing pair give 5 entries. The entries are
	 * returned but not added to the revision.
	 */
	public static List<InventoryRevisionEntry> createEntries(Session session, List<ProductTypeGroup> productTypeGroups,
			Inventory inventory, InventoryRevisionEntrySorter sorter, InventoryRevision inventoryRevision) {
		List<InventoryRevisionEntry> entries = new ArrayList<InventoryRevisionEntry>();
		Set<Pair<Department, ProductType>> alreadyIncludedRows = new HashSet<Pair<Department,ProductType>>();
		// A null revision means nothing is excluded yet.
		if (inventoryRevision != null) {
			for (InventoryRevisionEntry entry : inventoryRevision.getEntries()) {
				if (entry == null) {
					throw new BusinessException("Napaka pri zapisu vrstnega reda vrstice inventure. Pokličite Exampleware servis.");
				}
				alreadyIncludedRows.add(new Pair<Department, ProductType>(entry.getDepartment(), entry.getProductType()));
			}
		}
		Set<Department> departments = inventory.getDepartments();
		// With no departments, a single null department makes each product type still get exactly
		// one row.
		if (departments.isEmpty()) {
			departments = Collections.<Department>singleton(null);
		}
		List<ProductType> productTypes = ProductTypeDAO.getInstance(session).findIncludedInInventoryRevision(productTypeGroups, inventory);
		for (ProductType productType : productTypes) {
			for (Department department : departments) {
				if (!alreadyIncludedRows.contains(new Pair<Department, ProductType>(department, productType))) {
					entries.add(new InventoryRevisionEntry(inventoryRevision, department, productType));
				}
			}
		}
		if (sorter != null) {
			sorter.sort(entries);
		}
		return entries;
	}

	public Inventory getInventory() {
		return inventory;
	}

	public void setInventory(Inventory inventory) {
		this.inventory = inventory;
	}

	public List<InventoryRevisionEntry> getEntries() {
		return Collections.unmodifiableList(entries);
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		// Rejecting here, before assignment, leaves the old timestamp unchanged when validation
		// fails.
		checkTimestampBeforeSaving(timestamp);
		this.timestamp = timestamp;
	}

	private void checkTimestampBeforeSaving(Date timestamp) {
		checkNullDate(timestamp);
		checkDayBoundary(timestamp);
	}

	/**
	 * Runs only before closing, not on every set, so open revisions may temporarily hold future or
	 * in-interval times.
	 */
	public void checkTimestampBeforeClosing() {
		checkIfDateInTheFuture(timestamp);
		InventoryMode inventoryMode = InventoryUtils.getCurrentInventoryMode();
		// PER_DOCUMENT mode allows revisions inside sales intervals; every other mode requires the
		// timestamp to fall outside them.
		if (inventoryMode != InventoryMode.PER_DOCUMENT) {
			checkDateInsideSalesInterval(timestamp);
		}
	}

	private void checkNullDate(Date timestamp) {
		if (timestamp == null) {
			throw new BusinessException(I18n.i18n("InventoryRevision.TimestampNullException", "Timestamp should not be null!"), InventoryRevision.class, "timestamp");
		}
	}

	private void checkIfDateInTheFuture(Date timestamp) {
		Date now = new Date();
		// A later time is accepted only when it is on the same day and the setting is
		// BEFORE_MIDNIGHT. For example, at 10:00 a timestamp of 23:59 the same day passes under
		// that setting, while any time on the next day is rejected.
		if (now.before(timestamp) &&
				(!DateUtils.isSameDay(now, timestamp) ||
				OrganizationUnitSettings.getInstance().getStockUpdateTimestampOption() != StockUpdateTimestampOption.BEFORE_MIDNIGHT)) {
			throw new BusinessException(I18n.i18n("InventoryRevision.InventoryDateInTheFuture", "Inventory date can't be in the future"));
		}
	}

	private void checkDayBoundary(Date timestamp) {
		int inventoryHour = DateUtils.getHourOfDay(timestamp);
		// Subtracting the whole hours from the minute-of-day count leaves the minute within the
		// hour, e.g. 06:30 gives 390 - 6 * 60 = 30.
		int inventoryMinute = DateUtils.getMinuteOfDay(timestamp) - 60 * inventoryHour;
		TimeOfDay dayBoundary = OrganizationUnitSettings.getInstance().getDayBoundary();
		// Only hour and minute are compared, so 06:30:15 is rejected just like 06:30 when the
		// boundary is 06:30.
		if (inventoryHour == dayBoundary.getHourOfDay() && inventoryMinute == dayBoundary.getMinuteOfHour()) {
			throw new BusinessException(I18n.i18n("InventoryRevision.TimeMustDifferFromDayBoundary", "Inventory time must not match day boundary time: {0}\nSelect a different inventory time.", String.format("%d:%02d", dayBoundary.getHourOfDay(), dayBoundary.getMinuteOfHour())));
		}
	}

	private void checkDateInsideSalesInterval(Date timestamp) {
		// Uses its own session, closed in the finally block even when a BusinessException is
		// thrown.
		Session session = HibernateUtils.createSession();
		try {
			Party organizationUnit = Party.currentOrganizationUnit();
			// If the lookup with the flag set finds an interval, the timestamp lies in the current
			// interval, and the error shows only its begin time.
			SalesInterval currentSalesInterval = SalesIntervalDAO.getInstance(session).getSalesIntervalOnDate(organizationUnit, timestamp, true);
			if (currentSalesInterval != null) {
				String intervalFromDate = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(currentSalesInterval.getBeginTimestamp());

				throw new BusinessException(I18n.i18n("PhysicalInventoriesForm.InCurrentSalesInterval", "Inventory revision timestamp and time are inside current sales interval: {0}", intervalFromDate));
			} else {
				SalesInterval salesInterval = SalesIntervalDAO.getInstance(session).getSalesIntervalOnDate(organizationUnit, timestamp, false);
				// A past interval blocks only while the timestamp is before its stock update
				// timestamp, or before its finish timestamp when no stock update time is set.
				if (salesInterval != null && timestamp.before(salesInterval.getStockUpdateTimestamp() != null ? salesInterval.getStockUpdateTimestamp() : salesInterval.getFinishTimestamp())) {
					String intervalFromDate = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(salesInterval.getBeginTimestamp());
					String intervalToDate = new SimpleDateFormat("dd.MM.yyyy HH:mm").format(salesInterval.getStockUpdateTimestamp() != null ? salesInterval.getStockUpdateTimestamp() : salesInterval.getFinishTimestamp());

					throw new BusinessException(I18n.i18n("PhysicalInventoriesForm.InSalesInterval", "Inventory revision timestamp and time are inside a sales interval: {0}", intervalFromDate + " - " + intervalToDate));
				}
			}
		} finally {
			session.close();
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public Map<ProductType, Money> getPrices() {
		return prices;
	}

	public void setPrices(Map<ProductType, Money> prices) {
		this.prices = prices;
	}

	public void close(Session session, InventoryRevisionCloseType closeType) {
		close(session, closeType, User.currentUser());
	}

	/**
	 * Does nothing on an already closed revision. The duplicate check runs before any order is
	 * built, so a conflict leaves the revision open and unchanged. AS_DIFFERENCE only sets the
	 * closed flag.
	 */
	public void close(Session session, InventoryRevisionCloseType closeType, User user) {
		if (closed) {
			return;
		}

		// Quantities are expanded through the product types, so one product type can gather
		// amounts from several entries.
		Map<ProductType, Quantity> productToQuantityMap = fillInventoryProductTypeQuantitiesMap();
		Set<Long> productTypeIds = extractProductTypeIds(productToQuantityMap);

		checkForDuplicateInventoryEvents(session, productTypeIds);

		if (closeType == InventoryRevisionCloseType.AS_SOLD) {
			// Unit values are read at the revision timestamp for just the affected products.
			// Skipping the call on an empty id set gives an empty map instead.
			Map<Long, Money> inventoryUnitValuesMap = productTypeIds.isEmpty() ? new HashMap<Long, Money>() :
					getInventory().getUnitValues(productTypeIds, getTimestamp());
			// Consumption order timestamp is put 1ms before inventory revision timestamp.
			Date orderTimestamp = new Date(timestamp.getTime() - 1L);
			PartySummary vendor = PartySummary.create(getInventory().getOrganizationUnit());
			PartySummary salesAgent = PartySummary.create(user.getParty());
			SalesOrder consumptionOrder = getConsumptionOrder();
			// An existing order from an earlier close is reused: reopened, re-assigned to the
			// current vendor and agent, and emptied, so it never keeps stale lines.
			if (consumptionOrder == null) {
				consumptionOrder = new SalesOrder(SalesOrderType.CONSUMPTION, vendor, salesAgent);
			} else {
				consumptionOrder.reopen("");
				consumptionOrder.setVendor(vendor);
				consumptionOrder.setSalesAgent(salesAgent);
				consumptionOrder.getOrderLines().clear();
			}
			consumptionOrder.setCreatedTimestamp(orderTimestamp);

			Map<Long, BigDecimal> inventoryQuantitiesMap = productTypeIds.isEmpty() ? new HashMap<Long, BigDecimal>() :
					getInventoryQuantities(session, productTypeIds);
			for (Map.Entry<ProductType, Quantity> entry : productToQuantityMap.entrySet()) {
				ProductType productType = entry.getKey();
				BigDecimal inventoryAmount = inventoryQuantitiesMap.get(productType.getId());
				BigDecimal quantityAmount = entry.getValue().getAmount();
				// Difference is expected stock minus counted stock. Expected 10 and counted 7 give
				// a line of 3; counted 12 gives -2. A product with no expected amount gives the
				// negated count.
				BigDecimal quantityDifference = inventoryAmount == null ? quantityAmount.negate() :
					inventoryAmount.subtract(quantityAmount);
				// Rounding to 8 places before the zero test means differences smaller than half a
				// unit in the eighth place are dropped.
				quantityDifference = quantityDifference.setScale(8, RoundingMode.HALF_UP);
				if (quantityDifference.compareTo(BigDecimal.ZERO) == 0) {
					// Do not create dummy order lines for products that are in exactly the expected amount
					continue;
				}

				OrderLine orderLine = new OrderLine(productType, quantityDifference,
						PriceUtils.convertToGross(inventoryUnitValuesMap.get(productType.getId()),
								productType.getInputTaxType()), null);
				orderLine.setInventory(inventory);
				consumptionOrder.getOrderLines().add(orderLine);
			}
			// The order is opened, dispatched at the adjusted time and closed, then linked back to
			// this revision before totals are computed and it is saved.
			consumptionOrder.open();
			consumptionOrder.dispatch(orderTimestamp);
			consumptionOrder.close();
			consumptionOrder.setInventoryRevision(this);
			consumptionOrder.recalculateTotals();
			consumptionOrder.save(session);
			consumptionOrders.add(consumptionOrder);
		}
		// Set for both close types, after the order has been saved.
		closed = true;
	}

	/**
	 * Public form of the duplicate check, so callers can validate a revision without closing it.
	 */
	public void checkForDuplicateInventoryEvents(Session session) {
		Map<ProductType, Quantity> productToQuantityMap = fillInventoryProductTypeQuantitiesMap();
		Set<Long> productTypeIds = extractProductTypeIds(productToQuantityMap);
		checkForDuplicateInventoryEvents(session, productTypeIds);
	}

	private Set<Long> extractProductTypeIds(Map<ProductType, ?> productToQuantityMap) {
		Set<Long> productTypeIds = new HashSet<Long>();
		for (ProductType productType : productToQuantityMap.keySet()) {
			productTypeIds.add(productType.getId());
		}
		return productTypeIds;
	}

	public Set<ProductTypeGroup> extractProductTypeGroups() {
		return entries.stream()
				.filter(e -> e != null)
				.map(e -> e.getProductType().getProductTypeGroup())
				.collect(Collectors.toSet());
	}

	/**
	 * Looks for any inventory event on this inventory that belongs to a revision and has exactly
	 * this timestamp for one of the products. It fetches at most one name to report in the error.
	 */
	private void checkForDuplicateInventoryEvents(Session session, Set<Long> productTypeIds) {
		String productName = (String) session.createQuery(
				"SELECT ie.productType.name FROM InventoryEvent ie WHERE ie.productType.id IN " + HqlUtils.buildInClause(productTypeIds) +
				" AND ie.inventory = :inventory AND ie.inventoryRevision IS NOT NULL AND ie.timestamp = :timestamp")
				.setParameter("inventory", inventory)
				.setParameter("timestamp", timestamp)
				.setMaxResults(1)
				.uniqueResult();
		if (productName != null) {
			throw new BusinessException(I18n.i18n("InventoryRevision.RevisionWithDuplicateTimestamp", "This revision contains a product or component of a product '{0}'"
					+ " which already has a revision at the same time!\nPlease either change inventory revision time or remove amount for this product.", productName));
		}
	}

	private Map<Long, BigDecimal> getInventoryQuantities(Session session, Set<Long> productTypeIds) {
		Map<Long, BigDecimal> inventoryQuantitiesMap = new HashMap<Long, BigDecimal>();
		// Each row holds the product id and the expected inventory amount at this revision's
		// timestamp, computed in HQL by ProductType.Hql.inventoryAmount.
		for (Object o : session.createQuery(
				"SELECT pt.id, " + ProductType.Hql.inventoryAmount("pt", "timestamp", "inventoryId") +
				" FROM ProductType pt WHERE pt.id IN " + HqlUtils.buildInClause(productTypeIds))
				.setParameter("inventoryId", inventory.getId())
				.setParameter("timestamp", getTimestamp())
				.list()) {
			Object[] row = (Object[]) o;
			inventoryQuantitiesMap.put((Long) row[0], (BigDecimal) row[1]);
		}
		return inventoryQuantitiesMap;
	}

	private Map<ProductType, Quantity> fillInventoryProductTypeQuantitiesMap() {
		Map<ProductType, Quantity> productToQuantityMap = new HashMap<ProductType, Quantity>();
		for (InventoryRevisionEntry entry : entries) {
			if (entry == null) {
				continue;
			}
			BigDecimal revisionQuantity = entry.getQuantityAmount();
			// Entries without a counted quantity are skipped, so uncounted rows never produce
			// consumption lines.
			if (revisionQuantity != null) {
				ProductType productType = entry.getProductType();
				productType.fillComponentQuantitiesMap(productToQuantityMap, revisionQuantity);
			}
		}
		return productToQuantityMap;
	}

	/**
	 * Does nothing on an open revision. Cancelling the order keeps it linked in consumptionOrders,
	 * so a later AS_SOLD close reuses it.
	 */
	public void reopen(Session session) {
		if (!closed) {
			return;
		}
		cancelConsumptionOrder(session);
		closed = false;
	}

	private void cancelConsumptionOrder(Session session) {
		SalesOrder consumptionOrder = getConsumptionOrder();
		if (consumptionOrder != null) {
			consumptionOrder.cancel("");
		}
	}

	public SalesOrder getConsumptionOrder() {
		if (consumptionOrders.isEmpty()) {
			return null;
		}
		return consumptionOrders.iterator().next();
	}

	public boolean isInitial(Session session) {
		InventoryRevision firstInventoryRevision = InventoryRevisionDAO.getInstance(session).findFirst(getInventory());
		// A revision counts as initial when the inventory has no revisions, when it is the first
		// one, or when it is dated before the current first one (still unsaved or just moved
		// earlier).
		return firstInventoryRevision == null
				|| firstInventoryRevision.equals(this)
				|| firstInventoryRevision.getTimestamp().after(timestamp);
	}

	public String getDescription() {
		return description;
	}

	public Long getConsumptionOrderId() {
		return consumptionOrders.isEmpty() ? null : consumptionOrders.iterator().next().getId();
	}

	public InventoryRevisionCloseType getCloseType() {
		if (closed) {
			// The close type is not stored; a closed revision with a consumption order reads as
			// AS_SOLD, otherwise as AS_DIFFERENCE.
			return consumptionOrders.isEmpty() ? InventoryRevisionCloseType.AS_DIFFERENCE: InventoryRevisionCloseType.AS_SOLD;
		}
		return null;
	}

	public void setDescription(String description) {
		if (description != null && description.length() > 255) {
			throw new BusinessException(I18n.i18n("InventoryRevisionEntity.DescriptionTooLong", "Description should not be longer than 255 characters!"));
		}
		// After the fixed 255-character limit, ValidationUtils also checks the length against the
		// mapped column of the description field.
		ValidationUtils.checkFieldLength(this, "description", description, I18n.i18n("InventoryRevision.DescriptionTooLong", "Description should be shorter than {0} characters."));
		this.description = description;
	} 

	public void setInventoryRevisionServiceId(String inventoryId){
		zzString1 = inventoryId;
	}

	public String getInventoryRevisionServiceId(){
		return zzString1;
	}

	public void setHandledByInventoryRevisionService(boolean isHandled){
		zzBool1 = isHandled; 
	}

	public boolean isHandledByInventoryRevisionService(){
		// A null stored flag is read as false.
		return zzBool1 != null ? zzBool1 : false; 
	}

	@Override
	public void delete(Session session) {
		// The order is cancelled and unlinked before the revision is deleted, and inventory is
		// recalculated afterwards.
		cancelConsumptionOrder(session);
		for (SalesOrder consumptionOrder : consumptionOrders) {
			consumptionOrder.setInventoryRevision(null);
		}
		consumptionOrders.clear();
		super.delete(session);

		InventoryUtils.recalculateInventory(session);
	}

	public InventoryRevision getPrevious(Session session) {
		// Returns the latest revision of the same inventory dated strictly earlier, or null. A
		// revision with an equal timestamp is not returned.
		Query query = session.createQuery(
				"FROM InventoryRevision ir " +
				"WHERE ir.timestamp < :myTimestamp AND ir.inventory = :myInventory " +
				"ORDER BY ir.timestamp DESC");

		query.setParameter("myTimestamp", getTimestamp());
		query.setParameter("myInventory", getInventory());
		query.setMaxResults(1);
		return (InventoryRevision) query.uniqueResult();
	}

	public InventoryRevisionEntry findEntry(ProductType productType, Department department) {
		for (InventoryRevisionEntry entry : getEntries()) {
			if (entry == null) {
				continue;
			}
			if (entry.entryMatches(productType, department)) {
				return entry;
			}
		}
		return null;
	}

	public boolean isOverlappingWithSalesInterval() {
		return overlappingWithSalesInterval;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void addEntry(InventoryRevisionEntry entry) {
		addEntries(Collections.singletonList(entry));
	}

	public void addEntries(List<InventoryRevisionEntry> entries) {
		// Works on a copy so the caller's list is not changed when already-present entries are
		// removed from it.
		entries = new ArrayList<InventoryRevisionEntry>(entries);
		for (Iterator<InventoryRevisionEntry> iterator = entries.iterator(); iterator.hasNext(); ) {
			InventoryRevisionEntry entry = iterator.next();
			InventoryRevisionEntry existingEntry = getEntry(entry.toProductTypeDepartmentPair());
			// An entry whose id matches the existing one for the same product and department is
			// skipped as already present. Any other match on that pair is an error, so each pair
			// appears at most once.
			if (existingEntry != null) {
				if (existingEntry.getId() == entry.getId()) {
					iterator.remove();
				} else {
					throw new IllegalArgumentException("You are trying to add entry " + entry +
							", but this inventory revision already contains a matching entry " + existingEntry);
				}
			}
		}
		this.entries.addAll(entries);
	}

	private InventoryRevisionEntry getEntry(Pair<ProductType, Department> pair) {
		for (InventoryRevisionEntry entry : entries) {
			// Null pairs and null entries never match.
			if (pair != null && entry != null && pair.equals(entry.toProductTypeDepartmentPair())) {
				return entry;
			}
		}
		return null;
	}

	public void removeEntry(InventoryRevisionEntry entry) {
		entries.remove(entry);
	}

	public void removeNullEntries() {
		for (Iterator<InventoryRevisionEntry> iterator = entries.iterator(); iterator.hasNext(); ) {
			InventoryRevisionEntry entry = iterator.next();
			if (entry == null) {
				iterator.remove();
			}
		}
	}

	public void sortEntries(Comparator<InventoryRevisionEntry> comparator) {
		Collections.sort(entries, comparator);
	}

	/**
	 * Parsed once from the JSON in zzString2; empty or null text gives an empty list. Changes to
	 * the returned list are not written back until setNotes is called.
	 */
	public List<Note> getNotes() {
		if (notes == null) {
			if (StringUtils.isEmptyOrNull(zzString2)) {
				notes = new ArrayList<Note>();
			} else {
				try {
					ObjectMapper objectMapper = new ObjectMapper();
					notes = objectMapper.readValue(zzString2, objectMapper.getTypeFactory().constructCollectionType(List.class, Note.class));
				} catch (JsonProcessingException e) {
					throw new RuntimeException(e);
				}
			}
		}
		return notes;
	}

	public void setNotes(List<Note> notes) {
		this.notes = notes;
		try {
			// The transient cache and the stored JSON are set together, so getNotes returns this
			// same list without parsing again.
			zzString2 = new ObjectMapper().writeValueAsString(notes);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
	}
}
