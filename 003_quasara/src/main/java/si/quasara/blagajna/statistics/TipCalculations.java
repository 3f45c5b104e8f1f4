/*
 * Computes tip statistics for the register from accepted payments read through Hibernate. It sums
 * tip payments and the gross totals of invoices paid by chosen methods, per user and per
 * organization unit (the order's vendor party). getTipStatisticRows pairs those sums into rows per
 * user and tip type. getSharedTipStatisticRows folds them per user and lets calculateSharedTip
 * split the tips not kept as own tip by weighted minutes at work; getSimpleSharedTipStatisticRows
 * applies fixed percentages instead. The divide helper returns zero for zero or null operands, so
 * empty periods yield zeros rather than exceptions.
 */
package si.quasara.blagajna.statistics;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.ObjectUtils;

/**
 * All members are static; the only fields are the two constants near the end, so calls share no
 * mutable state.
 */
public class TipCalculations {

    /**
     * Sums the current user's tip payments in the interval, meaning payments with zzBool1 true,
     * split on zzBool2 by tipType (true for MANUALY_ADDED, null or false otherwise). The amount is
     * negated in the query, so a stored -5.00 counts as a 5.00 tip. SUM over no rows gives null,
     * which is coalesced to zero.
     */
    public static Money getMyTip(Session session, DateTimeInterval dateTimeInterval, TipType tipType) {

        Query query = session
                .createQuery(
                        "SELECT SUM(-ap.moneyPaidInOrderCurrency.amount) "
                                + "FROM AcceptedPayment ap JOIN ap.invoice i "
                                + "WHERE ap.user = :user "
                                + "AND ap.zzBool1 = true "
                                + (tipType == TipType.MANUALY_ADDED ? "AND ap.zzBool2 = true "
                                        : " AND (ap.zzBool2 IS NULL OR ap.zzBool2 = false) ")
                                + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "ap.timestamp"))
                .setParameter("user", User.currentUser());

        // Binds the parameters of the interval condition appended to the query text; both calls
        // get the same interval.
        DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);

        return new Money(ObjectUtils.coalesce(
                (BigDecimal) query.uniqueResult(),
                BigDecimal.ZERO));
    }

    /**
     * Sums gross totals of invoices on the current user's payments made with any of the given
     * methods, leaving out payments with zzBool1 or zzBool2 true, which the tip queries count
     * instead.
     */
    public static Money getMyPaymentsTotal(Session session, DateTimeInterval dateTimeInterval,
            List<PaymentMethod> paymentMethods) {

        Query query = session
                .createQuery("SELECT SUM(i.grossTotal.amount) FROM AcceptedPayment ap JOIN ap.invoice i JOIN ap.paymentMethod pm "
                        + "WHERE ap.user = :user AND "
                        + "(ap.zzBool1 IS NULL OR (ap.zzBool1 = false)) "
                        + "AND (ap.zzBool2 IS NULL OR (ap.zzBool2 = false)) "
                        + "AND pm IN (:paymentMethods) "
                        + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "ap.timestamp"))
                .setParameter("user", User.currentUser());

        DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
        // The list fills the IN (:paymentMethods) clause.
        query.setParameterList("paymentMethods", paymentMethods);

        return new Money(ObjectUtils.coalesce(
                (BigDecimal) query.uniqueResult(),
                BigDecimal.ZERO));
    }

    /**
     * Runs the map version for the current organization unit only; the result map then holds
     * exactly that one key, so next() always finds its list.
     */
    public static List<TipStatisticRow> getTipStatisticRows(Session session, DateTimeInterval dateTimeInterval,
            List<PaymentMethod> paymentMethods) {
        return getTipStatisticRows(session, dateTimeInterval, paymentMethods, Collections.singletonList(
                Party.currentOrganizationUnit())).values().iterator().next();
    }

    /**
     * Builds per unit one row per user and tip type: terminal tips paired with payments by the
     * given methods and, if the TIPS_IN_CASH module is on, manually added tips paired with
     * payments by the default payment method. A user with payments but no tip gets a zero tip, and
     * one with tips but no counted payments gets a zero payments total.
     */
    public static Map<Party, List<TipStatisticRow>> getTipStatisticRows(Session session,
            DateTimeInterval dateTimeInterval, List<PaymentMethod> paymentMethods, List<Party> orgUnits) {

        Map<Party, List<TipStatisticRow>> rowsByOrgUnit = new HashMap<>();

        // Both helpers put a map, possibly empty, for every requested unit, so the get calls in
        // the loop return non-null maps.
        Map<Party, Map<User, Money>> tipByUser = getTipByUserAndOrgUnit(session, dateTimeInterval, orgUnits, TipType.FROM_POS_TERMINAL);
        Map<Party, Map<User, Money>> paymentsByUser = getByPaymentMethodCodeUserAndOrgUnitTotal(session, dateTimeInterval, paymentMethods,
                orgUnits);

        boolean isTipsInCashEnabled = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS_IN_CASH);
        // With the module off these stay empty and the loop never reads them.
        Map<Party, Map<User, Money>> tipInCashByUser = isTipsInCashEnabled ? getTipByUserAndOrgUnit(session, dateTimeInterval, orgUnits, TipType.MANUALY_ADDED) : new HashMap<>();
        Map<Party, Map<User, Money>> cashPaymentsByUser = isTipsInCashEnabled ? getByPaymentMethodCodeUserAndOrgUnitTotal(session, dateTimeInterval, Collections.singletonList(GlobalSettings
                .getInstance().getDefaultPaymentMethod()), orgUnits) : new HashMap<>();

        for (Party orgUnit : orgUnits) {
            List<TipStatisticRow> list = new ArrayList<>();
            Map<User, Money> tipMap = tipByUser.get(orgUnit);
            Map<User, Money> paymentsMap = paymentsByUser.get(orgUnit);
            // First pass covers users with counted payments; their tip defaults to zero.
            for (Map.Entry<User, Money> entry : paymentsMap.entrySet()) {
                User user = entry.getKey();
                Money tip = tipMap.getOrDefault(user, Money.ZERO);
                list.add(new TipStatisticRow(user, TipType.FROM_POS_TERMINAL, tip, ObjectUtils.coalesce(
                        entry.getValue(),
                        Money.ZERO)));
            }
            // Second pass adds users who got tips but had no counted payments, so no tip is
            // dropped; their payments total comes out as zero here.
            for (User user : tipByUser.get(orgUnit).keySet()) {
                if (!paymentsMap.containsKey(user)) {
                    list.add(new TipStatisticRow(user, TipType.FROM_POS_TERMINAL, tipMap.getOrDefault(user, Money.ZERO), paymentsMap.getOrDefault(
                            user, Money.ZERO)));
                }
            }

            // Same two passes for cash tips, producing MANUALY_ADDED rows, so one user can have
            // two rows in a unit.
            if (isTipsInCashEnabled) {
                Map<User, Money> tipInCashMap = tipInCashByUser.get(orgUnit);
                Map<User, Money> cashPaymentsMap = cashPaymentsByUser.get(orgUnit);
                for (Map.Entry<User, Money> entry : cashPaymentsMap.entrySet()) {
                    User user = entry.getKey();
                    Money tip = tipInCashMap.getOrDefault(user, Money.ZERO);
                    list.add(new TipStatisticRow(user, TipType.MANUALY_ADDED, tip, ObjectUtils.coalesce(
                            entry.getValue(),
                            Money.ZERO)));
                }
                for (User user : (tipInCashByUser.get(orgUnit)).keySet()) {
                    if (!cashPaymentsMap.containsKey(user)) {
                        list.add(new TipStatisticRow(user, TipType.MANUALY_ADDED, tipInCashMap.getOrDefault(user, Money.ZERO), cashPaymentsMap
                                .getOrDefault(
                                        user, Money.ZERO)));
                    }
                }
            }

            // Ordering comes from TipStatisticRow's natural order.
            Collections.sort(list);
            rowsByOrgUnit.put(orgUnit, list);
        }

        return rowsByOrgUnit;
    }

    /**
     * Runs the map version for the current organization unit and returns its single list.
     */
    public static List<SharedTipStatisticRow> getSharedTipStatisticRows(Session session,
            DateTimeInterval dateTimeInterval, List<PaymentMethod> paymentMethods,
            Map<Party, Map<User, Long>> minutesAtWorkByOegUnitsMap, BigDecimal tipPercentage,
            BigDecimal paymentsTotalPercentage, int weightToAverageTip, int minMinutesAtWork) {
        return getSharedTipStatisticRows(session, dateTimeInterval, paymentMethods, Collections.singletonList(
                Party.currentOrganizationUnit()), minutesAtWorkByOegUnitsMap, tipPercentage, paymentsTotalPercentage, weightToAverageTip,
                minMinutesAtWork).values().iterator().next();
    }

    /**
     * Per unit, merges each user's rows into one SharedTipStatisticRow, skips users below
     * minMinutesAtWork, adds zero-money rows for other users with minutes but no rows, then
     * calculateSharedTip fills in own and shared tips. minutesAtWorkByOegUnitsMap needs an entry
     * for every unit, as a missing one makes the loop fail on null.
     */
    public static Map<Party, List<SharedTipStatisticRow>> getSharedTipStatisticRows(Session session,
            DateTimeInterval dateTimeInterval, List<PaymentMethod> paymentMethods, List<Party> orgUnits,
            Map<Party, Map<User, Long>> minutesAtWorkByOegUnitsMap, BigDecimal tipPercentage,
            BigDecimal paymentsTotalPercentage, int weightToAverageTip, int minMinutesAtWork) {

        Map<Party, List<SharedTipStatisticRow>> rowsByOrgUnit = new HashMap<>();

        Map<Party, List<TipStatisticRow>> tipStatisticRowsMap = getTipStatisticRows(session, dateTimeInterval, paymentMethods, orgUnits);
        for (Party orgUnit : orgUnits) {
            Map<User, SharedTipStatisticRow> rowsByUser = new HashMap<>();
            Map<User, Long> minutesAtWorkMap = minutesAtWorkByOegUnitsMap.get(orgUnit);
            for (TipStatisticRow tipStatisticRow : tipStatisticRowsMap.get(orgUnit)) {
                SharedTipStatisticRow sharedTipStatisticRow = rowsByUser.get(tipStatisticRow.getUser());
                if (sharedTipStatisticRow == null) {
                    // Users missing from the minutes map count as 0 minutes; since a skipped user
                    // gets no entry, each later row of that user is tested and skipped again.
                    Long minutesAtWork = minutesAtWorkMap.getOrDefault(tipStatisticRow.getUser(), 0L);
                    if (minutesAtWork < minMinutesAtWork) {
                        continue;
                    }
                    // Shared-tip minutes start as minutes weighted by the user's hour percentage;
                    // calculateSharedTip later scales them by the share not kept as own tip.
                    sharedTipStatisticRow = new SharedTipStatisticRow(tipStatisticRow.getUser(), tipStatisticRow.getTipPaymentsTotal(),
                            tipStatisticRow.getTipTotal(),
                            minutesAtWork, getMinutesAtWorkForSharedTip(tipStatisticRow.getUser(), minutesAtWork));
                    sharedTipStatisticRow.setMinutesAtWorkForSharedTip(getMinutesAtWorkForSharedTip(tipStatisticRow.getUser(), minutesAtWork));
                } else {
                    // A second row of the same user, such as a cash tip row, adds its payments and
                    // tips to the first.
                    sharedTipStatisticRow.setPaymentsTotal(sharedTipStatisticRow.getPaymentsTotal().add(
                            tipStatisticRow.getTipPaymentsTotal()));
                    sharedTipStatisticRow.setEarnedTipTotal(sharedTipStatisticRow.getEarnedTipTotal().add(tipStatisticRow.getTipTotal()));
                }
                rowsByUser.put(tipStatisticRow.getUser(), sharedTipStatisticRow);
            }

            // Anyone who worked but had neither tips nor counted payments still joins the pool
            // with zero earned tip and payments.
            for (User user : minutesAtWorkMap.keySet()) {
                if (minutesAtWorkMap.get(user) > 0 && !rowsByUser.containsKey(user)) {
                    Long minutesAtWork = minutesAtWorkMap.getOrDefault(user, 0L);
                    rowsByUser.put(user, new SharedTipStatisticRow(user, Money.ZERO, Money.ZERO, minutesAtWork, getMinutesAtWorkForSharedTip(
                            user,
                            minutesAtWork)));
                }
            }
            List<SharedTipStatisticRow> sharedTipStatisticRows = new ArrayList<>(rowsByUser.values());
            // calculateSharedTip writes its results into these row objects.
            calculateSharedTip(sharedTipStatisticRows, tipPercentage, paymentsTotalPercentage);
            rowsByOrgUnit.put(orgUnit, sharedTipStatisticRows);
        }
        return rowsByOrgUnit;
    }

    /**
     * Works on the current unit: merges each user's rows, then sets three amounts as fixed
     * percentages of the earned tip (own, simple 1, simple 2). Minutes are 0 because no time
     * weighting is used.
     */
    public static List<SharedTipStatisticRow> getSimpleSharedTipStatisticRows(Session session,
            DateTimeInterval dateTimeInterval, List<PaymentMethod> paymentMethods,
            BigDecimal ownTipPercentage, BigDecimal tipPercentage1, BigDecimal tipPercentage2) {

        List<TipStatisticRow> tipStatisticRows = getTipStatisticRows(session, dateTimeInterval, paymentMethods);
        Map<User, SharedTipStatisticRow> rowsByUser = new HashMap<>();
        for (TipStatisticRow tipStatisticRow : tipStatisticRows) {
            SharedTipStatisticRow sharedTipStatisticRow = rowsByUser.get(tipStatisticRow.getUser());
            if (sharedTipStatisticRow == null) {
                sharedTipStatisticRow = new SharedTipStatisticRow(tipStatisticRow.getUser(), tipStatisticRow.getTipPaymentsTotal(),
                        tipStatisticRow.getTipTotal(), 0L, BigDecimal.ZERO);
                sharedTipStatisticRow.setOwnTipPercentage(ownTipPercentage);
                sharedTipStatisticRow.setSimpleTipPercentage1(tipPercentage1);
                sharedTipStatisticRow.setSimpleTipPercentage2(tipPercentage2);
            } else {
                sharedTipStatisticRow.setPaymentsTotal(sharedTipStatisticRow.getPaymentsTotal().add(tipStatisticRow.getTipPaymentsTotal()));
                sharedTipStatisticRow.setEarnedTipTotal(sharedTipStatisticRow.getEarnedTipTotal().add(tipStatisticRow.getTipTotal()));
            }
            rowsByUser.put(tipStatisticRow.getUser(), sharedTipStatisticRow);
        }
        List<SharedTipStatisticRow> sharedTipStatisticRows = new ArrayList<>(rowsByUser.values());

        for (SharedTipStatisticRow row : sharedTipStatisticRows) {
            // Example: earned 37.45 at 10% gives 37.45 × 0.1 = 3.745, rounded HALF_UP to 3.75; the
            // other two amounts follow the same steps.
            row.setOwnTipTotal(new Money(row.getEarnedTipTotal().getAmount().multiply(
                    row.getOwnTipPercentage().divide(ONE_HUNDRED), MathContext.DECIMAL128).setScale(2, RoundingMode.HALF_UP)));
            row.setSimpleTipTotal1(new Money(row.getEarnedTipTotal().getAmount().multiply(
                    row.getSimpleTipPercentage1().divide(ONE_HUNDRED), MathContext.DECIMAL128).setScale(2, RoundingMode.HALF_UP)));
            row.setSimpleTipTotal2(new Money(row.getEarnedTipTotal().getAmount().multiply(
                    row.getSimpleTipPercentage2().divide(ONE_HUNDRED), MathContext.DECIMAL128).setScale(2, RoundingMode.HALF_UP)));
        }

        return sharedTipStatisticRows;
    }

    /**
     * First pass: a row keeps ownTipPercentage of its earned tip only if its payments per minute
     * reach paymentsTotalPercentage percent of the group's payments per minute, else it keeps
     * nothing; the rest goes to the pool and its shared minutes shrink by the kept share. Second
     * pass splits the pool by shared minutes.
     */
    private static void calculateSharedTip(List<SharedTipStatisticRow> rows, BigDecimal ownTipPercentage,
            BigDecimal paymentsTotalPercentage) {
        Long minutesAtWorkTotal = getMinutesAtWorkTotal(rows);
        BigDecimal paymentsTotal = getPaymentTotal(rows);
        // Group rate to 4 decimals; with zero total minutes divide returns zero.
        BigDecimal paymentsTotalPerMinute = divide(paymentsTotal, new BigDecimal(minutesAtWorkTotal));

        BigDecimal tipForShareTotal = BigDecimal.ZERO;
        BigDecimal paymentsPerMinute;
        for (SharedTipStatisticRow row : rows) {
            paymentsPerMinute = divide(row.getPaymentsTotal().getAmount(), new BigDecimal(row.getMinutesAtWork()));
            // Example: group 2.0000 per minute, threshold 80; a row at 1.7000 gives 85.00, which
            // is at least 80, so it keeps its own share. A row without payments never keeps one.
            if (paymentsPerMinute.compareTo(BigDecimal.ZERO) != 0
                    && calculatePercentage(paymentsPerMinute, paymentsTotalPerMinute).compareTo(paymentsTotalPercentage) >= 0) {
                row.setOwnTipPercentage(ownTipPercentage);
            } else {
                row.setOwnTipPercentage(BigDecimal.ZERO);
            }

            // Example: 300 shared minutes with own 20% become 300 × 0.80 = 240; a row keeping
            // nothing keeps all its shared minutes.
            row.setMinutesAtWorkForSharedTip(row.getMinutesAtWorkForSharedTip().multiply(
                    ONE_HUNDRED.subtract(row.getOwnTipPercentage()).divide(ONE_HUNDRED), MathContext.DECIMAL128).setScale(0, RoundingMode.HALF_UP));
            row.setOwnTipTotal(new Money(row.getEarnedTipTotal().getAmount().multiply(
                    row.getOwnTipPercentage().divide(ONE_HUNDRED), MathContext.DECIMAL128).setScale(2, RoundingMode.HALF_UP)));
            // Example: earned 50.00 with own 20% keeps 10.00 and puts 40.00 into the pool.
            tipForShareTotal = tipForShareTotal.add(row.getEarnedTipTotal().getAmount().subtract(row.getOwnTipTotal().getAmount()));
        }

        // If this total is zero, divide gives every row a zero share and no shared tip is
        // assigned.
        BigDecimal minutesAtWorkForSharedTipTotal = getMinutesAtWorkForSharedTipTotal(rows);
        BigDecimal tipForShareTotalCheck = tipForShareTotal;
        // Both counters start at the full pool and 100 and lose each row's rounded value, leaving
        // the rounding remainder.
        BigDecimal tipForSharePercentageTotalCheck = ONE_HUNDRED;
        for (SharedTipStatisticRow row : rows) {
            row.setSharedTipPercentage(calculatePercentage(row.getMinutesAtWorkForSharedTip(), minutesAtWorkForSharedTipTotal));
            tipForSharePercentageTotalCheck = tipForSharePercentageTotalCheck.subtract(row.getSharedTipPercentage());
            // Example: pool 100.00 over three rows of equal minutes gives 100 × 0.3333 = 33.33
            // each, leaving 0.01 of money and 0.01 of percentage.
            row.setSharedTipTotal(
                    new Money(tipForShareTotal.multiply(divide(row.getMinutesAtWorkForSharedTip(), minutesAtWorkForSharedTipTotal), MathContext.DECIMAL128)
                            .setScale(2, RoundingMode.HALF_UP)));
            tipForShareTotalCheck = tipForShareTotalCheck.subtract(row.getSharedTipTotal().getAmount());
        }

        // Rounding remainder goes to the first row that already has a shared tip
        if (tipForShareTotalCheck.compareTo(BigDecimal.ZERO) != 0) {
            for (SharedTipStatisticRow row : rows) {
                if (row.getSharedTipTotal().getAmount().compareTo(BigDecimal.ZERO) != 0) {
                    row.setSharedTipTotal(row.getSharedTipTotal().add(new Money(tipForShareTotalCheck)));
                    // The percentage remainder is added with the money remainder, so in the
                    // example that row shows 33.34 and the percentages sum to 100; if no row has a
                    // non-zero share the remainder stays unassigned.
                    row.setSharedTipPercentage(row.getSharedTipPercentage().add(tipForSharePercentageTotalCheck));
                    break;
                }
            }
        }
    }

    /**
     * Minutes times the user's hour percentage over 100, rounded to whole minutes: 450 minutes at
     * 80% give 360. A null percentage counts as 0, so that user gets no share of the pool.
     */
    private static BigDecimal getMinutesAtWorkForSharedTip(User user, Long minutesAtWork) {
        BigDecimal hourPercentage = ObjectUtils.coalesce(user.getAdditionalProperties().getHourPercentageForSharedTip(), BigDecimal.ZERO);
        return new BigDecimal(minutesAtWork).multiply(hourPercentage.divide(ONE_HUNDRED)).setScale(0, RoundingMode.HALF_UP);
    }

    /**
     * Plain minute sum used for the group's payments per minute.
     */
    private static Long getMinutesAtWorkTotal(List<SharedTipStatisticRow> rows) {
        Long total = 0L;
        for (SharedTipStatisticRow row : rows) {
            total = total + row.getMinutesAtWork();
        }
        return total;
    }

    /**
     * Sum of the weighted minutes that the pool is split over.
     */
    private static BigDecimal getMinutesAtWorkForSharedTipTotal(List<SharedTipStatisticRow> rows) {
        BigDecimal total = BigDecimal.ZERO;
        for (SharedTipStatisticRow row : rows) {
            total = total.add(row.getMinutesAtWorkForSharedTip());
        }
        return total;
    }

    /**
     * Sum of payments across rows, as a plain amount.
     */
    private static BigDecimal getPaymentTotal(List<SharedTipStatisticRow> rows) {
        Money total = Money.ZERO;
        for (SharedTipStatisticRow row : rows) {
            total = total.add(row.getPaymentsTotal());
        }
        return total.getAmount();
    }

    private static BigDecimal getEarnedTipTotal(List<SharedTipStatisticRow> rows) {
        Money total = Money.ZERO;
        for (SharedTipStatisticRow row : rows) {
            total = total.add(row.getEarnedTipTotal());
        }
        return total.getAmount();
    }

    /**
     * Per unit and user, sums tip payments, negated as in getMyTip and grouped by user and the
     * order's vendor party. Each requested unit gets an empty map first, so units without tips
     * still have one, and the IN condition keeps vendors to those units.
     */
    private static Map<Party, Map<User, Money>> getTipByUserAndOrgUnit(Session session,
            DateTimeInterval dateTimeInterval, List<Party> orgUnits, TipType type) {

        Map<Party, Map<User, Money>> tipByUserAndOrgUnit = new HashMap<>();
        for (Party orgUnit : orgUnits) {
            tipByUserAndOrgUnit.put(orgUnit, new HashMap<>());
        }

        Query query = session.createQuery(
                "SELECT ap.user, SUM(-ap.moneyPaidInOrderCurrency.amount), vendor "
                        + "FROM AcceptedPayment ap JOIN ap.invoice i "
                        + "JOIN ap.order o JOIN ap.user u JOIN o.vendorParty vendor "
                        + "WHERE ap.zzBool1 = true "
                        + (type == TipType.MANUALY_ADDED ? "AND ap.zzBool2 = true " : " AND (ap.zzBool2 IS NULL OR ap.zzBool2 = false) ")
                        + "AND vendor IN (:orgUnits) "
                        + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "ap.timestamp")
                        + " GROUP BY ap.user, vendor");

        DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
        query.setParameterList("orgUnits", orgUnits);

        // Each row is an Object[] in select order: user, sum, vendor.
        Iterator iterator = query.iterate();
        while (iterator.hasNext()) {
            Object[] row = (Object[]) iterator.next();
            tipByUserAndOrgUnit.get((Party) row[2]).put((User) row[0], new Money((BigDecimal) row[1]));
        }

        return tipByUserAndOrgUnit;
    }

    /**
     * Same shape for gross invoice totals of payments by the given methods, leaving out payments
     * with zzBool1 or zzBool2 true.
     */
    private static Map<Party, Map<User, Money>> getByPaymentMethodCodeUserAndOrgUnitTotal(Session session,
            DateTimeInterval dateTimeInterval, List<PaymentMethod> paymentMethods, List<Party> orgUnits) {

        Map<Party, Map<User, Money>> totals = new HashMap<>();
        for (Party orgUnit : orgUnits) {
            totals.put(orgUnit, new HashMap<>());
        }

        Query query = session.createQuery("SELECT ap.user, SUM(i.grossTotal.amount), vendor FROM AcceptedPayment ap JOIN ap.invoice i "
                + "JOIN ap.order o JOIN ap.paymentMethod pm JOIN ap.user u JOIN o.vendorParty vendor "
                + "WHERE pm IN (:paymentMethod) "
                + "AND (ap.zzBool1 IS NULL OR (ap.zzBool1 = false)) AND (ap.zzBool2 IS NULL OR (ap.zzBool2 = false)) "
                + "AND vendor IN (:orgUnit) "
                + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "timestamp")
                + " GROUP BY ap.user, vendor");
        query.setParameterList("paymentMethod", paymentMethods);
        query.setParameterList("orgUnit", orgUnits);

        DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);

        Iterator iterator = query.iterate();
        while (iterator.hasNext()) {
            Object[] row = (Object[]) iterator.next();
            totals.get((Party) row[2]).put((User) row[0], new Money((BigDecimal) row[1]));
        }

        return totals;
    }

    /**
     * Money form of the percentage below.
     */
    public static BigDecimal calculatePercentage(Money tip, Money paymentsTotal) {
        return calculatePercentage(tip.getAmount(), paymentsTotal.getAmount());
    }

    /**
     * Example: 7.50 of 60.00 gives 0.1250 × 100 = 12.50; zero or null operands give 0.00.
     */
    public static BigDecimal calculatePercentage(BigDecimal tip, BigDecimal paymentsTotal) {
        return divide(tip, paymentsTotal)
                .multiply(ONE_HUNDRED)
                .setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Zero or null on either side gives zero instead of an ArithmeticException; otherwise the
     * quotient keeps 4 decimals, rounded HALF_UP.
     */
    private static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
        if (divisor == null || divisor.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        if (dividend == null || dividend.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        return dividend.divide(divisor, 4, RoundingMode.HALF_UP);
    }

    /**
     * Ascending and 5 apart, so the 0.5 windows below never overlap.
     */
    private static final BigDecimal[] COMMON_TIP_PERCENTAGES = {new BigDecimal(5), new BigDecimal(10), new BigDecimal(15)};
    private static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    /**
     * Snaps to a common value when strictly within 0.5 of it: 9.7 becomes 10, 12.5 and 5.5 stay
     * unchanged; null stays null.
     */
    public static BigDecimal roundTipPercentageToCommonValue(BigDecimal percentage) {
        if (percentage == null) {
            return null;
        }

        for (BigDecimal tipPercentage : COMMON_TIP_PERCENTAGES) {
            if (percentage.subtract(tipPercentage).abs().compareTo(new BigDecimal("0.5")) < 0) {
                return tipPercentage;
            }
        }

        return percentage;
    }

    /**
     * An overpaid invoice counts as tipped; null never does.
     */
    public static boolean hasTip(Invoice invoice) {
        if (invoice == null) {
            return false;
        }

        return invoice.isOverpaid();
    }

    /**
     * The tip is the invoice's overpaid amount, or zero when hasTip is false.
     */
    public static Money getTipAmount(Invoice invoice) {
        if (!hasTip(invoice)) {
            return Money.ZERO;
        }

        return invoice.getOverpaidAmount();
    }

    /**
     * Gross total minus what other payment methods already covered: total 80.00 with 30.00 paid by
     * another method leaves 50.00 for this payment's method.
     */
    private static Money getExpectedTransactionAmount(Payment payment, Invoice invoice) {
        Money otherPaymentsAmount = Money.ZERO;
        for (AcceptedPayment acceptedPayment : invoice.getAcceptedPayments()) {
            if (!acceptedPayment.getPaymentMethod().equals(payment.getPaymentMethod())) {
                otherPaymentsAmount = otherPaymentsAmount.add(acceptedPayment.getMoneyReceivedOrPaid());
            }
        }

        return invoice.getGrossTotal().subtract(otherPaymentsAmount);
    }

    /**
     * Selects the zzBool2 filter in the tip queries: MANUALY_ADDED matches true, FROM_POS_TERMINAL
     * matches null or false.
     */
    public enum TipType {
        FROM_POS_TERMINAL,
        MANUALY_ADDED
    }
}
