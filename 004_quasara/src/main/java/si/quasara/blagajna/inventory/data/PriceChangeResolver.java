/*
 * Builds a date-ordered history of unit prices for each product type from initial prices and price
 * change records, then answers price lookups from it. When the history has nothing earlier, it
 * asks the owning TradeReportData and caches what it gets. resolvePrice compares a line's price
 * with the resolved one and, when they differ, describes the difference as a pair of price
 * changes.
 */
package si.quasara.blagajna.inventory.data;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.Pair;
import si.quasara.common.util.DateUtils;

/**
 * Resolves product prices at given times.
 * Price at the time is defined as the last known unit price before the time; if there is none, the price on the day is used.
 */
public class PriceChangeResolver {

    public PriceChangeResolver(Map<ProductType, Pair<Money, BigDecimal>> initialPrices, Date initialDate, List<PriceChangeRecord> priceChanges, TradeReportData owner) {
        tradeReportData = owner;
        // Only the Money half of each pair is kept, placed at initialDate.
        for (Map.Entry<ProductType, Pair<Money, BigDecimal>> entry : initialPrices.entrySet()) {
            SortedMap<Date, Money> priceMap = new TreeMap<>();
            priceMap.put(initialDate, entry.getValue().getFirst());
            prices.put(entry.getKey(), priceMap);
        }
        // Sorts the caller's list in place; the sort is stable, so for equal dates the later
        // record in the list overwrites the earlier one, and a change at initialDate replaces the
        // initial price.
        Collections.sort(priceChanges);
        for(PriceChangeRecord record : priceChanges) {
            ProductType productType = record.getProductType();
            if(prices.containsKey(productType)) {
                SortedMap<Date, Money> priceMap = prices.get(productType);
                priceMap.put(record.getDate(), record.getNewPrice());
            } else {
                SortedMap<Date, Money> priceMap = new TreeMap<>();
                priceMap.put(record.getDate(), record.getNewPrice());
                prices.put(productType, priceMap);
            }
        }
    }

    public Money getPrice(ProductType productType, Date date) {
        SortedMap<Date, Money> priceMap = prices.get(productType);
        if(priceMap != null) {
            Date previusDate = null;
            for(Map.Entry<Date, Money> entry : priceMap.entrySet()) {
                // Strictly before: an entry at exactly date is not used, and the loop keeps the
                // latest earlier key.
                if(entry.getKey().before(date))
                    previusDate = entry.getKey();
            }
            if(previusDate != null) {
                return priceMap.get(previusDate);
            } else {
                Money priceOnDate = tradeReportData.getProductPrice(productType, date);
                // The fetched price is cached at the requested date, so later lookups for dates
                // after it find it.
                priceMap.put(date, priceOnDate);
                return priceOnDate;
            }
        } else {
            Money priceOnDate = tradeReportData.getProductPrice(productType, date);
            TreeMap<Date, Money> newMap = new TreeMap<>();
            newMap.put(date, priceOnDate);
            prices.put(productType, newMap);
            return priceOnDate;
        }
    }

    public Pair<PriceChangeRecord, PriceChangeRecord> resolvePrice(ProductType productType, Money priceOnLine, Date date, BigDecimal stockAfterChangeAmount, BigDecimal amountOnLine) {
        Money priceOnList = getPrice(productType, date);
        if(priceOnList != null && priceOnLine != null) {
            if(!priceOnList.equals(priceOnLine)) {
                Date dateAfter = DateUtils.addMiliseconds(date, 1);
                return new Pair<>(new PriceChangeRecord(date, priceOnList, priceOnLine, productType, stockAfterChangeAmount.add(amountOnLine)), new PriceChangeRecord(dateAfter, priceOnLine, priceOnList, productType, stockAfterChangeAmount));
            }
        }
        return null;
    }

    private Map<ProductType, SortedMap<Date, Money>> prices = new HashMap<>();

    private TradeReportData tradeReportData;
}
