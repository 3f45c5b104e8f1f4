/*
 * Bills configured time products by elapsed minutes. Product ids come from the comma-separated
 * TimeProductsIds setting. A matching line's quantity becomes the minutes since the line was
 * created, clamped by the min/max minute settings and multiplied by the line's quantity.
 * handleTimeProducts applies this to a whole order through line copies. The table-facing
 * calculateAmount can instead split the elapsed time by price periods, found from each price
 * list's TimeOfDayRule. The shared instance keeps no state, and every call rereads configuration.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineAgeCheck;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderLineList;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTable;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.rule.data.Rule;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.rule.data.TimeOfDayRule;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;

public class TimeProductsHandler {
    private static TimeProductsHandler instance;

    public static TimeProductsHandler getInstance() {
        if (instance == null) {
            instance = new TimeProductsHandler();
        }
        return instance;
    }

    private TimeProductsHandler() {

    }

    /**
     * Lines already marked time-handled keep their quantity, so a second call does not recompute
     * them. The method returns at once when no ids are configured or no line is a time product.
     */
    public void handleTimeProducts(Order order) {
        Set<Long> timeProductIds = getTimeProductIds();
        if (timeProductIds.isEmpty()) {
            return;
        }

        OrderLineList originalList = order.getOrderLines();
        if (!containsTimeProduct(originalList)) {
            return;
        }

        // One timestamp serves every line, so all lines in this pass are measured to the same
        // instant.
        Date now = new Date();
        OrderLineAgeCheck orderLineAgeCheck = OrderLineAgeCheck.getInstance();
        // The age check is off while quantities are rewritten and is re-enabled in finally, even
        // when parsing or pricing throws.
        orderLineAgeCheck.disable();
        try {
            OrderLineCopyList lineCopies = originalList.createCopies();
            for (OrderLine orderLine : lineCopies) {
                if (orderLine.isTimeHandled() || !timeProductIds.contains(orderLine.getCatalogProduct().getId())) {
                    continue;
                }
                orderLine.setQuantity(calculateAmount(orderLine, now));
                orderLine.setTimeHandled(true);
            }

            // The originals are replaced only after the loop finishes, so an exception inside the
            // loop skips the replacement.
            lineCopies.replaceOriginalsWithCopies(originalList);
        } finally {
            orderLineAgeCheck.enable();
        }

    }

    @NotNull
    private Set<Long> getTimeProductIds() {
        // An empty setting gives an empty set. The setting "5,7" gives {5, 7}, and duplicates
        // collapse. An entry with spaces or non-digits makes Long.parseLong throw
        // NumberFormatException.
        String timeProductsIdsSetting = Configuration.getProperty("TimeProductsIds", "");
        if (timeProductsIdsSetting.length() == 0) {
            return Collections.emptySet();
        }

        Set<Long> ids = new HashSet<>();
        for (String stringId : timeProductsIdsSetting.split(",")) {
            ids.add(Long.parseLong(stringId));
        }
        return ids;
    }

    /**
     * With a minimum of 1 and a maximum of 120, 0 becomes 1, 150 becomes 120 and 45 stays 45. A
     * minimum of 0 is rejected. The default maximum is Integer.MAX_VALUE, so without that setting
     * there is no upper bound.
     */
    private long handleTimeProductLimits(long minutesSinceCreated) {
        int minLimit = Configuration.getIntProperty("TimeProductsMinMinutes", 1);
        if (minLimit == 0) {
            throw new IllegalArgumentException("TimeProductsMinMinutes should be larger than 0!");
        }

        int maxLimit = Configuration.getIntProperty("TimeProductsMaxMinutes", Integer.MAX_VALUE);
        if (minutesSinceCreated < minLimit) {
            return minLimit;
        } else if (minutesSinceCreated > maxLimit) {
            return maxLimit;
        } else {
            return minutesSinceCreated;
        }
    }

    /**
     * In the isBiljardnicaDirekt mode, the first price period's minutes become this line's amount.
     * Each later period becomes a new handled line copied from this one, with that period's net
     * price and minutes, and is added to the table. This branch applies no min/max clamp and no
     * quantity multiplication.
     */
    public BigDecimal calculateAmount(OrderLine orderLine, OrderLinesTable orderLinesTable) {
        if (Mediator.getInstance().isBiljardnicaDirekt()) {
            DateTimeInterval interval = new DateTimeInterval(orderLine.getCreatedTimestamp(), new Date());

            Map<DateTimeInterval, CatalogProductPrice> priceTimeline = getActivePriceTimeline(orderLine.getCatalogProduct(), interval);
            boolean first = true;
            BigDecimal firstPriceQuantityAmount = BigDecimal.ZERO;
            for (DateTimeInterval priceInterval : priceTimeline.keySet()) {
                BigDecimal quantityAmount = getMinutesFromInterval(priceInterval);
                if (first) {
                    firstPriceQuantityAmount = quantityAmount;
                } else {
                    CatalogProductPrice price = priceTimeline.get(priceInterval);
                    OrderLine newLine = OrderLine.createFrom(orderLine);
                    newLine.setNetUnitPrice(price.getNetPrice());
                    newLine.setQuantity(quantityAmount);
                    newLine.setTimeHandled(true);
                    orderLinesTable.addOrderLine(newLine);
                }
                first = false;
            }

            return firstPriceQuantityAmount;

        } else {
            return calculateAmount(orderLine, new Date());
        }
    }

    /**
     * If the price active at the start has a window that also contains the finish, the whole
     * interval maps to that price. Otherwise the loop steps one minute past the current window,
     * looks up the price active then, and repeats until a window contains the finish. Example:
     * created 17:30, now 19:10, a day price ending at 18:00 and an evening price covering 19:10.
     * The result is 17:30–18:00 at the day price and 18:00–19:10 at the evening price.
     */
    private Map<DateTimeInterval, CatalogProductPrice> getActivePriceTimeline(CatalogProduct catalogProduct, DateTimeInterval interval) {
        Map<DateTimeInterval, CatalogProductPrice> prices = new TreeMap<>();
        Date startTime = interval.getFromDate();
        Date finishTime = interval.getToDate();
        CatalogProductPrice currentPrice = getCatalogProductActivePrice(catalogProduct, startTime);
        Date currentPriceFinishDate = getPriceDateTimeInterval(currentPrice, startTime).getToDate();
        if (priceValidForDate(currentPrice, startTime, finishTime)) {
            prices.put(interval, currentPrice);
            return prices;
        }
        prices.put(new DateTimeInterval(startTime, currentPriceFinishDate), currentPrice);

        Date priceDate = startTime;
        while (!priceValidForDate(currentPrice, priceDate, finishTime)) {
            priceDate = DateUtils.addMinutes(currentPriceFinishDate, 1);
            currentPrice = getCatalogProductActivePrice(catalogProduct, priceDate);
            if (priceValidForDate(currentPrice, priceDate, finishTime)) {
                prices.put(new DateTimeInterval(currentPriceFinishDate, finishTime), currentPrice);
            } else {
                currentPriceFinishDate = getPriceDateTimeInterval(currentPrice, DateUtils.addMinutes(currentPriceFinishDate, 1)).getToDate();
                prices.put(getPriceDateTimeInterval(currentPrice, DateUtils.addMinutes(currentPriceFinishDate, 1)), currentPrice);
            }
        }
        return prices;
    }

    /**
     * The first TimeOfDayRule of the price's price list is used. A price list without one raises
     * IllegalStateException.
     */
    private DateTimeInterval getPriceDateTimeInterval(CatalogProductPrice price, Date referenceDate) {
        for (Rule rule : price.getPriceList().getRules()) {
            if (rule instanceof TimeOfDayRule) {
                return getRuleDateTimeInterval((TimeOfDayRule) rule, referenceDate);
            }
        }

        throw new IllegalStateException("Cenik mora vsebovati TimeOfDayRule");
    }

    private DateTimeInterval getRuleDateTimeInterval(TimeOfDayRule rule, Date referenceDate) {
        Date fromDate = DateUtils.createDate(referenceDate, rule.getFromTime());
        Date toDate = DateUtils.createDate(referenceDate, rule.getToTime());
        // rule spans midnight: shift the start back or the end forward by a day
        if (toDate.before(fromDate)) {
            int fromHour = rule.getFromTime().getHourOfDay();
            int referenceHour = DateUtils.getHourOfDay(referenceDate);

            // Take a 22:00–02:00 rule. A reference of 01:00 is before 02:00, so the start moves to
            // 22:00 of the previous day. A reference of 23:00 has hour 23 >= 22, so the end moves
            // to 02:00 of the next day. A reference of 12:00 changes neither date.
            if (referenceDate.before(toDate)) {
                fromDate = DateUtils.addDays(fromDate, -1);
            } else if (referenceHour >= fromHour) {
                toDate = DateUtils.addDays(toDate, 1);
            }
        }

        return new DateTimeInterval(fromDate, toDate);
    }

    /**
     * The window is anchored on priceDate, and the check is whether date falls inside it. Callers
     * pass the finish time as date.
     */
    private boolean priceValidForDate(CatalogProductPrice price, Date priceDate, Date date) {
        return getPriceDateTimeInterval(price, priceDate).contains(date);
    }

    private BigDecimal getMinutesFromInterval(DateTimeInterval interval) {
        return new BigDecimal(interval.getMinutesDiff());
    }

    private CatalogProductPrice getCatalogProductActivePrice(CatalogProduct catalogProduct, Date timestamp) {
        RuleContext ruleContext = new RuleContext(timestamp, null, null, null, null);
        return catalogProduct.getActivePrice(ruleContext);
    }

    /**
     * A line of quantity 2 created 30 minutes ago, within the limits, gives 2 × 30 = 60.
     */
    public BigDecimal calculateAmount(OrderLine orderLine, Date now) {
        long minutesSinceCreated = DateUtils.getMinutesDiff(orderLine.getCreatedTimestamp(), now);
        minutesSinceCreated = handleTimeProductLimits(minutesSinceCreated);
        return orderLine.getQuantity().multiply(new BigDecimal(minutesSinceCreated)).getAmount();
    }

    public boolean canManuallyStopTimeProduct() {
        return Configuration.getBooleanProperty("CanStopTimeProductsManually", false);
    }

    public boolean isTimeProduct(CatalogProduct catalogProduct) {
        Set<Long> timeProductIds = getTimeProductIds();
        return timeProductIds.contains(catalogProduct.getId());
    }

    /**
     * Each isTimeProduct call rereads and reparses the setting, once per line until a match is
     * found.
     */
    private boolean containsTimeProduct(OrderLineList orderLines) {
        for(OrderLine orderLine : orderLines) {
            if (isTimeProduct(orderLine.getCatalogProduct())) {
                return true;
            }
        }
        return false;
    }
}
