/*
 * Persists one day's meal plan for an inventory, unique per date and inventory, with ordered
 * lines, the organization units it serves, and a closed flag tied to a generated sales order.
 * Closing compares each component's consumed amount, as supplied by the caller, with the amount
 * dispatched that day to the plan's units after it is broken down into basic components. Each
 * difference is booked on a consumption sales order that is dispatched, closed and saved in one
 * transaction, and then the inventory is recalculated. Opening cancels that order in a transaction
 * and clears the link. Static finders look plans up by date intervals, or by date and inventory.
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
 * A {@code MealPlan} represents a daily plan of meals for an inventory.
 *
 * @see si.quasara.blagajna.inventory.data.MealPlanLine
 * @see si.quasara.blagajna.order.data.SalesOrder
 */
@Entity
@Table(
		uniqueConstraints={@UniqueConstraint(columnNames={"date", "inventory_id"})}
)
@org.hibernate.annotations.Table(
		appliesTo = "meal_plans",
		indexes = {@Index(name = "meal_plan_date_index", columnNames={"date"})}
)
public class MealPlan extends DescribedEntity {
	@Id
	@GeneratedValue(generator = "mggenerator")
	private Long id;

	// A full timestamp column, but the unique constraint and find() compare exact values, so two
	// plans on the same day with different times are distinct.
	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	private Date date;

	// All operations cascade, and list order is kept in the smallint lineNumber column.
	@OneToMany(cascade = CascadeType.ALL)
	@IndexColumn(name="lineNumber", nullable = false, columnDefinition = "smallint")
	@JoinColumn(name="meal_plan_id", nullable = false)
	private List<MealPlanLine> lines = new ArrayList<MealPlanLine>();

	// The units whose dispatches count toward this plan when it is closed; loaded lazily, so read
	// it within an open session.
	@ManyToMany(fetch=FetchType.LAZY) @JoinTable(name="meal_plan_organization_units", joinColumns = {
			@JoinColumn(name="meal_plan_id") }, inverseJoinColumns = {
			@JoinColumn(name="organization_unit_id", nullable=false) })
	private Set<Party> organizationUnits = new HashSet<Party>();

	@ManyToOne(fetch = FetchType.LAZY) @JoinColumn(nullable = false)
	private Inventory inventory;

	// Set true by a successful close and false by open or a failed close; close returns at once
	// while it is true.
	@Basic
	private boolean closed;

	// Holds the consumption order from the last successful close; open sets it back to null.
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

	// Formats the plan date as a short zero-padded date after the inventory name; the lazy
	// inventory must be loadable in the current session.
	public String getTitle() {
		return getInventory().getName() + ": " + I18n.i18n(getDate(), DateFormatKey.SHORT_DATE_ZEROPAD);
	}

	// Collects the product type of every line of the given plan, duplicates included, and
	// delegates to the static query with that plan's organization units.
	private Map<Long, BigDecimal> findAllDispatchedProducts(MealPlan plan,
														   List<DateTimeInterval> dateIntervals,
														   Session session) {
		List<ProductType> productTypesOnPlan = new ArrayList<ProductType>();
		for (MealPlanLine line : plan.getLines()) {
			productTypesOnPlan.add(line.getProductType());
		}
		return findAllDispatchedProducts(productTypesOnPlan, dateIntervals, plan.getOrganizationUnits(), session);
	}

	// Sums order line quantities whose inventory-changing event is a DispatchEvent, whose product
	// is in the list, and whose order's vendor party is one of the given units, within the
	// intervals, grouped by product type id. Product types with no such dispatch are absent from
	// the map instead of mapped to zero.
	public static Map<Long, BigDecimal> findAllDispatchedProducts(List<ProductType> productTypesOnPlan,
														   List<DateTimeInterval> dateIntervals,
														   Set<Party> getOrganizationUnits,
														   Session session) {
		Map<Long, BigDecimal> map = new HashMap<Long, BigDecimal>();
		//language=HQL
		Query dispatchedAmountsQuery = session.createQuery(
			"SELECT pt.id, SUM(ol.quantity.amount) \n" +
			"FROM OrderLine ol \n" +
			"JOIN ol.inventoryChangingEvent pe \n" +
			"JOIN pe.order o \n" +
			"JOIN o.vendorParty p \n" +
			"JOIN ol.productType pt\n" +
			"WHERE pe.class = DispatchEvent \n" +
			"AND pt IN (:productTypes) \n" +
			"AND p IN (:orgUnits) \n" +
			DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "pe.timestamp") + " " +
			"GROUP BY pt.id"
		);
		DateTimeInterval.Hql.setQueryParameters(dispatchedAmountsQuery, dateIntervals);
		dispatchedAmountsQuery.setParameterList("productTypes", productTypesOnPlan);
		dispatchedAmountsQuery.setParameterList("orgUnits", getOrganizationUnits);

		// Each row is an Object array holding the product type id and the summed quantity.
		Iterator iter = dispatchedAmountsQuery.iterate();
		while (iter.hasNext()) {
			Object[] row = (Object[]) iter.next();
			map.put((Long) row[0], (BigDecimal) row[1]);
		}
		return map;
	}


	// Does nothing if already closed. The time is combined with the plan date to give the order
	// timestamp and dispatch time, and the consumed amounts come from the component lines. If
	// anything fails before commit, the transaction is rolled back, the closed flag and order link
	// are restored, and the exception propagates.
	public void close(Session session, List<MealPlannerComponentLine> componentLines, TimeOfDay time) {
		if (closed) {
			return;
		}
		User user = User.currentUser();
		Date closeDateTime = DateUtils.createDate(this.getDate(), time);

		SalesOrder consumptionOrder = new SalesOrder(SalesOrderType.CONSUMPTION, PartySummary.create(Party.defaultParty()),
				PartySummary.create(user.getParty()));
		consumptionOrder.setCreatedTimestamp(closeDateTime);

		// One interval covering the whole plan day, from its start to the end of the day.
		List<DateTimeInterval> dateIntervals = Collections.singletonList(new DateTimeInterval(
				DateUtils.truncToDate(this.getDate()), DateUtils.getEndOfTheDay(this.getDate())));

		Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap = StatisticsUtils.getPackageTypeComponentsMap(session);
		Map<Long, BigDecimal> dispatchedProducts = findAllDispatchedProducts(this, dateIntervals, session);
		// Adds up basic component amounts across all dispatched products, so a component shared by
		// two products receives both contributions.
		Map<Long, BigDecimal> dispatchedComponents = new HashMap<Long, BigDecimal>();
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

		List<Long> componentsIds = new ArrayList<Long>();
		for (MealPlannerComponentLine line : componentLines) {
			componentsIds.add(line.getProductType().getId());
		}
		// Unit values at the plan date, fetched only for the components being closed.
		Map<Long, Money> inventoryUnitValuesMap = this.getInventory().getUnitValues(componentsIds, this.getDate());

		//go through all components
		//    calculate dispatched amount
		//	  if dispatched <> consumed, create new order line with difference (+ or -)
		for (MealPlannerComponentLine line : componentLines) {
			BigDecimal consumedAmount = line.getConsumed().getAmount();
			BigDecimal dispatchedAmount = dispatchedComponents.get(line.getProductType().getId());

			// BigDecimal.equals also compares scale, so 2.00 and 2.0 differ here; their difference
			// 0.00 is then skipped by the compareTo check below.
			if (dispatchedAmount != null && consumedAmount.equals(dispatchedAmount)) {
				continue;
			} else {
				BigDecimal quantityDifference;
				// A component not dispatched that day is booked at its full consumed amount. For
				// example, consumed 3 gives a line of 3; consumed 5 against dispatched 3 gives 2;
				// and consumed 3 against dispatched 5 gives -2.
				if (dispatchedAmount == null) {
					quantityDifference = consumedAmount;
				} else {
					quantityDifference = consumedAmount.subtract(dispatchedAmount);
				}
				if (quantityDifference.compareTo(new BigDecimal(0)) != 0) {
					Money moneyValue = inventoryUnitValuesMap.get(line.getProductType().getId());
					// A component without a unit value is booked at a zero price instead of
					// failing.
					if (moneyValue == null) {
						moneyValue = new Money(new BigDecimal(0));
					}

					TaxType inputTaxType = line.getProductType().getInputTaxType();
					// The unit value becomes a gross price using the product's input tax type, and
					// the line is charged to this plan's inventory with the component description
					// as its comment.
					OrderLine orderLine = new OrderLine(line.getProductType(), quantityDifference,
							PriceUtils.convertToGross(moneyValue, inputTaxType), inputTaxType);
					orderLine.setInventory(getInventory());
					orderLine.setComment(line.getDescription());
					consumptionOrder.getOrderLines().add(orderLine);
				}
			}
		}

        // Kept so that a failed commit can restore the previous link.
        SalesOrder previousOrder = this.getSalesOrder();
        Transaction tx = session.beginTransaction();
        try {
			// The order is opened, dispatched at the close time and closed before it is saved; the
			// plan is then marked closed, linked and saved, and the inventory is recalculated, all
			// within the same transaction.
			consumptionOrder.open();
			consumptionOrder.dispatch(closeDateTime);
			consumptionOrder.close();
			consumptionOrder.save(session);
			closed = true;
			this.setSalesOrder(consumptionOrder);
			this.save(session);
			InventoryUtils.recalculateInventory(session);
			tx.commit();
		} finally {
			// The transaction is still active only if something threw before commit. This plan's
			// in-memory changes are undone so it matches the rolled-back database.
			if (tx.isActive()) {
				tx.rollback();
				closed = false;
				this.setSalesOrder(previousOrder);
			}
		}

	}

	// Expects a linked sales order, as left by close. It cancels that order with an empty reason,
	// unlinks it, reopens the plan and recalculates the inventory within one transaction, rolling
	// back if anything throws before commit.
	public void open(Session session) {
        Transaction tx = session.beginTransaction();
        try {
			SalesOrder order = this.getSalesOrder();
			order.cancel("");
			order.save(session);
			this.setSalesOrder(null);
			closed = false;
			InventoryUtils.recalculateInventory(session);
			tx.commit();
		} finally {
			if (tx.isActive()) {
				tx.rollback();
			}
		}
	}

	/**
	 * Checks if the pair {@link Date} and {@link Inventory} unique within the database. This constraint is assured by
	 * the database, but only after the whole transaction is finished. These checks enable the user to get a
	 * server-side, in transaction error.
	 * @return {@code true} if the date and inventory pair is unique
	 */
	public static boolean checkIfUnique(Session session, Date plannedDate, Inventory inventory, MealPlan mealPlan) {
		// Passes when no plan exists for the pair, or when the first one found is the given plan
		// itself, so re-saving an edited plan is not a clash. For a null plan or one without an
		// id, planId is null and any match fails.
		List<MealPlan> persistantList = MealPlan.find(session, plannedDate, inventory);
		Long planId = mealPlan == null ? null : mealPlan.getId();
		return persistantList.isEmpty() || persistantList.get(0).getId().equals(planId);
	}

	// Builds the WHERE clause on mp.date from the intervals and binds their parameters; plans of
	// every inventory are returned.
	public static Collection<MealPlan> find(Session session, List<DateTimeInterval> dateIntervals) {
		//language=HQL
		Query query = session.createQuery("FROM MealPlan mp " +
				DateTimeInterval.Hql.createDateIntervalsCondition("WHERE", dateIntervals, "mp.date"));
		DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
		return query.list();
	}

	// Matches the stored timestamp exactly, together with the inventory; once committed, the
	// unique constraint allows at most one row.
	public static List<MealPlan> find(Session session, Date plannedDate, Inventory inventory) {
		//language=HQL
		Query query = session.createQuery("FROM MealPlan mp WHERE mp.date = :plannedDate \n" +
				"AND mp.inventory = :inventory");
		query.setParameter("plannedDate", plannedDate);
		query.setParameter("inventory", inventory);
		return (List<MealPlan>)query.list();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
