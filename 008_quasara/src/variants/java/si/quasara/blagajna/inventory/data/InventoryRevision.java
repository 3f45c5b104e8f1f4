/*
 * Persistent stock-count revision of one inventory: a timestamp, an ordered list of counted
 * entries per product type and department, a price map and the sales orders that book counted
 * differences. Timestamps are checked for null and the day boundary when set, and for the future
 * and sales intervals in checkTimestampBeforeClosing, which close does not call itself. close
 * expands entries into component quantities and rejects a clash with another revision's events at
 * the same time. For AS_SOLD it then builds or reuses a consumption order of the differences to
 * recorded stock. reopen and delete cancel that order, and the closed flag together with
 * consumptionOrders decides getCloseType.
 */
package si.quasara.blagajna.inventory.data;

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

@Entity
public class InventoryRevision extends si.quasara.common.data.Entity {

	/**
	 * Generated through the "mggenerator" generator; stays null until the persistence framework
	 * assigns it.
	 */
	@Id @GeneratedValue(generator = "mggenerator")
	private Long id;
	
	/**
	 * Defaults to the creation time, which is what the no-argument constructor keeps without
	 * running the null and day-boundary checks of setTimestamp.
	 */
	@Temporal(TemporalType.TIMESTAMP) @Column(nullable = false)
	private Date timestamp = new Date();

	@Basic
	private boolean closed;
	
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	private Inventory inventory;
	
	/**
	 * Kept in list order through the index column and saved and deleted with the revision. Code
	 * that reads the list skips null elements, and removeNullEntries drops them.
	 */
	@OneToMany(cascade = CascadeType.ALL)
	@JoinColumn(name = "inventory_revision_id", nullable = false)
	@IndexColumn(name = "index", nullable = false)
	private List<InventoryRevisionEntry> entries = new ArrayList<>(); 

	/**
	 * Owned from the SalesOrder side. close adds to it, getConsumptionOrder and
	 * getConsumptionOrderId read whichever element the iterator yields first, and getCloseType
	 * uses its emptiness to tell AS_SOLD from AS_DIFFERENCE.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "inventoryRevision")
	private Set<SalesOrder> consumptionOrders = new HashSet<>();

	@Basic
	private String description;

    /**
     * Each product type's Money is stored as an amount with scale 8 plus a three-letter currency
     * code in the join table, keyed by product_type_id.
     */
    @CollectionOfElements
    @AttributeOverrides({
            @AttributeOverride(name = "amount", column = @Column(name = "net_unit_price_amount", scale = 8, precision = 19, nullable = false)),
            @AttributeOverride(name = "currency", column = @Column(name="net_unit_price_currency_code", length = 3, nullable = false))
    })
    @JoinTable(
            name="inventory_revision_prices",
            joinColumns= @JoinColumn(name="inventory_revision_id")
    )
    @MapKeyManyToMany(joinColumns={
            @JoinColumn(name="product_type_id")
    })
	private Map<ProductType, Money> prices = new HashMap<>();
    
    /**
     * Computed by the database when the row is loaded: true when a sales interval starts at or
     * before the timestamp and is still open or ends (at its stock update time, else its end date)
     * at or after it. Changing the timestamp in memory does not update it.
     */
    @Formula("(EXISTS (SELECT 1 FROM sales_intervals si WHERE si.from_date <= timestamp AND (si.to_date IS NULL OR COALESCE(si.stock_update_timestamp, si.to_date) >= timestamp)))")
	private boolean overlappingWithSalesInterval;
    
    
    /**
     * No-argument constructor for the persistence framework.
     */
	protected InventoryRevision() { }
	
	/**
	 * Same as the three-argument form with a null description.
	 */
	public InventoryRevision(Inventory inventory, Date date) {
		this(inventory, date, null);
	}
	
	/**
	 * The description is assigned without the length checks of setDescription. The timestamp goes
	 * through setTimestamp, so a null or day-boundary time throws BusinessException from the
	 * constructor.
	 */
	public InventoryRevision(Inventory inventory, Date date, String description) {
		this.inventory = inventory;
		this.description = description;
        
        setTimestamp(date);
    }
	
	
	/****************************************************
	 **		static methods
	 ****************************************************/

	/**
	 * Returns a new inventory revision entry for each relevant
	 * product type / department combination missing from provided revision.
	 * If inventory has no departments (getDepartments returns an empty set)
	 * entries contain just a product type and no department.
	 */
	public static List<InventoryRevisionEntry> createEntries(Session session, List<ProductTypeGroup> productTypeGroups, 
					Inventory inventory, InventoryRevisionEntrySorter sorter, InventoryRevision inventoryRevision) {
		// Holds only the new entries. They are not added to any revision, so the caller must pass
		// them to addEntries.
		List<InventoryRevisionEntry> entries = new ArrayList<>();
		
		// Keys of rows the revision already has, so a repeated call yields only the missing
		// combinations. The pair order here is (department, product type), the reverse of
		// toProductTypeDepartmentPair.
		Set<Pair<Department, ProductType>> alreadyIncludedRows = new HashSet<>();
		// Without a revision every combination counts as new, and the entries are created with a
		// null revision.
		if(inventoryRevision != null) {
			for(InventoryRevisionEntry entry : inventoryRevision.getEntries()) {
				alreadyIncludedRows.add(new Pair<>(entry.getDepartment(), entry.getProductType()));
			}
		}
		
		Set<Department> departments = inventory.getDepartments();
		// Example: three product types give three entries with a null department when there are no
		// departments, and six entries with two departments, less any pair already present.
		if(departments.isEmpty()) {
			// special case: create a single set of inventory revision entries only consisting of product types - no departments
			departments = Collections.singleton((Department) null);
		}
		
		// Which product types qualify is decided by the DAO from the groups and the inventory.
		List<ProductType> productTypes = ProductTypeDAO.getInstance(session).findIncludedInInventoryRevision(productTypeGroups, inventory);
		for(ProductType productType : productTypes) {
			for(Department department : departments) {
				if(!alreadyIncludedRows.contains(new Pair<Department,ProductType>(department, productType))) {
					entries.add(new InventoryRevisionEntry(inventoryRevision, department, productType));
				}
			}
		}
		
		// The sorter is optional. Unsorted, the entries follow product type order first, then
		// department iteration order.
		if(sorter != null) {
			sorter.sort(entries);
		}
		return entries;
	}
	
	
	/****************************************************
	 **		getters/setters
	 ****************************************************/
	
	public Inventory getInventory() {
		return inventory;
	}
	
	public void setInventory(Inventory inventory) {
		this.inventory = inventory;
	}

	/**
	 * Read-only view, so changes go through addEntries, removeEntry and sortEntries, and the
	 * duplicate check in addEntries cannot be bypassed.
	 */
	public List<InventoryRevisionEntry> getEntries() {
		return Collections.unmodifiableList(entries);
	}

	/**
	 * Returns the timestamp (date with time) of this inventory revision.
	 */
	public Date getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Sets timestamp (date and/or time) of this inventory revision.
	 * The timestamp must not be null and its time must not match
	 * the day boundary time.
	 */
	public void setTimestamp(Date timestamp) {
		// Validation runs before assignment, so a rejected value leaves the previous timestamp in
		// place.
		checkTimestampBeforeSaving(timestamp);
		this.timestamp = timestamp;
	}

	private void checkTimestampBeforeSaving(Date timestamp) {
		checkNullDate(timestamp);
		checkDayBoundary(timestamp);
	}

	/**
	 * Depends on the current clock, the inventory mode and stored sales intervals, so it is kept
	 * apart from setTimestamp. close does not call it.
	 */
	public void checkTimestampBeforeClosing() {
		checkIfDateInTheFuture(timestamp);

		InventoryMode inventoryMode = InventoryUtils.getCurrentInventoryMode();
		// In PER_DOCUMENT mode only the future-date check applies.
		if (inventoryMode != InventoryMode.PER_DOCUMENT) {
			checkDateInsideSalesInterval(timestamp);
		}

	}

	private void checkNullDate(Date timestamp) {
		if (timestamp == null) {
			throw new BusinessException(
					I18n.i18n("InventoryRevision.TimestampNullException", "Timestamp should not be null!"), InventoryRevision.class, "timestamp");
		}
	}

	/**
	 * Verify that the inventory date is not in the future.
	 *
	 * A later time on the current day is allowed only when
	 * stock is updated before midnight.
	 */
	private void checkIfDateInTheFuture(Date timestamp) {
		Date now = new Date();
		// Example: at 10:00, a timestamp of 15:00 the same day passes only under the
		// BEFORE_MIDNIGHT option, and any time on a later day is always rejected.
		if (now.before(timestamp) && (
			!DateUtils.isSameDay(now, timestamp) || (OrganizationUnitSettings.getInstance().getStockUpdateTimestampOption() != StockUpdateTimestampOption.BEFORE_MIDNIGHT)
		)) {
			throw new BusinessException(
				I18n.i18n("InventoryRevision.InventoryDateInTheFuture", "Inventory date can't be in the future"));
		}
	}

	/**
	 * This method checks if the hours and minutes of <code>timestamp</code>
	 * are different than the day boundary which is used for defining
	 * sales days on which the stock status is calculated.
	 */
	private void checkDayBoundary(Date timestamp) {
		int inventoryHour = DateUtils.getHourOfDay(timestamp);
		// Minute within the hour, e.g. 14:35 gives minute of day 875 minus 14 * 60 = 35.
		int inventoryMinute = (DateUtils.getMinuteOfDay(timestamp) - inventoryHour * 60);

		TimeOfDay dayBoundary =
			OrganizationUnitSettings.getInstance().getDayBoundary();
		int dayBoundaryHour = dayBoundary.getHourOfDay();
		int dayBoundaryMinute = dayBoundary.getMinuteOfHour();

		// Only hour and minute are compared, so with a 6:00 boundary a timestamp of 6:00:30 is
		// also rejected.
		if (inventoryHour == dayBoundaryHour && inventoryMinute == dayBoundaryMinute) {
			throw new BusinessException(
				I18n.i18n("InventoryRevision.TimeMustDifferFromDayBoundary",
							"Inventory time must not match day boundary time: {0}\nSelect a different inventory time.",
							String.format("%d:%02d", dayBoundaryHour, dayBoundaryMinute)));
		}
	}

	private void checkDateInsideSalesInterval(Date timestamp) {
		// Uses its own session, closed in the finally block, independently of any session the
		// caller holds.
		Session session = HibernateUtils.createSession();

		try {
			Party organizationUnit = Party.currentOrganizationUnit();

			// Check if there is a sales interval still in progress
			SalesInterval currentSalesInterval =
				SalesIntervalDAO.getInstance(session).getSalesIntervalOnDate(organizationUnit, timestamp, true);

			// Any interval found by the in-progress lookup rejects the timestamp, whatever its
			// time.
			if (currentSalesInterval != null) {
				String intervalFromDate = new SimpleDateFormat("dd.MM.yyyy HH:mm")
					.format(currentSalesInterval.getBeginTimestamp());
				throw new BusinessException(
					I18n.i18n("PhysicalInventoriesForm.InCurrentSalesInterval",
						"Inventory revision timestamp and time are inside current sales interval: {0}",
						intervalFromDate));
			}

			// A second lookup for an interval on that date with the false flag, checked against
			// its stock update time.
			SalesInterval salesInterval =
				SalesIntervalDAO.getInstance(session).getSalesIntervalOnDate(organizationUnit, timestamp, false);

			if (salesInterval != null) {
				// The stock update timestamp takes precedence over the finish time. Example:
				// interval 08:00–22:00 with stock update at 20:00, so 19:00 is rejected and 21:00
				// passes.
				Date timeInSalesInterval = salesInterval.getStockUpdateTimestamp() != null ?
					salesInterval.getStockUpdateTimestamp() : salesInterval.getFinishTimestamp();
				if (timestamp.before(timeInSalesInterval)) {
					String intervalFromDate = new SimpleDateFormat("dd.MM.yyyy HH:mm")
						.format(salesInterval.getBeginTimestamp());
					String intervalToDate = new SimpleDateFormat("dd.MM.yyyy HH:mm")
						.format(timeInSalesInterval);
					throw new BusinessException(
						I18n.i18n("PhysicalInventoriesForm.InSalesInterval",
							"Inventory revision timestamp and time are inside a sales interval: {0}",
							intervalFromDate + " - " + intervalToDate));
				}
			}
		} finally {
			session.close();
		}
	}

    public boolean isClosed() {
		return closed;
	}

    /**
     * Returns the live map, so changes made by the caller are persisted with the revision.
     */
    public Map<ProductType, Money> getPrices() {
        return prices;
    }

    public void setPrices(Map<ProductType, Money> prices) {
        this.prices = prices;
    }
	
	/**
	 * Closes this inventory revision.
	 * 
	 * When closed as sold, a consumption sales order is created (or the existing
	 * one is reused) which contains the differences between the inventory
	 * quantities and the quantities of this revision.
	 */
	public void close(Session session, InventoryRevisionCloseType closeType) {
		close(session, closeType, User.currentUser());
	}

	/**
	 * Returns without doing anything if the revision is already closed.
	 */
	public void close(Session session, InventoryRevisionCloseType closeType, User user) {
		if(closed) {
			return;
		}

		// Each entry's quantity is spread through fillComponentQuantitiesMap, so quantities of
		// composite products end up on their component product types.
		Map<ProductType, Quantity> productToQuantityMap = fillInventoryProductTypeQuantitiesMap();
		Set<Long> productTypeIds = extractProductTypeIds(productToQuantityMap);

		// Runs before any order is built, so a clash throws while the revision is still open and
		// unchanged.
		checkForDuplicateInventoryEvents(session, productTypeIds);

		if(closeType == InventoryRevisionCloseType.AS_SOLD) {
			// Unit values are needed only for order line prices. An empty id set skips the lookup
			// and yields an empty map.
			Map<Long, Money> inventoryUnitValuesMap = productTypeIds.isEmpty()
					? new HashMap<>() 
					: getInventory().getUnitValues(productTypeIds, getTimestamp());
			// One millisecond before the revision, so the order's timestamp is strictly earlier
			// than the revision's.
			Date orderTimestamp = new Date(timestamp.getTime() - 1);
			
			PartySummary vendor = PartySummary.create(getInventory().getOrganizationUnit());
			PartySummary salesAgent = PartySummary.create(user.getParty());

			// An existing order is reopened, given the current vendor and agent, and emptied of
			// lines, so closing again after reopen reuses the same order.
			SalesOrder consumptionOrder = getConsumptionOrder();
			if (consumptionOrder == null) {
				consumptionOrder = new SalesOrder(SalesOrderType.CONSUMPTION, vendor, salesAgent);
			} else {
				consumptionOrder.reopen("");
				consumptionOrder.setVendor(vendor);
				consumptionOrder.setSalesAgent(salesAgent);
				consumptionOrder.getOrderLines().clear();
			}
			consumptionOrder.setCreatedTimestamp(orderTimestamp);

			Map<Long, BigDecimal> inventoryQuantitiesMap = productTypeIds.isEmpty()
					? new HashMap<>()
					: getInventoryQuantities(session, productTypeIds);

			for(Map.Entry<ProductType, Quantity> entry : productToQuantityMap.entrySet()) {
				ProductType productType = entry.getKey();
				// Null when the quantity query returned no row for this product type.
				BigDecimal inventoryAmount = inventoryQuantitiesMap.get(productType.getId());
				BigDecimal quantityAmount = entry.getValue().getAmount();
				
				// Recorded minus counted. Example: recorded 10 and counted 7 give +3; counted 12
				// gives −2; no recorded amount with 5 counted gives −5.
				BigDecimal quantityDifference = inventoryAmount == null
						? quantityAmount.negate()
						: inventoryAmount.subtract(quantityAmount);
				// Scaling to 8 decimals with HALF_UP before the zero test means residues below
				// 0.000000005 produce no order line.
				quantityDifference = quantityDifference.setScale(8, RoundingMode.HALF_UP);

				if (quantityDifference.compareTo(BigDecimal.ZERO) != 0) {
					OrderLine orderLine = new OrderLine(productType, quantityDifference,
							PriceUtils.convertToGross(inventoryUnitValuesMap.get(productType.getId()), productType.getInputTaxType()), null);
					orderLine.setInventory(inventory);
					consumptionOrder.getOrderLines().add(orderLine);
				}
			}

			// The order is opened, dispatched at orderTimestamp and closed, then linked to this
			// revision and totalled before it is saved in the caller's session.
			consumptionOrder.open();
			consumptionOrder.dispatch(orderTimestamp);
			consumptionOrder.close();
			consumptionOrder.setInventoryRevision(this);
			consumptionOrder.recalculateTotals();

			consumptionOrder.save(session);
			// Linking the order here is what makes getCloseType report AS_SOLD.
			consumptionOrders.add(consumptionOrder);
		}
		// Set for both close types. AS_DIFFERENCE changes nothing but this flag after the
		// duplicate check.
		closed = true;
	}

	/**
	 * Runs the same expansion and duplicate check as close without changing any state.
	 */
	public void checkForDuplicateInventoryEvents(Session session) {
		Map<ProductType, Quantity> productToQuantityMap = fillInventoryProductTypeQuantitiesMap();
		Set<Long> productTypeIds = extractProductTypeIds(productToQuantityMap);

		checkForDuplicateInventoryEvents(session, productTypeIds);
	}

	private Set<Long> extractProductTypeIds(Map<ProductType, ?> productToQuantityMap) {
		Set<Long> productTypeIds = new HashSet<>();
		for(ProductType productType : productToQuantityMap.keySet()) {
			productTypeIds.add(productType.getId());
		}
		return productTypeIds;
	}

	/**
	 * Looks for an event of the same inventory that belongs to a revision and has exactly this
	 * timestamp, for any of the given product types. The first product name found is reported in
	 * the exception.
	 */
	private void checkForDuplicateInventoryEvents(Session session, Set<Long> productTypeIds) {
		/*
		 * One of productTypes (or components of product types) has a duplicate revision
		 * with same date and time on the same inventory. This check is used
		 * for reporting to the user.
		 */
		String productName = (String) session.createQuery(
			"SELECT ie.productType.name " +
			"FROM InventoryEvent ie " +
			"WHERE ie.productType.id IN " + HqlUtils.buildInClause(productTypeIds) + 
			" AND ie.inventory = :inventory " +
			"AND ie.inventoryRevision IS NOT NULL " +
			"AND ie.timestamp = :timestamp")
				.setParameter("inventory", inventory)
				.setParameter("timestamp", timestamp)
				.setMaxResults(1)
				.uniqueResult();
		if(productName != null) {
			throw new BusinessException(I18n.i18n("InventoryRevision.RevisionWithDuplicateTimestamp",
					"This revision contains a product or component of a product '{0}' which already has a revision at the same time!\n" +
					"Please either change inventory revision time or remove amount for this product.", productName));
		}
	}

	/**
	 * Product types with no row in the result are missing from the returned map, and close treats
	 * them as having no recorded amount.
	 */
	private Map<Long, BigDecimal> getInventoryQuantities(Session session, Set<Long> productTypeIds) {
		// Inventory amount of each product type at the timestamp of this revision
		Query query = session.createQuery(
				"SELECT pt.id, " +
				ProductType.Hql.inventoryAmount("pt", "timestamp", "inventoryId") +
				" FROM ProductType pt " +
				"WHERE pt.id IN " + HqlUtils.buildInClause(productTypeIds));
		query.setParameter("inventoryId", inventory.getId());
		query.setParameter("timestamp", getTimestamp());

		Map<Long,BigDecimal> inventoryQuantitiesMap = new HashMap<>();
		for(Object o : query.list()) {
			Object[] row = (Object[]) o;
			inventoryQuantitiesMap.put((Long) row[0], (BigDecimal) row[1]);
		}
		return inventoryQuantitiesMap;
	}

	/**
	 * Entries with a null quantity (not counted) contribute nothing. Quantities from several
	 * entries or components of the same product type are merged into one map value by
	 * fillComponentQuantitiesMap.
	 */
	private Map<ProductType, Quantity> fillInventoryProductTypeQuantitiesMap() {
		Map<ProductType, Quantity> productToQuantityMap = new HashMap<>();
		for(InventoryRevisionEntry entry : entries) {
		    if (entry == null) {
		        continue;
            }
			BigDecimal revisionQuantity = entry.getQuantityAmount();
			if(revisionQuantity != null) {
				ProductType productType = entry.getProductType();
				productType.fillComponentQuantitiesMap(productToQuantityMap, revisionQuantity);
			}
		}
		return productToQuantityMap;
	}

	/**
	 * Reopens inventory revision, which means cancelling consumption order, if it exists.
	 */
	public void reopen(Session session) {
		// Reopening an open revision does nothing.
		if(!closed) {
			return;
		}

		// The order is cancelled but stays in consumptionOrders, where the next AS_SOLD close
		// reopens and reuses it.
		cancelConsumptionOrder(session);

		closed = false;
	}

	private void cancelConsumptionOrder(Session session) {
		SalesOrder consumptionOrder = getConsumptionOrder();
		if (consumptionOrder != null) {
			consumptionOrder.cancel("");
		}
	}
	
	/**
	 * Null when no order was ever linked.
	 */
	public SalesOrder getConsumptionOrder() {
		if (consumptionOrders.isEmpty()) {
			return null;
		}
		return consumptionOrders.iterator().next();
	}
	
	/**
	 * True when the inventory has no revision, this is the first one, or the first stored one is
	 * later than this timestamp, as with a new revision dated before all others.
	 */
	public boolean isInitial(Session session) {
		InventoryRevision firstInventoryRevision = InventoryRevisionDAO.getInstance(session).findFirst(getInventory());
		return firstInventoryRevision == null ||
				firstInventoryRevision.equals(this) ||
				firstInventoryRevision.getTimestamp().after(timestamp);
	}
	
	public String getDescription() {
		return description;
	}
	
	public Long getConsumptionOrderId() {
		return consumptionOrders.isEmpty() ? null : consumptionOrders.iterator().next().getId();
	}
	
	/**
	 * Derived rather than stored: null while open; when closed, AS_SOLD if any consumption order
	 * is linked, else AS_DIFFERENCE.
	 */
	public InventoryRevisionCloseType getCloseType() {
		if (closed) {
			return consumptionOrders.isEmpty() ? InventoryRevisionCloseType.AS_DIFFERENCE : InventoryRevisionCloseType.AS_SOLD;
		}
		return null;
	}
	
	public void setDescription(String description) {
		// A fixed 255-character limit comes first, then the length check against the mapped
		// column. Null passes both.
		if (description != null && description.length() > 255) {
			throw new BusinessException(I18n.i18n("InventoryRevisionEntity.DescriptionTooLong", "Description should not be longer than 255 characters!"));
		}
		
		ValidationUtils.checkFieldLength(this, "description", description,
				I18n.i18n("InventoryRevision.DescriptionTooLong", "Description should be shorter than {0} characters."));

		this.description = description;
	}

	
	
	/****************************************************
	 **		Methods from Entity
	 ****************************************************/
	
	/**
	 * Cancels and detaches the consumption order, deletes this revision
	 * and recalculates the inventory.
	 */
	@Override
	public void delete(Session session) {
		// Each order is cancelled and its back reference cleared, and the set is emptied before
		// deletion. This way the cascade on consumptionOrders does not reach the cancelled orders.
		cancelConsumptionOrder(session);
		for(SalesOrder consumptionOrder : consumptionOrders) {
			consumptionOrder.setInventoryRevision(null);
		}

		consumptionOrders.clear();

		super.delete(session);

		// Runs after the revision is gone, so the recalculation no longer sees its counts.
		InventoryUtils.recalculateInventory(session);
	}


	public InventoryRevision getPrevious(Session session) {
		// Nearest strictly earlier revision of the same inventory. A revision with the same
		// timestamp is not returned, and the result is null when there is none.
		Query query = session.createQuery("FROM InventoryRevision ir WHERE ir.timestamp < :myTimestamp AND ir.inventory = :myInventory ORDER BY ir.timestamp DESC");
		query.setParameter("myTimestamp", getTimestamp());
		query.setParameter("myInventory", getInventory());
		query.setMaxResults(1);
		return (InventoryRevision) query.uniqueResult();
	}
	
	/**
	 * Linear scan that skips null slots and returns the first matching entry or null.
	 */
	public InventoryRevisionEntry findEntry(ProductType productType, Department department) {
		for (InventoryRevisionEntry entry : getEntries()) {
			if(entry != null && entry.entryMatches(productType, department)) {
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
	
	
	/****************************************************
	 **		entries methods
	 ****************************************************/


	public void addEntry(InventoryRevisionEntry entry) {
		addEntries(Collections.singletonList(entry));
	}
	
	/**
	 * Works on a copy, so the caller's list is never modified. An entry equal to an existing one
	 * is dropped, while a different entry for the same product type and department throws
	 * IllegalArgumentException. Because addAll runs only after the loop, nothing is added when it
	 * throws.
	 */
	public void addEntries(List<InventoryRevisionEntry> entries) {
		entries = new ArrayList<>(entries);
		Iterator<InventoryRevisionEntry> iterator = entries.iterator();
		while(iterator.hasNext()) {
			InventoryRevisionEntry entry = iterator.next();
			
			InventoryRevisionEntry existingEntry = getEntry(entry.toProductTypeDepartmentPair());
			if(existingEntry != null) {
				if(existingEntry.equals(entry)) {
					iterator.remove();
				} else {
					throw new IllegalArgumentException("You are trying to add entry " + entry +
							", but this inventory revision already contains a matching entry " + existingEntry);
				}
			}
		}
		this.entries.addAll(entries);
	}

	/**
	 * Matches by the (product type, department) pair. A null pair never matches.
	 */
	private InventoryRevisionEntry getEntry(Pair<ProductType, Department> pair) {
		for(InventoryRevisionEntry entry : entries) {
			if(entry != null && pair != null && pair.equals(entry.toProductTypeDepartmentPair())) {
				return entry;
			}
		}
		return null;
	}


	/**
	 * Removes the first element equal to the argument, and the index column renumbers the
	 * remaining entries on save.
	 */
	public void removeEntry(InventoryRevisionEntry entry) {
		entries.remove(entry);
	}


	/**
	 * Uses the iterator so nulls can be removed while the list is traversed.
	 */
	public void removeNullEntries() {
		Iterator<InventoryRevisionEntry> iterator = entries.iterator();
		while(iterator.hasNext()) {
			InventoryRevisionEntry entry = iterator.next();
			if(entry == null) {
				iterator.remove();
			}
		}
	}


	/**
	 * Sorts the backing list, and the index column persists the new order.
	 */
	public void sortEntries(Comparator<InventoryRevisionEntry> comparator) {
		Collections.sort(entries, comparator);
	}

}
