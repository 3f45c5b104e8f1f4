/*
 * Stores one meal plan per inventory and date, made of ordered product lines and a set of
 * organization units, and closing it books a consumption sales order. close sums the day's
 * dispatches of the plan's products to those units and splits them into basic components. It
 * compares them with the consumed amounts the caller supplies and turns each non-zero difference
 * into an order line priced at the inventory's unit value. The order and the plan are then saved
 * in one transaction, and open later cancels that order. The static finders look plans up by date
 * and inventory or by date intervals, and checkIfUnique uses the first to check the date/inventory
 * unique constraint before saving.
 */
package si.quasara.blagajna.inventory.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.UniqueConstraint;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.IndexColumn;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.DescribedEntity;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.PriceUtils;

/**
 * A meal plan for an inventory on a given date.
 *
 */
@Entity
@Table(uniqueConstraints = @UniqueConstraint(columnNames = { "date", "inventory_id" }))
@org.hibernate.annotations.Table(appliesTo = "meal_plans",
	indexes = @Index(name = "meal_plan_date_index", columnNames = { "date" }))
public class MealPlan extends DescribedEntity {

	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	private Date date;

	// Lines keep their list order through the lineNumber index column, and cascade ALL makes
	// saving or deleting the plan do the same to its lines.
	@IndexColumn(name = "lineNumber", nullable = false, columnDefinition = "smallint")
	@OneToMany(cascade = CascadeType.ALL)
	@JoinColumn(name = "meal_plan_id", nullable = false)
	private List<MealPlanLine> lines = new ArrayList<MealPlanLine>();

	// Only dispatches whose vendor party is one of these units are counted when the plan is
	// closed.
	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "meal_plan_organization_units", joinColumns = @JoinColumn(name = "meal_plan_id"),
		inverseJoinColumns = @JoinColumn(name = "organization_unit_id", nullable = false))
	private Set<Party> organizationUnits = new HashSet<Party>();

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(nullable = false)
	private Inventory inventory;

	// Set to true only inside close's transaction and reset by open, or by close itself when its
	// transaction does not commit.
	@Basic
	private boolean closed;

	// The consumption order created by close; open cancels it and sets this back to null.
	@ManyToOne(fetch = FetchType.LAZY)
	private SalesOrder salesOrder;

	public MealPlan() {
	}

	public MealPlan(String description, Date date, Inventory inventory) {
		super(description);
		this.date = date;
		this.inventory = inventory;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public List<MealPlanLine> getLines() {
		return lines;
	}

	public void setLines(List<MealPlanLine> lines) {
		this.lines = lines;
	}

	public Set<Party> getOrganizationUnits() {
		return organizationUnits;
	}

	public Inventory getInventory() {
		return inventory;
	}

	public void setInventory(Inventory inventory) {
		this.inventory = inventory;
	}

	public SalesOrder getSalesOrder() {
		return salesOrder;
	}

	public void setSalesOrder(SalesOrder salesOrder) {
		this.salesOrder = salesOrder;
	}

	public boolean isClosed() {
		return closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	// Reads the lazily fetched inventory, so it needs the entity to still be attached to a session
	// or already initialized.
	public String getTitle() {
		return getInventory().getName() + ": " + I18n.i18n(getDate(), DateFormatKey.SHORT_DATE_ZEROPAD);
	}

	// Collects the product type of every plan line and delegates to the static query with the
	// plan's own organization units.
	private Map<Long, BigDecimal> findAllDispatchedProducts(MealPlan plan, List<DateTimeInterval> dateIntervals,
			Session session) {
		List<ProductType> productTypesOnPlan = new ArrayList<ProductType>();
		for (MealPlanLine line : plan.getLines()) {
			productTypesOnPlan.add(line.getProductType());
		}
		return findAllDispatchedProducts(productTypesOnPlan, dateIntervals, plan.getOrganizationUnits(), session);
	}

	// Sums order-line quantities of dispatch events per product type id, limited to the given
	// product types, vendor parties in the given units and event timestamps inside the intervals.
	// A product type with no matching dispatch has no key in the result rather than a zero value.
	public static Map<Long, BigDecimal> findAllDispatchedProducts(List<ProductType> productTypesOnPlan,
			List<DateTimeInterval> dateIntervals, Set<Party> getOrganizationUnits, Session session) {
		Map<Long, BigDecimal> map = new HashMap<Long, BigDecimal>();
		Query dispatchedAmountsQuery = session.createQuery(
				"SELECT pt.id, SUM(ol.quantity.amount) \n"
				+ "FROM OrderLine ol \n"
				+ "JOIN ol.inventoryChangingEvent pe \n"
				+ "JOIN pe.order o \n"
				+ "JOIN o.vendorParty p \n"
				+ "JOIN ol.productType pt\n"
				+ "WHERE pe.class = DispatchEvent \n"
				+ "AND pt IN (:productTypes) \n"
				+ "AND p IN (:orgUnits) \n"
				+ DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "pe.timestamp")
				+ " GROUP BY pt.id"
		);
		// Binds the parameters that createDateIntervalsCondition put into the query text, so both
		// must get the same interval list.
		DateTimeInterval.Hql.setQueryParameters(dispatchedAmountsQuery, dateIntervals);
		dispatchedAmountsQuery.setParameterList("productTypes", productTypesOnPlan);
		dispatchedAmountsQuery.setParameterList("orgUnits", getOrganizationUnits);
		// Each row is an Object[] holding the product type id and its summed amount, in the order
		// of the SELECT clause.
		Iterator iter = dispatchedAmountsQuery.iterate();
		while (iter.hasNext()) {
			Object[] row = (Object[]) iter.next();
			map.put((Long) row[0], (BigDecimal) row[1]);
		}
		return map;
	}

	// Does nothing if the plan is already closed. componentLines carries the consumed amount per
	// component and time sets the hour on the plan date used as the order's timestamp.
	public void close(Session session, List<MealPlannerComponentLine> componentLines, TimeOfDay time) {
		if (closed) {
			return;
		}
		User user = User.currentUser();
		Date closeDateTime = DateUtils.createDate(getDate(), time);
		SalesOrder consumptionOrder = new SalesOrder(SalesOrderType.CONSUMPTION, PartySummary.create(Party.defaultParty()),
				PartySummary.create(user.getParty()));
		consumptionOrder.setCreatedTimestamp(closeDateTime);
		// A single interval from the start to the end of the plan's day, so only that day's
		// dispatches count.
		List<DateTimeInterval> dateIntervals = Collections.singletonList(new DateTimeInterval(DateUtils.truncToDate(getDate()),
				DateUtils.getEndOfTheDay(getDate())));
		Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap =
				StatisticsUtils.getPackageTypeComponentsMap(session);
		Map<Long, BigDecimal> dispatchedProducts = findAllDispatchedProducts(this, dateIntervals, session);
		Map<Long, BigDecimal> dispatchedComponents = new HashMap<Long, BigDecimal>();
		// Splits each dispatched product into basic components and adds them up per component id.
		// For example, two products giving 2 and 3 of component 7 leave 5 for component 7.
		for (Map.Entry<Long, BigDecimal> entry : dispatchedProducts.entrySet()) {
			Long productId = entry.getKey();
			BigDecimal amount = entry.getValue();
			Map<Long, BigDecimal> basicComponents = MealPlanLine.calculateBasicComponentsForProduct(
					packageTypeComponentsMap, amount, productId);
			for (Map.Entry<Long, BigDecimal> componentEntry : basicComponents.entrySet()) {
				Long componentId = componentEntry.getKey();
				BigDecimal componentAmount = componentEntry.getValue();
				if (dispatchedComponents.containsKey(componentId)) {
					dispatchedComponents.put(componentId, dispatchedComponents.get(componentId).add(componentAmount));
				} else {
					dispatchedComponents.put(componentId, componentAmount);
				}
			}
		}
		// Collects the ids first so the unit values can be fetched in one call, valued as of the
		// plan date.
		List<Long> componentsIds = new ArrayList<Long>();
		for (MealPlannerComponentLine line : componentLines) {
			componentsIds.add(line.getProductType().getId());
		}
		Map<Long, Money> inventoryUnitValuesMap = getInventory().getUnitValues(componentsIds, getDate());
		for (MealPlannerComponentLine line : componentLines) {
			BigDecimal consumedAmount = line.getConsumed().getAmount();
			BigDecimal dispatchedAmount = dispatchedComponents.get(line.getProductType().getId());
			// BigDecimal.equals also compares scale, so 5 and 5.00 are not skipped here. Their
			// difference is still caught as zero by the compareTo check below.
			if (dispatchedAmount != null && consumedAmount.equals(dispatchedAmount)) {
				continue;
			}
			// A component never dispatched yields its whole consumed amount. Otherwise the line is
			// consumed minus dispatched and may be negative: consumed 4 and dispatched 6 give -2.
			BigDecimal quantityDifference = dispatchedAmount == null ? consumedAmount :
					consumedAmount.subtract(dispatchedAmount);
			if (quantityDifference.compareTo(new BigDecimal(0)) != 0) {
				Money moneyValue = inventoryUnitValuesMap.get(line.getProductType().getId());
				// A component with no unit value is booked at a zero price.
				if (moneyValue == null) {
					moneyValue = new Money(new BigDecimal(0));
				}
				TaxType inputTaxType = line.getProductType().getInputTaxType();
				OrderLine orderLine = new OrderLine(line.getProductType(), quantityDifference,
						PriceUtils.convertToGross(moneyValue, inputTaxType), inputTaxType);
				orderLine.setInventory(this.getInventory());
				orderLine.setComment(line.getDescription());
				consumptionOrder.getOrderLines().add(orderLine);
			}
		}
		// Kept so the in-memory state can be restored if the transaction does not commit.
		SalesOrder previousOrder = getSalesOrder();
		Transaction tx = session.beginTransaction();
		try {
			// The order is opened, dispatched at the close time and closed before it is saved, all
			// inside the same transaction as the plan update.
			consumptionOrder.open();
			consumptionOrder.dispatch(closeDateTime);
			consumptionOrder.close();
			consumptionOrder.save(session);
			// The fields change before save so the plan row is written as closed and linked to the
			// new order.
			closed = true;
			setSalesOrder(consumptionOrder);
			save(session);
			InventoryUtils.recalculateInventory(session);
			tx.commit();
		} finally {
			// The transaction is still active only if commit was not reached. It is rolled back
			// and closed and salesOrder are restored, while the exception keeps propagating.
			if (tx.isActive()) {
				tx.rollback();
				closed = false;
				setSalesOrder(previousOrder);
			}
		}
	}

	// Expects a linked sales order, which exists only after a successful close. It cancels and
	// saves that order, unlinks it and recalculates the inventory in one transaction.
	public void open(Session session) {
		Transaction tx = session.beginTransaction();
		try {
			SalesOrder order = getSalesOrder();
			order.cancel("");
			order.save(session);
			setSalesOrder(null);
			closed = false;
			InventoryUtils.recalculateInventory(session);
			tx.commit();
		} finally {
			// Rolls back when commit was not reached; the exception still propagates to the
			// caller.
			if (tx.isActive()) {
				tx.rollback();
			}
		}
	}

	// True when no plan exists for that date and inventory, or the first one found is mealPlan
	// itself, which lets an existing plan be saved again. With a null mealPlan, any existing plan
	// makes it false.
	public static boolean checkIfUnique(Session session, Date plannedDate, Inventory inventory, MealPlan mealPlan) {
		List<MealPlan> persistantList = find(session, plannedDate, inventory);
		Long planId = mealPlan == null ? null : mealPlan.getId();
		return persistantList.isEmpty() || persistantList.get(0).getId().equals(planId);
	}

	// The interval condition starts the WHERE clause, and its parameters are bound by the
	// following call.
	public static Collection<MealPlan> find(Session session, List<DateTimeInterval> dateIntervals) {
		Query query = session.createQuery(
				"FROM MealPlan mp "
						+ DateTimeInterval.Hql.createDateIntervalsCondition("WHERE", dateIntervals, "mp.date")
		);
		DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
		return query.list();
	}

	// Matches the stored timestamp exactly, so plannedDate must carry the same time part as the
	// saved date.
	public static List<MealPlan> find(Session session, Date plannedDate, Inventory inventory) {
		Query query = session.createQuery(
				"FROM MealPlan mp WHERE mp.date = :plannedDate \n"
				+ "AND mp.inventory = :inventory"
		);
		query.setParameter("plannedDate", plannedDate);
		query.setParameter("inventory", inventory);
		return query.list();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

}
