/*
 * Computes point-of-sale statistics with HQL queries over invoices, accepted payments and order
 * lines. It covers revenue per payment method (optionally split by user), points per user, invoice
 * totals per currency, sums per product type, and the purchase cost of products taken from bills
 * of material. Public entry points turn a workstation, user, organization unit or date interval
 * into filters and hand them to private query builders. The map-building helpers read each result
 * row by position, so the column order in a SELECT and the indices in its reader must change
 * together. Purchase cost is resolved by walking a component map, built from the bills of material
 * valid now, recursively under a cycle detector.
 */
package si.quasara.blagajna.statistics;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.BillOfMaterial;
import si.quasara.blagajna.product.data.BillOfMaterialCycleDetector;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.gui.ProductTypeStatisticsRowKey;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.Pair;
import si.quasara.common.collection.SetList;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.ReadonlyDataProvider;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

/**
 * Stateless static helpers. Every query method works in the Hibernate Session passed by the caller
 * and leaves it open; only ProductTypeIdToProductName opens a session of its own.
 */
public class StatisticsUtils {

    /**
     * Sums of payments in the organization unit, grouped by user and then by payment method.
     */
    public static Map<User, Map<PaymentMethod, List<Money>>> getSumTradeOfOrganizationUnitInDateIntervalGroupedByUsers(Session session, Party organizationUnit, DateTimeInterval dateInterval) {
        // The query yields rows of currency, payment method id, user id and summed amount, taken
        // from all workstations of the unit, and getRevenuesMapGroupedByUsers reads them by those
        // positions.
        return getRevenuesMapGroupedByUsers(session, selectAllPaymentsGroupedByUsersAndOrgUnit(session, dateInterval, organizationUnit));
    }

    public static Map<PaymentMethod, List<Money>> getSumTradeOfUserInOrganizationUnitFromDateTillNow(Session session, Party organizationUnit, User user, Date fromDate) {
        // The interval ends at the current moment, read from a Calendar in the default time zone.
        return getSumTradeOfUserInOrganizationUnitInDateInterval(session, organizationUnit, user, fromDate, Calendar.getInstance(TimeZone.getDefault()).getTime());
    }

    public static Map<PaymentMethod, List<Money>> getSumTradeOfUserInOrganizationUnitInDateInterval(Session session, Party organizationUnit, User user, Date fromDate, Date toDate) {
        return getSumTradeOfUserInOrganizationUnitInDateInterval(session, organizationUnit, user, new DateTimeInterval(fromDate, toDate));
    }

    public static Map<PaymentMethod, List<Money>> getSumTradeOfUserInOrganizationUnitInDateInterval(Session session, Party organizationUnit, User user, DateTimeInterval dateInterval) {
        // The single user is wrapped in a collection because the shared query filters with "u IN
        // (:users)".
        Collection<User> users = new ArrayList<User>();
        users.add(user);
        return getRevenuesMap(session, selectAllPaymentsGroupedByUsersOrgUnit(session, dateInterval, users, organizationUnit));
    }

    public static Map<PaymentMethod, List<Money>> getSumTradeOfWorkstationFromDateTillNow(Session session, Workstation workstation, Date fromDate) {
        return getSumTradeOfWorkstationInDateInterval(session, workstation, fromDate, Calendar.getInstance(TimeZone.getDefault()).getTime());
    }

    public static Map<PaymentMethod, List<Money>> getSumTradeOfWorkstationInDateInterval(Session session, Workstation workstation, Date fromDate, Date toDate) {
        return getSumTradeOfWorkstationInDateInterval(session, workstation, new DateTimeInterval(fromDate, toDate));
    }

    public static Map<PaymentMethod, List<Money>> getSumTradeOfWorkstationInDateInterval(Session session, Workstation workstation, DateTimeInterval dateInterval) {
        // The query still groups by user, so getRevenuesMap receives one row per user, method and
        // currency and adds each as its own Money. Example: two cashiers taking EUR 10 and EUR 20
        // in cash give the cash key the list [EUR 10, EUR 20], not one summed entry.
        return getRevenuesMap(session, selectAllPaymentsGroupedByUsers(session, dateInterval, workstation));
    }

    public static Map<User, Map<PaymentMethod, List<Money>>> getSumTradeOfWorkstationInDateIntervalGroupedByUsers(Session session, Workstation workstation, Date fromDate, Date toDate) {
        return getSumTradeOfWorkstationInDateIntervalGroupedByUsers(session, workstation, new DateTimeInterval(fromDate, toDate));
    }

    public static Map<User, Map<PaymentMethod, List<Money>>> getSumTradeOfWorkstationInDateIntervalGroupedByUsers(Session session, Workstation workstation, DateTimeInterval dateInterval) {
        return getRevenuesMapGroupedByUsers(session, selectAllPaymentsGroupedByUsers(session, dateInterval, workstation));
    }

    /**
     * Uses the unit's workstations. If the unit has none, no points are reported.
     */
    public static List<Object[]> getTradePoints(Session session, DateTimeInterval dateInterval, Party orgUnit) {
        List<Workstation> workstations = WorkstationDAO.getInstance(session).findAll(orgUnit);
        // The private builder drops the workstation condition when the list is empty. Without this
        // early return, an organization unit with no workstations would report points from every
        // workstation instead of none.
        if (workstations.isEmpty()) {
            return new ArrayList<Object[]>();
        }
        return getTradePoints(session, null, dateInterval, workstations);
    }

    public static List<Object[]> getTradePoints(Session session, DateTimeInterval dateInterval, Workstation workstation) {
        // Filters by the one workstation only; passing null users means no user condition.
        return getTradePoints(session, null, dateInterval, Collections.singletonList(workstation));
    }

    public static List<Object[]> getTradePoints(Session session, User user, DateTimeInterval dateInterval) {
        // Filters by the one user only; passing null workstations means no workstation condition.
        return getTradePoints(session, Collections.singletonList(user), dateInterval, null);
    }

    private static List<Object[]> getTradePoints(Session session, Collection<User> users, DateTimeInterval dateInterval, List<Workstation> workstations) {
        // A single interval is wrapped in a list, and groupByDate is false, so each row is [user
        // id, points]: the layout makePointsMap expects.
        List<DateTimeInterval> dateIntervalList = new ArrayList<DateTimeInterval>();
        dateIntervalList.add(dateInterval);
        return getTradePoints(session, users, dateIntervalList, false, workstations);
    }

    private static List<Object[]> getTradePoints(Session session, Collection<User> users, List<DateTimeInterval> dateIntervalList, boolean groupByDate, List<Workstation> workstations) {
        // Rows hold the user id, then the invoice date when groupByDate is set, then the total
        // points of the user's non-cancelled invoices. The user and workstation conditions are
        // added only for non-null, non-empty collections, so null and empty both mean "no filter".
        Query pointsQuery = session.createQuery(new StringBuilder()
                .append("SELECT u.id, ")
                .append(groupByDate ? "cast(i.documentTimestamp as date), " : "")
                .append(Order.Hql.documentTotalPoints("o", "ol", "pt")).append(" ")
                    .append("FROM Invoice i ")
                    .append("JOIN i.order o ")
                    .append("JOIN i.orderLines ol ")
                    .append("JOIN ol.productType pt ")
                    .append("JOIN i.user u ")
                    .append("WHERE i.cancelled = false ")
                    .append(DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervalList, "i.documentTimestamp")).append(" ")
                    .append(users != null && !users.isEmpty() ? " AND u IN (:users) " : "")
                    .append(workstations != null && !workstations.isEmpty() ? " AND i.workstation IN (:wokstations) " : "")
                    .append("GROUP BY u.id ")
                    .append(groupByDate ? ", cast(i.documentTimestamp as date)" : "")
        .toString());
        // Binds the parameters that belong to the Order.Hql.documentTotalPoints expression placed
        // in the SELECT; the expression and this call go together.
        Order.Hql.setDocumentTotalPointsParameters(pointsQuery);
        DateTimeInterval.Hql.setQueryParameters(pointsQuery, dateIntervalList);
        // The same tests as in the query text decide each binding, so a list is bound only when
        // its placeholder exists. The placeholder is spelled "wokstations" both in the text and
        // here, and both spellings must stay identical.
        if (users != null && !users.isEmpty()) {
            pointsQuery.setParameterList("users", users);
        }
        if (workstations != null && !workstations.isEmpty()) {
            pointsQuery.setParameterList("wokstations", workstations);
        }
        return pointsQuery.list();
    }

    /**
     * Sums the points of each user id across rows, reading the id from index 0 and the points from
     * index 1. That layout holds for rows not grouped by date. Example: rows (7, 10), (7, 5), (9,
     * 3) give {7: 15, 9: 3}. If the value stored for a user is null, later rows for that user
     * leave it null.
     */
    public static Map<Long, BigDecimal> makePointsMap(List<Object[]> pointsList) {
        Map<Long, BigDecimal> pointsMap = new HashMap<Long, BigDecimal>();
        for (Object[] object : pointsList) {
            Long userIdInList = (Long)object[0];
            BigDecimal pointInList = (BigDecimal)object[1];
            if (pointsMap.containsKey(userIdInList)) {
                BigDecimal oldPointsValue = pointsMap.get(userIdInList);
                if (oldPointsValue != null) {
                    pointsMap.put(userIdInList, oldPointsValue.add(pointInList));
                }
            } else {
                pointsMap.put(userIdInList, pointInList);
            }
        }
        return pointsMap;
    }

    /**
     * Each row's payment method id and user id are resolved to entities through the DAOs, and the
     * entities become the keys. Rows with the same user and method but a different currency append
     * separate Money entries to one list.
     */
    private static Map<User, Map<PaymentMethod, List<Money>>> getRevenuesMapGroupedByUsers(Session session, Iterator queryIterator) {
        Map<User, Map<PaymentMethod, List<Money>>> map = new HashMap<User, Map<PaymentMethod, List<Money>>>();
        while (queryIterator.hasNext()) {
            Object[] o = (Object[])queryIterator.next();
            Currency currency = (Currency)o[0];
            PaymentMethod paymentMethod = (PaymentMethod)PaymentMethodDAO.getInstance(session).findById((Long)o[1], false);
            User user = (User)UserDAO.getInstance(session).findById((Long)o[2], false);
            if (map.containsKey(user)) {
                Map<PaymentMethod, List<Money>> innerMap = map.get(user);
                if (innerMap.containsKey(paymentMethod)) {
                    innerMap.get(paymentMethod).add(new Money((BigDecimal)o[3], currency));
                } else {
                    List<Money> moneyList = new ArrayList<Money>();
                    moneyList.add(new Money((BigDecimal)o[3], currency));
                    innerMap.put(paymentMethod, moneyList);
                }
            } else {
                // The first row seen for a user creates both its inner map and the list for that
                // row's payment method.
                List<Money> moneyList = new ArrayList<Money>();
                Map<PaymentMethod, List<Money>> innerMap = new HashMap<PaymentMethod, List<Money>>();
                moneyList.add(new Money((BigDecimal)o[3], currency));
                innerMap.put(paymentMethod, moneyList);
                map.put(user, innerMap);
            }
        }

        return map;
    }

    /**
     * Reads the same row layout as getRevenuesMapGroupedByUsers but skips the user id at index 2.
     * Rows of different users therefore land in one list as separate entries.
     */
    private static Map<PaymentMethod, List<Money>> getRevenuesMap(Session session, Iterator queryIterator) {
        Map<PaymentMethod, List<Money>> map = new HashMap<PaymentMethod, List<Money>>();
        while (queryIterator.hasNext()) {
            Object[] o = (Object[])queryIterator.next();
            Currency currency = (Currency)o[0];
            PaymentMethod paymentMethod = (PaymentMethod)PaymentMethodDAO.getInstance(session).findById((Long)o[1], false);
            if (map.containsKey(paymentMethod)) {
                map.get(paymentMethod).add(new Money((BigDecimal)o[3], currency));
            } else {
                List<Money> moneyList = new ArrayList<Money>();
                moneyList.add(new Money((BigDecimal)o[3], currency));
                map.put(paymentMethod, moneyList);
            }
        }
        return map;
    }

    /**
     * Runs without organization unit or date grouping. The users collection must not be null
     * because isEmpty is called on it; an empty collection means all sales agents.
     */
    public static Iterator selectAllPaymentsInOrderCurrency(Session session, List<DateTimeInterval> dateIntervalList, Collection<User> users) {
        return selectAllPaymentsInOrderCurrency(session, dateIntervalList, users, false, false);
    }

    public static Iterator selectAllPaymentsInOrderCurrency(Session session, List<DateTimeInterval> dateIntervalList, Collection<User> users, boolean groupByOrgUnit, boolean groupByDates) {
        // The empty-string constants stand in for the org unit and date columns when those
        // groupings are off, so every row has seven columns in the same positions. The filter
        // compares the order's sales agent party, not the user who took the payment. Ordering puts
        // org unit and date first when grouped, then agent name, then method name.
        Query paymentsQuery = session.createQuery(new StringBuilder()
                .append("SELECT sap.id, sap.name, SUM(ape.moneyPaidInOrderCurrency.amount), pm.id, pm.name ")
                    .append(groupByOrgUnit ? ", ou.id, ou.name " : ", '', '' ")
                    .append(groupByDates ? ", cast(i.documentTimestamp as date) " : ", '' ")
                .append("FROM AcceptedPayment ape ")
                .append("JOIN ape.order o ")
                .append("JOIN ape.invoice i ")
                .append("JOIN ape.paymentMethod pm ")
                .append("JOIN ape.workstation w ")
                .append("JOIN w.organizationUnit ou ")
                .append("JOIN o.salesAgentParty sap ")
                .append("WHERE i.cancelled = false ")
                .append(DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervalList, "i.documentTimestamp")).append(" ")
                .append(users.isEmpty() ? "" : "AND sap IN (:parties) ")
                .append("GROUP BY sap.name, pm.id, pm.name, sap.id ")
                    .append(groupByOrgUnit ? ", ou.id, ou.name " : "")
                    .append(groupByDates ? ", cast(i.documentTimestamp as date) " : "")
                .append("ORDER BY \n")
                    .append(groupByOrgUnit ? "ou.name, " : "")
                    .append(groupByDates ? "cast(i.documentTimestamp as date), " : "")
                    .append("sap.name, pm.name").toString());
        DateTimeInterval.Hql.setQueryParameters(paymentsQuery, dateIntervalList);
        if (!users.isEmpty()) {
            // The query compares parties, so the users are turned into their parties before
            // binding.
            paymentsQuery.setParameterList("parties", getPartiesFromUserList(new ArrayList<User>(users)));
        }
        return paymentsQuery.iterate();
    }

    /**
     * The unit's workstations form the filter and users stay null, so payments of all users on
     * those workstations are included.
     */
    public static Iterator selectAllPaymentsGroupedByUsersAndOrgUnit(Session session, DateTimeInterval dateInterval, Party organizationUnit) {
        return selectAllPaymentsGroupedByUsers(session, dateInterval, null,
                WorkstationDAO.getInstance(session).findAll(organizationUnit));
    }

    /**
     * The query returns totals for every vendor party, and only the rows of this organization unit
     * are kept here. Rows whose sum is null are skipped, so the list has one Money per currency
     * with a non-null total. Example: rows (4, EUR, 120), (4, USD, 30), (5, EUR, 80) with unit id
     * 4 give [EUR 120, USD 30].
     */
    public static List<Money> getTotalRevenueInOrgUnit(Session session, DateTimeInterval dateInterval, Party organizationUnit) {
        List<Money> revenues = new ArrayList<Money>();
        Iterator iterator = selectTotalRevenuesByCurrencies(session, dateInterval);
        while (iterator.hasNext()) {
            Object[] row = (Object[])iterator.next();
            // The match uses equals, so the id type in the row must be the same as the one getId
            // returns.
            if (row[0].equals(organizationUnit.getId()) && row[2] != null) {
                revenues.add(new Money((BigDecimal) row[2], (Currency) row[1]));
            }
        }
        return revenues;
    }

    /**
     * Combines the user filter with the workstations of the organization unit.
     */
    public static Iterator selectAllPaymentsGroupedByUsersOrgUnit(Session session, DateTimeInterval dateInterval, Collection<User> users, Party organizationUnit) {
        return selectAllPaymentsGroupedByUsers(session, dateInterval, users,
                WorkstationDAO.getInstance(session).findAll(organizationUnit));
    }

    public static Iterator selectAllPaymentsGroupedByUsers(Session session, DateTimeInterval dateInterval) {
        // With both filters null, all non-cancelled payments in the interval are included.
        return selectAllPaymentsGroupedByUsers(session, dateInterval, null, null);
    }

    public static Iterator selectAllPaymentsGroupedByUsers(Session session, DateTimeInterval dateInterval, Workstation workstation) {
        // A SetList holds the single workstation so it can be bound as a list for "IN
        // (:workstations)".
        Set<Workstation> workstations = new SetList<Workstation>();
        workstations.add(workstation);
        return selectAllPaymentsGroupedByUsers(session, dateInterval, null, workstations);
    }

    private static Iterator selectAllPaymentsGroupedByUsers(Session session, DateTimeInterval dateInterval, Collection<User> users, Collection<Workstation> workstations) {
        // Rows are currency, payment method id, user id and summed amount in order currency,
        // grouped by user, method and currency. Both readers depend on this order. A null
        // collection omits its condition; a non-null one is always added and bound.
        Query query = session.createQuery("SELECT ape.moneyPaidInOrderCurrency.currency, pm.id, u.id, SUM(ape.moneyPaidInOrderCurrency.amount) \n" +
                "FROM AcceptedPayment ape \n" +
                "JOIN ape.paymentMethod pm \n" +
                "JOIN ape.user u \n" +
                "JOIN ape.invoice i \n" +
                "JOIN ape.order o \n" +
                "WHERE i.cancelled = false " + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "i.documentTimestamp") + " " +
                (workstations != null ? "AND ape.workstation IN (:workstations) " : "") +
                (users != null ? "AND u IN (:users) " : "") +
                "GROUP BY u.id, pm.id, ape.moneyPaidInOrderCurrency.currency");
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
        if (users != null) {
            query.setParameterList("users", users);
        }
        if (workstations != null) {
            query.setParameterList("workstations", workstations);
        }
        return query.iterate();
    }

    private static Iterator selectTotalRevenuesByCurrencies(Session session, DateTimeInterval dateInterval) {
        // Sums invoice gross totals per vendor party and currency for non-cancelled invoices in
        // the interval. Rows are [party id, currency, sum], as getTotalRevenueInOrgUnit reads
        // them.
        Query query = session.createQuery(new StringBuilder()
                .append("SELECT vp.id, i.grossTotal.currency, SUM(i.grossTotal.amount)\n")
                .append("FROM Invoice i JOIN i.order o JOIN o.vendorParty vp WHERE i.cancelled = false ")
                .append(DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval,"i.documentTimestamp")).append(" ")
                .append("GROUP BY vp.id, i.grossTotal.currency")
        .toString());
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
        return query.iterate();
    }

    /**
     * Produces one line per currency: the total rounded to two decimals and formatted by I18n,
     * each line ending in a newline, including the last. Lines follow the map's iteration order.
     */
    public static String generateGrandTotalsString(Map<Currency, Money> grandTotalsMap) {
        StringBuffer stringBuffer = new StringBuffer();
        for (Map.Entry<Currency, Money> grandTotalEntry : grandTotalsMap.entrySet()) {
            stringBuffer.append(I18n.i18n(grandTotalEntry.getValue().round(2))).append("\n");
        }
        return stringBuffer.toString();
    }

    /**
     * The first amount in a currency is stored as given, and later ones replace it with the result
     * of Money.add. Example: EUR 10 and then EUR 5.50 leave EUR 15.50 under EUR.
     */
    public static void addAmountToGrandTotals(Map<Currency, Money> grandTotalsMap, Money amount) {
        Currency currency = amount.getCurrency();
        if (grandTotalsMap.containsKey(currency)) {
            grandTotalsMap.put(currency, grandTotalsMap.get(currency).add(amount));
        } else {
            grandTotalsMap.put(currency, amount);
        }
    }

    /**
     * Returns each user's party in input order, so the result has as many entries as the input.
     */
    public static List<Party> getPartiesFromUserList(List<User> users) {
        List<Party> salesAgents = new ArrayList<Party>();
        for (User user : users) {
            salesAgents.add(user.getParty());
        }
        return salesAgents;
    }

    /**
     * Passing false for onlyAdditionalDocumentTypes keeps invoices in the result along with the
     * extra document types.
     */
    public static Map<ProductTypeStatisticsRowKey, SumTradeByProductTypeData> getSumTradeByProductType(
            Session session, Party organizationUnit, DateTimeInterval dateInterval,
            Set<DocumentType> additionalDocumentTypes, boolean groupByProductTypeGroups) {
        return getSumTradeByProductType(session, organizationUnit, dateInterval,
                additionalDocumentTypes, groupByProductTypeGroups, false);
    }

    public static Map<ProductTypeStatisticsRowKey, SumTradeByProductTypeData> getSumTradeByProductType(
            Session session, Party organizationUnit, DateTimeInterval dateInterval,
            Set<DocumentType> additionalDocumentTypes, boolean groupByProductTypeGroups,
            boolean onlyAdditionalDocumentTypes) {

        // Without this privilege of the current user, every query below keeps only product types
        // marked visible in POS statistics.
        boolean hasPrivilege = User.currentUser().hasPrivilege(Privilege.VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES);

        // Rows are product type id and name, currency, metric name, summed quantity, and the gross
        // total with both discounts. Group id and name follow when grouping by product type group,
        // or the '' placeholders otherwise, so row[6] and row[7] always exist. The left outer join
        // keeps product types that have no group.
        Query query = session.createQuery(new StringBuilder()
                .append("SELECT pt.id, pt.name, ol.grossUnitPrice.currency, m.name, SUM(ol.quantity.amount),")
                .append(Order.Hql.grossTotalWithBothDiscounts("o", "ol"))
                .append(groupByProductTypeGroups ? ", ptg.id, ptg.name " : ", '', ''\n")
                .append(" FROM Invoice i ")
                .append("JOIN i.order o ")
                .append("JOIN i.orderLines ol ")
                .append("JOIN ol.productType pt ")
                .append("JOIN ol.quantity.metric m ")
                .append("JOIN o.vendorParty ou ")
                .append(groupByProductTypeGroups ? "LEFT OUTER JOIN pt.productTypeGroup ptg \n" : "")
                .append("WHERE i.cancelled = false ")
                .append("AND ou = :orgUnit ")
                .append(DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval,"i.documentTimestamp")).append(" ")
                .append(hasPrivilege ? "" : "AND pt.isVisibleInPOSStatistics = true ")
                .append("GROUP BY ")
                .append("pt.id, pt.name, ol.grossUnitPrice.currency, m.name ")
                .append(groupByProductTypeGroups ? ", ptg.id, ptg.name " : "")
                .append("ORDER BY ")
                .append(groupByProductTypeGroups ? "ptg.name, " : "")
                .append("pt.name, ol.grossUnitPrice.currency")
                .toString());
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
        query.setParameter("orgUnit", organizationUnit);

        Map<ProductTypeStatisticsRowKey, SumTradeByProductTypeData> map =
                new HashMap<ProductTypeStatisticsRowKey, SumTradeByProductTypeData>();

        // The row key holds product type id, currency and group id. Rows differing only in metric
        // share a key. iterateSumTradeByProductTypeQuery adds rows with an equal key.
        if (!onlyAdditionalDocumentTypes) {
            // With onlyAdditionalDocumentTypes set, invoices are skipped and only the extra
            // document types below are counted.
            iterateSumTradeByProductTypeQuery(groupByProductTypeGroups, map, query);
        }

        // Each type other than dispatch documents counts non-cancelled orders whose salesOrderType
        // equals the enum's toString. These are filtered by order creation time rather than
        // invoice time. Dispatch documents need the different conditions below.
        for (DocumentType documentType : additionalDocumentTypes) {
            if (!documentType.equals(DocumentType.DISPATCH_DOCUMENT)) {
                Query additionalSalesOrders = session.createQuery(new StringBuilder()
                        .append("SELECT pt.id, pt.name, ol.grossUnitPrice.currency, ol.quantity.metric.name, SUM(ol.quantity.amount), ")
                        .append(Order.Hql.grossTotalWithBothDiscounts("o", "ol"))
                        .append(groupByProductTypeGroups ? ", ptg.id, ptg.name " : ", '', ''\n")
                        .append(" FROM OrderLine ol ")
                        .append("JOIN ol.productType pt ")
                        .append("JOIN ol.order o ")
                        .append(groupByProductTypeGroups ? "LEFT OUTER JOIN pt.productTypeGroup ptg \n" : "")
                        .append("JOIN o.vendorParty ou ")
                        .append("WHERE o.status <> 'CANCELLED' ")
                        .append("AND o.salesOrderType = '").append(documentType.toString()).append("' ")
                        .append("AND ou = :orgUnit ")
                        .append(DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "o.createdTimestamp")).append(" ")
                        .append(hasPrivilege ? "" : "AND pt.isVisibleInPOSStatistics = true ")
                        .append("GROUP BY pt.id, pt.name, ol.grossUnitPrice.currency, ol.quantity.metric.name ")
                        .append(groupByProductTypeGroups ? ", ptg.id, ptg.name " : "")
                        .append("ORDER BY ")
                        .append(groupByProductTypeGroups ? "ptg.name, " : "")
                        .append("pt.name, ol.grossUnitPrice.currency")
                        .toString());
                DateTimeInterval.Hql.setQueryParameters(additionalSalesOrders, dateInterval);
                additionalSalesOrders.setParameter("orgUnit", organizationUnit);
                iterateSumTradeByProductTypeQuery(groupByProductTypeGroups, map, additionalSalesOrders);
            }
        }

        // Counts non-cancelled orders that have a dispatch document and no invoice. Orders that do
        // have an invoice are left to the invoice query, so an order is not summed in both.
        if (additionalDocumentTypes.contains(DocumentType.DISPATCH_DOCUMENT)) {
            Query additionalSalesOrders = session.createQuery(new StringBuilder()
                    .append("SELECT pt.id, pt.name, ol.grossUnitPrice.currency, ol.quantity.metric.name, SUM(ol.quantity.amount), ")
                    .append(Order.Hql.grossTotalWithBothDiscounts("o", "ol"))
                    .append(groupByProductTypeGroups ? ", ptg.id, ptg.name " : ", '', ''\n")
                    .append(" FROM OrderLine ol ")
                    .append("JOIN ol.productType pt ")
                    .append("JOIN ol.order o ")
                    .append(groupByProductTypeGroups ? "LEFT OUTER JOIN pt.productTypeGroup ptg \n" : "")
                    .append("JOIN o.vendorParty ou ")
                    .append("WHERE o.status <> 'CANCELLED' ")
                    .append("AND EXISTS (SELECT 1 FROM DispatchDocument dd JOIN dd.dispatchEvent de WHERE de.order = o) ")
                    .append("AND NOT EXISTS (SELECT 1 FROM Invoice i WHERE i.order = o) ")
                    .append("AND ou = :orgUnit ")
                    .append(DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "o.createdTimestamp")).append(" ")
                    .append(hasPrivilege ? "" : "AND pt.isVisibleInPOSStatistics = true ")
                    .append("GROUP BY ")
                    .append("pt.id, pt.name, ol.grossUnitPrice.currency, ol.quantity.metric.name ")
                    .append(groupByProductTypeGroups ? ", ptg.id, ptg.name " : "")
                    .append("ORDER BY ")
                    .append(groupByProductTypeGroups ? "ptg.name, " : "")
                    .append("pt.name, ol.grossUnitPrice.currency")
                    .toString());
            DateTimeInterval.Hql.setQueryParameters(additionalSalesOrders, dateInterval);
            additionalSalesOrders.setParameter("orgUnit", organizationUnit);
            iterateSumTradeByProductTypeQuery(groupByProductTypeGroups, map, additionalSalesOrders);
        }
        return map;
    }

    /**
     * Merges every row of the query into the shared map, so rows from several queries with an
     * equal key add up into one entry.
     */
    private static void iterateSumTradeByProductTypeQuery(boolean groupByProductTypeGroups, Map<ProductTypeStatisticsRowKey, SumTradeByProductTypeData> map, Query additionalSalesOrders) {
        Iterator salesOrdersIterator = additionalSalesOrders.iterate();
        while (salesOrdersIterator.hasNext()) {
            Object[] row = (Object[]) salesOrdersIterator.next();
            // The group id is read from row[6] only when grouping; otherwise that column holds the
            // '' placeholder and the key gets null. The fourth key argument is always null here.
            ProductTypeStatisticsRowKey key = new ProductTypeStatisticsRowKey((Long) row[0], ((Currency) row[2]).getCode(),
                    groupByProductTypeGroups ? (Long) row[6] : null, null);
            Money money = new Money((BigDecimal) row[5], (Currency) row[2]);
            // The metric is rebuilt from its name alone, which is used as both of the first two
            // constructor arguments.
            Quantity quantity = new Quantity((BigDecimal) row[4], new Metric((String) row[3], (String) row[3], ""));
            // An existing entry keeps the product name, group name and metric of the row that
            // created it; only the money and the quantity amount are added.
            if (map.containsKey(key)) {
                SumTradeByProductTypeData currentValue = map.get(key);
                currentValue.addToMoneyValue(money);
                currentValue.addToQuantity(quantity);
            } else {
                // row[7] is the group name when grouping and the '' placeholder otherwise.
                map.put(key, new SumTradeByProductTypeData((String) row[1], (String) row[7], money, quantity));
            }
        }
    }

    /**
     * Builds a map from parent product type id to its component ids and per-parent quantities,
     * using only bills of material valid at the moment of the call.
     */
    public static Map<Long, Map<Long, BigDecimal>> getPackageTypeComponentsMap(Session session) {
        Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap = new HashMap<Long, Map<Long, BigDecimal>>();
        // A missing start or end date is replaced by an extreme date, so bills of material with
        // open-ended intervals count as valid.
        Query query = session.createQuery("SELECT bom FROM BillOfMaterial bom JOIN FETCH bom.components bomc " +
                "WHERE :now BETWEEN coalesce(bom.dateInterval.fromDate, '0001-1-1') AND coalesce(bom.dateInterval.toDate, '9999-1-1')");
        query.setParameter("now", new Date());

        // A JOIN FETCH over a collection can return the same bill once per component. Repeated
        // puts store the same quantity again, so duplicates leave the map unchanged.
        List<BillOfMaterial> list = query.list();
        for (BillOfMaterial billOfMaterial : list) {
            Long parentProductTypeId = billOfMaterial.getParentProductType().getId();
            for (Map.Entry<ProductType, BigDecimal> entry : billOfMaterial.getComponents().entrySet()) {
                Long productTypeComponentId = entry.getKey().getId();
                BigDecimal quantity = entry.getValue();
                // If two bills valid now share a parent, their components are merged into one
                // inner map, and a component present in both keeps the quantity of the bill
                // processed last.
                if (!packageTypeComponentsMap.containsKey(parentProductTypeId)) {
                    Map<Long, BigDecimal> componentMap = new HashMap<Long, BigDecimal>();
                    componentMap.put(productTypeComponentId, quantity);
                    packageTypeComponentsMap.put(parentProductTypeId, componentMap);
                } else {
                    Map<Long, BigDecimal> componentMap = packageTypeComponentsMap.get(parentProductTypeId);
                    componentMap.put(productTypeComponentId, quantity);
                }
            }
        }
        return packageTypeComponentsMap;
    }

    /**
     * Returns the sale price minus the purchase cost of the given amount, or the price unchanged
     * when no cost is known. Example: price 12 and cost 7 give 5.
     */
    public static BigDecimal getPriceDelta(
            Long productTypeId, Currency currency, BigDecimal productTypeAmount,
            BigDecimal price, Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap,
            Map<Pair<Long, Currency>, BigDecimal> purchasePriceMap) {

        BigDecimal purchasePriceValue = getPurchasePrice(productTypeId, currency, productTypeAmount, packageTypeComponentsMap,
                purchasePriceMap);
        if (purchasePriceValue != null) return price.subtract(purchasePriceValue);
        else return price;
    }

    /**
     * A simple type costs its unit purchase price times the amount, or null if it has none. A
     * compound type sums the cost of each component at its per-parent quantity, times the amount.
     * Example: a package of 2 A (cost 3) and 1 B (cost 4), amount 5, gives (6 + 4) × 5 = 50.
     */
    public static BigDecimal getPurchasePrice(
            Long productTypeId, Currency currency, BigDecimal productTypeAmount,
            Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap, Map<Pair<Long, Currency>, BigDecimal> purchasePriceMap) {
        BigDecimal price = null;
        // Having a bill of material makes the type compound here even if it also has a direct
        // purchase price.
        if (!packageTypeComponentsMap.containsKey(productTypeId)) {     //simple product type

            price = purchasePriceMap.get(Pair.of(productTypeId, currency));
            if (price != null) {
                price = price.multiply(productTypeAmount);
            }
        } else {                                                          //compound product type
            Map<Long, BigDecimal> ptcMap = packageTypeComponentsMap.get(productTypeId);
            for (Map.Entry<Long, BigDecimal> componentEntry : ptcMap.entrySet()) {
                BigDecimal componentPriceAmount = getComponentPurchasePrice(
                        componentEntry.getKey(), currency, componentEntry.getValue(), packageTypeComponentsMap, purchasePriceMap);
                // A component without a known cost counts as zero, so a compound type whose
                // components are all unpriced yields zero rather than null.
                BigDecimal componentPrice = componentPriceAmount == null ? BigDecimal.ZERO : componentPriceAmount.multiply(productTypeAmount);
                if (price == null) {
                    price = componentPrice;
                } else {
                    price = price.add(componentPrice);
                }
            }
        }
        return price;
    }

    /**
     * Each top-level component gets a fresh detector, which is given a lookup from product type
     * ids to names. Its tracking therefore covers only the chain beneath that component.
     */
    private static BigDecimal getComponentPurchasePrice(Long productTypeId, Currency currency, BigDecimal quantity, Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap, Map<Pair<Long, Currency>, BigDecimal> purchasePriceMap) {
        return getComponentPurchasePrice(productTypeId, currency, quantity, packageTypeComponentsMap, purchasePriceMap,
                new BillOfMaterialCycleDetector<Long>(new ProductTypeIdToProductName()));
    }

    private static BigDecimal getComponentPurchasePrice(Long productTypeId, Currency currency, BigDecimal quantity, Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap, Map<Pair<Long, Currency>, BigDecimal> purchasePriceMap, BillOfMaterialCycleDetector<Long> cycleDetector) {
        // The visit is paired with leaveElement in the finally block, so the detector's path
        // matches the current recursion depth even when an exception escapes.
        cycleDetector.visitElement(productTypeId);
        try {

            // For components, a direct purchase price wins over the component's own bill of
            // material.
            BigDecimal purchasePrice = purchasePriceMap.get(Pair.of(productTypeId, currency));
            // if simple product type return quantity x price
            if (purchasePrice != null) {
                return quantity.multiply(purchasePrice);
            } else {
                Map<Long, BigDecimal> ptcMap = packageTypeComponentsMap.get(productTypeId);
                if (ptcMap != null) { // compound product type
                    purchasePrice = new BigDecimal(0);
                    for (Map.Entry<Long, BigDecimal> componentEntry : ptcMap.entrySet()) {
                        // Quantities multiply down the levels. Example: 2 kits per package, 3
                        // items per kit and an item cost of 1.5 give the item level a quantity of
                        // 6 and a cost of 9.
                        BigDecimal componentPrice = getComponentPurchasePrice(componentEntry.getKey(), currency, componentEntry.getValue().multiply(quantity), packageTypeComponentsMap, purchasePriceMap, cycleDetector);
                        if (componentPrice != null) {
                            purchasePrice = purchasePrice.add(componentPrice);
                        }
                    }
                }
            }
            // A zero total and a component with neither a price nor a bill are both returned as
            // null, which getPurchasePrice then counts as zero.
            if (purchasePrice == null || purchasePrice.equals(new BigDecimal(0))) {
                return null;
            } else {
                return purchasePrice;
            }
        } finally {
            cycleDetector.leaveElement(productTypeId);
        }

    }

    /**
     * Holds a payment type label with its amount; there is no logic beyond the accessors.
     */
    public static class CurrentUserReportData {
        private String paymentType;
        private Money amount;

        public CurrentUserReportData(String paymentType, Money amount) {
            this.paymentType = paymentType;
            this.amount = amount;
        }

        public String getPaymentType() {
            return paymentType;
        }

        public void setPaymentType(String paymentType) {
            this.paymentType = paymentType;
        }

        public Money getAmount() {
            return amount;
        }

        public void setAmount(Money amount) {
            this.amount = amount;
        }
    }

    /**
     * Accumulated sum for one product-type row key: the names come from the first row, and the
     * money and quantity grow as rows are merged.
     */
    public static class SumTradeByProductTypeData implements Comparable<SumTradeByProductTypeData> {
        private String productName;
        private String productGroupName;
        private Money moneyValue;
        private Quantity quantity;

        public SumTradeByProductTypeData(String productName, String productGroupName, Money moneyValue, Quantity quantity) {
            this.productName = productName;
            this.productGroupName = productGroupName;
            this.moneyValue = moneyValue;
            this.quantity = quantity;
        }

        public String getProductName() {
            return productName;
        }

        public String getProductGroupName() {
            return productGroupName;
        }

        public Money getMoneyValue() {
            return moneyValue;
        }

        public Quantity getQuantity() {
            return quantity;
        }

        /**
         * The first addition stores the augend itself; later ones replace the value with the
         * result of Money.add.
         */
        public void addToMoneyValue(Money augend) {
            if (moneyValue != null) {
                moneyValue = moneyValue.add(augend);
            } else {
                moneyValue = augend;
            }
        }

        /**
         * Only the augend's amount is added, so the existing quantity's metric is kept even when
         * the added row used another metric.
         */
        public void addToQuantity(Quantity augend) {
            if (quantity != null) {
                quantity = quantity.add(augend.getAmount());
            } else {
                quantity = augend;
            }
        }

        @Override
        public int compareTo(SumTradeByProductTypeData o) {
            // A new collator for the default locale is made on each call. Primary strength ignores
            // differences the collator ranks as secondary or tertiary, such as case. Null names
            // are passed through emptyIfNull before comparing, and ties on group name fall back to
            // product name.
            final Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);
            int groupCompare = collator.compare(StringUtils.emptyIfNull(getProductGroupName()), StringUtils.emptyIfNull(o.getProductGroupName()));
            if (groupCompare == 0) {
                return collator.compare(StringUtils.emptyIfNull(getProductName()), StringUtils.emptyIfNull(o.getProductName()));
            } else {
                return groupCompare;
            }
        }
    }

    /**
     * Supplies product names for the cycle detector. Each lookup opens its own session and closes
     * it in finally, independently of the caller's session, and yields null when no product type
     * has the id.
     */
    private static class ProductTypeIdToProductName implements ReadonlyDataProvider<Long, String> {

        @Override
        public String getData(Long productTypeId) {
            Session session = HibernateUtils.createSession();
            try {
                return (String)session.createQuery(
                        "SELECT name FROM ProductType WHERE id = :id")
                        .setParameter("id", productTypeId).uniqueResult();
            } finally {
                session.close();
            }
        }
    }
}
