/*
 * Supplies a JasperReports report of product-type sales: the compiled layout, its parameters, and
 * a row data source fed by one grouped HQL query. The constructor stores the display and grouping
 * options and a sorted copy of the date intervals. The day, day-of-month and time-of-day filters
 * must be set before getDataSource is called, because the data source builds and runs its query in
 * its own constructor. Each query row covers one product type, currency and metric within the
 * chosen groups. The Source class supplies the HQL fragments that decide whether sales are read
 * from invoices or from dispatches.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JasperReport;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.jetbrains.annotations.NotNull;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyUserType;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.gui.EnumNameTextRenderer;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.Pair;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.DayOfWeek;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class ProductTypeSaleReport extends AbstractReportData {

    /**
     * Vendor parties to filter on. An empty collection means no vendor filter, and the query then
     * leaves out the IN condition and its parameter.
     */
    private Collection<Party> organizationUnits;
    /**
     * Kept sorted by the constructor. The same list feeds the WHERE interval condition, its
     * parameter binding and the header text.
     */
    private List<DateTimeInterval> dateIntervals;
    private boolean showOrgUnits;
    /**
     * Applied to the first group of the compiled layout in getReport.
     */
    private boolean startGrpupOnNewPage;
    private boolean showCode;
    private boolean showBarCode;
    private boolean showVAT;
    private boolean hidePrices;
    /**
     * Takes effect only together with showProductOwner; see getReport.
     */
    private boolean separateOwnersOnPages;

    private boolean showDeltaPrice;
    /**
     * Chooses the innermost sort key, after all grouping keys. It must be non-null because the
     * query builder calls equals on it.
     */
    private ProductTypeSaleReportOrder orderBy;
    private boolean showWorkstationGroups;
    private boolean showProductTypeGroups;
    private boolean showPriceMarginAccordingToSalesPrice;
    private boolean showSalesAgents;
    private boolean showOrderInitiators;
    private boolean showProductOwner;
    private boolean showOnlySaleForProductOwner;
    private boolean showServiceAgent;
    /**
     * Must be non-null, because its fragments are spliced into the query text.
     */
    private Source source;
    /**
     * Must be non-null, because getParameters and the query builder call equals on it.
     */
    private ProductTypeSaleReportGroupIntervals groupByInterval;

    /**
     * These three filters are read only when the data source builds its query. An empty set adds
     * no condition for that part of the timestamp.
     */
    private Set<DayOfWeek> daysOfWeek = new HashSet<>();
    private Set<Integer> daysOfMonth = new HashSet<>();
    private Set<Pair<TimeOfDay, TimeOfDay>> timesOfDay = new HashSet<>();

    /**
     * Wraps the single interval in a one-element set and delegates to the main constructor.
     */
    public ProductTypeSaleReport(Collection<Party> organizationUnits, DateTimeInterval dateInterval, boolean showOrgUnits,
            boolean startGroupOnNewPage, boolean showCode, boolean showBarCode, boolean showVAT,
            boolean showDeltaPrice, ProductTypeSaleReportOrder orderBy, boolean showWorkstationGroups,
            boolean showProductTypeGroups, boolean showPriceMarginAccordingToSalesPrice, boolean showSalesAgents,
            boolean showOrderInitiators, boolean showProductOwner, boolean showOnlySaleForProductOwner,
            boolean showServiceAgent, ProductTypeSaleReportGroupIntervals groupByInterval, boolean hidePrices,
            boolean separateOwnersOnPages, Source source) {
        this(organizationUnits, Collections.singleton(dateInterval), showOrgUnits, startGroupOnNewPage, showCode,
            showBarCode, showVAT, showDeltaPrice, orderBy, showWorkstationGroups, showProductTypeGroups,
            showPriceMarginAccordingToSalesPrice, showSalesAgents, showOrderInitiators, showProductOwner,
            showOnlySaleForProductOwner, showServiceAgent, groupByInterval, hidePrices, separateOwnersOnPages, source);
    }

    /**
     * Collections.sort needs DateTimeInterval to be comparable. Only the copied list is sorted;
     * the superclass receives the caller's collection as given.
     */
    public ProductTypeSaleReport(Collection<Party> organizationUnits, Collection<DateTimeInterval> dateIntervals,
            boolean showOrgUnits, boolean startGroupOnNewPage, boolean showCode, boolean showBarCode, boolean showVAT,
            boolean showDeltaPrice, ProductTypeSaleReportOrder orderBy, boolean showWorkstationGroups,
            boolean showProductTypeGroups, boolean showPriceMarginAccordingToSalesPrice, boolean showSalesAgents,
            boolean showOrderInitiators, boolean showProductOwner, boolean showOnlySaleForProductOwner,
            boolean showServiceAgent, ProductTypeSaleReportGroupIntervals groupByInterval, boolean hidePrices,
            boolean separateOwnersOnPages, Source source) {
        super("/si/quasara/blagajna/sale/report/ProductTypeSaleReport.jasper",
            I18n.i18n("ProductTypeSaleReport.WindowTitle", "Product type sale report"), dateIntervals);
        this.organizationUnits = organizationUnits;
        this.dateIntervals = new ArrayList<>(dateIntervals);
        Collections.sort(this.dateIntervals);
        this.showOrgUnits = showOrgUnits;
        this.startGrpupOnNewPage = startGroupOnNewPage;
        this.showCode = showCode;
        this.showBarCode = showBarCode;
        this.showVAT = showVAT;
        this.hidePrices = hidePrices;
        this.separateOwnersOnPages = separateOwnersOnPages;
        this.showDeltaPrice = showDeltaPrice;
        this.orderBy = orderBy;
        this.showWorkstationGroups = showWorkstationGroups;
        this.showProductTypeGroups = showProductTypeGroups;
        this.showPriceMarginAccordingToSalesPrice = showPriceMarginAccordingToSalesPrice;
        this.showSalesAgents = showSalesAgents;
        this.showOrderInitiators = showOrderInitiators;
        this.showProductOwner = showProductOwner;
        this.showOnlySaleForProductOwner = showOnlySaleForProductOwner;
        this.showServiceAgent = showServiceAgent;
        this.groupByInterval = groupByInterval;
        this.source = source;
    }

    /**
     * Adjusts page breaks on the layout returned by the superclass. The first group always gets
     * startGrpupOnNewPage, so the layout must define at least one group. The owner group breaks
     * pages only when owners are both shown and meant to be separated; showOnlySaleForProductOwner
     * alone does not trigger it.
     */
    @Override
    public JasperReport getReport() throws JRException {
        JasperReport report = super.getReport();
        report.getGroups()[0].setStartNewPage(startGrpupOnNewPage);
        if (showProductOwner && separateOwnersOnPages) {
            setNewPageOnProductOwnerGroup(report);
        }
        return report;
    }

    /**
     * Matches groups by the exact name byProductTypeOwner. If the layout has no such group,
     * nothing changes.
     */
    private void setNewPageOnProductOwnerGroup(JasperReport report) {
        for (JRGroup group : report.getGroups()) {
            if (group.getName().equals("byProductTypeOwner")) {
                group.setStartNewPage(true);
            }
        }
    }

    /**
     * Builds a fresh map on each call, so printDate is the time of the call.
     */
    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
        parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
        parameters.put("defaultCurrency", OrganizationUnitSettings.getInstance().getCurrency().toLocalizedString());
        parameters.put("showOrgUnits", showOrgUnits);
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        parameters.put("showCode", showCode);
        parameters.put("showBarCode", showBarCode);
        parameters.put("showVAT", showVAT);
        parameters.put("hidePrices", hidePrices);
        parameters.put("showWorkstationGroups", showWorkstationGroups);
        parameters.put("showProductTypeGroups", showProductTypeGroups);
        parameters.put("showPriceMarginAccordingToSalesPrice", showPriceMarginAccordingToSalesPrice);
        parameters.put("showSalesAgents", showSalesAgents);
        parameters.put("showOrderInitiators", showOrderInitiators);
        parameters.put("showProductOwner", showProductOwner);
        parameters.put("showOnlySaleForProductOwner", showOnlySaleForProductOwner);
        parameters.put("showServiceAgent", showServiceAgent);
        // The layout needs only a flag here. Which interval applies is carried by the groupDate
        // field.
        parameters.put("groupByInterval", !groupByInterval.equals(ProductTypeSaleReportGroupIntervals.NONE));
        // The same restaurant check picks the waiter wording for the missing-agent placeholder in
        // getFieldValue.
        parameters.put("sumForSalesAgentLabel", OrganizationUnitSettings.getInstance().isRestaurant()
            ? I18n.i18n("ProductTypeSaleReport.sumForWaiterLabel", "Sum for waiter:")
            : I18n.i18n("ProductTypeSaleReport.sumForSalesAgentLabel", "Sum for sales agent:"));
        return parameters;
    }

    /**
     * Each call creates a new data source and so runs the query again, using the settings and
     * filters as they are at that moment.
     */
    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource();
    }

    /**
     * Replaces the whole set. It must not be null, because the filter builder calls isEmpty on it.
     * A set that holds every DayOfWeek value adds no condition.
     */
    public void setDaysOfWeek(Set<DayOfWeek> daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    /**
     * Must not be null. The values are written straight into the HQL text, and an empty set
     * disables this filter.
     */
    public void setDaysOfMonth(Set<Integer> daysOfMonth) {
        this.daysOfMonth = daysOfMonth;
    }

    /**
     * Adds one range. Ranges are combined with OR, and each one includes both of its ends.
     */
    public void addTimeOfDay(TimeOfDay startTime, TimeOfDay endTime) {
        timesOfDay.add(new Pair<>(startTime, endTime));
    }

    /**
     * Walks the query rows and exposes them as Jasper fields. next precomputes the money values of
     * the current row into fields that getFieldValue reads, so getFieldValue depends on a
     * preceding next that returned true.
     */
    private class MyDataSource implements JRDataSource {

        private Iterator<Object[]> iterator;
        private Object[] row;
        /**
         * Set only when showDeltaPrice is on.
         */
        private Money deltaPrice;
        private Money price;
        private Money grossPrice;
        private BigDecimal quantityAmount;

        /**
         * The query is built and iterated here, so the outer report's options and filters are read
         * once, at creation.
         */
        public MyDataSource() {
            Query query = createMainQuery(source);
            this.iterator = query.iterate();
        }

        /**
         * Every option adds the same number of SELECT columns whether it is on or off, using ''
         * placeholders when off. Each row therefore has 30 columns at fixed indices: 0-1 vendor, 2
         * name, 3 currency, 4 metric, 5-6 code and barcode, 7 quantity sum, 8 net and 9 gross
         * totals, 10 product type id, 12 workstation group, 13-14 product group, 15-16 sales
         * agent, 17-18 initiator, 19-20 owner, 21-22 service agent, 23-24 purchase price, 25
         * inventory value sum, 26-27 year and month, 28 year.
         */
        private Query createMainQuery(Source source) {
            // The vendor p is joined whenever it is selected or filtered by :orgUnits. Product
            // groups and optional owners use outer joins, so unassigned products keep their rows
            // with null names, which get placeholders later. showOnlySaleForProductOwner uses an
            // inner join and drops unowned products, and the delta-price inventory join is inner
            // too. GROUP BY lists each real non-aggregate column. ORDER BY repeats the grouping
            // keys in nesting order first, so each report group's rows arrive together. It then
            // applies orderBy, with currency as the final key.
            Query query = getSession().createQuery(new StringBuilder()
                .append("SELECT ").append(showOrgUnits ? "p.id, p.name, " : "'', '', ") //2
                .append("pt.name, ol.grossUnitPrice.currency, m, ") //3,4,5
                .append("pt.code, pt.barcode, ") //6,7
                .append("SUM(ol.quantity.amount), ") //8
                .append(Order.Hql.netTotalWithBothDiscounts("o2", "ol")).append(", ") //9
                .append(Order.Hql.grossTotalWithBothDiscounts("o2", "ol")).append(", ") //10
                .append("pt.id, '' ") //11,12
                .append(showWorkstationGroups ? ", w.workstationGroup " : ",''").append("\n") //13
                // products and groups
                .append(showProductTypeGroups ? ", ptg.id, ptg.name " : ", '', '' ").append("\n") //14, 15
                // sales agents and order initiators
                .append(showSalesAgents ? ", sap.id, sap.name " : ", '', ''").append("\n") //16,17
                .append(showOrderInitiators ? ", initp.id, initp.name " : ", '', ''").append("\n") //18,19
                .append((!showOnlySaleForProductOwner && !showProductOwner) ? ", '', ''" : ", ow.id, ow.name ").append("\n") //20,21
                // service agent
                .append(showServiceAgent ? ", serviceAgentParty.id, serviceAgentParty.name " : ", '', ''")
                .append("\n") //22,23
                // nakupna cena in razmerje
                .append(showDeltaPrice ? ", pt.purchasePrice.amount, pt.purchasePrice.currency " : ", '', ''") //24,25
                .append("\n")
                .append(showDeltaPrice
                    ? ", SUM(calculate_inventory_unit_value(pt.id, inv.group.id, " + source.timestamp()
                        + ", :currency) * ol.quantity.amount)"
                    : ", ''")
                .append("\n")
                // datumi
                .append(groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_MONTHS)
                    ? ", extract(year from " + source.timestamp() + "), extract(month from " + source.timestamp() + ") "
                    : ", '', ''")
                .append(groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_YEARS)
                    ? ", extract(year from " + source.timestamp() + "), '' "
                    : ", '', ''")
                .append("\n")
                .append("FROM ").append(source.from()).append(" \n")
                .append(showWorkstationGroups ? "JOIN " + source.workstation() + " w \n" : "")
                .append("JOIN ").append(source.orderLines()).append(" ol \n")
                .append("JOIN ol.quantity.metric m \n")
                .append("JOIN ol.productType pt \n")
                .append(showDeltaPrice ? "JOIN ol.inventory inv \n" : "")
                .append(showProductTypeGroups ? "LEFT OUTER JOIN pt.productTypeGroup ptg \n" : "")
                .append(showOnlySaleForProductOwner
                    ? "JOIN pt.owner ow \n"
                    : (showProductOwner ? "LEFT OUTER JOIN pt.owner ow \n" : ""))
                .append("LEFT JOIN ol.order o2 \n")
                .append("JOIN ").append(source.order()).append(" o \n")
                .append(showOrgUnits || !organizationUnits.isEmpty() ? "JOIN o.vendorParty p \n" : "")
                .append(showSalesAgents ? "LEFT JOIN o.salesAgentParty sap \n" : "")
                .append(showOrderInitiators ? "LEFT JOIN o.orderInitiatorParty initp \n" : "")
                .append(showServiceAgent
                    ? "LEFT JOIN ol.serviceAgent serviceAgent LEFT JOIN serviceAgent.party serviceAgentParty \n" : "")
                .append("WHERE ").append(source.baseCondition()).append(" ")
                .append(DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, source.timestamp())).append(" ")
                .append(createDateFilters(source.timestamp())).append(" ")
                .append("AND o.status <> 'CANCELLED' ")
                .append(!organizationUnits.isEmpty() ? "AND p IN (:orgUnits) " : "")
                .append("GROUP BY ")
                .append(showOrgUnits ? "p.id, p.name, " : "")
                .append(groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_MONTHS)
                    ? "extract(year from " + source.timestamp() + "), extract(month from " + source.timestamp() + "), \n"
                    : "")
                .append(groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_YEARS)
                    ? "extract(year from " + source.timestamp() + "), \n"
                    : "")
                .append(showWorkstationGroups ? "w.workstationGroup, " : "")
                .append(showSalesAgents ? "sap.id, sap.name, " : "")
                .append(showOrderInitiators ? "initp.id, initp.name, " : "")
                .append(showProductTypeGroups ? "ptg.id, ptg.name, " : "")
                .append((!showOnlySaleForProductOwner && !showProductOwner) ? "" : "ow.id, ow.name, ")
                .append(showServiceAgent ? "serviceAgentParty.id, serviceAgentParty.name, " : "")
                .append(showDeltaPrice ? "pt.purchasePrice.amount, pt.purchasePrice.currency, " : "")
                .append("pt.id, pt.name, ol.grossUnitPrice.currency, m, ")
                .append("pt.code, pt.barcode ")
                .append("ORDER BY ").append(showOrgUnits ? "p.name, " : "")
                .append(groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_MONTHS)
                    ? "extract(year from " + source.timestamp() + "), extract(month from " + source.timestamp() + "), \n"
                    : "")
                .append(groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_YEARS)
                    ? "extract(year from " + source.timestamp() + "), \n"
                    : "")
                .append(showWorkstationGroups ? "w.workstationGroup, " : "")
                .append(showSalesAgents ? "sap.id, sap.name, " : "")
                .append(showOrderInitiators ? "initp.id, initp.name, " : "")
                .append(showProductTypeGroups ? "ptg.name, " : "")
                .append((!showOnlySaleForProductOwner && !showProductOwner) ? "" : "ow.name, ")
                .append(showServiceAgent ? "serviceAgentParty.name, " : "")
                .append(orderBy.equals(ProductTypeSaleReportOrder.BY_AMOUNT) ? "SUM(ol.quantity.amount) desc, " : "")
                .append(orderBy.equals(ProductTypeSaleReportOrder.BY_MONEY_AMOUNT)
                    ? Order.Hql.netTotalWithBothDiscounts("o", "ol") + " desc, " : "")
                .append(orderBy.equals(ProductTypeSaleReportOrder.BY_NAME) ? "pt.name, " : "")
                .append(orderBy.equals(ProductTypeSaleReportOrder.BY_CODE) ? "pt.code, " : "")
                .append(orderBy.equals(ProductTypeSaleReportOrder.BY_BARCODE) ? "pt.barcode, " : "")
                .append("ol.grossUnitPrice.currency")
                .toString());
            // ":orgUnits" appears in the HQL only when units are selected, and Hibernate rejects
            // binding a parameter the query lacks, so binding follows the same condition.
            if (!organizationUnits.isEmpty()) {
                query.setParameterList("orgUnits", organizationUnits);
            }
            // :currency appears only inside the delta-price sum, so it is bound only then. It is
            // bound to the organization unit's default currency through CurrencyUserType.
            if (showDeltaPrice) {
                query.setParameter("currency", OrganizationUnitSettings.getInstance().getCurrency(), Hibernate.custom(CurrencyUserType.class));
            }
            // Binds the parameters that createDateIntervalsCondition placed in the WHERE clause,
            // from the same sorted list.
            DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
            return query;
        }

        /**
         * Each of the three filters is either empty or starts with AND, so the result can follow
         * the interval condition directly. When all three are empty, the WHERE clause is
         * unchanged.
         */
        private String createDateFilters(String timestampField) {
            return new StringBuilder()
                .append(createDayOfWeekFilter(timestampField)).append(" ")
                .append(createDayOfMonthFilter(timestampField)).append(" ")
                .append(createTimesOfDayFilter(timestampField)).append(" ")
                .toString();
        }

        private String createDayOfWeekFilter(String timestampField) {
            StringBuilder hql = new StringBuilder();
            // An empty set means no restriction, and a set holding every day would exclude
            // nothing, so both cases add no condition. For example, {SUNDAY} yields IN (0).
            if (!daysOfWeek.isEmpty() && !daysOfWeek.containsAll(Arrays.asList(DayOfWeek.values()))) {
                List<String> postgresDayOfWeekIndexes = new ArrayList<>();
                for (DayOfWeek dayOfWeek : daysOfWeek) {
                    postgresDayOfWeekIndexes.add(String.valueOf(getPostgressDayOfWeekIndex(dayOfWeek)));
                }
                hql.append("AND extract(dow from ").append(timestampField).append(") IN (")
                    .append(StringUtils.build(postgresDayOfWeekIndexes, ",")).append(") ");
            }
            return hql.toString();
        }

        private String createDayOfMonthFilter(String timestampField) {
            if (daysOfMonth.isEmpty()) {
                return "";
            } else {
                return "AND extract(day from " + timestampField + ") IN ("
                    + StringUtils.build(daysOfMonth, ",") + ") ";
            }
        }

        /**
         * Each range becomes a BETWEEN on the time part, with the times formatted as HH:mm:ss. For
         * example, 08:00 to 12:00 gives BETWEEN '08:00:00' AND '12:00:00'. BETWEEN needs start to
         * be no later than end, so a range whose start is after its end matches no row.
         */
        private String createTimesOfDayFilter(String timestampField) {
            if (timesOfDay.isEmpty()) {
                return "";
            } else {
                List<String> timeOfDayConditions = new ArrayList<>();
                for (Pair<TimeOfDay, TimeOfDay> pair : timesOfDay) {
                    System.out.println("pair.getFirst().toString() = " + pair.getFirst().toString());
                    timeOfDayConditions
                        .add("pg_catalog.time(" + timestampField + ") BETWEEN '" + pair.getFirst().toString("HH:mm:ss") + "' AND '"
                            + pair.getSecond().toString("HH:mm:ss") + "'");
                }

                // The parentheses keep the ORed ranges from binding with the preceding AND
                // conditions.
                return "AND (" + StringUtils.build(timeOfDayConditions, " OR ") + ")";
            }
        }

        /**
         * PostgreSQL's dow numbers Sunday as 0 through Saturday as 6. Sunday maps to 0, and every
         * other day maps to its enum ordinal plus one.
         */
        private int getPostgressDayOfWeekIndex(DayOfWeek dayOfWeek) {
            if (dayOfWeek == DayOfWeek.SUNDAY) {
                return 0;
            } else {
                return dayOfWeek.ordinal() + 1;
            }
        }

        /**
         * Advances the Hibernate iterator. For a row with a currency, it keeps the net total as
         * price, the gross total as grossPrice, and the summed quantity.
         */
        @Override
        public boolean next() throws JRException {
            if (iterator.hasNext()) {
                row = iterator.next();
                if (row[3] != null) {
                    Currency currency = (Currency) row[3];
                    this.price = new Money((BigDecimal) row[8], currency);
                    this.grossPrice = new Money((BigDecimal) row[9], currency);
                    this.quantityAmount = (BigDecimal) row[7];
                    Long productTypeId = (Long) row[10];
                    if (showDeltaPrice) {
                        BigDecimal fixedPurchasePriceAmount = (BigDecimal) row[23];
                        if (fixedPurchasePriceAmount != null) {
                            // A fixed purchase price takes precedence: the delta is the net total
                            // minus the unit purchase price times the quantity. For example, a net
                            // total of 100 with 4 units at 20 gives 100 - 80 = 20.
                            deltaPrice = price.subtract(
                                new Money(fixedPurchasePriceAmount.multiply(quantityAmount), (Currency) row[24]));
                        } else {
                            // Without a fixed price, the summed inventory value is taken in the
                            // line currency. With neither, the whole net total counts as the
                            // delta.
                            BigDecimal purchaseValue = (BigDecimal) row[25];
                            if (purchaseValue != null) {
                                deltaPrice = price.subtract(new Money(purchaseValue, currency));
                            } else {
                                deltaPrice = price;
                            }
                        }
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        /**
         * Maps layout field names to row columns or to values computed in next. Unknown names, and
         * priceDelta when delta prices are off, yield null. Optional fields return null while
         * their option is off, so the '' placeholder columns never reach the report.
         */
        @Override
        public Object getFieldValue(JRField field) throws JRException {
            if ("orgUnitName".equals(field.getName())) {
                return row[1];
            }
            if ("productTypeName".equals(field.getName())) {
                return row[2];
            }
            if ("code".equals(field.getName())) {
                return row[5];
            }
            if ("barCode".equals(field.getName())) {
                return row[6];
            }
            if ("quantity".equals(field.getName())) {
                // Pairs the summed amount with the metric column, which is part of the grouping,
                // so one row never mixes metrics.
                return new Quantity(quantityAmount, (Metric) row[4]);
            }
            if ("price".equals(field.getName())) {
                return price.round();
            }
            if ("grossPrice".equals(field.getName())) {
                return grossPrice.round();
            }
            if ("workstationGroup".equals(field.getName())) {
                // Null or empty group values show localized placeholder text instead of a blank.
                return showWorkstationGroups
                    ? ((row[12] != null && !row[12].equals("")) ? row[12] : I18n.i18n("ProductTypeSaleReport.NoWorkstationGroup", "* no workstation group"))
                    : null;
            }

            if ("salesAgentId".equals(field.getName())) {
                return showSalesAgents ? row[15] : null;
            }
            if ("salesAgentName".equals(field.getName())) {
                // A missing agent shows a waiter or sales-agent placeholder, depending on the
                // restaurant setting.
                return showSalesAgents
                    ? ((row[16] == null)
                        ? (OrganizationUnitSettings.getInstance().isRestaurant() ?
                            I18n.i18n("ProductTypeSaleReport.NoWaiter", "* no waiter") :
                            I18n.i18n("ProductTypeSaleReport.NoSalesAgent", "* no sales agent"))
                        : row[16])
                    : null;
            }
            if ("orderInitiatorId".equals(field.getName())) {
                return showOrderInitiators ? row[17] : null;
            }
            if ("orderInitiatorName".equals(field.getName())) {
                return showOrderInitiators
                    ? (row[18] == null ? I18n.i18n("ProductTypeSaleReport.NoOrderInitiator", "* no order initiator") : row[18])
                    : null;
            }

            if ("productTypeGroup".equals(field.getName())) {
                return showProductTypeGroups ? row[13] : null;
            }
            if ("productTypeGroupName".equals(field.getName())) {
                return showProductTypeGroups
                    ? (row[14] == null ? I18n.i18n("ProductTypeSaleReport.NoProductTypeGroup", "* no product type group") : row[14])
                    : null;
            }

            // VAT is taken from the unrounded gross and net totals and rounded once at the end.
            if ("VATOnLine".equals(field.getName())) {
                return grossPrice.subtract(price).round();
            }
            if ("priceDelta".equals(field.getName()) && showDeltaPrice) {
                return deltaPrice.round();
            }

            if ("productTypeOwnerId".equals(field.getName())) {
                return (!showOnlySaleForProductOwner && !showProductOwner) ? null : row[19];
            }
            // A missing or empty owner name shows as "/".
            if ("productTypeOwner".equals(field.getName())) {
                return (!showOnlySaleForProductOwner && !showProductOwner)
                    ? null
                    : ((row[20] != null && !row[20].equals("")) ? row[20] : "/");
            }

            if ("serviceAgentId".equals(field.getName())) {
                return showServiceAgent ? row[21] : null;
            }
            if ("serviceAgent".equals(field.getName())) {
                return showServiceAgent
                    ? (row[22] == null ? I18n.i18n("ProductTypeSaleReport.NoServiceAgent", "* no service agent") : row[22])
                    : null;
            }

            // SQL months run from 1 to 12 and are lowered by one before going to
            // DateUtils.createDate with day 1; month 3 is passed as 2. By-year rows show the year
            // column as text.
            if ("groupDate".equals(field.getName())) {
                if (groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_MONTHS)) {
                    return I18n.i18n(DateUtils.createDate(((Integer) row[26]).intValue(), ((Integer) row[27]).intValue() - 1, 1),
                        DateFormatKey.MONTH_YEAR);
                } else if (groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_YEARS)) {
                    return row[28].toString();
                } else {
                    return null;
                }
            }

            return null;
        }
    }

    /**
     * HQL fragments that choose which documents supply the order lines. They are pasted into the
     * query verbatim, and the query aliases order lines as ol, the order as o and the workstation
     * as w. The dispatch order paths refer to ol, which works because the query joins the order
     * after the order lines.
     */
    public static class Source {

        @NotNull
        public static Source getSourceForInvoices(boolean useDocumentTimestamp) {
            return new Source("Invoice i",
                "i.workstation", "i.orderLines",
                "i.order",
                useDocumentTimestamp ? "i.documentTimestamp" : "i.vatTimestamp",
                "i.cancelled = false");
        }

        /**
         * Reads dispatch documents through their dispatch event, skipping cancelled documents, and
         * dates sales by the document timestamp.
         */
        public static final Source DISPATCH_DOCUMENTS = new Source("DispatchDocument dd JOIN dd.dispatchEvent event",
            "event.workstation", "event.orderLines",
            "ol.order",
            "dd.documentTimestamp",
            "dd.cancelled = false");

        private final String from;
        private final String orderLines;
        private final String order;
        private final String timestamp;
        private final String baseCondition;
        private final String workstation;

        Source(String from, String workstation, String orderLines, String order, String timestamp, String baseCondition) {
            this.from = from;
            this.workstation = workstation;
            this.orderLines = orderLines;
            this.order = order;
            this.timestamp = timestamp;
            this.baseCondition = baseCondition;
        }

        private String from() {
            return from;
        }

        public String workstation() {
            return workstation;
        }

        public String orderLines() {
            return orderLines;
        }

        public String order() {
            return order;
        }

        public String timestamp() {
            return timestamp;
        }

        public String baseCondition() {
            return baseCondition;
        }

        /**
         * Takes every dispatch event whose order has one of the given sales order types. The type
         * names are written into the HQL text as quoted literals through EnumNameTextRenderer, not
         * bound as parameters.
         */
        public static Source allDispatches(Collection<SalesOrderType> salesOrderTypes) {
            return new Source("DispatchEvent event",
                "event.workstation", "event.orderLines",
                "ol.order",
                "event.timestamp",
                "o.salesOrderType IN ('" + StringUtils.build(salesOrderTypes, "', '", (TextRenderer) new EnumNameTextRenderer()) + "')");
        }
    }
}
