/*
 * Builds sales statistics from HQL queries over invoices, accepted payments and order lines, and
 * folds the returned rows into maps keyed by user, payment method, invoice number or product type.
 * The public entry points narrow the scope by workstation, organization unit, user or date
 * interval, then hand off to private query builders. Those builders add an optional WHERE clause
 * and bind its parameter only under the same condition. The helpers that fold rows read columns by
 * position, so the SELECT order of each query must stay in step with its helper. The
 * purchase-price helpers work on two maps built beforehand, bill-of-material components and
 * purchase prices, and resolve package costs recursively under a cycle detector. The outer class
 * holds no state: each query runs on the session passed in, apart from the name lookup that the
 * cycle detector uses.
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
import java.util.Map.Entry;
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
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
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
 * Static utility class; callers own the Hibernate session and its transaction, and the returned
 * iterators are tied to that open session.
 */
public class StatisticsUtils {

    /**
     * Resolves the organization unit's workstations, sums payments per user, payment method and
     * currency, and nests the result as user, then payment method, then one Money per currency. An
     * organization unit without workstations yields an empty map, because the query helper
     * short-circuits on an empty workstation collection.
     */
    public static Map<User, Map<PaymentMethod, List<Money>>> getSumTradeOfOrganizationUnitInDateIntervalGroupedByUsers(Session session, Party organizationUnit, DateTimeInterval dateInterval) {
        return getRevenuesMapGroupedByUsers(session, selectAllPaymentsGroupedByUsersAndOrgUnit(session, dateInterval, organizationUnit));
    }

    /**
     * Groups the per-invoice delivery summaries by the user that initiated the order. UserCache
     * resolves each user id once per call instead of once per summary. Summaries from orders
     * without an initiator carry a null user id (see getUserId), so they are looked up with null.
     */
    public static Map<User, List<DeliveredInvoiceSummary>> getRevenuesByDeliveryDispatchers(Session session, DateTimeInterval dateInterval) {
        Map<User, List<DeliveredInvoiceSummary>> summaries = new HashMap<User, List<DeliveredInvoiceSummary>>();
        UserCache userCache = new UserCache(session);
        for (DeliveredInvoiceSummary summary : selectSaleByDeliveryDispatchers(session, dateInterval)) {
            User user = userCache.getEntity(summary.getUserId());
            // A HashMap key is created lazily on the first summary of each user; later summaries
            // for the same user append to that list.
            if (!summaries.containsKey(user))
                summaries.put(user, new ArrayList<DeliveredInvoiceSummary>());
            summaries.get(user).add(summary);
        }

        return summaries;
    }

    /**
     * Returns one summary per invoice in the given set, counting only payments on non-cancelled
     * invoices whose order was initiated by the current user's party. A null or empty set returns
     * an immutable empty list before any query runs, which also avoids binding an empty list to
     * the IN clause.
     */
    public static List<DeliveredInvoiceSummary> getDeliveriesCheckoutsForCurrentUser(
            Session session, Set<Invoice> invoices) {
        if (invoices == null || invoices.isEmpty())
            return Collections.emptyList();
        
        // A theta join of AcceptedPayment with User, linked only through oi = u.party and pinned
        // to the current user's id. The eight selected columns must keep this order, because
        // aggregateDeliveredInvoiceSummaries reads them by position.
        final String query = "SELECT ape.moneyPaidInOrderCurrency, pm.id, pm.name, u.id, i.number, " +
                "i.grossTotal, i.documentTimestamp, p \n" +
                "FROM AcceptedPayment ape, User u \n" +
                "JOIN ape.paymentMethod pm \n" +
                "JOIN ape.invoice i \n" +
                "JOIN ape.order o \n" +
                "LEFT JOIN o.purchaser p \n" +
                "JOIN o.orderInitiatorParty oi \n" +
                "WHERE ape.invoice IN (:invoices) \n" +
                "AND i.cancelled = false AND u.id = :currentUserId AND oi = u.party ";

        Query sqlQuery = session.createQuery(query);
        sqlQuery.setParameter("currentUserId", User.currentUser().getId());
        sqlQuery.setParameterList("invoices", invoices);

        return aggregateDeliveredInvoiceSummaries(sqlQuery.iterate());
    }

    /**
     * Merges payment rows into one summary per invoice number. The first row of an invoice creates
     * the summary, and later rows only add their payment. For example, invoice 5 paid as 10 in
     * cash plus 20 by card arrives as two rows and leaves one summary holding two payments. The
     * gross total, timestamp, user and purchaser are taken from the first row. The result is
     * sorted by invoice number.
     */
    private static List<DeliveredInvoiceSummary> aggregateDeliveredInvoiceSummaries(
            Iterator iterator){
        Map<DocumentNumber, DeliveredInvoiceSummary> summaries = new HashMap<DocumentNumber, DeliveredInvoiceSummary>();
        while (iterator.hasNext()) {
            Object[] row = (Object[]) iterator.next();
            Money paidAmount = (Money) row[0];
            Long paymentMethodId = (Long) row[1];
            String paymentMethodName = (String) row[2];
            // Column 3 is either a Long user id or the literal '' from the dispatcher query for
            // orders without an initiator; getUserId maps the latter to null.
            Long userId = getUserId(row[3]);
            DocumentNumber invoiceNumber = (DocumentNumber)row[4];
            Money invoiceGrossTotal = (Money) row[5];
            Date invoiceTimestamp = (Date)row[6];
            PartySummary purchaser = (PartySummary)row[7];

            if (!summaries.containsKey(invoiceNumber)) {
                summaries.put(invoiceNumber, new DeliveredInvoiceSummary(paidAmount, paymentMethodId,
                        paymentMethodName, userId, invoiceNumber, invoiceGrossTotal, invoiceTimestamp, purchaser));
            } else {
                summaries.get(invoiceNumber).addPayment(paidAmount, paymentMethodId, paymentMethodName);
            }
        }

        List<DeliveredInvoiceSummary> summaryList = new ArrayList<DeliveredInvoiceSummary>(summaries.values());
        // Sorting covers only the rows of this call; a caller that concatenates two results gets
        // two separately sorted runs.
        Collections.sort(summaryList, (a, b) -> a.getInvoiceNumber().compareTo(b.getInvoiceNumber()));
        return summaryList;
    }

    /**
     * Any value that is not a Long, such as the '' string column, makes the cast throw and yields
     * null; a null value casts to null without an exception.
     */
    private static Long getUserId(Object o) {
        try {
            return (Long)o;
        } catch(Exception e) {
            return null;
        }
    }

    /**
     * Uses the current instant as the end of the interval. A Date is a time-zone-free instant, so
     * the default time zone does not shift it.
     */
    public static Map<PaymentMethod, List<Money>> getSumTradeOfUserInOrganizationUnitFromDateTillNow(Session session, Party organizationUnit, User user, Date fromDate) {
        return getSumTradeOfUserInOrganizationUnitInDateInterval(session, organizationUnit, user, fromDate, Calendar.getInstance(TimeZone.getDefault()).getTime());
    }

    public static Map<PaymentMethod, List<Money>> getSumTradeOfUserInOrganizationUnitInDateInterval(Session session, Party organizationUnit, User user, Date fromDate, Date toDate) {
        return getSumTradeOfUserInOrganizationUnitInDateInterval(session, organizationUnit, user, new DateTimeInterval(fromDate, toDate));
    }

    /**
     * Wraps the single user in a list, so the query filters both by that user and by the
     * organization unit's workstations. getRevenuesMap then drops the user column, which is
     * harmless with a single user.
     */
    public static Map<PaymentMethod, List<Money>> getSumTradeOfUserInOrganizationUnitInDateInterval(Session session, Party organizationUnit, User user, DateTimeInterval dateInterval) {
        Collection<User> users = new ArrayList<>();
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
        // With no user filter the rows still come grouped per user, and getRevenuesMap appends one
        // Money per row. So a payment method's list can hold several entries in the same currency.
        // For example, two cashiers taking 10 and 15 in cash in one currency give the list [10,
        // 15], not [25].
        return getRevenuesMap(session, selectAllPaymentsGroupedByUsers(session, dateInterval, workstation));
    }
    
    public static Map<User, Map<PaymentMethod, List<Money>>> getSumTradeOfWorkstationInDateIntervalGroupedByUsers(Session session, Workstation workstation, Date fromDate, Date toDate) {
        return getSumTradeOfWorkstationInDateIntervalGroupedByUsers(session, workstation, new DateTimeInterval(fromDate, toDate));
    }

    public static Map<User, Map<PaymentMethod, List<Money>>> getSumTradeOfWorkstationInDateIntervalGroupedByUsers(Session session, Workstation workstation, DateTimeInterval dateInterval) {
        return getRevenuesMapGroupedByUsers(session, selectAllPaymentsGroupedByUsers(session, dateInterval, workstation));
    }

    /**
     * An empty list must not reach the builder, which adds the workstation filter only for a
     * non-empty list. Passing it through would count points from every workstation.
     */
    public static List<Object[]> getTradePoints(Session session, DateTimeInterval dateInterval, Party orgUnit) {
        // If the org unit has no workstations, no points are counted.
        List<Workstation> workstations = WorkstationDAO.getInstance(session).findAll(orgUnit);
        if (workstations.isEmpty()) {
            return new ArrayList<Object[]>();
        }
        return getTradePoints(session, null, dateInterval, workstations);
    }

    public static List<Object[]> getTradePoints(Session session, DateTimeInterval dateInterval, Workstation workstation) {
        // A null user collection means the query is not restricted by user.
        return getTradePoints(session, null, dateInterval, Collections.singletonList(workstation));
    }

    public static List<Object[]> getTradePoints(Session session, User user, DateTimeInterval dateInterval) {
        return getTradePoints(session, Collections.singletonList(user), dateInterval, null);
    }

    /**
     * Wraps the one interval in a list and turns date grouping off, so each row is [user id,
     * points].
     */
    private static List<Object[]> getTradePoints(Session session, Collection<User> users, DateTimeInterval dateInterval, List<Workstation> workstations) {
        List<DateTimeInterval> dateIntervalList = new ArrayList<>();
        dateIntervalList.add(dateInterval);
        return getTradePoints(session, users, dateIntervalList, false, workstations);
    }

    /**
     * Builds the points query. Rows are [user id, points], or [user id, date, points] when
     * groupByDate is set. A user or workstation filter is added only for a non-null, non-empty
     * collection, and the matching setParameterList call uses the same test. This keeps the named
     * parameters in the string and the bound parameters identical, including the exact spelling of
     * the workstation parameter name.
     */
    private static List<Object[]> getTradePoints(Session session, Collection<User> users, List<DateTimeInterval> dateIntervalList, boolean groupByDate, List<Workstation> workstations) {
        String pointsQueryStr = "SELECT u.id, " +
                (groupByDate ? "cast(i.documentTimestamp as date), " : "") +
                Order.Hql.documentTotalPoints("o", "ol", "pt") +
                " FROM Invoice i JOIN i.order o JOIN i.orderLines ol JOIN ol.productType pt JOIN i.user u WHERE i.cancelled = false " +
                DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervalList, "i.documentTimestamp") + " " +
                ((users != null && !users.isEmpty()) ? " AND u IN (:users) " : "") +
                ((workstations != null && !workstations.isEmpty()) ? " AND i.workstation IN (:wokstations) " : "") +
                "GROUP BY u.id " + (groupByDate ? ", cast(i.documentTimestamp as date)" : "");

        Query pointsQuery = session.createQuery(pointsQueryStr);

        // The points expression from Order.Hql carries its own named parameters, which must be
        // bound on this query after createQuery.
        Order.Hql.setDocumentTotalPointsParameters(pointsQuery);
        DateTimeInterval.Hql.setQueryParameters(pointsQuery, dateIntervalList);

        if (users != null && !users.isEmpty()) {
            pointsQuery.setParameterList("users", users);
        }

        if (workstations != null && !workstations.isEmpty()) {
            pointsQuery.setParameterList("wokstations", workstations);
        }

        return pointsQuery.list();
    }

    /**
     * Sums points per user id. It expects rows in the [user id, points] shape produced when
     * groupByDate is false. Since the query already groups by user, repeated ids only occur when
     * lists are concatenated; for example, rows (7, 3) and (7, 4) give 7 → 7.
     */
    public static Map<Long, BigDecimal> makePointsMap(List<Object[]> pointsList) {
        Map<Long, BigDecimal> pointsMap = new HashMap<Long, BigDecimal>();

        for(Object[] object : pointsList) {
            Long userIdInList = (Long)object[0];
            BigDecimal pointInList = (BigDecimal) object[1];

            // If a user's stored value is null, later rows for that user are not added and the
            // entry stays null.
            if(pointsMap.containsKey(userIdInList)) {
                BigDecimal oldPointsValue = pointsMap.get(userIdInList);
                if(oldPointsValue != null) {
                    pointsMap.put(userIdInList, oldPointsValue.add(pointInList));
                }
            } else {
                pointsMap.put(userIdInList, pointInList);
            }
        }

        return pointsMap;
    }

    /**
     * Folds rows of [currency, payment method id, user id, amount] into user → payment method →
     * amounts, one Money per row. PaymentMethod and User are loaded by id for every row. Within
     * one session Hibernate returns the same instance for the same id, so repeated rows find the
     * existing map keys.
     */
    private static Map<User, Map<PaymentMethod, List<Money>>> getRevenuesMapGroupedByUsers(Session session, Iterator queryIterator) {
        Map<User, Map<PaymentMethod, List<Money>>> map = new HashMap<>();

        while (queryIterator.hasNext()) {
            Object[] o = (Object[]) queryIterator.next();
            Currency currency = (Currency) o[0];
            PaymentMethod paymentMethod = PaymentMethodDAO.getInstance(session).findById((Long) o[1], false);
            User user = UserDAO.getInstance(session).findById((Long) o[2], false);
            if (map.containsKey(user)) {
                Map<PaymentMethod, List<Money>> innerMap = map.get(user);
                if (innerMap.containsKey(paymentMethod)) {
                    innerMap.get(paymentMethod).add(new Money((BigDecimal) o[3], currency));
                } else {
                    List<Money> moneyList = new ArrayList<>();
                    moneyList.add(new Money((BigDecimal) o[3], currency));
                    innerMap.put(paymentMethod, moneyList);
                }
            } else {
                List<Money> moneyList = new ArrayList<>();
                Map<PaymentMethod, List<Money>> innerMap = new HashMap<>();
                moneyList.add(new Money((BigDecimal) o[3], currency));
                innerMap.put(paymentMethod, moneyList);
                map.put(user, innerMap);
            }
        }

        return map;
    }

    /**
     * Same folding as getRevenuesMapGroupedByUsers but keyed only by payment method, with the user
     * column (o[2]) ignored. Rows of different users for the same method and currency become
     * separate list entries.
     */
    private static Map<PaymentMethod, List<Money>> getRevenuesMap(Session session, Iterator queryIterator) {
        Map<PaymentMethod, List<Money>> map = new HashMap<>();

        while (queryIterator.hasNext()) {
            Object[] o = (Object[]) queryIterator.next();
            Currency currency = (Currency) o[0];
            PaymentMethod paymentMethod = PaymentMethodDAO.getInstance(session).findById((Long) o[1], false);
            if (map.containsKey(paymentMethod)) {
                map.get(paymentMethod).add(new Money((BigDecimal) o[3], currency));
            } else {
                List<Money> moneyList = new ArrayList<>();
                moneyList.add(new Money((BigDecimal) o[3], currency));
                map.put(paymentMethod, moneyList);
            }
        }

        return map;
    }

    /**
     * Shortcut with both organization-unit and date grouping turned off.
     */
    public static Iterator selectAllPaymentsInOrderCurrency(Session session, List<DateTimeInterval> dateIntervalList, Collection<User> users) {
        return selectAllPaymentsInOrderCurrency(session, dateIntervalList, users, false, false);
    }

    /**
     * Sums payments per sales-agent party and payment method, optionally also per organization
     * unit and per day. Rows always have eight columns: [agent id, agent name, sum, method id,
     * method name, unit id, unit name, date]. When a grouping flag is off, its columns are ''
     * literals, so readers can use fixed positions. The users collection must not be null. An
     * empty one means every sales agent is included.
     */
    public static Iterator selectAllPaymentsInOrderCurrency(Session session, List<DateTimeInterval> dateIntervalList, Collection<User> users, boolean groupByOrgUnit, boolean groupByDates) {
        String paymentsQueryStr = "SELECT sap.id, sap.name, SUM(ape.moneyPaidInOrderCurrency.amount), pm.id, pm.name " +
                (groupByOrgUnit ? ", ou.id, ou.name " : ", '', '' ") +
                (groupByDates ? ", cast(i.documentTimestamp as date) " : ", '' ") +
                "FROM AcceptedPayment ape JOIN ape.order o JOIN ape.invoice i JOIN ape.paymentMethod pm JOIN ape.workstation w JOIN w.organizationUnit ou JOIN o.salesAgentParty sap WHERE i.cancelled = false " +
                DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervalList, "i.documentTimestamp") + " " +
                (users.isEmpty() ? "" : "AND sap IN (:parties) ") +
                "GROUP BY sap.name, pm.id, pm.name, sap.id " + (groupByOrgUnit ? ", ou.id, ou.name " : "") + (groupByDates ? ", cast(i.documentTimestamp as date) " : "") +
                "ORDER BY \n" + (groupByOrgUnit ? "ou.name, " : "") +
                (groupByDates ? "cast(i.documentTimestamp as date), " : "") + "sap.name, pm.name";
        Query paymentsQuery = session.createQuery(paymentsQueryStr);
        DateTimeInterval.Hql.setQueryParameters(paymentsQuery, dateIntervalList);

        if (!users.isEmpty()) {
            // The filter compares sales-agent parties, so each user is replaced by its party
            // before binding.
            paymentsQuery.setParameterList("parties", getPartiesFromUserList(new ArrayList<>(users)));
        }

        return paymentsQuery.iterate();
    }

    /**
     * Null users means no user filter. An organization unit without workstations produces an empty
     * iterator, not an unfiltered query.
     */
    public static Iterator selectAllPaymentsGroupedByUsersAndOrgUnit(Session session, DateTimeInterval dateInterval, Party organizationUnit) {
        return selectAllPaymentsGroupedByUsers(session, dateInterval, null, WorkstationDAO.getInstance(session).findAll(organizationUnit));
    }

    /**
     * Runs the revenue totals for every vendor party in the interval and keeps, in Java, only the
     * rows whose party id equals the unit's id. Rows with a null sum are skipped, and each
     * surviving row becomes one Money per currency.
     */
    public static List<Money> getTotalRevenueInOrgUnit(Session session, DateTimeInterval dateInterval, Party organizationUnit) {
        List<Money> revenues = new ArrayList<>();
        Iterator iterator = selectTotalRevenuesByCurrencies(session, dateInterval);

        while(iterator.hasNext()) {
            Object[] row = (Object[]) iterator.next();
            // Column 0 is the vendor party id, column 1 the currency and column 2 the summed gross
            // total.
            if(!row[0].equals(organizationUnit.getId()) || row[2] == null) {
                continue;
            }
            revenues.add(new Money((BigDecimal)row[2], (Currency)row[1]));
        }

        return revenues;
    }

    public static Iterator selectAllPaymentsGroupedByUsersOrgUnit(Session session, DateTimeInterval dateInterval, Collection<User> users, Party organizationUnit) {
        return selectAllPaymentsGroupedByUsers(session, dateInterval, users, WorkstationDAO.getInstance(session).findAll(organizationUnit));
    }

    /**
     * Neither a user filter nor a workstation filter is applied, so every non-cancelled invoice in
     * the interval counts.
     */
    public static Iterator selectAllPaymentsGroupedByUsers(Session session, DateTimeInterval dateInterval) {
        return selectAllPaymentsGroupedByUsers(session, dateInterval, null, null);
    }

    /**
     * Wraps the one workstation in a collection, so the query filters to that workstation only.
     */
    public static Iterator selectAllPaymentsGroupedByUsers(Session session, DateTimeInterval dateInterval, Workstation workstation) {
        Set<Workstation> workstations = new SetList<Workstation>();
        workstations.add(workstation);

        return selectAllPaymentsGroupedByUsers(session, dateInterval, null, workstations);
    }

    /**
     * Here a null collection means no filter, while an empty workstation collection means nothing
     * can match. getTradePoints treats an empty list as no filter, which is why its
     * organization-unit overload checks for emptiness itself.
     */
    private static Iterator selectAllPaymentsGroupedByUsers(Session session, DateTimeInterval dateInterval, Collection<User> users, Collection<Workstation> workstations) {
        // No workstations means no payments can match.
        if (workstations != null && workstations.isEmpty())
            return Collections.emptyIterator();

        // Row layout is [currency, payment method id, user id, summed amount]. Grouping includes
        // the currency, so a user paid in two currencies by one method yields two rows.
        String paymentsQueryStr = "SELECT ape.moneyPaidInOrderCurrency.currency, pm.id, u.id, SUM(ape.moneyPaidInOrderCurrency.amount) \n" +
                "FROM AcceptedPayment ape \n" +
                "JOIN ape.paymentMethod pm \n" +
                "JOIN ape.order o \n" +
                "JOIN ape.invoice i \n" +
                "JOIN i.user u \n" +
                "WHERE i.cancelled = false " +
                DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "i.documentTimestamp") + " " +
                ((workstations != null) ? "AND ape.workstation IN (:workstations) " : "") +
                ((users != null) ? "AND u IN (:users) ": "") +
                "GROUP BY u.id, pm.id, ape.moneyPaidInOrderCurrency.currency";

        Query query = session.createQuery(paymentsQueryStr);
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);

        if (users != null)
            query.setParameterList("users", users);

        if (workstations != null)
            query.setParameterList("workstations", workstations);

        return query.iterate();
    }

    /**
     * The privilege is read once and decides both the user filter and whether the second query
     * runs. Without the privilege, only orders whose initiator party is the current user's party
     * are included. With it, orders initiated by any user's party are included, plus orders with
     * no initiator at all.
     */
    private static List<DeliveredInvoiceSummary> selectSaleByDeliveryDispatchers(
            Session session, DateTimeInterval dateInterval) {
        final boolean canViewAllUsers = User.currentUser().hasPrivilege(Privilege.VIEW_ALL_USERS_DELIVERY_CHECKOUTS);
        final String query = "SELECT ape.moneyPaidInOrderCurrency, pm.id, pm.name, u.id, i.number, " +
                "i.grossTotal, i.documentTimestamp, p \n" +
                "FROM AcceptedPayment ape, User u \n" +
                "JOIN ape.paymentMethod pm \n" +
                "JOIN ape.invoice i \n" +
                "JOIN ape.order o \n" +
                "LEFT JOIN o.purchaser p \n" +
                "JOIN o.orderInitiatorParty oi \n" +
                "WHERE i.cancelled = false " +
                (canViewAllUsers ? "" : "AND u.id = :currentUserId ") +
                "AND oi = u.party " +
                DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "i.documentTimestamp") + " ";

        Query sqlQuery = session.createQuery(query);

        if (!canViewAllUsers)
            sqlQuery.setParameter("currentUserId", User.currentUser().getId());

        DateTimeInterval.Hql.setQueryParameters(sqlQuery, dateInterval);

        List<DeliveredInvoiceSummary> list = aggregateDeliveredInvoiceSummaries(sqlQuery.iterate());

        // The first query's inner join on orderInitiatorParty drops orders without an initiator.
        // This second query picks them up, putting a '' literal in the user column to keep the
        // eight-column layout the aggregator reads.
        if(canViewAllUsers) {
            String query2 = "SELECT ape.moneyPaidInOrderCurrency, pm.id, pm.name, '', i.number, " +
                    "i.grossTotal, i.documentTimestamp, p \n" +
                    "FROM AcceptedPayment ape \n" +
                    "JOIN ape.paymentMethod pm \n" +
                    "JOIN ape.invoice i \n" +
                    "JOIN ape.order o \n" +
                    "LEFT JOIN o.purchaser p \n" +
                    "WHERE i.cancelled = false AND o.orderInitiatorParty IS NULL" +
                    DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "i.documentTimestamp") + " ";

            Query query2Obj = session.createQuery(query2);
            DateTimeInterval.Hql.setQueryParameters(query2Obj, dateInterval);

            // The second list is appended unsorted, so the result is two runs, each ordered by
            // invoice number on its own.
            list.addAll(aggregateDeliveredInvoiceSummaries(query2Obj.iterate()));
        }

        return list;
    }

    /**
     * Returns rows of [vendor party id, currency, summed gross total], one per vendor party and
     * currency, over all non-cancelled invoices in the interval.
     */
    private static Iterator selectTotalRevenuesByCurrencies(Session session, DateTimeInterval dateInterval) {
        String totalRevenuesQueryStr = "SELECT vp.id, i.grossTotal.currency, SUM(i.grossTotal.amount)\n" +
                "FROM Invoice i JOIN i.order o JOIN o.vendorParty vp WHERE i.cancelled = false " +
                DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "i.documentTimestamp") +
                " GROUP BY vp.id, i.grossTotal.currency";

        Query totalRevenuesQuery = session.createQuery(totalRevenuesQueryStr);
        DateTimeInterval.Hql.setQueryParameters(totalRevenuesQuery, dateInterval);

        return totalRevenuesQuery.iterate();
    }

    /**
     * Produces one line per currency, each amount rounded to two decimals and formatted by I18n.
     * Lines follow the map's iteration order, and each line ends with a newline.
     */
    public static String generateGrandTotalsString(Map<Currency, Money> grandTotalsMap) {
        StringBuffer stringBuffer = new StringBuffer();
        for (Map.Entry<Currency, Money> grandTotalEntry : grandTotalsMap.entrySet()) {
            stringBuffer.append(I18n.i18n(grandTotalEntry.getValue().round(2))).append("\n");
        }

        return stringBuffer.toString();
    }

    /**
     * Keeps one running total per currency. The first amount for a currency is stored as given,
     * and later amounts are combined with Money.add and put back. Example: adding 5 and then 7 in
     * one currency leaves 12 under that currency.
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
     * Keeps the input order; each user contributes its party even when two users share one, so the
     * list may hold duplicates.
     */
    public static List<Party> getPartiesFromUserList(List<User> users) {
        List<Party> salesAgents = new ArrayList<Party>();
        for (User user : users) {
            salesAgents.add(user.getParty());
        }
        return salesAgents;
    }

    /**
     * Shortcut that also includes the organization unit's invoices, not only the additional
     * document types.
     */
    public static Map<ProductTypeStatisticsRowKey, SumTradeByProductTypeData> getSumTradeByProductType(Session session, Party organizationUnit, DateTimeInterval dateInterval,
                                                                                                           Set<DocumentType> additionalDocumentTypes, boolean groupByProductTypeGroups) {
        return getSumTradeByProductType(session, organizationUnit, dateInterval, additionalDocumentTypes, groupByProductTypeGroups, false);
    }

    /**
     * Takes the product-visibility decision from the current user's privilege.
     */
    public static Map<ProductTypeStatisticsRowKey, SumTradeByProductTypeData> getSumTradeByProductType(Session session, Party organizationUnit, DateTimeInterval dateInterval,
                                                                                                       Set<DocumentType> additionalDocumentTypes, boolean groupByProductTypeGroups, boolean onlyAdditionalDocumentTypes) {

        boolean canSeeAllProducts = User.currentUser().hasPrivilege(Privilege.VIEW_POS_STATISTICS_FOR_ALL_PRODUCT_TYPES);
        return getSumTradeByProductType(session, organizationUnit, dateInterval, additionalDocumentTypes, groupByProductTypeGroups, onlyAdditionalDocumentTypes, canSeeAllProducts);
    }

    /**
     * Fills one map from up to three kinds of queries. First come the organization unit's
     * non-cancelled invoices, unless only additional types are wanted. Next comes one order query
     * per additional document type other than dispatch. Last come dispatched orders without an
     * invoice. All queries select [product id, name, currency, metric name, quantity sum, gross
     * total, group id, group name], with '' literals when not grouping. Invoices are filtered by
     * document timestamp, orders by creation timestamp. A product shown in several sources is
     * added up on one key.
     */
    public static Map<ProductTypeStatisticsRowKey, SumTradeByProductTypeData> getSumTradeByProductType(Session session, Party organizationUnit, DateTimeInterval dateInterval,
                                     Set<DocumentType> additionalDocumentTypes, boolean groupByProductTypeGroups, boolean onlyAdditionalDocumentTypes, boolean canSeeAllProducts) {
        String queryStr = "SELECT pt.id, pt.name, ol.grossUnitPrice.currency, m.name, SUM(ol.quantity.amount)," + Order.Hql.grossTotalWithBothDiscounts("o", "ol") +
                (groupByProductTypeGroups ? ", ptg.id, ptg.name " : ", '', ''\n") +
                " FROM Invoice i JOIN i.order o JOIN i.orderLines ol JOIN ol.productType pt JOIN ol.catalogProduct cp JOIN ol.quantity.metric m JOIN o.vendorParty ou " +
                (groupByProductTypeGroups ? "LEFT OUTER JOIN pt.productTypeGroup ptg \n" : "") +
                "WHERE i.cancelled = false AND ou = :orgUnit " +
                DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "i.documentTimestamp") + " " +
                (canSeeAllProducts ? "" : "AND cp.visibleInPOSStatistics = true ") +
                "GROUP BY pt.id, pt.name, ol.grossUnitPrice.currency, m.name " + (groupByProductTypeGroups ? ", ptg.id, ptg.name " : "") +
                "ORDER BY " + (groupByProductTypeGroups ? "ptg.name, " : "") + "pt.name, ol.grossUnitPrice.currency";

        Query query = session.createQuery(queryStr);
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
        query.setParameter("orgUnit", organizationUnit);

        Map<ProductTypeStatisticsRowKey, SumTradeByProductTypeData> map = new HashMap<ProductTypeStatisticsRowKey, SumTradeByProductTypeData>();
        if (!onlyAdditionalDocumentTypes) {
            iterateSumTradeByProductTypeQuery(groupByProductTypeGroups, map, query);
        }

        //add products from additional document types
        for (DocumentType documentType : additionalDocumentTypes) {
            // The document type's toString is written into the query as a string literal and
            // compared with the order's salesOrderType. This loop skips dispatch documents, which
            // are handled separately below.
            if (!documentType.equals(DocumentType.DISPATCH_DOCUMENT)) {
                String salesOrderQueryStr = "SELECT pt.id, pt.name, ol.grossUnitPrice.currency, ol.quantity.metric.name, SUM(ol.quantity.amount), " + Order.Hql.grossTotalWithBothDiscounts("o", "ol") +
                        (groupByProductTypeGroups ? ", ptg.id, ptg.name " : ", '', ''\n") +
                        " FROM OrderLine ol JOIN ol.productType pt JOIN ol.catalogProduct cp JOIN ol.order o " +
                        (groupByProductTypeGroups ? "LEFT OUTER JOIN pt.productTypeGroup ptg \n" : "") +
                        "JOIN o.vendorParty ou WHERE o.status <> 'CANCELLED' AND o.salesOrderType = '" + documentType.toString() + "' AND ou = :orgUnit " +
                        DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "o.createdTimestamp") + " " +
                        (canSeeAllProducts ? "" : "AND cp.visibleInPOSStatistics = true ") +
                        "GROUP BY pt.id, pt.name, ol.grossUnitPrice.currency, ol.quantity.metric.name " + (groupByProductTypeGroups ? ", ptg.id, ptg.name " : "") +
                        "ORDER BY " + (groupByProductTypeGroups ? "ptg.name, " : "") + "pt.name, ol.grossUnitPrice.currency";

                Query additionalSalesOrders = session.createQuery(salesOrderQueryStr);
                DateTimeInterval.Hql.setQueryParameters(additionalSalesOrders, dateInterval);
                additionalSalesOrders.setParameter("orgUnit", organizationUnit);

                iterateSumTradeByProductTypeQuery(groupByProductTypeGroups, map, additionalSalesOrders);
            }
        }

        // Counts orders that have a dispatch document but no invoice, so goods already counted
        // through their invoice are not counted a second time.
        if (additionalDocumentTypes.contains(DocumentType.DISPATCH_DOCUMENT)) {
            String salesOrderQueryStr = "SELECT pt.id, pt.name, ol.grossUnitPrice.currency, ol.quantity.metric.name, SUM(ol.quantity.amount), " + Order.Hql.grossTotalWithBothDiscounts("o", "ol") +
                    (groupByProductTypeGroups ? ", ptg.id, ptg.name " : ", '', ''\n") +
                    " FROM OrderLine ol JOIN ol.productType pt JOIN ol.catalogProduct cp JOIN ol.order o " +
                    (groupByProductTypeGroups ? "LEFT OUTER JOIN pt.productTypeGroup ptg \n" : "") +
                    "JOIN o.vendorParty ou WHERE o.status <> 'CANCELLED' AND " +
                    "EXISTS (SELECT 1 FROM DispatchDocument dd JOIN dd.dispatchEvent de WHERE de.order = o) AND NOT EXISTS (SELECT 1 FROM Invoice i WHERE i.order = o) AND " +
                    "ou = :orgUnit " +
                    DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "o.createdTimestamp") + " " +
                    (canSeeAllProducts ? "" : "AND cp.visibleInPOSStatistics = true ") +
                    "GROUP BY pt.id, pt.name, ol.grossUnitPrice.currency, ol.quantity.metric.name " + (groupByProductTypeGroups ? ", ptg.id, ptg.name " : "") +
                    "ORDER BY " + (groupByProductTypeGroups ? "ptg.name, " : "") + "pt.name, ol.grossUnitPrice.currency";

            Query additionalSalesOrders = session.createQuery(salesOrderQueryStr);
            DateTimeInterval.Hql.setQueryParameters(additionalSalesOrders, dateInterval);
            additionalSalesOrders.setParameter("orgUnit", organizationUnit);

            iterateSumTradeByProductTypeQuery(groupByProductTypeGroups, map, additionalSalesOrders);
        }

        return map;
    }

    /**
     * Folds product rows into the shared map. Without grouping, column 6 is a '' literal, so the
     * group part of the key is null and the stored group name is ''. With grouping, a product
     * outside any group has null in both.
     */
    private static void iterateSumTradeByProductTypeQuery(boolean groupByProductTypeGroups,
            Map<ProductTypeStatisticsRowKey, SumTradeByProductTypeData> map, Query additionalSalesOrders) {
        Iterator salesOrdersIterator = additionalSalesOrders.iterate();
        while (salesOrdersIterator.hasNext()) {
            Object[] row = (Object[]) salesOrdersIterator.next();
            // The key holds the product type, the currency and, when grouping, the group id, so rows
            // from different document types for the same product land on the same entry.
            ProductTypeStatisticsRowKey key = new ProductTypeStatisticsRowKey((Long) row[0], ((Currency) row[2]).getCode(), groupByProductTypeGroups ? (Long) row[6] : null, null);
            Money money = new Money((BigDecimal) row[5], (Currency) row[2]);
            // The metric is rebuilt from its name alone, which fills both name arguments.
            Quantity quantity = new Quantity((BigDecimal) row[4], new Metric((String) row[3], (String) row[3], ""));
            // Rows for the same product and currency but different metric names share one key,
            // since the key holds no metric. Their quantity amounts are added, and the first row's
            // metric is kept.
            if (map.containsKey(key)) {
                SumTradeByProductTypeData currentValue = map.get(key);
                currentValue.addToMoneyValue(money);
                currentValue.addToQuantity(quantity);
            } else {
                map.put(key, new SumTradeByProductTypeData((String) row[1], (String) row[7], money, quantity));
            }
        }
    }

    /**
     * Loads the bills of material valid at this moment. A missing end of the validity interval is
     * replaced by a far past or far future date. The result maps parent product id → (component id
     * → quantity). JOIN FETCH can return the same bill once per component. Repeated puts of the
     * same pair only overwrite an equal value. If two bills for one parent are valid at once,
     * their components merge, and the later quantity wins for a shared component.
     */
    public static Map<Long, Map<Long, BigDecimal>> getPackageTypeComponentsMap(Session session) {
        Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap = new HashMap<Long, Map<Long, BigDecimal>>();

        Query query = session.createQuery("SELECT bom FROM BillOfMaterial bom JOIN FETCH bom.components bomc WHERE :now BETWEEN coalesce(bom.dateInterval.fromDate, '0001-1-1') AND coalesce(bom.dateInterval.toDate, '9999-1-1')");
        query.setParameter("now", new Date());
        List<BillOfMaterial> list = query.list();
        for (BillOfMaterial billOfMaterial : list) {
            Long parentProductTypeId = billOfMaterial.getParentProductType().getId();
            for (Entry<ProductType, BigDecimal> entry : billOfMaterial.getComponents().entrySet()) {
                Long productTypeComponentId = entry.getKey().getId();
                BigDecimal quantity = entry.getValue();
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
     * Returns price minus the purchase cost of productTypeAmount units. Example: price 10, cost 6
     * gives 4. When no cost can be found, the whole price is returned as the delta.
     */
    public static BigDecimal getPriceDelta(Long productTypeId, Currency currency, BigDecimal productTypeAmount, BigDecimal price, Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap, Map<Pair<Long, Currency>, BigDecimal> purchasePriceMap) {
        BigDecimal purchasePriceValue = getPurchasePrice(productTypeId, currency, productTypeAmount, packageTypeComponentsMap, purchasePriceMap);
        if (purchasePriceValue != null) {
            return price.subtract(purchasePriceValue);
        }
        return price;
    }

    /**
     * A product with no bill of material costs its own purchase price times the amount, or null if
     * none is listed. A package ignores any direct price of its own. Its cost is the sum of each
     * component's cost times the amount, with missing component costs counted as zero. Example:
     * components A (quantity 2, price 1.5) and B (quantity 1, no price) cost 3 per package, so 4
     * packages cost 12.
     */
    public static BigDecimal getPurchasePrice(Long productTypeId, Currency currency, BigDecimal productTypeAmount, Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap, Map<Pair<Long, Currency>, BigDecimal> purchasePriceMap) {
        BigDecimal price = null;
        if (!packageTypeComponentsMap.containsKey(productTypeId)) {
            price = purchasePriceMap.get(Pair.of(productTypeId, currency));
            if (price != null) {
                price = price.multiply(productTypeAmount);
            }
        } else {
            Map<Long, BigDecimal> ptcMap = packageTypeComponentsMap.get(productTypeId);
            for (Entry<Long, BigDecimal> componentEntry : ptcMap.entrySet()) {
                BigDecimal componentPriceAmount = getComponentPurchasePrice(componentEntry.getKey(), currency, componentEntry.getValue(), packageTypeComponentsMap, purchasePriceMap);
                // A component whose cost resolves to null adds zero, so a package can come out at
                // zero even though none of its parts has a price.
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
     * Starts a fresh cycle detector for each top-level component. ProductTypeIdToProductName lets
     * the detector turn ids into product names.
     */
    private static BigDecimal getComponentPurchasePrice(Long productTypeId, Currency currency, BigDecimal quantity, Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap,
                                                        Map<Pair<Long, Currency>, BigDecimal> purchasePriceMap) {
        return getComponentPurchasePrice(productTypeId, currency, quantity,
                packageTypeComponentsMap, purchasePriceMap, new BillOfMaterialCycleDetector<Long>(new ProductTypeIdToProductName()));
    }

    /**
     * Prefers a direct purchase price for the component. Without one, it recurses into the
     * component's own components, multiplying quantities down the levels. Example: component C at
     * quantity 2 contains D at quantity 3 priced 0.5, so D is priced at quantity 6, giving 3. A
     * total equal to zero is returned as null. BigDecimal.equals compares scale, so a zero with
     * another scale, such as 0.00, is returned as is.
     */
    private static BigDecimal getComponentPurchasePrice(Long productTypeId, Currency currency, BigDecimal quantity,
            Map<Long, Map<Long, BigDecimal>> packageTypeComponentsMap, Map<Pair<Long, Currency>, BigDecimal> purchasePriceMap,
            BillOfMaterialCycleDetector<Long> cycleDetector) {
        // Every id is visited before its price or components are read, so the detector sees the
        // whole path from the top component down.
        cycleDetector.visitElement(productTypeId);
        try {
            BigDecimal purchasePrice = purchasePriceMap.get(Pair.of(productTypeId, currency));
            if (purchasePrice != null)
                return quantity.multiply(purchasePrice);

            // no direct purchase price: sum up the prices of the nested components
            Map<Long, BigDecimal> ptcMap = packageTypeComponentsMap.get(productTypeId);
            if (ptcMap != null) {
                purchasePrice = new BigDecimal(0);
                for (Entry<Long, BigDecimal> componentEntry : ptcMap.entrySet()) {
                    BigDecimal componentPrice = getComponentPurchasePrice(componentEntry.getKey(), currency, componentEntry.getValue().multiply(quantity), packageTypeComponentsMap, purchasePriceMap, cycleDetector);
                    if (componentPrice != null)
                        purchasePrice = purchasePrice.add(componentPrice);
                }
            }

            if (purchasePrice == null || purchasePrice.equals(new BigDecimal(0))) {
                return null;
            } else {
                return purchasePrice;
            }
        } finally {
            // Runs on every exit, including the early return and exceptions, so the detector's
            // path is unwound before sibling components are visited.
            cycleDetector.leaveElement(productTypeId);
        }
    }

    /**
     * Looks up a product type's name in a session it opens and closes itself, independent of the
     * caller's session. It returns null when no product has the id, because uniqueResult yields
     * null for no row.
     */
    private static class ProductTypeIdToProductName implements ReadonlyDataProvider<Long, String> {
        @Override
        public String getData(Long productTypeId) {
            Session session = HibernateUtils.createSession();
            try {
                return (String)session.createQuery("SELECT name FROM ProductType WHERE id = :id").setParameter("id", productTypeId).uniqueResult();
            } finally {
                session.close();
            }
        }        
    }

    /**
     * Pairs a payment type label with an amount.
     */
    public static class CurrentUserReportData{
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
     * Accumulates money and quantity for one product type row. compareTo orders rows by group
     * name, then by product name.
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

        public void addToMoneyValue(Money augend) {
            if (moneyValue != null) {
                moneyValue = moneyValue.add(augend);
            } else {
                moneyValue = augend;
            }
        }

        /**
         * Adds only the amount of the augend, so this quantity keeps its own metric.
         */
        public void addToQuantity(Quantity augend) {
            if (quantity != null) {
                quantity = quantity.add(augend.getAmount());
            } else {
                quantity = augend;
            }
        }

        /**
         * Uses the default-locale collator at PRIMARY strength, which ignores case and accent
         * differences, and treats null names as empty strings. A new collator is built on every
         * comparison.
         */
        @Override
        public int compareTo(SumTradeByProductTypeData o) {
            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);

            int groupCompare = collator.compare(StringUtils.emptyIfNull(getProductGroupName()), StringUtils.emptyIfNull(o.getProductGroupName()));
            if (groupCompare == 0)
                return collator.compare(StringUtils.emptyIfNull(getProductName()), StringUtils.emptyIfNull(o.getProductName()));
            else
                return groupCompare;
        }
    }
}
