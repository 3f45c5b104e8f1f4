/*
 * Builds one row per sales agent for a Jasper sub-report. findUserData merges invoice totals,
 * internal consumption totals and dispatch document totals into UserData entries keyed by party
 * id. When there is at least one user, it then runs three HQL queries that collect clock-in and
 * clock-out dates around the sales interval. getFieldValue maps field names of the current row to
 * formatted totals, nested data sources or parameter maps. The receipt-discount label map is built
 * once and shared by every row.
 */
package si.quasara.blagajna.sale.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;

@SuppressWarnings("unchecked")
class UsersSubReportDataSource extends IteratorDataSource<UsersSubReportDataSource.UserData> {

    private ZMasterData zMasterData;
    /**
     * Labels for the receipt-discount sub-report, filled in the constructor; the same map instance
     * is returned for every user row.
     */
    private Map<String, Object> receiptDiscountParameters = new HashMap();

    public UsersSubReportDataSource(ZMasterData zMasterData) {
        // The row list is built by a static method because super() runs before any instance field,
        // zMasterData included, is assigned.
        super(findUserData(zMasterData));
        this.zMasterData = zMasterData;
        receiptDiscountParameters.put("discountReceiptTitleLabel", I18n.i18n("ZReportData.DiscountReceiptTitleLabel", "Receipt discounts:"));
        receiptDiscountParameters.put("discountReceiptNumberLabel", I18n.i18n("ZReportData.DiscountReceiptNumberLabel", "Receipt no."));
        receiptDiscountParameters.put("discountReceiptAmountLabel", I18n.i18n("ZReportData.DiscountReceiptAmountLabel", "Amount"));
        receiptDiscountParameters.put("discountReceiptDiscountLabel", I18n.i18n("ZReportData.DiscountReceiptDiscountLabel", "Discount"));
    }

    /**
     * Resolves a field for the current user row. A total is passed to I18n.i18n as null when the
     * user has no totals of that kind, and an unknown field name yields null.
     */
    public Object getFieldValue(JRField jRField) {
        UserData data = (UserData) getCurrentElement();
        if ("name".equals(jRField.getName())) {
            return data.getName();
        } else if ("userInvoiceTotalRevenue".equals(jRField.getName())) {
            return I18n.i18n(data.getInvoicesTotals() == null ? null : data.getInvoicesTotals().getTotal());
        } else if ("userInternalOrdersTotalRevenue".equals(jRField.getName())) {
            return I18n.i18n(data.getInternalConsumptionTotals() == null ? null : data.getInternalConsumptionTotals().getTotal());
        } else if ("userDispatchDocumentsTotalRevenue".equals(jRField.getName())) {
            return I18n.i18n(data.getDispatchDocumentsTotals() == null ? null : data.getDispatchDocumentsTotals().getTotal());
        } else if ("userPaymentMethodsDataSource".equals(jRField.getName())) {
            return data.getPaymentMethodsDataSource();
        } else if ("userWorkLogEventsParameters".equals(jRField.getName())) {
            return data.getWorkLogEventsParameters();
        } else if ("userWorkLogEventsDataSource".equals(jRField.getName())) {
            return data.getWorkLogEventsDataSource();
        } else if ("receiptDiscountParameters".equals(jRField.getName())) {
            return getReceiptDiscountParameters();
        } else if ("receiptDiscountDataSource".equals(jRField.getName())) {
            return data.getReceiptDiscountsDataSource();
        }
        return null;
    }

    /**
     * Invoice totals create the first users, each with its payment lines and, only when present,
     * its receipt discount lines. The internal consumption and dispatch passes then attach totals
     * to existing users or add users seen only there. Keying by party id gives an agent found in
     * several sources a single row. The returned list follows HashMap value order, so rows are not
     * sorted by name or id.
     */
    private static List<UserData> findUserData(final ZMasterData zMasterData) {
        final Map<Long, UserData> usersData = new HashMap<Long, UserData>();
        ZInvoicesData invoicesData = zMasterData.getInvoiceData();
        ZPaymentsData paymentsData = zMasterData.getPaymentsData();

        for (Map.Entry<Party, ZTotals> entry : invoicesData.getTotalsBySalesAgents().entrySet()) {
            Party salesAgent = entry.getKey();
            UserData userData = new UserData(salesAgent.getName());
            userData.setInvoicesTotals(entry.getValue());
            userData.setPaymentMethodsDataSource(zMasterData.getPaymentsDataSource(paymentsData.getLines(salesAgent.getId())));
            // Null rather than an empty source when the agent has no receipt discount lines.
            userData.setReceiptDiscountsDataSource(invoicesData.hasReceiptDiscountLines(salesAgent) ? generateReceiptDiscountsDataSource(invoicesData.getReceiptDiscountLines(salesAgent)) : null);
            usersData.put(salesAgent.getId(), userData);
        }
        addInternalConsumptionData(zMasterData, usersData);
        addDispatchDocumentsData(zMasterData, usersData);
        // The work-log queries bind the key set as an IN list, so they are skipped when there are
        // no users.
        if (!usersData.isEmpty()) {
            findWorkLogData(zMasterData, usersData);
        }
        return new ArrayList<UserData>(usersData.values());
    }

    /**
     * Does nothing without dispatch document data. An agent seen only here gets a name-only entry,
     * so its invoice totals, payment source and discount source stay null.
     */
    private static void addDispatchDocumentsData(final ZMasterData zMasterData, final Map<Long, UserData> usersData) {
        if (zMasterData.hasDispatchDocumentsData()) {
            for (Map.Entry<Party, ZTotals> entry : zMasterData.getDispatchDocumentsData().getTotalsBySalesAgents().entrySet()) {
                Party salesAgent = entry.getKey();
                Long salesAgentId = salesAgent.getId();
                if (!usersData.containsKey(salesAgentId)) {
                    usersData.put(salesAgentId, new UserData(salesAgent.getName()));
                }
                usersData.get(salesAgentId).setDispatchDocumentsTotals(entry.getValue());
            }
        }
    }

    /**
     * Same merge as addDispatchDocumentsData, but for internal consumption totals.
     */
    private static void addInternalConsumptionData(final ZMasterData zMasterdata, final Map<Long, UserData> usersData) {
        if (zMasterdata.hasInternalConsumptionData()) {
            for (Map.Entry<Party, ZTotals> entry : zMasterdata.getInternalConsumptionData().getTotalsBySalesAgents().entrySet()) {
                Party salesAgent = entry.getKey();
                Long salesAgentId = salesAgent.getId();
                if (!usersData.containsKey(salesAgentId)) {
                    usersData.put(salesAgentId, new UserData(salesAgent.getName()));
                }
                usersData.get(salesAgentId).setInternalConsumptionTotals(entry.getValue());
            }
        }
    }

    /**
     * Collects for each user a clock-in from before the interval that was still open at its start,
     * every clock event inside it, and the first matching clock-out after it, so a shift crossing
     * either edge shows both ends. The three passes only append to the lists;
     * getWorkLogEventSummaries sorts them later.
     */
    private static void findWorkLogData(final ZMasterData zMasterData, final Map<Long, UserData> userData) {
        DateTimeInterval dateInterval = zMasterData.getSalesInterval().getDateInterval();
        findClockIns1(zMasterData, userData, dateInterval);
        findClockIns2(zMasterData, userData, dateInterval);
        findClockOuts(zMasterData, userData, dateInterval);
    }

    private static void findClockOuts(final ZMasterData zMasterData, final Map<Long, UserData> userData, DateTimeInterval dateInterval) {
        // For each user, picks the earliest CLOCK_OUT after the interval's end with no CLOCK_IN by
        // that user between the end and that clock-out. Example: with an end of 22:00, a clock-out
        // at 23:30 is taken, unless a clock-in at 23:00 lies between.
        final Query queryAfter = zMasterData.getSession().createQuery(
            "SELECT p.id, MIN(wle.date) FROM WorkLogEvent wle JOIN wle.user u JOIN u.party p "
                + "WHERE wle.date > :finishDate AND wle.type = 'CLOCK_OUT' AND p.id IN (:salesAgent) "
                + "AND NOT EXISTS(SELECT 1 FROM WorkLogEvent wle1 WHERE wle1.type = 'CLOCK_IN' AND wle1.date "
                + "BETWEEN :finishDate AND wle.date AND wle1.user = wle.user ) "
                + "GROUP BY p.id"
        );
        queryAfter.setParameterList("salesAgent", userData.keySet());
        queryAfter.setTimestamp("finishDate", dateInterval.getToDate());
        final Iterator<Object[]> afterIterator = queryAfter.iterate();
        while (afterIterator.hasNext()) {
            final Object[] row = afterIterator.next();
            Long partyId = (Long) row[0];
            Date clockOutDate = (Date) row[1];
            // Every returned id comes from the bound key set, so this lookup finds an entry.
            final UserData data = userData.get(partyId);
            data.getClockOutDates().add(clockOutDate);
        }
    }

    private static void findClockIns2(ZMasterData zMasterData, Map<Long, UserData> userData, DateTimeInterval dateInterval) {
        // Takes every work-log event inside the interval, using the shared interval condition, and
        // files it by type.
        final Query betweenQuery = zMasterData.getSession().createQuery(
            new StringBuilder()
                .append("SELECT p.id, wle.type, wle.date FROM WorkLogEvent wle JOIN wle.user u JOIN u.party p ")
                .append(DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateInterval, "wle.date"))
                .append(" ")
                .append("AND p.id IN (:salesAgent) ")
                .toString()
        );
        betweenQuery.setParameterList("salesAgent", userData.keySet());
        DateTimeInterval.Hql.setQueryParameters(betweenQuery, dateInterval);
        final Iterator<Object[]> betweenIterator = betweenQuery.iterate();
        while (betweenIterator.hasNext()) {
            final Object[] row = betweenIterator.next();
            Long partyId = (Long) row[0];
            WorkLogEventType eventType = (WorkLogEventType) row[1];
            Date date = (Date) row[2];
            final UserData data = userData.get(partyId);
            // Events of any type other than CLOCK_IN or CLOCK_OUT are ignored.
            if (eventType == WorkLogEventType.CLOCK_IN) {
                data.getClockInDates().add(date);
            } else if (eventType == WorkLogEventType.CLOCK_OUT) {
                data.getClockOutDates().add(date);
            }
        }
    }

    private static void findClockIns1(ZMasterData zMasterData, Map<Long, UserData> userData, DateTimeInterval dateInterval) {
        // For each user, picks the latest CLOCK_IN before the interval begins that has no
        // CLOCK_OUT by that user between it and the beginning. Example: with a begin of 08:00, a
        // clock-in at 07:30 is taken, unless a clock-out falls between 07:30 and 08:00 inclusive.
        final Query queryBefore = zMasterData.getSession().createQuery(
            "SELECT p.id, MAX(wle.date) FROM WorkLogEvent wle JOIN wle.user u JOIN u.party p "
                + "WHERE wle.date < :beginDate AND wle.type = 'CLOCK_IN' AND p.id IN (:salesAgent) "
                + "AND NOT EXISTS(SELECT 1 FROM WorkLogEvent wle1 WHERE wle1.type = 'CLOCK_OUT' AND wle1.date "
                + "BETWEEN wle.date AND :beginDate AND wle1.user = wle.user ) "
                + "GROUP BY p.id"
        );
        queryBefore.setParameterList("salesAgent", userData.keySet());
        queryBefore.setTimestamp("beginDate", dateInterval.getFromDate());
        final Iterator<Object[]> beforeIterator = queryBefore.iterate();
        while (beforeIterator.hasNext()) {
            final Object[] row = beforeIterator.next();
            Long partyId = (Long) row[0];
            Date clockInDate = (Date) row[1];
            final UserData data = userData.get(partyId);
            data.getClockInDates().add(clockInDate);
        }
    }

    /**
     * Wraps an agent's receipt discount lines as a sub-report source that gives the full receipt
     * number and the localized amount and discount.
     */
    private static IteratorDataSource generateReceiptDiscountsDataSource(List<ZInvoicesData.ReceiptDiscountLine> receiptDiscountLines) {
        return  new IteratorDataSource<ZInvoicesData.ReceiptDiscountLine>(receiptDiscountLines) {
            @Override
            public Object getFieldValue(JRField jrField) throws JRException {
                ZInvoicesData.ReceiptDiscountLine element = getCurrentElement();
                if ("receiptNumber".equals(jrField.getName())) {
                    return element.getReceiptNumber().getFullNumber();
                } else if ("amount".equals(jrField.getName())) {
                    return I18n.i18n(element.getReceiptAmount());
                } else if ("discount".equals(jrField.getName())) {
                    return I18n.i18n(element.getDiscount());
                }
                return null;
            }
        };
    }

    public Map<String, Object> getReceiptDiscountParameters() {
        return receiptDiscountParameters;
    }


    /**
     * Data for one sales agent's row. A totals field or a nested source stays null when the agent
     * had nothing of that kind.
     */
    public static class UserData {

        private String name;
        /**
         * Both start empty, and the work-log queries append to them directly through the getters.
         */
        private List<Date> clockInDates = new ArrayList<Date>();
        private List<Date> clockOutDates = new ArrayList<Date>();
        private ZTotals invoicesTotals;
        private ZTotals internalConsumptionTotals;
        private ZTotals dispatchDocumentsTotals;
        private JRDataSource paymentMethodsDataSource;
        private JRDataSource receiptDiscountsDataSource;

        public UserData(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public List<Date> getClockInDates() {
            return clockInDates;
        }

        public List<Date> getClockOutDates() {
            return clockOutDates;
        }

        public ZTotals getInvoicesTotals() {
            return invoicesTotals;
        }

        public void setClockInDates(List<Date> clockInDates) {
            this.clockInDates = clockInDates;
        }

        public void setClockOutDates(List<Date> clockOutDates) {
            this.clockOutDates = clockOutDates;
        }

        /**
         * Merges both lists into one timeline sorted by timestamp. Clock-ins are added first, so
         * at equal timestamps the stable sort puts a clock-in before a clock-out.
         */
        private List<WorkLogEventSummary> getWorkLogEventSummaries() {
            List<WorkLogEventSummary> list = new ArrayList<WorkLogEventSummary>();
            for (Date date : clockInDates) {
                list.add(new WorkLogEventSummary(date, WorkLogEventType.CLOCK_IN));
            }
            for (Date date : clockOutDates) {
                list.add(new WorkLogEventSummary(date, WorkLogEventType.CLOCK_OUT));
            }
            Collections.sort(list);
            return list;
        }

        public void setInvoicesTotals(ZTotals invoicesTotals) {
            this.invoicesTotals = invoicesTotals;
        }

        public ZTotals getInternalConsumptionTotals() {
            return internalConsumptionTotals;
        }

        public void setInternalConsumptionTotals(ZTotals internalConsumptionTotals) {
            this.internalConsumptionTotals = internalConsumptionTotals;
        }

        public ZTotals getDispatchDocumentsTotals() {
            return dispatchDocumentsTotals;
        }

        public void setDispatchDocumentsTotals(ZTotals dispatchDocumentsTotals) {
            this.dispatchDocumentsTotals = dispatchDocumentsTotals;
        }

        public JRDataSource getPaymentMethodsDataSource() {
            return paymentMethodsDataSource;
        }

        public void setPaymentMethodsDataSource(JRDataSource paymentMethodsDataSource) {
            this.paymentMethodsDataSource = paymentMethodsDataSource;
        }

        public JRDataSource getReceiptDiscountsDataSource() {
            return receiptDiscountsDataSource;
        }

        public void setReceiptDiscountsDataSource(JRDataSource receiptDiscountsDataSource) {
            this.receiptDiscountsDataSource = receiptDiscountsDataSource;
        }

        public Map<String, Object> getWorkLogEventsParameters() {
            // A new empty map on each call, so the work-log sub-report gets no parameters.
            return new HashMap();
        }

        /**
         * Builds a new source over a newly built and sorted list on each call. Each event gives
         * its localized type name and a zero-padded short date-time.
         */
        public JRDataSource getWorkLogEventsDataSource() {
            return new IteratorDataSource<WorkLogEventSummary>(getWorkLogEventSummaries()) {
                @Override
                public Object getFieldValue(JRField jRField) throws JRException {
                    WorkLogEventSummary summary = getCurrentElement();
                    if ("eventType".equals(jRField.getName())) {
                        return summary.getEventType().toLocalizedString();
                    } else if ("localizedTimestamp".equals(jRField.getName())) {
                        return summary.getFormattedEventTimestamp(DateFormatKey.SHORT_DATETIME_ZEROPAD);
                    }
                    return null;
                }
            };
        }
    }
}
