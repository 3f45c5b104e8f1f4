/*
 * Turns order lines for time-billed catalog products into quantities based on elapsed minutes. The
 * set of time-product ids is loaded from the configured catalog once, when the singleton is first
 * created. The set is empty when the time-products module is off, and then handleTimeProducts does
 * nothing. handleTimeProducts sets each unhandled time-product line's quantity to its quantity
 * times the clamped minutes since the line was created; it works on copies and swaps them back
 * into the order. Helper methods also derive time-of-day price intervals from price-list rules.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineAgeCheck;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderLineList;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTable;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.rule.data.Rule;
import si.quasara.blagajna.rule.data.RuleContext;
import si.quasara.blagajna.rule.data.TimeOfDayRule;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

public class TimeProductsHandler {
  
  /**
   * Fixed at construction, so this instance does not pick up later changes to the module setting
   * or the catalog.
   */
  private final Set<Long> timeProductIds;
  
  private static TimeProductsHandler instance;
  

  /**
   * Lazily creates the single instance on the first call, which is when the catalog query runs.
   */
  public static TimeProductsHandler getInstance() {
    if (instance == null) {
      instance = new TimeProductsHandler();
    }
    return instance;
  }

  private TimeProductsHandler() {
    timeProductIds = getTimeProductIds();
  }

  public void handleTimeProducts(Order order) {
    if (timeProductIds.isEmpty()) {
      return;
    }

    OrderLineList originalList = order.getOrderLines();
    if (!containsTimeProduct(originalList)) {
      return;
    }

    // One timestamp is taken for all lines, so every line is measured against the same moment.
    Date now = new Date();
    OrderLineAgeCheck orderLineAgeCheck = OrderLineAgeCheck.getInstance();
    // The age check is switched off while line quantities change. The finally block turns it back
    // on even if a line fails.
    orderLineAgeCheck.disable();
    try {
      OrderLineCopyList lineCopies = originalList.createCopies();
      for (OrderLine orderLine : lineCopies) {
        // The time-handled flag stops a line from being multiplied again on a later call. The id
        // check uses the cached set.
        if (orderLine.isTimeHandled() || !timeProductIds.contains(orderLine.getCatalogProduct().getId())) {
          continue;
        }
        orderLine.setQuantity(calculateAmount(orderLine, now));
        orderLine.setTimeHandled(true);
      }
      lineCopies.replaceOriginalsWithCopies(originalList);
    } finally {
      orderLineAgeCheck.enable();
    }
  }

  @NotNull
  private Set<Long> getTimeProductIds() {
    if (!GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIME_PRODUCTS)) {
      return Collections.emptySet();
    }
    Set<Long> ids = new HashSet<>();
    // Opens its own Hibernate session and closes it in finally, whatever the query does.
    Session session = HibernateUtils.createSession();
    try {
      for (CatalogProduct catalogProduct : CatalogProductDAO.getInstance(session)
          .findTimeProducts(OrganizationUnitSettings.getInstance().getCatalog())) {
        ids.add(catalogProduct.getId());
      }
    } finally {
      session.close();
    }
    return ids;
  }

  /**
   * Clamps the minutes to the configured range, checking the minimum first. With min 30 and max
   * 120: 10 becomes 30, 200 becomes 120, and 45 stays 45. A minimum of zero or less throws before
   * any clamping.
   */
  private long handleTimeProductLimits(long minutesSinceCreated) {
    int minLimit = GlobalSettings.getInstance().getTimeProductsMinMinutes();
    if (minLimit <= 0) {
      throw new IllegalArgumentException("Please set 'min time products minutes length' to value greater than 0 (in settings)!");
    }

    int maxLimit = GlobalSettings.getInstance().getTimeProductsMaxMinutes();

    if (minutesSinceCreated < minLimit) {
      return minLimit;
    } else if (minutesSinceCreated > maxLimit) {
      return maxLimit;
    } else {
      return minutesSinceCreated;
    }
  }

  public BigDecimal calculateAmount(OrderLine orderLine, OrderLinesTable orderLinesTable) {
    return calculateAmount(orderLine, new Date());
  }

  private Map<DateTimeInterval, CatalogProductPrice> getActivePriceTimeline(CatalogProduct catalogProduct, 
      DateTimeInterval interval) {
    Map<DateTimeInterval, CatalogProductPrice> prices = new TreeMap<>();
    Date startTime = interval.getFromDate();
    Date finishTime = interval.getToDate();
    CatalogProductPrice currentPrice = getCatalogProductActivePrice(catalogProduct, startTime);
    Date currentPriceFinishDate = getPriceDateTimeInterval(currentPrice, startTime).getToDate();
    
    if (priceValidForDate(currentPrice, startTime, finishTime)) {
      prices.put(interval, currentPrice);
      return prices;
    } else {
      prices.put(new DateTimeInterval(startTime, currentPriceFinishDate), currentPrice);
    }

    Date priceDate = startTime;
    while (!priceValidForDate(currentPrice, priceDate, finishTime)) {
      priceDate = DateUtils.addMinutes(currentPriceFinishDate, 1);
      currentPrice = getCatalogProductActivePrice(catalogProduct, priceDate);
      if (priceValidForDate(currentPrice, priceDate, finishTime)) {
        prices.put(new DateTimeInterval(currentPriceFinishDate, finishTime), currentPrice);
        continue;
      }

      currentPriceFinishDate = getPriceDateTimeInterval(currentPrice, DateUtils.addMinutes(currentPriceFinishDate, 1)).getToDate();
      prices.put(getPriceDateTimeInterval(currentPrice, DateUtils.addMinutes(currentPriceFinishDate, 1)), currentPrice);
    }

    return prices;
  }

  /**
   * Uses the first TimeOfDayRule in the price's price list. Throws IllegalStateException when the
   * list has none.
   */
  private DateTimeInterval getPriceDateTimeInterval(CatalogProductPrice price, Date referenceDate) {
    for (Rule rule : price.getPriceList().getRules()) {
      if (rule instanceof TimeOfDayRule) {
        return getRuleDateTimeInterval((TimeOfDayRule) rule, referenceDate);
      }
    }
    throw new IllegalStateException("Cenik mora vsebovati TimeOfDayRule");
  }
  
  /**
   * Builds the rule's interval on the reference date's day. Take a rule that runs across midnight,
   * 22:00 to 06:00. At 02:00 the reference is before 06:00, so the start moves back a day to
   * yesterday 22:00. At 23:30 the hour 23 is at or past 22, so the end moves to tomorrow 06:00. At
   * 12:00 neither applies, and both dates stay on the reference day.
   */
  private DateTimeInterval getRuleDateTimeInterval(TimeOfDayRule rule, Date referenceDate) {
    Date fromDate = DateUtils.createDate(referenceDate, rule.getFromTime());
    Date toDate = DateUtils.createDate(referenceDate, rule.getToTime());

    if (toDate.before(fromDate)) {

      int fromHour = rule.getFromTime().getHourOfDay();
      int referenceHour = DateUtils.getHourOfDay(referenceDate);

      if (referenceDate.before(toDate)) {
        fromDate = DateUtils.addDays(fromDate, -1);
      } else if (referenceHour >= fromHour) {
        toDate = DateUtils.addDays(toDate, 1); 
      }
    }

    return new DateTimeInterval(fromDate, toDate);
  }

  private boolean priceValidForDate(CatalogProductPrice price, Date priceDate, Date date) {
    return getPriceDateTimeInterval(price, priceDate).contains(date);
  }

  private BigDecimal getMinutesFromInterval(DateTimeInterval interval) {
    return new BigDecimal(interval.getMinutesDiff());
  }

  private CatalogProductPrice getCatalogProductActivePrice(CatalogProduct catalogProduct, Date timestamp) {
    // Only the timestamp is passed to the rule context; the other context values are null.
    RuleContext ruleContext = new RuleContext(timestamp, null, null, null, null); 
    return catalogProduct.getActivePrice(ruleContext);
  }

  public BigDecimal calculateAmount(OrderLine orderLine, Date now) {
    
    // Example: a line with quantity 2, created 45 minutes ago, with limits of 30 to 120 minutes,
    // gives 2 × 45 = 90.
    long minutesSinceCreated = DateUtils.getMinutesDiff(orderLine.getCreatedTimestamp(), now);
    minutesSinceCreated = handleTimeProductLimits(minutesSinceCreated);
    return orderLine.getQuantity()
        .multiply(new BigDecimal(minutesSinceCreated)).getAmount();
  }

  public boolean canManuallyStopTimeProduct() {
    return GlobalSettings.getInstance().isCanStopTimeProductsManually();
  }
  
  /**
   * Reloads the ids from the database on every call instead of using the cached set. It therefore
   * reflects the current module setting and catalog.
   */
  public boolean isTimeProduct(CatalogProduct catalogProduct) {
    Set<Long> timeProductIds = getTimeProductIds();
    return timeProductIds.contains(catalogProduct.getId());
  }

  private boolean containsTimeProduct(OrderLineList orderLines) {
    for (OrderLine orderLine : orderLines) {
      if (isTimeProduct(orderLine.getCatalogProduct())) {
        return true;
      }
    }
    return false;
  }

}
