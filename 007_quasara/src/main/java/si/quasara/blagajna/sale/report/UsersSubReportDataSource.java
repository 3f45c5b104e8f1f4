/*
 * Builds the per-sales-agent rows of a JasperReports sub-report for a Z report. findUserData first
 * creates one UserData per agent from invoice totals, then merges internal-consumption and
 * dispatch-document totals by party id. It then runs three Hibernate queries that add clock-in and
 * clock-out times around and inside the sales interval. getFieldValue maps report field names to
 * values of the current row. Payment methods, receipt discounts and work-log events are handed to
 * nested sub-reports as their own data sources. The receipt-discount label map is built once and
 * returned for every row.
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

/**
 * Iterates the UserData list passed to the superclass. The rows come out in HashMap value order,
 * so they are not sorted by agent name or id.
 */
class UsersSubReportDataSource extends IteratorDataSource<UsersSubReportDataSource.UserData> {
    private ZMasterData zMasterData;
    /**
     * Localized column labels for the receipt-discount sub-report, filled in the constructor. The
     * same map instance is returned for every agent row.
     */
    private Map<String, Object> receiptDiscountParameters = new HashMap<>();

    public UsersSubReportDataSource(ZMasterData zMasterData) {
        // findUserData must be static because it runs before the super call completes, that is,
        // before any instance field is assigned.
        super(findUserData(zMasterData));
        this.zMasterData = zMasterData;
        receiptDiscountParameters.put("discountReceiptTitleLabel", I18n.i18n("ZReportData.DiscountReceiptTitleLabel", "Receipt discounts:"));
        receiptDiscountParameters.put("discountReceiptNumberLabel", I18n.i18n("ZReportData.DiscountReceiptNumberLabel", "Receipt no."));
        receiptDiscountParameters.put("discountReceiptAmountLabel", I18n.i18n("ZReportData.DiscountReceiptAmountLabel", "Amount"));
        receiptDiscountParameters.put("discountReceiptDiscountLabel", I18n.i18n("ZReportData.DiscountReceiptDiscountLabel", "Discount"));
    }

    @Override
    public Object getFieldValue(JRField jrField) {
        // Every field lookup below reads from the row the iterator currently points at.
        UserData userData = getCurrentElement();

        if ("name".equals(jrField.getName()))
            return userData.getName();

        // An agent added only from internal-consumption or dispatch data has no invoice totals, so
        // null is passed to I18n.i18n in that case.
        if ("userInvoiceTotalRevenue".equals(jrField.getName()))
            return I18n.i18n(userData.getInvoicesTotals() == null ? null : userData.getInvoicesTotals().getTotal());

        // This is null for agents that have no internal-consumption entry.
        if ("userInternalOrdersTotalRevenue".equals(jrField.getName()))
            return I18n.i18n(userData.getInternalConsumptionTotals() == null ? null : userData.getInternalConsumptionTotals().getTotal());

        // This is null for agents that have no dispatch-document entry.
        if ("userDispatchDocumentsTotalRevenue".equals(jrField.getName()))
            return I18n.i18n(userData.getDispatchDocumentsTotals() == null ? null : userData.getDispatchDocumentsTotals().getTotal());

        // Only agents created from invoice totals get this data source; for all other agents it
        // stays null.
        if ("userPaymentMethodsDataSource".equals(jrField.getName()))
            return userData.getPaymentMethodsDataSource();

        // This is always a new, empty map; see UserData.getWorkLogEventsParameters.
        if ("userWorkLogEventsParameters".equals(jrField.getName()))
            return userData.getWorkLogEventsParameters();

        if ("userWorkLogEventsDataSource".equals(jrField.getName()))
            return userData.getWorkLogEventsDataSource();

        if ("receiptDiscountParameters".equals(jrField.getName()))
            return getReceiptDiscountParameters();

        // This is null when the agent had no receipt-discount lines.
        if ("receiptDiscountDataSource".equals(jrField.getName()))
            return userData.getReceiptDiscountsDataSource();

        // Any field name not matched above yields null.
        return null;
    }

    /**
     * The map is keyed by party id, so an agent appearing in several sources shares one UserData
     * whose totals are set from each source in turn.
     */
    private static List<UserData> findUserData(ZMasterData zMasterData) {
        Map<Long, UserData> data = new HashMap<>();
        ZInvoicesData invoicesData = zMasterData.getInvoiceData();
        ZPaymentsData paymentsData = zMasterData.getPaymentsData();

        for (Map.Entry<Party, ZTotals> entry : invoicesData.getTotalsBySalesAgents().entrySet()) {
            Party salesAgent = entry.getKey();
            UserData userData = new UserData(salesAgent.getName());
            userData.setInvoicesTotals(entry.getValue());
            // Payment lines are looked up by the agent's party id and wrapped by ZMasterData into
            // a data source.
            userData.setPaymentMethodsDataSource(zMasterData.getPaymentsDataSource(paymentsData.getLines(salesAgent.getId())));
            userData.setReceiptDiscountsDataSource(invoicesData.hasReceiptDiscountLines(salesAgent) ? generateReceiptDiscountsDataSource(invoicesData.getReceiptDiscountLines(salesAgent)) : null);
            data.put(salesAgent.getId(), userData);
        }

        // Each of these two steps adds an agent with only a name when the agent had no invoices,
        // then sets its totals.
        addInternalConsumptionData(zMasterData, data);
        addDispatchDocumentsData(zMasterData, data);

        // All three work-log queries bind the map's key set to an IN list, so they run only when
        // at least one agent exists.
        if (!data.isEmpty())
            findWorkLogData(zMasterData, data);
        return new ArrayList<>(data.values());
    }

    private static void addDispatchDocumentsData(ZMasterData zMasterData, Map<Long, UserData> data) {
        if (zMasterData.hasDispatchDocumentsData())
            for (Map.Entry<Party, ZTotals> entry : zMasterData.getDispatchDocumentsData().getTotalsBySalesAgents().entrySet()) {
                Party salesAgent = entry.getKey();
                Long salesAgentId = salesAgent.getId();
                if (!data.containsKey(salesAgentId))
                    data.put(salesAgentId, new UserData(salesAgent.getName()));
                data.get(salesAgentId).setDispatchDocumentsTotals(entry.getValue());
            }
    }

    private static void addInternalConsumptionData(ZMasterData zMasterdata, Map<Long, UserData> data) {
        if (zMasterdata.hasInternalConsumptionData())
            for (Map.Entry<Party, ZTotals> entry : zMasterdata.getInternalConsumptionData().getTotalsBySalesAgents().entrySet()) {
                Party salesAgent = entry.getKey();
                Long salesAgentId = salesAgent.getId();
                if (!data.containsKey(salesAgentId))
                    data.put(salesAgentId, new UserData(salesAgent.getName()));
                data.get(salesAgentId).setInternalConsumptionTotals(entry.getValue());
            }
    }

    /**
     * The query order does not decide the output order, because getWorkLogEventSummaries sorts the
     * collected dates afterwards.
     */
    private static void findWorkLogData(ZMasterData zMasterData, Map<Long, UserData> map) {
        DateTimeInterval dateInterval = zMasterData.getSalesInterval().getDateInterval();
        findClockIns1(zMasterData, map, dateInterval);
        findClockIns2(zMasterData, map, dateInterval);
        findClockOuts(zMasterData, map, dateInterval);
    }

    /**
     * For each agent, finds the earliest clock-out after the interval end that has no clock-in
     * between the end and that clock-out, which closes a shift still open at the end. Example: the
     * end is 22:00 and a clock-out occurs at 23:10 with nothing in between, so 23:10 is added. A
     * clock-in at 22:30 would exclude the 23:10 clock-out and every later one.
     */
    private static void findClockOuts(ZMasterData zMasterData, Map<Long, UserData> map, DateTimeInterval dateInterval) {
        Query queryAfter = zMasterData.getSession().createQuery(
                "SELECT p.id, MIN(wle.date) " +
                        "FROM WorkLogEvent wle " +
                        "JOIN wle.user u " +
                        "JOIN u.party p " +
                        "WHERE wle.date > :finishDate " +
                        "AND wle.type = 'CLOCK_OUT' " +
                        "AND p.id IN (:salesAgent) " +
                        "AND NOT EXISTS(SELECT 1 FROM WorkLogEvent wle1 WHERE wle1.type = 'CLOCK_IN' AND wle1.date BETWEEN :finishDate AND wle.date AND wle1.user = wle.user ) " +
                        "GROUP BY p.id");
        queryAfter.setParameterList("salesAgent", map.keySet());
        queryAfter.setTimestamp("finishDate", dateInterval.getToDate());
        Iterator<Object[]> afterIterator = queryAfter.iterate();

        while (afterIterator.hasNext()) {
            Object[] row = afterIterator.next();
            Long partyId = (Long) row[0];
            Date clockOutDate = (Date) row[1];
            // The query is restricted to the map's keys, so each returned party id has an entry
            // here.
            UserData userData = map.get(partyId);
            userData.getClockOutDates().add(clockOutDate);
        }
    }

    /**
     * Collects every clock-in and clock-out that falls inside the interval itself, using
     * DateTimeInterval's HQL condition and parameters on wle.date.
     */
    private static void findClockIns2(ZMasterData zMasterData, Map<Long, UserData> map, DateTimeInterval dateInterval) {
        Query betweenQuery = zMasterData.getSession().createQuery(
                "SELECT p.id, wle.type, wle.date " +
                        "FROM WorkLogEvent wle " +
                        "JOIN wle.user u " +
                        "JOIN u.party p " +
                        DateTimeInterval.Hql.createDateIntervalCondition("WHERE", dateInterval, "wle.date") + " " +
                        "AND p.id IN (:salesAgent) "
        );
        betweenQuery.setParameterList("salesAgent", map.keySet());
        DateTimeInterval.Hql.setQueryParameters(betweenQuery, dateInterval);
        Iterator<Object[]> betweenIterator = betweenQuery.iterate();

        while (betweenIterator.hasNext()) {
            Object[] row = betweenIterator.next();
            Long partyId = (Long) row[0];
            WorkLogEventType eventType = (WorkLogEventType) row[1];
            Date date = (Date) row[2];
            UserData userData = map.get(partyId);
            // Event types other than CLOCK_IN and CLOCK_OUT are read but dropped.
            if (eventType == WorkLogEventType.CLOCK_IN)
                userData.getClockInDates().add(date);
            else if (eventType == WorkLogEventType.CLOCK_OUT)
                userData.getClockOutDates().add(date);
        }
    }

    /**
     * For each agent, finds the latest clock-in before the interval start that has no clock-out
     * between it and the start, which is the opening of a shift already running when the interval
     * began. Example: the start is 08:00 and a clock-in occurs at 07:45 with no clock-out until
     * after 08:00, so 07:45 is added.
     */
    private static void findClockIns1(ZMasterData zMasterData, Map<Long, UserData> map, DateTimeInterval dateInterval) {
        Query queryBefore = zMasterData.getSession().createQuery(
                "SELECT p.id, MAX(wle.date) " +
                        "FROM WorkLogEvent wle " +
                        "JOIN wle.user u " +
                        "JOIN u.party p " +
                        "WHERE wle.date < :beginDate " +
                        "AND wle.type = 'CLOCK_IN' " +
                        "AND p.id IN (:salesAgent) " +
                        "AND NOT EXISTS(SELECT 1 FROM WorkLogEvent wle1 WHERE wle1.type = 'CLOCK_OUT' AND wle1.date BETWEEN wle.date AND :beginDate AND wle1.user = wle.user ) " +
                        "GROUP BY p.id");
        queryBefore.setParameterList("salesAgent", map.keySet());
        queryBefore.setTimestamp("beginDate", dateInterval.getFromDate());
        Iterator<Object[]> beforeIterator = queryBefore.iterate();

        while (beforeIterator.hasNext()) {
            Object[] row = beforeIterator.next();
            Long partyId = (Long) row[0];
            Date clockInDate = (Date) row[1];
            UserData userData = map.get(partyId);
            userData.getClockInDates().add(clockInDate);
        }
    }

    /**
     * Wraps one agent's receipt-discount lines for the nested sub-report. It exposes receiptNumber
     * as the full number, and amount and discount as localized values.
     */
    private static IteratorDataSource generateReceiptDiscountsDataSource(final List<ZInvoicesData.ReceiptDiscountLine> receiptDiscountLines) {
        return new IteratorDataSource<ZInvoicesData.ReceiptDiscountLine>(receiptDiscountLines) {
            @Override
            public Object getFieldValue(JRField jrField) throws JRException {
                ZInvoicesData.ReceiptDiscountLine element = getCurrentElement();

                if ("receiptNumber".equals(jrField.getName()))
                    return element.getReceiptNumber().getFullNumber();

                if ("amount".equals(jrField.getName()))
                    return I18n.i18n(element.getReceiptAmount());

                if ("discount".equals(jrField.getName()))
                    return I18n.i18n(element.getDiscount());

                return null;
            }
        };
    }

    public Map<String, Object> getReceiptDiscountParameters() {
        return receiptDiscountParameters;
    }

    /**
     * A mutable row holder. findUserData fills it and getFieldValue reads it; the date lists start
     * empty and are appended to by the work-log queries.
     */
    public static class UserData {
        private String name;
        private List<Date> clockInDates = new ArrayList<>();
        private List<Date> clockOutDates = new ArrayList<>();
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
         * Merges both date lists into typed summaries and sorts them with WorkLogEventSummary's
         * own ordering, so clock-ins and clock-outs appear interleaved rather than grouped.
         */
        private List<WorkLogEventSummary> getWorkLogEventSummaries() {
            List<WorkLogEventSummary> list = new ArrayList<>();
            for (Date date : clockInDates)
                list.add(new WorkLogEventSummary(date, WorkLogEventType.CLOCK_IN));
            for (Date date : clockOutDates)
                list.add(new WorkLogEventSummary(date, WorkLogEventType.CLOCK_OUT));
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

        /**
         * Returns a new empty map on every call; no parameters are passed to the work-log
         * sub-report.
         */
        public Map<String, Object> getWorkLogEventsParameters() {
            return new HashMap<>();
        }

        /**
         * Builds a new data source from the current date lists on every call. It exposes eventType
         * as localized text and localizedTimestamp in the zero-padded short date-time format.
         */
        public JRDataSource getWorkLogEventsDataSource() {
            return new IteratorDataSource<WorkLogEventSummary>(getWorkLogEventSummaries()) {
                @Override
                public Object getFieldValue(JRField jrField) throws JRException {
                    WorkLogEventSummary summary = getCurrentElement();
                    if ("eventType".equals(jrField.getName()))
                        return summary.getEventType().toLocalizedString();
                    if ("localizedTimestamp".equals(jrField.getName()))
                        return summary.getFormattedEventTimestamp(DateFormatKey.SHORT_DATETIME_ZEROPAD);
                    return null;
                }
            };
        }
    }
}
