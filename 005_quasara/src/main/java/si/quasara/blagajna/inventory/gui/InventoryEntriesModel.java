/*
 * Builds the sorted list of per-product stock summaries shown by the inventory entries screen.
 * getList resets two shared collections: a map from product type id to summary, and the set of
 * summaries that is returned. It then fills them in a fixed order: latest event dates, then
 * product types whose inventory is kept by product type (adding zero-quantity placeholders), then
 * product types still missing, then quantities and unit values. Later steps depend on earlier
 * ones. readQuantities adds sums onto the zero Quantity set while product types were loaded, and
 * readInventoryValues assigns values through the map, which keeps entries even after they are
 * filtered out of the set.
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

/**
 * @noinspection JpaQueryApiInspection
 */
public class InventoryEntriesModel {
    /**
     * Shown with "***" instead of a unit value whenever the selected inventories resolve to
     * anything other than exactly one inventory group.
     */
    private final NullMoney MULTIPLE_GROUPS = new NullMoney(
            "***",
            I18n.i18n("NullMoney.MultipleInventories", "You have selected multiple inventories, whose stock value is calculated separately.")
    );
    /**
     * Shown instead of a unit value when the inventory group returns no value for a product type.
     */
    private final NullMoney NEGATIVE_VALUE = new NullMoney(
            "***",
            I18n.i18n("NullMoney.NegativeQuantity", "The value cannot be calculated, because the inventory stock is negative at some point.")
    );

    /**
     * Used for every query; it is neither opened nor closed here, so its lifetime belongs to the
     * caller.
     */
    private final Session session;
    private final InventoryEntrySearchData filterData;
    /**
     * Null means no limit. Otherwise it caps the grouped event rows and also how many placeholder
     * summaries readProducts may add.
     */
    private final Integer maxResults;
    /**
     * Rebuilt on each getList call. Its values are the same objects as in inventoryEntrySummaries,
     * but entries stay here when the set is filtered.
     */
    private Map<Long, InventoryEntriesForm.InventoryEntrySummary> productTypeIdToSummaryMap;
    private Set<InventoryEntriesForm.InventoryEntrySummary> inventoryEntrySummaries;

    /**
     * Only stores its arguments; no query runs until getList is called.
     */
    public InventoryEntriesModel(Session session, InventoryEntrySearchData filterData, Integer maxResults) {
        this.session = session;
        this.filterData = filterData;
        this.maxResults = maxResults;
    }

    /**
     * Returns a new list on each call, so callers may keep or modify it without affecting later
     * runs.
     */
    @NotNull
    public Collection<InventoryEntriesForm.InventoryEntrySummary> getList() {
        // Fresh collections keep repeated getList calls from accumulating summaries from an
        // earlier search.
        productTypeIdToSummaryMap = new HashMap<Long, InventoryEntriesForm.InventoryEntrySummary>();
        inventoryEntrySummaries = new HashSet<InventoryEntriesForm.InventoryEntrySummary>();

        // Events come first so their summaries exist before readProducts decides which products
        // still need zero-quantity placeholders.
        readInventoryEvents();
        readProducts();
        readMissingProducts();

        // Quantity and value queries are skipped when no product matched.
        if (!inventoryEntrySummaries.isEmpty()) {
            readQuantities();
            readInventoryValues();
        }

        ArrayList<InventoryEntriesForm.InventoryEntrySummary> list = new ArrayList<InventoryEntriesForm.InventoryEntrySummary>(inventoryEntrySummaries);
        // Ordering comes from the natural ordering of InventoryEntrySummary.
        Collections.sort(list);

        return list;
    }

    /**
     * Find the latest date of product stock changes for all products, regardless if the product stock is currently
     * zero or negative.
     */
    void readInventoryEvents() {
        Collection<ProductTypeGroup> selectedProductTypeGroups = filterData.getProductTypeGroups();

        // Only events strictly before the filter date count. An empty inventory selection adds no
        // inventory condition, so events from every inventory are included.
        Query q = session.createQuery(
                "SELECT pt.id, MAX(ie.timestamp) FROM InventoryEvent ie " +
                "JOIN ie.productType pt " +
                "WHERE ie.timestamp < :date " +
                (filterData.getInventories().isEmpty() ? "" : "AND ie.inventory IN (:inventories) ") +
                "AND " + ProductUtils.createWhereConditions(filterData) +
                (selectedProductTypeGroups.size() == 0 ? "" : " AND pt.productTypeGroup IN (:productTypeGroups)") +
                (filterData.isShowOnlyProductsVisibleInPosStatistics() ? " AND pt.isVisibleInPOSStatistics = true " : "") +
                "GROUP BY pt.id");
        if (!filterData.getInventories().isEmpty()) {
            q.setParameterList("inventories", filterData.getInventories());
        }
        if (selectedProductTypeGroups.size() != 0) {
            q.setParameterList("productTypeGroups", selectedProductTypeGroups);
        }
        // The searchString parameter is bound only when search properties exist, as a lowercased
        // pattern built by StringUtils.addPercentSign.
        if (!filterData.getSearchProperties().isEmpty()) {
            q.setString("searchString", StringUtils.addPercentSign(filterData.getSearchString().toLowerCase(), false));
        }

        q.setParameter("date", filterData.getDate());
        // The limit applies to grouped rows, so it caps the number of product types, not events.
        if (maxResults != null) {
            q.setMaxResults(maxResults);
        }
        //noinspection unchecked
        for (Object o : q.list()) {
            Object[] row = (Object[]) o;
            long productTypeId = (Long) row[0];
            Date lastEventDate = (Date) row[1];

            // Only the last event date is known at this point; product type and quantity are
            // filled in by the later steps.
            InventoryEntriesForm.InventoryEntrySummary summary = new InventoryEntriesForm.InventoryEntrySummary(lastEventDate);
            inventoryEntrySummaries.add(summary);
            productTypeIdToSummaryMap.put(productTypeId, summary);
        }
    }

    /**
     * Find products whose inventory is kept by product type and add those without inventory events.
     */
    void readProducts() {
        Collection<ProductTypeGroup> selectedProductTypeGroups = filterData.getProductTypeGroups();
        // Open bill-of-material date bounds are replaced by extreme dates, so a missing from or to
        // date counts as unbounded. No inventory condition is applied here, so the selected
        // inventories do not narrow this list.
        Query query = session.createQuery(
                "SELECT pt.id, pt FROM ProductType pt JOIN pt.billsOfMaterial bom " +
                "LEFT JOIN FETCH pt.catalogProducts cp " +
                "LEFT JOIN FETCH cp.currentPrices WHERE " + ProductUtils.createWhereConditions(filterData) + " " +
                "AND :date BETWEEN coalesce(bom.dateInterval.fromDate, '0001-1-1') AND coalesce(bom.dateInterval.toDate, '9999-1-1') " +
                "AND bom.inventoryKeepingMethod = :inventoryByProductType " +
                (selectedProductTypeGroups.size() == 0 ? "" : " AND pt.productTypeGroup IN (:productTypeGroups) ") +
                (filterData.isShowOnlyProductsVisibleInPosStatistics() ? "AND pt.isVisibleInPOSStatistics = true" : "")
        );
        if (!selectedProductTypeGroups.isEmpty()) {
            query.setParameterList("productTypeGroups", selectedProductTypeGroups);
        }
        if (!filterData.getSearchProperties().isEmpty()) {
            query.setString("searchString", StringUtils.addPercentSign(filterData.getSearchString().toLowerCase(), false));
        }
        query.setParameter("date", filterData.getDate());
        query.setParameter("inventoryByProductType", InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);

        //noinspection unchecked
        for (Object o : query.list()) {
            Object[] row = (Object[]) o;
            Long productTypeId = (Long) row[0];
            InventoryEntriesForm.InventoryEntrySummary summary = productTypeIdToSummaryMap.get(productTypeId);
            ProductType productType = (ProductType) row[1];
            // Worked example: with maxResults 50 and 48 summaries from events, at most two
            // placeholders are added; products without events beyond that are skipped.
            if (summary == null && (maxResults == null || inventoryEntrySummaries.size() < maxResults)) {
                // product with 0 quantity and no inventory events
                summary = new InventoryEntriesForm.InventoryEntrySummary(null);
                inventoryEntrySummaries.add(summary);
                productTypeIdToSummaryMap.put(productType.getId(), summary);
            }
            // Summaries created from events also get their quantity reset to zero here, which
            // readQuantities later adds onto.
            if (summary != null) {
                summary.setProductType(productType);
                summary.setQuantity(new Quantity(BigDecimal.ZERO, productType.getMetric()));
            }
        }
    }

    /**
     * Load the product types of summaries which do not have one yet.
     */
    void readMissingProducts() {
        // Summaries still lacking a product type are those from events that readProducts did not
        // return, for example because of another keeping method or a bill of material not valid at
        // the date.
        Set<Long> productTypeIds = new HashSet<Long>();
        for (Map.Entry<Long, InventoryEntriesForm.InventoryEntrySummary> entry : productTypeIdToSummaryMap.entrySet()) {
            Long productTypeId = entry.getKey();
            InventoryEntriesForm.InventoryEntrySummary summary = entry.getValue();
            if (summary.getProductType() == null) {
                productTypeIds.add(productTypeId);
            }
        }

        // Ids are split into chunks with HqlUtils and written into the query text, so each IN list
        // stays bounded. This query fetches cp.prices, while readProducts fetches
        // cp.currentPrices.
        for (HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(productTypeIds)) {
            Query query = session
                    .createQuery("SELECT pt.id, pt FROM ProductType pt "
                            + "LEFT JOIN FETCH pt.catalogProducts cp "
                                    + "LEFT JOIN FETCH cp.prices WHERE pt.id IN " + HqlUtils.buildInClause(ids));

            //noinspection unchecked
            for (Object o : query.list()) {
                Object[] row = (Object[]) o;
                InventoryEntriesForm.InventoryEntrySummary summary = productTypeIdToSummaryMap.get(row[0]);
                ProductType productType = (ProductType) row[1];
                // Sets a zero quantity in the product type's metric so readQuantities has a base
                // to add to.
                summary.setProductType(productType);
                summary.setQuantity(new Quantity(BigDecimal.ZERO, productType.getMetric()));
            }
        }
    }

    /**
     * Remove summary lines whose quantity is zero.
     */
    void removeLinesWithZeroInventory(Set<InventoryEntriesForm.InventoryEntrySummary> inventoryEntrySummaries) {
        // Removal goes through the iterator, so entries can be dropped while iterating without a
        // ConcurrentModificationException.
        Iterator<InventoryEntriesForm.InventoryEntrySummary> iterator = inventoryEntrySummaries.iterator();
        while (iterator.hasNext()) {
            InventoryEntriesForm.InventoryEntrySummary inventoryEntrySummary = iterator.next();
            if (inventoryEntrySummary.getQuantity().isZero()) {
                iterator.remove();
            }
        }
    }

    /**
     * Sums event amounts per product type since the latest stock revision before the date, in the
     * same inventory. A revision event is shifted by one microsecond so it passes the strict
     * comparison against its own timestamp. Example: a revision at 10:00 setting 5, a sale at
     * 09:00 of -2, and a sale at 11:00 of -1 give 5 + (-1) = 4, because the 09:00 sale is
     * excluded. With no revision the 1900-01-01 baseline keeps every event.
     */
    void readQuantities() {
        // Records which product types produced a row, so the critical-quantity filter below can
        // tell them apart from the rest.
        Set<Long> returnedProductTypeIds = new HashSet<Long>();
        for (HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(productTypeIdToSummaryMap.keySet())) {
            Query query = session.createQuery(
                    "SELECT pt.id, SUM(ie.amount), pt.criticalQuantityAmount FROM InventoryEvent ie\n" +
                    "JOIN ie.productType pt\n" +
                    "WHERE pt.id IN " + HqlUtils.buildInClause(ids) + " \n" +
                    (filterData.getInventories().isEmpty() ? "" : "AND ie.inventory IN (:inventories) \n") +
                    "AND ie.timestamp < :date \n" +
                    // Include only those events that are not older than the most recent stock revision of
                    // the same product in the same inventory.
                    "AND (CASE WHEN ie.inventoryRevision.id IS NULL THEN ie.timestamp ELSE date_add(ie.timestamp, '1 microsecond') END) > (\n" +
                    "    SELECT COALESCE(MAX(ie1.timestamp),'1900-01-01')\n" +
                    "    FROM InventoryEventTable ie1 " +
                    "    WHERE ie1.inventory.id = ie.inventory.id " +
                    "    AND ie1.productType.id = pt.id\n" +
                    "    AND ie1.timestamp < :date\n" +
                    "    AND ie1.inventoryRevision.id IS NOT NULL)\n" +
                    "GROUP BY pt.id, pt.criticalQuantityAmount\n" +
                    (filterData.isShowOnlyProductsBelowCriticalQuantity() ? "HAVING pt.criticalQuantityAmount IS NOT NULL AND SUM(ie.amount) <= pt.criticalQuantityAmount" : "")
            );
            if (!filterData.getInventories().isEmpty()) {
                query.setParameterList("inventories", filterData.getInventories());
            }
            query.setParameter("date", filterData.getDate());

            //noinspection unchecked
            for (Object o : query.list()) {
                Object[] row = (Object[]) o;
                InventoryEntriesForm.InventoryEntrySummary summary = productTypeIdToSummaryMap.get(row[0]);
                returnedProductTypeIds.add((Long) row[0]);
                summary.setQuantity(summary.getQuantity().add((BigDecimal) row[1]));
            }
        }

        // Product types without a returned row, including those cut by the HAVING clause, are
        // dropped. The exception is a product with no events and a critical amount of zero or
        // more. Example: critical amount 3 and no events means zero stock, so it is kept.
        if (filterData.isShowOnlyProductsBelowCriticalQuantity()) {
            for (Map.Entry<Long, InventoryEntriesForm.InventoryEntrySummary> entry : productTypeIdToSummaryMap.entrySet()) {
                // A product type without events has zero, which is below a critical quantity of zero or more.
                BigDecimal criticalQuantityAmount = entry.getValue().getProductType().getCriticalQuantityAmount();
                boolean zeroIsBelowCriticalQuantity = entry.getValue().getLastEventDate() == null && criticalQuantityAmount != null && criticalQuantityAmount.signum() >= 0;
                if (!returnedProductTypeIds.contains(entry.getKey()) && !zeroIsBelowCriticalQuantity) {
                    inventoryEntrySummaries.remove(entry.getValue());
                }
            }
        }
        // Runs after the critical filter, so zero-quantity lines kept by that filter are still
        // removed here unless zero inventory is requested.
        if (!filterData.isShowProductsWithZeroInventory()) {
            removeLinesWithZeroInventory(inventoryEntrySummaries);
        }
    }

    void readInventoryValues() {
        if (inventoryEntrySummaries.isEmpty()) {
            return;
        }

        // Calculate inventory value if we have selected only one warehouse group.
        Set<InventoryGroup> inventoryGroups = InventoryGroup.extractNullSafeInventoryGroups(filterData.getInventories());
        if (inventoryGroups.size() != 1) {
            // Iterates the map, not the set, so summaries already filtered out also receive the
            // marker.
            for (InventoryEntriesForm.InventoryEntrySummary entry : productTypeIdToSummaryMap.values()) {
                entry.setUnitValue(MULTIPLE_GROUPS);
            }
            return;
        }

        InventoryGroup inventoryGroup = inventoryGroups.iterator().next();
        // Unit values are looked up for every mapped product type at the filter date, in the
        // organization unit's currency.
        Map<Long, Money> map = inventoryGroup.getUnitValues(
                productTypeIdToSummaryMap.keySet(),
                filterData.getDate(),
                OrganizationUnitSettings.getInstance().getCurrency()
        );
        for (Map.Entry<Long, InventoryEntriesForm.InventoryEntrySummary> entry : productTypeIdToSummaryMap.entrySet()) {
            Long productTypeId = entry.getKey();
            Money unitValue = map.get(productTypeId);
            // A missing unit value is shown as a value that cannot be calculated.
            entry.getValue().setUnitValue(unitValue == null ? NEGATIVE_VALUE : unitValue);
        }
    }

}
