/*
 * Builds the rows of an inventory stock report as of a filter date, one summary per product type,
 * and returns them sorted. getList drives a fixed sequence. It collects product types with stock
 * events before the date and product types kept by bill of material. It then loads any product
 * types still missing, sums each one's quantity since its latest inventory revision, and attaches
 * a unit value. The steps share two structures: a map from product type id to summary, and the set
 * of summaries that is finally returned. Rows dropped from the set stay in the map.
 */
package si.quasara.blagajna.inventory.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.NullMoney;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.data.InventoryGroup;
import si.quasara.blagajna.product.catalog.data.ProductUtils;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.StringUtils;

public class InventoryEntriesModel {

	/**
	 * Placeholder values shown as "***" with an explanation instead of a real unit value: the
	 * first when the selected inventories do not resolve to exactly one inventory group, the
	 * second when no unit value comes back for a product type.
	 */
	private final NullMoney MULTIPLE_GROUPS = new NullMoney("***", I18n.i18n("NullMoney.MultipleInventories",  "You have selected multiple inventories, whose stock value is calculated separately."));
	private final NullMoney NEGATIVE_VALUE = new NullMoney("***", I18n.i18n("NullMoney.NegativeQuantity",  "The value cannot be calculated, because the inventory stock is negative at some point."));

	private final Session session;
	private final InventoryEntrySearchData filterData;
	/**
	 * A null value means no limit. It caps both the event query and how many extra rows
	 * readProducts may add.
	 */
	private final Integer maxResults;
	/**
	 * The map is keyed by product type id and holds every summary ever created. The set holds only
	 * the rows still to be returned, since the quantity filters remove from the set but not from
	 * the map.
	 */
	private Map<Long, InventoryEntriesForm.InventoryEntrySummary> productTypeIdToSummaryMap;
	private Set<InventoryEntriesForm.InventoryEntrySummary> inventoryEntrySummaries;

	public InventoryEntriesModel(Session session, InventoryEntrySearchData filterData, Integer maxResults) {
		this.session = session;
		this.filterData = filterData;
		this.maxResults = maxResults;
	}

	/**
	 * Both collections are recreated on each call, so one model can be queried again. The read
	 * methods are package-private and must run in this order, because each one fills or filters
	 * what the previous one left.
	 */
	@NotNull
	public Collection<InventoryEntriesForm.InventoryEntrySummary> getList() {
		productTypeIdToSummaryMap = new HashMap<>();
		inventoryEntrySummaries = new HashSet<>();
		readInventoryEvents(); // Read all inventory events before the given date (result: a mapping with product types and the last possible inventory event date).
		readProducts(); // Read all product types with transient stock or product type inventories.
		readMissingProducts(); // Read all products, which do not have any inventory or bill of material to describe transient stock, but have an inventory event somewhere before the given date.
		// With no rows, the quantity and value queries are skipped entirely.
		if (!inventoryEntrySummaries.isEmpty()) {
			readQuantities();
			readInventoryValues();
		}
		ArrayList<InventoryEntriesForm.InventoryEntrySummary> list = new ArrayList<InventoryEntriesForm.InventoryEntrySummary>(inventoryEntrySummaries);
		Collections.sort(list);
		return list;
	}

	/**
	 * Creates a summary for each product type that has at least one event before the date,
	 * recording its latest event timestamp. The product type itself is not loaded here.
	 */
	void readInventoryEvents() {
		Collection<ProductTypeGroup> selectedProductTypeGroups = filterData.getProductTypeGroups();
		TransientStockVisibilityMode transientStockVisibility = filterData.getTransientStockVisibilityMode();
		// INCLUDED applies no bill-of-material condition. EXCLUSIVE keeps only types whose bill of
		// material valid on the date uses transient stock. Any other mode keeps the rest, because
		// the operator becomes "!=".
		boolean shouldFilterTransientStock = transientStockVisibility != TransientStockVisibilityMode.INCLUDED;
		String transientStockOperator = transientStockVisibility == TransientStockVisibilityMode.EXCLUSIVE ? "=" : "!=";
		Query q = session.createQuery(
				"SELECT pt.id, MAX(ie.timestamp) FROM InventoryEvent ie JOIN ie.productType pt "
						+ (shouldFilterTransientStock ? "LEFT JOIN pt.billsOfMaterial bom " : "")
						+ "WHERE ie.timestamp < :date "
						+ (shouldFilterTransientStock
							? "AND :date BETWEEN coalesce(bom.dateInterval.fromDate, '0001-1-1') AND coalesce(bom.dateInterval.toDate, '9999-1-1') AND bom.inventoryKeepingMethod " + transientStockOperator + " :inventoryKeepingMethod "
						: "")
						+ (filterData.getInventories().isEmpty() ? "" : "AND ie.inventory IN (:inventories) ")
						+ "AND " + ProductUtils.createWhereConditions(filterData)
						+ (selectedProductTypeGroups.isEmpty() ? "" : " AND pt.productTypeGroup IN (:productTypeGroups)")
						+ (filterData.isShowOnlyProductsVisibleInPosStatistics() ? " AND pt.visibleInPOSInventory = true " : "")
						+ "GROUP BY pt.id");
		if (!filterData.getInventories().isEmpty()) {
			q.setParameterList("inventories", filterData.getInventories());
		}
		if (shouldFilterTransientStock) {
			q.setParameter("inventoryKeepingMethod", InventoryKeepingMethod.TRANSIENTLY_STOCK);
		}
		if (!selectedProductTypeGroups.isEmpty()) {
			q.setParameterList("productTypeGroups", selectedProductTypeGroups);
		}
		// The search string is bound only when search properties are set, lower-cased and with a
		// percent sign added by StringUtils.
		if (!filterData.getSearchProperties().isEmpty()) {
			q.setString("searchString", StringUtils.addPercentSign(filterData.getSearchString().toLowerCase(), false));
		}
		q.setParameter("date", filterData.getDate());
		// The row limit applies to the grouped result, so it counts product types, not events.
		if (maxResults != null) {
			q.setMaxResults(maxResults);
		}
		for (Object o : q.list()) {
			Object[] row = (Object[]) o;
			long productTypeId = (Long) row[0];
			Date lastEventDate = (Date) row[1];
			InventoryEntriesForm.InventoryEntrySummary summary = new InventoryEntriesForm.InventoryEntrySummary(lastEventDate);
			inventoryEntrySummaries.add(summary);
			productTypeIdToSummaryMap.put(productTypeId, summary);
		}
	}

	/**
	 * Adds product types whose bill of material valid on the date uses transient stock (EXCLUSIVE
	 * mode) or inventory by product type (other modes), even if they have no events. It also loads
	 * the product type, catalog products and current prices for every matched row.
	 */
	void readProducts() {
		Collection<ProductTypeGroup> selectedProductTypeGroups = filterData.getProductTypeGroups();
		boolean onlyTransientStock = filterData.getTransientStockVisibilityMode() == TransientStockVisibilityMode.EXCLUSIVE;
		Query query = session.createQuery(
				"SELECT pt.id, pt FROM ProductType pt JOIN pt.billsOfMaterial bom LEFT JOIN FETCH pt.catalogProducts cp LEFT JOIN FETCH cp.currentPrices WHERE "
				+ ProductUtils.createWhereConditions(filterData)
				+ " AND :date BETWEEN coalesce(bom.dateInterval.fromDate, '0001-1-1') AND coalesce(bom.dateInterval.toDate, '9999-1-1') AND bom.inventoryKeepingMethod = :inventoryKeepingMethod "
				+ (selectedProductTypeGroups.size() == 0 ? "": " AND pt.productTypeGroup IN (:productTypeGroups) ")
				+ (filterData.isShowOnlyProductsVisibleInPosStatistics() ? "AND pt.visibleInPOSInventory = true" : ""));
		if (!selectedProductTypeGroups.isEmpty()) {
			query.setParameterList("productTypeGroups", selectedProductTypeGroups);
		}
		if (!filterData.getSearchProperties().isEmpty()) {
			query.setString("searchString", StringUtils.addPercentSign(filterData.getSearchString().toLowerCase(), false));
		}
		query.setParameter("date", filterData.getDate());
		query.setParameter("inventoryKeepingMethod", onlyTransientStock ? InventoryKeepingMethod.TRANSIENTLY_STOCK : InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
		for (Object o : query.list()) {
			Object[] row = (Object[]) o;
			Long productTypeId = (Long) row[0];
			InventoryEntriesForm.InventoryEntrySummary summary = productTypeIdToSummaryMap.get(productTypeId);
			ProductType productType = (ProductType) row[1];
			// New rows get a null last event date and are added only while the set is below
			// maxResults. For example, with a limit of 50 and 48 rows from events, at most 2 are
			// added. Existing rows are always completed. Because the fetch joins can repeat a
			// product type across several result rows, later repeats find the existing summary and
			// only reset it.
			if (summary == null && (maxResults == null || inventoryEntrySummaries.size() < maxResults)) {
				summary = new InventoryEntriesForm.InventoryEntrySummary(null);
				inventoryEntrySummaries.add(summary);
				productTypeIdToSummaryMap.put(productType.getId(), summary);
			}
			if (summary != null) {
				summary.setProductType(productType);
				// Every summary must carry a zero quantity before readQuantities, which adds the
				// summed amounts to it.
				summary.setQuantity(new Quantity(BigDecimal.ZERO, productType.getMetric()));
			}
		}
	}

	/**
	 * Loads the product type for summaries created from events that readProducts did not match,
	 * such as types whose bill of material did not meet its keeping-method condition.
	 */
	void readMissingProducts() {
		Set<Long>productTypeIds = new HashSet<Long>();
		for (Map.Entry<Long, InventoryEntriesForm.InventoryEntrySummary> entry : productTypeIdToSummaryMap.entrySet()) {
			Long productTypeId = entry.getKey();
			InventoryEntriesForm.InventoryEntrySummary summary = entry.getValue();
			if (summary.getProductType() == null) {
				productTypeIds.add(productTypeId);
			}
		}
		// Ids are queried in chunks built by HqlUtils, with the IN clause written into the query
		// text.
		for (HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(productTypeIds)) {
			Query query = session.createQuery("SELECT pt.id, pt FROM ProductType pt LEFT JOIN FETCH pt.catalogProducts cp LEFT JOIN FETCH cp.prices WHERE pt.id IN "
					+ HqlUtils.buildInClause(ids));
			for (Object o : query.list()) {
				Object[] row = (Object[]) o;
				InventoryEntriesForm.InventoryEntrySummary summary = productTypeIdToSummaryMap.get(row[0]);
				ProductType productType = (ProductType) row[1];
				summary.setProductType(productType);
				summary.setQuantity(new Quantity(BigDecimal.ZERO, productType.getMetric()));
			}
		}
	}

	/**
	 * Removes only from the given set. The map still holds these summaries, so readInventoryValues
	 * also assigns them a value.
	 */
	void removeLinesWithZeroInventory(Set<InventoryEntriesForm.InventoryEntrySummary> inventoryEntrySummaries) {
		// Remove the lines, where the quantity is zero.
		Iterator<InventoryEntriesForm.InventoryEntrySummary> iterator = inventoryEntrySummaries.iterator();
		while (iterator.hasNext()) {
			InventoryEntriesForm.InventoryEntrySummary inventoryEntrySummary = iterator.next();
			if (inventoryEntrySummary.getQuantity().isZero()) {
				iterator.remove();
			}
		}
	}

	/**
	 * For each inventory, only events after that inventory's latest revision before the date are
	 * summed. A revision event is shifted by one microsecond, so the revision itself counts, but
	 * other events at the same timestamp do not. For example, +5 at 09:00, a revision of +20 at
	 * 10:00 and -3 at 11:00 give 17. With no revision, the 1900-01-01 default counts every event
	 * before the date.
	 */
	void readQuantities() {
		Set<Long> returnedProductTypeIds = new HashSet<Long>();
		for (HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(productTypeIdToSummaryMap.keySet())) {
			Query query = session.createQuery("SELECT pt.id, SUM(ie.amount), pt.criticalQuantityAmount FROM InventoryEvent ie\n" +
					"JOIN ie.productType pt\n" +
					"WHERE pt.id IN " +
					HqlUtils.buildInClause(ids) +
					" \n" +
					(filterData.getInventories().isEmpty() ? "" : "AND ie.inventory IN (:inventories) \n") +
					"AND ie.timestamp < :date \n" +
					"AND (CASE WHEN ie.inventoryRevision.id IS NULL THEN ie.timestamp ELSE date_add(ie.timestamp, '1 microsecond') END) > (\n" +
					"    SELECT COALESCE(MAX(ie1.timestamp),'1900-01-01')\n" +
					"    FROM InventoryEventTable ie1 " +
					"    WHERE ie1.inventory.id = ie.inventory.id " +
					"    AND ie1.productType.id = pt.id\n" +
					"    AND ie1.timestamp < :date\n" +
					"    AND ie1.inventoryRevision.id IS NOT NULL)\n" +
					"GROUP BY pt.id, pt.criticalQuantityAmount\n"
					+ (filterData.isShowOnlyProductsBelowCriticalQuantity() ? "HAVING pt.criticalQuantityAmount IS NOT NULL AND SUM(ie.amount) <= pt.criticalQuantityAmount" : ""));
			if (!filterData.getInventories().isEmpty()) {
				query.setParameterList("inventories", filterData.getInventories());
			}
			query.setParameter("date", filterData.getDate());
			for (Object o : query.list()) {
				Object[] row = (Object[]) o;
				InventoryEntriesForm.InventoryEntrySummary summary = productTypeIdToSummaryMap.get(row[0]);
				returnedProductTypeIds.add((Long) row[0]);
				// row[1] is the summed amount for all selected inventories together.
				summary.setQuantity(summary.getQuantity().add((BigDecimal) row[1]));
			}
		}
		if (filterData.isShowOnlyProductsBelowCriticalQuantity()) {
			// Products filtered out by the critical-quantity condition are dropped; one without events has zero.
			for (Map.Entry<Long, InventoryEntriesForm.InventoryEntrySummary> entry : productTypeIdToSummaryMap.entrySet()) {
				BigDecimal criticalQuantityAmount = entry.getValue().getProductType().getCriticalQuantityAmount();
				// Only rows from readProducts have a null last event date, meaning no events and a
				// real quantity of zero. Such a row is kept when the critical amount is zero or
				// more. For example, with a critical amount of 5, it stays with quantity 0.
				boolean zeroIsBelowCriticalQuantity = entry.getValue().getLastEventDate() == null && criticalQuantityAmount != null && criticalQuantityAmount.signum() >= 0;
				if (!returnedProductTypeIds.contains(entry.getKey()) && !zeroIsBelowCriticalQuantity) {
					inventoryEntrySummaries.remove(entry.getValue());
				}
			}
		}
		if (!filterData.isShowProductsWithZeroInventory()) {
			// Remove the lines, where the quantity is zero.
			removeLinesWithZeroInventory(inventoryEntrySummaries);
		}
	}

	/**
	 * When the selection does not reduce to exactly one inventory group, every summary gets the
	 * multiple-groups placeholder. Otherwise unit values come from that group for the filter date
	 * in the organization's currency.
	 */
	void readInventoryValues() {
		if (inventoryEntrySummaries.isEmpty()) {
			return;
		}
		Set<InventoryGroup> inventoryGroups = InventoryGroup.extractNullSafeInventoryGroups(filterData.getInventories());
		if (inventoryGroups.size() != 1) {
			for (InventoryEntriesForm.InventoryEntrySummary entry : productTypeIdToSummaryMap.values()) {
				entry.setUnitValue(MULTIPLE_GROUPS);
			}
			return;
		}
		InventoryGroup inventoryGroup = inventoryGroups.iterator().next();
		Map<Long, Money> map = inventoryGroup.getUnitValues(productTypeIdToSummaryMap.keySet(), filterData.getDate(), OrganizationUnitSettings.getInstance().getCurrency());
		for (Map.Entry<Long, InventoryEntriesForm.InventoryEntrySummary> entry : productTypeIdToSummaryMap.entrySet()) {
			Long productTypeId = entry.getKey();
			Money unitValue = map.get(productTypeId);
			// A product type missing from the returned map gets the negative-stock placeholder
			// instead of a value.
			entry.getValue().setUnitValue(unitValue == null ? NEGATIVE_VALUE : unitValue);
		}
	}
}
