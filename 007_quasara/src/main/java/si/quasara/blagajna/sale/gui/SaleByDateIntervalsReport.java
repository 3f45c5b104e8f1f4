/*
 * Builds the data for a Jasper sales report. Sales on non-cancelled invoices are grouped into
 * fixed-length time slots for each calendar day, per organization unit and, when enabled, per
 * workstation or workstation group. The constructor fixes the options and sorts the date
 * intervals. getParameters loads the two sum sub-reports and the labels, and getDataSource creates
 * MyDataSource, whose constructor runs one HQL query and folds its rows into Row objects keyed by
 * RowKey. In the same pass it can also build per-slot totals across all days and per-weekday
 * totals, both keyed by RowSumKey, which getFieldValue hands out as nested data sources for the
 * current main row.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.collection.SetList;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.DayOfWeek;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

/**
 * Holds the report options that every nested class reads through the outer instance; this class
 * has no setters for them, so the slot length and the show flags stay fixed once built.
 */
public class SaleByDateIntervalsReport
        extends AbstractReportData {

    /**
     * Kept in the sorted copy made by the constructor, so the query condition and the parameter
     * text both see the intervals in order.
     */
    private List<DateTimeInterval> dateIntervals;
    private Set<Party> organizationUnits;
    private boolean showWorkstations;
    private boolean showWorkstationGroups;
    /**
     * Slot length that RowKey uses to bucket times and that the sums map uses to decide how many
     * slots a day has.
     */
    private SaleByDateIntervalsReportInterval reportInterval;
    /**
     * Per-slot totals across all selected dates; the constructor accepts this only with hourly or
     * 30-minute slots.
     */
    private boolean showDataSums;
    private boolean showDaysSums;
    /**
     * Chooses the timestamp that drives both the date filter and the bucketing: the invoice's
     * document timestamp when true, otherwise each order line's creation timestamp.
     */
    private boolean byInvoiceTimestamp;

    /**
     * Convenience form for a single interval; it wraps the interval in a singleton set and
     * delegates.
     */
    public SaleByDateIntervalsReport(DateTimeInterval dateInterval,
                                     Set<Party> organizationUnits,
                                     boolean showWorkstations,
                                     boolean showWorkstationGroups,
                                     SaleByDateIntervalsReportInterval reportInterval,
                                     boolean showDataSums,
                                     boolean showDaysSums, boolean byInvoiceTimestamp) {
        this(Collections.singleton(dateInterval), organizationUnits,
             showWorkstations, showWorkstationGroups, reportInterval,
             showDataSums, showDaysSums, byInvoiceTimestamp);
    }

    /**
     * The caller's collection goes to the superclass as given, while this class keeps a sorted
     * copy. Per-slot sums over all days are allowed only for hourly and 30-minute slots, and any
     * other interval fails with IllegalArgumentException. The condition short-circuits, so when
     * showDataSums is false reportInterval is not checked here at all.
     */
    public SaleByDateIntervalsReport(Collection<DateTimeInterval> dateIntervals,
                                     Set<Party> organizationUnits,
                                     boolean showWorkstations,
                                     boolean showWorkstationGroups,
                                     SaleByDateIntervalsReportInterval reportInterval,
                                     boolean showDataSums,
                                     boolean showDaysSums,
                                     boolean byInvoiceTimestamp) {
        super("/si/quasara/blagajna/sale/gui/sales_report_by_date_intervals.jasper",
              I18n.i18n("SaleByDateIntervalsReport.Title", "Sale by date interval"),
              dateIntervals);

        // Sorting a copy leaves the caller's collection in its original order.
        this.dateIntervals = new ArrayList<DateTimeInterval>(dateIntervals);
        Collections.sort(this.dateIntervals);
        this.organizationUnits = organizationUnits;
        this.showWorkstations = showWorkstations;
        this.showWorkstationGroups = showWorkstationGroups;
        this.reportInterval = reportInterval;
        if (showDataSums && !reportInterval.equals(SaleByDateIntervalsReportInterval.BY_HOUR) && !reportInterval.equals(SaleByDateIntervalsReportInterval.BY_30_MIN)) {
            throw new IllegalArgumentException("Can not generate data summary for this kind of report!");
        }
        this.showDataSums = showDataSums;
        this.showDaysSums = showDaysSums;
        this.byInvoiceTimestamp=byInvoiceTimestamp;
    }

    /**
     * Builds a fresh map on each call and loads both sub-reports from the classpath, localizing
     * each one. A JRException while loading is rethrown unchecked. Organization units and date
     * intervals become newline-separated text, built from each element's name or localizedString
     * property.
     */
    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        try {
            JasperReport sumsSubReport = (JasperReport) JRLoader.loadObject(getClass().getResourceAsStream(
                    "/si/quasara/blagajna/sale/gui/"
                            + "sales_report_by_date_intervals_sums_subreport" + ".jasper"));
            I18n.i18n(sumsSubReport);
            parameters.put("sumsSubReport", sumsSubReport);
            JasperReport daySumsSubReport = (JasperReport) JRLoader.loadObject(getClass().getResourceAsStream(
                    "/si/quasara/blagajna/sale/gui/"
                            + "sales_report_by_date_intervals_sums_by_date_subreport" + ".jasper"));
            I18n.i18n(daySumsSubReport);
            parameters.put("daySumsSubReport", daySumsSubReport);
        } catch (JRException jrex) {
            throw new RuntimeException(jrex);
        }
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        // The printed date is the moment the parameters are built, not the moment the data were
        // queried.
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
        parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
        parameters.put("showWorkstations", showWorkstations);
        parameters.put("showWorkstationGroups", showWorkstationGroups);
        // Passes the interval's localized label rather than the interval object itself.
        parameters.put("reportInterval", reportInterval.toLocalizedString());
        parameters.put("showDataSums", showDataSums);
        parameters.put("showDaysSums", showDaysSums);
        parameters.put("moneyAmountChartLabel", I18n.i18n(
                "SalesByDateIntervalsReport.MoneyAmountChartLabel", "Money value"));
        parameters.put("countOfInvoicesChartLabel", I18n.i18n(
                "SalesByDateIntervalsReport.CountOfInvoicesChartLabel", "Count of invoices"));
        parameters.put("countOfProductsAmountChartLabel", I18n.i18n(
                "SalesByDateIntervalsReport.CountOfProductsAmountChartLabel", "Count of products"));
        return parameters;
    }

    /**
     * Each call creates a new MyDataSource, so each call runs the query again and may throw
     * UserException when nothing was sold.
     */
    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource();
    }

    /**
     * Does all the work eagerly in its constructor; next() and getFieldValue() only walk the
     * sorted main rows. data holds one Row per slot of each calendar day and key. dataSums holds,
     * per key, one full day of slots shared by all dates. byDaysSums holds, per key, one ByDayRow
     * per weekday.
     */
    private class MyDataSource
            implements JRDataSource {

        private Iterator<Row> iterator;
        private Row row;
        private Map<RowKey, Row> data = new HashMap<RowKey, Row>();
        private Map<RowSumKey, Map<RowKey, Row>> dataSums = new HashMap<RowSumKey, Map<RowKey, Row>>();
        private Map<RowSumKey, Map<DayOfWeek, ByDayRow>> byDaysSums = new HashMap<RowSumKey, Map<DayOfWeek, ByDayRow>>();
        /**
         * The per-slot sums move every timestamp onto this day, so slots at the same time of day
         * on different dates share one key.
         */
        private final Date DEFAULT_DATE_FOR_SUMS = DateUtils.createDate(1900, 1, 1); // just some constant date

        @SuppressWarnings("unchecked")
        public MyDataSource() {
            // Columns keep fixed positions whatever the flags are: when workstations or groups are
            // hidden, empty string literals fill their columns, so index 8 always holds the
            // quantity sum and index 9 the invoice id. The query groups by invoice, currency and
            // timestamp, so each result row is one invoice at one timestamp. With order-line
            // timestamps, one invoice can therefore give several rows. The date condition filters
            // on the same timestamp column that is selected and ordered.
            Query invoicesQuery = getSession().createQuery(
                    "SELECT ou.id, ou.name, \n"
                            + Order.Hql.grossTotalWithBothDiscounts("o", "ol")
                            + ", ol.grossUnitPrice.currency, \n"
                            + (byInvoiceTimestamp ? "i.documentTimestamp" : "ol.createdTimestamp") + ", \n"
                            + (showWorkstations ? "w.id, w.name, \n" : "'', '', ")
                            + (showWorkstationGroups ? "w.workstationGroup, \n" : "'', ")
                            + "SUM(ol.quantity.amount), i.id "
                            + "FROM Invoice i \nJOIN i.order o \nJOIN i.orderLines ol \nJOIN i.workstation w \nJOIN o.vendorParty ou \nWHERE i.cancelled = false \nAND ou IN (:orgUnits) \n"
                            + DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, byInvoiceTimestamp ? "i.documentTimestamp" : "ol.createdTimestamp") + " "
                            + "GROUP BY ou.id, ou.name, \n"
                            + (showWorkstationGroups ? "w.workstationGroup, \n" : "")
                            + (showWorkstations ? "w.id, w.name, \n" : "") + "ol.grossUnitPrice.currency, i.id, \n" + (byInvoiceTimestamp ? "i.documentTimestamp" : "ol.createdTimestamp") + " \n"
                            + "ORDER BY ou.name, "
                            + (showWorkstationGroups ? "w.workstationGroup, \n" : "") + (showWorkstations ? "w.name, \n" : "")
                            + (byInvoiceTimestamp ? "i.documentTimestamp" : "ol.createdTimestamp"));
            // Binds the units for IN (:orgUnits) and the parameters that
            // createDateIntervalsCondition placed in the WHERE clause; both must be bound before
            // iterate().
            invoicesQuery.setParameterList("orgUnits", organizationUnits);
            DateTimeInterval.Hql.setQueryParameters(invoicesQuery, dateIntervals);
            Iterator<Object[]> invoicesIterator = invoicesQuery.iterate();
            // Holds calendar dates already counted, each with its org unit (and workstation or
            // group, when shown). A date increases a key's day counter only for the first query
            // row of that key that falls on it.
            SetList<RowKey> list = new SetList<RowKey>(); // in set to check, if there is
            // another rceipt for same date, so it is not dublicate when there are more daySums of the same day
            // By order-line time one invoice gives a query row for each line timestamp; each row,
            // sum row and day row counts an invoice once.
            Set<List<Object>> countedInvoices = new HashSet<List<Object>>();
            // A single pass folds each query row into the main row for its slot and, when enabled,
            // into the per-slot sum and the per-weekday sum for its key.
            while (invoicesIterator.hasNext()) {
                Object[] queryRow = invoicesIterator.next();
                Long orgUnitId = (Long) queryRow[0];
                String orgUnitName = (String) queryRow[1];
                BigDecimal amount = (BigDecimal) queryRow[2];
                Currency currency = (Currency) queryRow[3];
                Date timestamp = (Date) queryRow[4];
                // Workstation and group columns are read only when shown and are otherwise left
                // null, which matches what the key and row setters would keep.
                Long workstationId = showWorkstations ? (Long) queryRow[5] : null;
                String workstationName = showWorkstations ? (String) queryRow[6] : null;
                String workstationGroup = showWorkstationGroups ? (String) queryRow[7] : null;
                BigDecimal orderLineQuantity = (BigDecimal) queryRow[8];
                Long invoiceId = (Long) queryRow[9];
                // The key truncates the timestamp to its date and computes a slot number; for
                // example, 14:45 with 30-minute slots gives 885 / 30 = 29 on that date.
                RowKey key = new RowKey(timestamp, orgUnitId, workstationGroup, workstationId);
                // An existing row adds money and quantity for every query row, but its invoice
                // count rises only the first time this invoice appears for this key.
                if (data.containsKey(key)) {
                    Row dataRow = data.get(key);
                    dataRow.addMoneyAmount(amount);
                    dataRow.increaseProductsCount(orderLineQuantity);
                    if (countedInvoices.add(Arrays.<Object>asList(key, invoiceId))) {
                        dataRow.increaseInvoicesCount();
                    }
                } else {
                    // A new row takes its interval, names and currency from its first query row.
                    // It also records the invoice as counted, so later rows of the same invoice do
                    // not count it again.
                    Row dataRow = new Row(key.getDateTimeInterval(), orgUnitId,
                                          orgUnitName, workstationId, workstationName,
                                          workstationGroup);
                    dataRow.addMoneyAmount(amount);
                    dataRow.increaseProductsCount(orderLineQuantity);
                    dataRow.increaseInvoicesCount();
                    countedInvoices.add(Arrays.<Object>asList(key, invoiceId));
                    dataRow.setCurrency(currency);
                    data.put(key, dataRow);
                }
                // This key has no date or slot and is shared by both kinds of sums; RowSumKey
                // equality ignores the names.
                RowSumKey rowSumKey = new RowSumKey(orgUnitId, workstationGroup, workstationId);
                if (showDataSums) {
                    // Moves the time of day onto the constant date. For example, 14:45 on any day
                    // becomes 14:45 on that date, so its slot number 29 matches slot 29 in the
                    // prefilled map.
                    RowKey dataSumKey = new RowKey(DateUtils.addMinutes(DEFAULT_DATE_FOR_SUMS,
                                                              DateUtils.getMinuteOfDay(timestamp)),
                                                   orgUnitId, workstationGroup, workstationId);
                    Map<RowKey, Row> dataSumsInnerMap;
                    if (dataSums.containsKey(rowSumKey)) {
                        dataSumsInnerMap = dataSums.get(rowSumKey);
                    } else {
                        // The first query row for a key creates every slot of the day at once, so
                        // slots without sales still appear as zero rows in the sub-report. The
                        // currency of all those slots comes from that first row.
                        dataSumsInnerMap = fillSumMapWithPossibleDateIntervals(orgUnitId, orgUnitName,
                                                                               workstationGroup, workstationId, workstationName, currency);
                        dataSums.put(rowSumKey, dataSumsInnerMap);
                    }
                    // Every slot number the key can compute should already exist after prefilling;
                    // a miss aborts the whole data source with IllegalStateException.
                    if (!dataSumsInnerMap.containsKey(dataSumKey)) {
                        throw new IllegalStateException("Something is wrong!");
                    }

                    Row dataSumRow = dataSumsInnerMap.get(dataSumKey);
                    dataSumRow.addMoneyAmount(amount);
                    dataSumRow.increaseProductsCount(orderLineQuantity);
                    // dataSumKey carries the constant date, so this pair differs from the main-row
                    // pair and counts the invoice once per slot across all dates.
                    if (countedInvoices.add(Arrays.<Object>asList(dataSumKey, invoiceId))) {
                        dataSumRow.increaseInvoicesCount();
                    }
                }
                if (showDaysSums) {
                    DayOfWeek day = DateUtils.getDayOfWeek(timestamp);
                    Map<DayOfWeek, ByDayRow> daysSumsMap;
                    if (byDaysSums.containsKey(rowSumKey)) {
                        daysSumsMap = byDaysSums.get(rowSumKey);
                    } else {
                        // All weekdays are created up front, so days without sales still appear
                        // with zero totals.
                        daysSumsMap = new HashMap<DayOfWeek, ByDayRow>();
                        for (DayOfWeek dof : DayOfWeek.values()) {
                            daysSumsMap.put(dof, new ByDayRow(dof));
                        }
                        byDaysSums.put(rowSumKey, daysSumsMap);
                    }
                    if (daysSumsMap.containsKey(day)) {
                        ByDayRow dayRow = daysSumsMap.get(day);
                        // Day totals keep the currency inside Money, unlike main and slot rows,
                        // which add bare BigDecimal amounts.
                        dayRow.addMoneyAmount(new Money(amount, currency));
                        dayRow.addProductsCount(orderLineQuantity);
                        // A three-element list keeps this count apart from the two-element pairs
                        // that main and slot rows store in the same set.
                        if (countedInvoices.add(Arrays.<Object>asList(rowSumKey, day, invoiceId))) {
                            dayRow.increaseInvoicesCount();
                        }
                        // Truncating to midnight gives slot 0, so this key names only the calendar
                        // date together with the unit and workstation or group. Two sales on the
                        // same Monday raise Monday's counter once; sales on two different Mondays
                        // raise it twice.
                        RowKey today = new RowKey(DateUtils.truncToDate(timestamp), orgUnitId, workstationGroup, workstationId);
                        if (!list.contains(today)) {
                            dayRow.increaseDayCounter();
                            list.add(today);
                        }
                    } else {
                        throw new IllegalStateException("Something is wrong!");
                    }
                }
            }
            // Row.compareTo groups rows by unit, group and workstation names, then orders each
            // group by time.
            List<Row> dataList = new ArrayList<Row>(data.values());
            Collections.sort(dataList, new Comparator<Row>() {

                @Override
                public int compare(Row o1, Row o2) {
                    return o1.compareTo(o2);
                }
            });
            // An empty result reaches the user as a UserException thrown from this constructor, so
            // getDataSource fails instead of producing an empty report.
            if (dataList.size() == 0) {
                throw new UserException(I18n.i18n(
                        "SaleByDateIntervalsReport.DocumentHasNoRows",
                        "No sale for chosen date created interval."));
            }
            // next() walks this iterator and never rewinds it, so the main data source serves a
            // single pass.
            iterator = dataList.iterator();
        }

        /**
         * Builds one empty Row per slot of a day for the given key, each placed on the constant
         * date. The slot count is 1440 divided by the slot length, which is 48 for 30-minute slots
         * and 24 for hourly ones. Integer division would drop any partial slot at the end of the
         * day.
         */
        private Map<RowKey, Row> fillSumMapWithPossibleDateIntervals(Long orgUnitId, String orgUnitName,
                                                                     String workstationGroup, Long workstationId,
                                                                     String workstationName, Currency currency) {
            Map<RowKey, Row> dataSumsInnerMap = new HashMap<RowKey, Row>();
            for (int i = 0; i < 1440 / reportInterval.getLenghtInMinutes(); i++) {
                RowKey dataSumRowKey = new RowKey(DateUtils.addMinutes(DEFAULT_DATE_FOR_SUMS,
                                                             i * reportInterval.getLenghtInMinutes()),
                                                  orgUnitId, workstationGroup, workstationId);
                Row dataSumRow = new Row(dataSumRowKey.getDateTimeInterval(), orgUnitId, orgUnitName,
                                         workstationId, workstationName, workstationGroup);
                dataSumRow.setCurrency(currency);
                dataSumsInnerMap.put(dataSumRowKey, dataSumRow);
            }
            return dataSumsInnerMap;
        }

        /**
         * Moves to the next main row; every field value comes from that row until the next call.
         */
        @Override
        public boolean next()
                throws JRException {
            if (!iterator.hasNext()) {
                return false;
            }
            row = iterator.next();
            return true;
        }

        /**
         * Serves two nested data sources: the slot sums and the weekday sums for the current row's
         * key. It returns a localized interval string for dateInterval and, for any other field,
         * the value of the getter named after the field, read by reflection.
         */
        @Override
        public Object getFieldValue(JRField field)
                throws JRException {
            if ("sumsDataSource".equals(field.getName())) {
                if (showDataSums) {
                    // The lookup key is rebuilt from the row's unit id, group and workstation id.
                    // Row and RowSumKey drop the same hidden values, so this key matches the one
                    // used while loading. Every main row has an entry, because each query row fed
                    // both maps.
                    List<Row> rows = new ArrayList<Row>(dataSums.get(
                            new RowSumKey(row.getOrgUnitId(), row.getWorkstationGroup(),
                                          row.getWorkstationId())).values());
                    // Rows under one key share their names, so this sort orders them only by time
                    // slot.
                    Collections.sort(rows);
                    // A new rewindable source is built on each call over a freshly sorted list;
                    // moveFirst restarts from that list, so the sub-report can iterate it again.
                    return new JRRewindableDataSource() {

                        private Iterator<Row> myiterator = rows.iterator();
                        private Row subrow;

                        @Override
                        public boolean next()
                                throws JRException {
                            if (!myiterator.hasNext()) {
                                return false;
                            }
                            subrow = myiterator.next();
                            return true;
                        }

                        @Override
                        public Object getFieldValue(JRField jrField)
                                throws JRException {
                            if ("dateInterval".equals(jrField.getName())) {
                                // Only the time part is shown, because every slot row carries the
                                // same constant date.
                                return subrow.getDateTimeInterval().toLocalizedTimeString();
                            }
                            return ReflectionUtils.getValueFromGetter(subrow, jrField.getName());
                        }

                        @Override
                        public void moveFirst()
                                throws JRException {
                            myiterator = rows.iterator();
                        }
                    };
                } else {
                    // return null for not-to-be shown sub-report
                    return null;
                }
            } else if ("sumForDaysDataSource".equals(field.getName())) {
                if (showDaysSums) {
                    // Weekday rows are sorted by ByDayRow.compareTo, which follows DayOfWeek's own
                    // order.
                    List<ByDayRow> rowsForKey = new ArrayList<ByDayRow>(
                            byDaysSums.get(new RowSumKey(row.getOrgUnitId(), row.getWorkstationGroup(),
                                                         row.workstationId)).values());
                    Collections.sort(rowsForKey);
                    return new JRRewindableDataSource() {

                        private Iterator<ByDayRow> myiterator = rowsForKey.iterator();
                        private ByDayRow subrow;

                        @Override
                        public boolean next()
                                throws JRException {
                            if (!myiterator.hasNext()) {
                                return false;
                            }
                            subrow = myiterator.next();
                            return true;
                        }

                        @Override
                        public Object getFieldValue(JRField jrField)
                                throws JRException {
                            if ("dayOfWeek".equals(jrField.getName())) {
                                return subrow.getDayOfWeek().toLocalizedString();
                            } else if ("moneyAmount".equals(jrField.getName())) {
                                // Money is rounded before display; every other field, including
                                // dayCounter, comes from its getter.
                                return subrow.getMoneyAmount().round();
                            } else {
                                return ReflectionUtils.getValueFromGetter(subrow, jrField.getName());
                            }
                        }

                        @Override
                        public void moveFirst()
                                throws JRException {
                            myiterator = rowsForKey.iterator();
                        }
                    };
                } else {
                    // return null for not-to-be shown sub-report
                    return null;
                }
            } else if ("dateInterval".equals(field.getName())) {
                // Main rows show the full localized interval, including the date.
                return row.getDateTimeInterval().toLocalizedString();
            } else {
                return ReflectionUtils.getValueFromGetter(row, field.getName());
            }
        }
    }

    /**
     * Identifies a group of sales by organization unit and, when shown, by group and workstation.
     * The setters drop those values when their flag is off, so all rows of one unit then share a
     * key. Equality and hash use only the unit id, group and workstation id, and both dereference
     * organizationUnitId, so it must not be null.
     */
    private class RowSumKey {

        private Long organizationUnitId;
        private String workstationGroup;
        private Long workstationId;
        private String orgUnitName;
        private String workstationName;

        public RowSumKey(Long organizationUnitId, String workstationGroup,
                         Long workstationId) {
            this.organizationUnitId = organizationUnitId;
            setWorkstationGroup(workstationGroup);
            setWorkstationId(workstationId);
        }

        public Long getOrganizationUnitId() {
            return organizationUnitId;
        }

        public void setOrganizationUnitId(Long organizationUnitId) {
            this.organizationUnitId = organizationUnitId;
        }

        public String getWorkstationGroup() {
            return workstationGroup;
        }

        public void setWorkstationGroup(String workstationGroup) {
            if (SaleByDateIntervalsReport.this.showWorkstationGroups) {
                this.workstationGroup = workstationGroup;
            }
        }

        public Long getWorkstationId() {
            return workstationId;
        }

        public String getOrgUnitName() {
            return orgUnitName;
        }

        public void setOrgUnitName(String orgUnitName) {
            this.orgUnitName = orgUnitName;
        }

        public String getWorkstationName() {
            return workstationName;
        }

        public void setWorkstationName(String workstationName) {
            if (SaleByDateIntervalsReport.this.showWorkstations) {
                this.workstationName = workstationName;
            }
        }

        public void setWorkstationId(Long workstationId) {
            if (SaleByDateIntervalsReport.this.showWorkstations) {
                this.workstationId = workstationId;
            }
        }

        /**
         * Comparing with getClass keeps a RowSumKey from ever equaling a RowKey with the same
         * fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            RowSumKey rowSumKey = (RowSumKey) o;

            if (!organizationUnitId.equals(rowSumKey.organizationUnitId)) {
                return false;
            }
            if (workstationGroup != null ? !workstationGroup.equals(rowSumKey.workstationGroup)
                    : rowSumKey.workstationGroup != null) {
                return false;
            }
            if (workstationId != null ? !workstationId.equals(rowSumKey.workstationId)
                    : rowSumKey.workstationId != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = organizationUnitId.hashCode();
            result = 31 * result + (workstationGroup != null ? workstationGroup.hashCode() : 0);
            result = 31 * result + (workstationId != null ? workstationId.hashCode() : 0);
            return result;
        }
    }

    /**
     * Adds a calendar date, truncated to midnight, and a slot number within that day; two
     * timestamps in the same slot on the same day give equal keys.
     */
    private class RowKey extends RowSumKey {

        private Date date;
        private int intervalId;

        public RowKey(Date date, Long organizationUnitId,
                      String workstationGroup, Long workstationId) {
            super(organizationUnitId, workstationGroup, workstationId);
            this.date = DateUtils.truncToDate(date);
            // The slot number counts whole slot lengths from midnight; for example, 09:10 with
            // hourly slots gives 550 / 60 = 9.
            this.intervalId = DateUtils.getMinuteOfDay(date) / reportInterval.getLenghtInMinutes();
        }

        public Date getDate() {
            return date;
        }

        public int getIntervalId() {
            return intervalId;
        }

        /**
         * Rebuilds the slot's bounds from the date and slot number; slot 9 with hourly slots spans
         * 09:00 to 10:00 on that date.
         */
        public DateTimeInterval getDateTimeInterval() {
            Date fromDate = DateUtils.addMinutes(date, intervalId
                    * reportInterval.getLenghtInMinutes());
            return new DateTimeInterval(
                    fromDate,
                    DateUtils.addMinutes(fromDate, reportInterval.getLenghtInMinutes()));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            if (!super.equals(o)) {
                return false;
            }

            RowKey rowKey = (RowKey) o;

            if (intervalId != rowKey.intervalId) {
                return false;
            }
            if (date != null ? !date.equals(rowKey.date) : rowKey.date != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (date != null ? date.hashCode() : 0);
            result = 31 * result + intervalId;
            // reportInterval is the same for every key built by one report, so it never separates
            // keys within one map.
            result = 31 * result + reportInterval.hashCode();
            return result;
        }
    }

    /**
     * Accumulates totals for one weekday of one key: money with its currency, product quantity,
     * counted invoices and the number of distinct dates that fell on this weekday.
     */
    private class ByDayRow
            implements Comparable<ByDayRow> {

        private DayOfWeek dayOfWeek;
        /**
         * Number of distinct calendar dates counted for this weekday through the date set, per key.
         */
        private Integer dayCounter = 0; // how many such dates we find certain day of week
        private Integer invoicesCount = 0;
        private BigDecimal productsCount = new BigDecimal(0);
        private Money moneyAmount = new Money(new BigDecimal(0));

        public ByDayRow(DayOfWeek dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
        }

        public void increaseDayCounter() {
            dayCounter++;
        }

        public void increaseInvoicesCount() {
            invoicesCount++;
        }

        public void addProductsCount(BigDecimal productsCount) {
            this.productsCount = this.productsCount.add(productsCount);
        }

        public void addMoneyAmount(Money moneyAmount) {
            this.moneyAmount = this.moneyAmount.add(moneyAmount);
        }

        public int getDayCounter() {
            return dayCounter;
        }

        public Integer getInvoicesCount() {
            return invoicesCount;
        }

        public BigDecimal getProductsCount() {
            return productsCount;
        }

        public Money getMoneyAmount() {
            return moneyAmount;
        }

        public DayOfWeek getDayOfWeek() {
            return dayOfWeek;
        }

        /**
         * Ordering by DayOfWeek fixes the weekday order in the sub-report.
         */
        @Override
        public int compareTo(ByDayRow o) {
            return (getDayOfWeek().compareTo(o.getDayOfWeek()));
        }
    }

    /**
     * One report line for a slot of a given date, or of the constant date in slot sums, with its
     * money, invoice count and product count. The report reads its getters by field name through
     * reflection; for example, a field named currencyName reads getCurrencyName.
     */
    @SuppressWarnings(value = "unused")
    private class Row
            implements Comparable<Row> {

        private DateTimeInterval dateTimeInterval;
        private Long orgUnitId;
        private String orgUnitName;
        private String workstationGroup;
        private Long workstationId;
        private String workstationName;
        private BigDecimal moneyAmount = new BigDecimal(0);
        private Integer invoicesCount = 0;
        private BigDecimal productsCount = new BigDecimal(0);
        /**
         * Set from the first query row of the key on both creation paths; getCurrencyName needs it
         * to be non-null.
         */
        private Currency currency;

        public Row(DateTimeInterval dateTimeInterval, Long orgUnitId,
                   String orgUnitName, Long workstationId, String workstationName,
                   String workstationGroup) {
            this.dateTimeInterval = dateTimeInterval;
            this.orgUnitId = orgUnitId;
            this.orgUnitName = orgUnitName;
            setWorkstationGroup(workstationGroup);
            setWorkstationId(workstationId);
            setWorkstationName(workstationName);
        }

        public DateTimeInterval getDateTimeInterval() {
            return dateTimeInterval;
        }

        public Long getOrgUnitId() {
            return orgUnitId;
        }

        public String getOrgUnitName() {
            return orgUnitName;
        }

        public void setOrgUnitName(String orgUnitName) {
            this.orgUnitName = orgUnitName;
        }

        public String getWorkstationGroup() {
            return workstationGroup;
        }

        /**
         * Hidden groups and workstations are never stored, so they stay null and compareTo treats
         * them as empty text.
         */
        public void setWorkstationGroup(String workstationGroup) {
            if (showWorkstationGroups) {
                this.workstationGroup = workstationGroup;
            }
        }

        public Long getWorkstationId() {
            return workstationId;
        }

        public void setWorkstationId(Long workstationId) {
            if (showWorkstations) {
                this.workstationId = workstationId;
            }
        }

        public String getWorkstationName() {
            return workstationName;
        }

        public void setWorkstationName(String workstationName) {
            if (showWorkstations) {
                this.workstationName = workstationName;
            }
        }

        public void addMoneyAmount(BigDecimal moneyAmount) {
            this.moneyAmount = this.moneyAmount.add(moneyAmount);
        }

        public BigDecimal getMoneyAmount() {
            return moneyAmount;
        }

        public String getCurrencyName() {
            return currency.getCode();
        }

        public void setCurrency(Currency currency) {
            this.currency = currency;
        }

        public void increaseInvoicesCount() {
            invoicesCount++;
        }

        public Integer getInvoicesCount() {
            return invoicesCount;
        }

        public void increaseProductsCount(BigDecimal amountToAdd) {
            productsCount = productsCount.add(amountToAdd);
        }

        public BigDecimal getProductsCount() {
            return productsCount;
        }

        /**
         * Compares unit, group and workstation names joined into one string, with nulls as empty
         * text. It uses a collator at primary strength, which ignores case and accents, and breaks
         * ties by interval order. A new collator is obtained for each comparison.
         */
        @Override
        public int compareTo(Row o) {
            Collator collator = Collator.getInstance();
            collator.setStrength(Collator.PRIMARY);
            int stringCompareResult = collator.compare(
                    StringUtils.emptyIfNull(getOrgUnitName()) + StringUtils.emptyIfNull(getWorkstationGroup()) + StringUtils.emptyIfNull(getWorkstationName()),
                    StringUtils.emptyIfNull(o.getOrgUnitName()) + StringUtils.emptyIfNull(o.getWorkstationGroup()) + StringUtils.emptyIfNull(o.getWorkstationName()));
            if (stringCompareResult == 0) {
                return (getDateTimeInterval().compareTo(o.dateTimeInterval));
            }
            return stringCompareResult;
        }
    }
}
