/*
 * Builds a product-type sales report for JasperReports by running one aggregated Hibernate HQL
 * query per configured Source (invoices, dispatch documents or dispatch events). Each result array
 * becomes a ProductTypeSaleReportRow. Results from several sources are merged by row key into one
 * sorted list. The constructor flags decide the SELECT columns, joins, GROUP BY and ORDER BY, and
 * getParameters passes the same flags to the compiled report. Filters such as days of week, days
 * of month and times of day must be set before getDataSource is called, because its data source
 * builds and runs the queries immediately.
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
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

/**
 * Report data whose template path, title and date intervals go to AbstractReportData; every other
 * setting is kept here for query building and report parameters.
 */
public class ProductTypeSaleReport extends AbstractReportData {

    private Collection<Party> organizationUnits;
    private List<DateTimeInterval> dateIntervals;
    /**
     * Product type group ids used as an IN filter only when showProductTypeGroups is on and the
     * set is non-empty.
     */
    private final Set<Long> productGroupIds;
    private boolean showOrgUnits;
    private boolean startGroupOnNewPage;
    private boolean showCode;
    private boolean showBarCode;
    private boolean showVAT;
    private boolean hidePrices;
    private boolean separateOwnersOnPages;
    private boolean showDeltaPrice;
    /**
     * Picks the final product-level ORDER BY terms; any value other than the five handled ones
     * adds no product term, leaving only the currency.
     */
    private ProductTypeSaleReportOrder orderBy;
    private boolean showWorkstations;
    private boolean showWorkstationGroups;
    private boolean showProductTypeGroups;
    private boolean showPriceMarginAccordingToSalesPrice;
    private boolean showSalesAgents;
    private boolean showOrderInitiators;
    private boolean showProductOwner;
    private boolean showOnlySaleForProductOwner;
    private boolean showServiceAgent;
    /**
     * Each source adds one query; the data source needs at least one element here.
     */
    private Collection<Source> sources;
    /**
     * Must not be null: getParameters and createMainQuery call equals on it, and getFieldValue
     * switches on it.
     */
    private ProductTypeSaleReportGroupIntervals groupByInterval;

    /**
     * An empty set, or one holding every DayOfWeek, adds no day-of-week condition.
     */
    private Set<DayOfWeek> daysOfWeek = new HashSet<DayOfWeek>();
    private Set<Integer> daysOfMonth = new HashSet<Integer>();
    /**
     * Each pair is one inclusive time window; the windows are ORed, and an empty set adds no
     * condition.
     */
    private Set<Pair<TimeOfDay, TimeOfDay>> timesOfDay = new HashSet<Pair<TimeOfDay, TimeOfDay>>();

    /**
     * Convenience form for a single interval; it wraps the interval in a singleton collection and
     * delegates to the main constructor.
     */
    public ProductTypeSaleReport(Collection<Party> organizationUnits,
								 DateTimeInterval dateInterval, boolean showOrgUnits,
								 boolean startGroupOnNewPage,
								 boolean showCode, boolean showBarCode, boolean showVAT,
								 boolean showDeltaPrice, ProductTypeSaleReportOrder orderBy,
								 boolean showWorkstationGroups, boolean showProductTypeGroups,
								 boolean showPriceMarginAccordingToSalesPrice, boolean showSalesAgents,
								 boolean showOrderInitiators, boolean showProductOwner,
								 boolean showOnlySaleForProductOwner,
								 boolean showServiceAgent, ProductTypeSaleReportGroupIntervals groupByInterval,
                                 boolean hidePrices, boolean separateOwnersOnPages, boolean showWorkstations,
								 Set<Long> productGroupIds, Collection<Source> sources) {
		this(organizationUnits, Collections.singleton(dateInterval), showOrgUnits,
			 startGroupOnNewPage, showCode, showBarCode, showVAT, showDeltaPrice, orderBy, showWorkstationGroups, showProductTypeGroups,
			 showPriceMarginAccordingToSalesPrice, showSalesAgents, showOrderInitiators, showProductOwner, showOnlySaleForProductOwner, showServiceAgent,
			 groupByInterval, hidePrices, separateOwnersOnPages, showWorkstations, productGroupIds, sources);
	}

    /**
     * Stores the options as given; the organization unit, product group and source collections are
     * kept by reference, not copied.
     */
    public ProductTypeSaleReport(Collection<Party> organizationUnits,
            Collection<DateTimeInterval> dateIntervals, boolean showOrgUnits, boolean startGroupOnNewPage,
			boolean showCode, boolean showBarCode, boolean showVAT,
			boolean showDeltaPrice, ProductTypeSaleReportOrder orderBy,
			boolean showWorkstationGroups, boolean showProductTypeGroups,
			boolean showPriceMarginAccordingToSalesPrice, boolean showSalesAgents,
			boolean showOrderInitiators, boolean showProductOwner, boolean showOnlySaleForProductOwner,
            boolean showServiceAgent, ProductTypeSaleReportGroupIntervals groupByInterval, boolean hidePrices,
			boolean separateOwnersOnPages, boolean showWorkstations,
			Set<Long> productGroupIds, Collection<Source> sources) {
		super("/si/quasara/blagajna/sale/report/ProductTypeSaleReport.jasper",
                I18n.i18n("ProductTypeSaleReport.WindowTitle", "Product type sale report"), dateIntervals);
		this.organizationUnits = organizationUnits;
        // Sorted copy used when building the query conditions and the printed interval list; the
        // superclass receives the caller's collection unsorted.
        this.dateIntervals = new ArrayList<DateTimeInterval>(dateIntervals);
        Collections.sort(this.dateIntervals);
		this.productGroupIds = productGroupIds;
		this.showOrgUnits = showOrgUnits;
		this.startGroupOnNewPage = startGroupOnNewPage;
		this.showCode = showCode;
		this.showBarCode = showBarCode;
		this.showVAT = showVAT;
        this.hidePrices = hidePrices;
		this.separateOwnersOnPages = separateOwnersOnPages;
		this.showDeltaPrice = showDeltaPrice;
		this.orderBy = orderBy;
		this.showWorkstations = showWorkstations;
		this.showWorkstationGroups = showWorkstationGroups;
		this.showProductTypeGroups = showProductTypeGroups;
		this.showPriceMarginAccordingToSalesPrice = showPriceMarginAccordingToSalesPrice;
		this.showSalesAgents = showSalesAgents;
		this.showOrderInitiators = showOrderInitiators;
		this.showProductOwner = showProductOwner;
		this.showOnlySaleForProductOwner = showOnlySaleForProductOwner;
		this.showServiceAgent = showServiceAgent;
		this.groupByInterval = groupByInterval;
		this.sources = sources;
	}

	@Override
	public JasperReport getReport() throws JRException {
		final JasperReport report = super.getReport();
		// Assumes the compiled report has at least one group; the first group's page break follows
		// startGroupOnNewPage.
		report.getGroups()[0].setStartNewPage(startGroupOnNewPage);
		if (showProductOwner && separateOwnersOnPages) {
			setNewPageOnProductOwnerGroup(report);
		}
		return report;
	}

	/**
	 * Matches the report group by its exact name, so renaming that group in the template would
	 * silently disable the per-owner page breaks.
	 */
	private void setNewPageOnProductOwnerGroup(JasperReport report) {
		for (JRGroup group : report.getGroups()) {
			if (group.getName().equals("byProductTypeOwner")) {
				group.setStartNewPage(true);
			}
		}
	}

	@Override
	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Values are computed at call time, so printDate and the current organization unit reflect
		// the moment the report is filled.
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
		parameters.put("showWorkstations", showWorkstations);
		parameters.put("showWorkstationGroups", showWorkstationGroups);
		parameters.put("showProductTypeGroups", showProductTypeGroups);
		parameters.put("showPriceMarginAccordingToSalesPrice",
				showPriceMarginAccordingToSalesPrice);
		parameters.put("showSalesAgents", showSalesAgents);
		parameters.put("showOrderInitiators", showOrderInitiators);
		parameters.put("showProductOwner", showProductOwner);
		parameters.put("showOnlySaleForProductOwner", showOnlySaleForProductOwner);
		parameters.put("showServiceAgent", showServiceAgent);
		// The template only gets a yes/no flag; the kind of interval reaches the report through
		// the formatted groupDate field.
		parameters.put("groupByInterval", !groupByInterval.equals(ProductTypeSaleReportGroupIntervals.NONE));
		parameters.put("sumForSalesAgentLabel", OrganizationUnitSettings.getInstance().isRestaurant() ?
				I18n.i18n("ProductTypeSaleReport.sumForWaiterLabel", "Sum for waiter:"):
				I18n.i18n("ProductTypeSaleReport.sumForSalesAgentLabel", "Sum for sales agent:"));
		return parameters;
	}

	@Override
	public MyDataSource getDataSource() {
		return new MyDataSource();
	}

	/**
	 * Feeds the rows to JasperReports one at a time; all querying happens in the constructor, so
	 * next() only walks an in-memory list.
	 */
	public class MyDataSource implements JRDataSource {
		private List<ProductTypeSaleReportRow> rows;
		private Iterator<ProductTypeSaleReportRow> iterator;
		private ProductTypeSaleReportRow row;

		/**
		 * With a single source the rows keep the query's ORDER BY; with more, every merge re-sorts
		 * the combined list by the rows' natural order.
		 */
		public MyDataSource() {
			final Iterator<Source> sourceIterator = sources.iterator();
			// An empty sources collection makes this next() throw NoSuchElementException.
			rows = getReportRows(sourceIterator.next());
			while (sourceIterator.hasNext()) {
				rows = merge(rows, getReportRows(sourceIterator.next()));
			}
			iterator = rows.iterator();
		}

		/**
		 * Rows with equal keys are combined into the existing row through its merge method, so a
		 * product sold in two sources appears once; keys found only in the new list are added as
		 * they are.
		 */
		private List<ProductTypeSaleReportRow> merge(
				List<ProductTypeSaleReportRow> rows,
				List<ProductTypeSaleReportRow> additionalRows) {
			final Map<ProductTypeSaleReportRow.Key, ProductTypeSaleReportRow> existingRows
					= new HashMap<ProductTypeSaleReportRow.Key, ProductTypeSaleReportRow>(rows.size());
			for (ProductTypeSaleReportRow row : rows) {
				existingRows.put(row.getKey(), row);
			}
			for (ProductTypeSaleReportRow additionalRow : additionalRows) {
				final ProductTypeSaleReportRow.Key key = additionalRow.getKey();
				if (existingRows.containsKey(key)) {
					existingRows.get(key).merge(additionalRow);
				} else {
					existingRows.put(key, additionalRow);
				}
			}
			final ArrayList<ProductTypeSaleReportRow> merged
					= new ArrayList<ProductTypeSaleReportRow>(existingRows.values());
			// Sorting is needed because the HashMap values come back in no defined order.
			Collections.sort(merged);
			return merged;
		}

		/**
		 * Runs the query for one source and converts every result array in order; the converter
		 * relies on the fixed column positions set up in createMainQuery.
		 */
		private List<ProductTypeSaleReportRow> getReportRows(Source source) {
			final List<ProductTypeSaleReportRow> reportRows = new ArrayList<ProductTypeSaleReportRow>();
			final Query query = createMainQuery(source);
			final Iterator<Object[]> iterator = query.iterate();
            RowToObjectConverter converter = new RowToObjectConverter();
			while (iterator.hasNext()) {
				ProductTypeSaleReportRow saleReportRow = converter.covert(iterator.next());
				reportRows.add(saleReportRow);
			}
			return reportRows;
		}

		public Iterator<ProductTypeSaleReportRow> getIterator() {
			return iterator;
		}

		/**
		 * Each optional column is either selected or replaced by '' placeholders, so the
		 * converter's indexes stay the same whatever flags are set. Every non-aggregated
		 * expression added to SELECT is also added to GROUP BY.
		 */
		private Query createMainQuery(Source source) {
			// The day boundary is inserted as a literal into apply_day_boundary, so BY_DAYS
			// buckets are shifted by it, while the month and year buckets use the raw timestamp.
			final String dayBoundary = I18n.i18n(OrganizationUnitSettings.getInstance().getDayBoundary());
			final String byDaysCondition = "extract(year from apply_day_boundary("
                    + source.timestamp() + ", '" + dayBoundary + "')), extract(month from apply_day_boundary("
                    + source.timestamp() + ", '" + dayBoundary + "')), "
					+ "extract(day from apply_day_boundary(" + source.timestamp() + ", '" + dayBoundary + "')) ";
			// Column positions are 0–1 org unit, 2 name, 3 currency, 4 metric, 5–6 codes, 7
			// quantity, 8 net, 9 gross, 10 id, 12 workstation group, 13–14 group, 15–16 sales
			// agent, 17–18 initiator, 19–20 owner, 21–22 service agent, 23–25 purchase price and
			// inventory value, 26–27 month, 28–29 year, 30–31 workstation, 32–34 day. Owner uses
			// an inner join when showing only owner sales, which drops product types without an
			// owner. The vendor party join is added only when p is referenced.
			final Query query = getSession().createQuery("SELECT "
					+ (showOrgUnits ? "p.id, p.name, " : "'', '', ")
					+ "pt.name, ol.grossUnitPrice.currency, m, pt.code, pt.barcode, SUM(ol.quantity.amount), "
					+ Order.Hql.netTotalWithBothDiscounts("o2", "ol") + ", "
					+ Order.Hql.grossTotalWithBothDiscounts("o2", "ol") + ", pt.id, '' "
					+ (showWorkstationGroups? ", w.workstationGroup ": ",''") + "\n"
					+ (showProductTypeGroups? ", ptg.id, ptg.name ": ", '', '' ") + "\n"
					+ (showSalesAgents? ", sap.id, sap.name ": ", '', ''") + "\n"
					+ (showOrderInitiators? ", initp.id, initp.name ": ", '', ''") + "\n"
					+ (!showOnlySaleForProductOwner && !showProductOwner ? ", '', ''" : ", ow.id, ow.name ") + "\n"
                    + (showServiceAgent ? ", serviceAgentParty.id, serviceAgentParty.name ": ", '', ''") + "\n"
					+ (showDeltaPrice ? ", pt.purchasePrice.amount, pt.purchasePrice.currency " : ", '', ''") + "\n"
					+ (showDeltaPrice ? ", SUM(calculate_inventory_unit_value(pt.id, inv.group.id, "
					+ source.timestamp() + ", :currency) * ol.quantity.amount)" : ", ''") + "\n"
					+ (groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_MONTHS) ?
					", extract(year from " + source.timestamp() + "), extract(month from "
					+ source.timestamp() + ") " : ", '', ''")
					+ (groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_YEARS) ?
					", extract(year from " + source.timestamp() + "), '' " : ", '', ''") + "\n"
					+ (showWorkstations? ", w.id, w.name ": ", '', ''") + "\n"
					+ (groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_DAYS) ?
					", " + byDaysCondition : ", '', '', ''") + "\n"
					+ "FROM " + source.from() + " \n"
					+ (showWorkstationGroups || showWorkstations ? "JOIN " + source.workstation() + " w \n" : "")
					+ "JOIN " + source.orderLines() + " ol \n"
					+ "JOIN ol.productType pt \n"
					+ "JOIN pt.metric m \n"
					+ (showDeltaPrice ? "JOIN ol.inventory inv \n" : "")
					+ (showProductTypeGroups ? "LEFT OUTER JOIN pt.productTypeGroup ptg \n" : "")
					+ (showOnlySaleForProductOwner ? "JOIN pt.owner ow \n" :
					showProductOwner ? "LEFT OUTER JOIN pt.owner ow \n" : "")
					+ "LEFT JOIN ol.order o2 \n"
					+ "JOIN " + source.order() + " o \n"
					+ (showOrgUnits || (!organizationUnits.isEmpty()) ? "JOIN o.vendorParty p \n" : "" )
					+ (showSalesAgents ? "LEFT JOIN o.salesAgentParty sap \n" : "")
					+ (showOrderInitiators ? "LEFT JOIN o.orderInitiatorParty initp \n" : "")
					+ (showServiceAgent ? "LEFT JOIN ol.serviceAgent serviceAgent "
                    + "LEFT JOIN serviceAgent.party serviceAgentParty \n" : "")
                    + "WHERE " + source.baseCondition() + " "
                    + DateTimeInterval.Hql.createDateIntervalsCondition(
                            "AND", dateIntervals, source.timestamp()) + " "
					+ createDateFilters(source.timestamp())
					+ " AND o.status <> 'CANCELLED' "
					+ (!organizationUnits.isEmpty() ? "AND p IN (:orgUnits) " : "")
					+ (showProductTypeGroups && !productGroupIds.isEmpty() ?
						"AND ptg.id IN (:productGroupIds) " : "")
					+ createHasDispatchDocumentExclusion(source)
					+ "GROUP BY "
					+ (showOrgUnits ? "p.id, p.name, " : "")
					+ (groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_DAYS) ?
					byDaysCondition + ", \n" : "")
					+ (groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_MONTHS) ?
					"extract(year from " + source.timestamp() + "), extract(month from "
					+ source.timestamp() + "), \n" : "")
					+ (groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_YEARS) ?
					"extract(year from " + source.timestamp() + "), \n" : "")
					+ (showWorkstationGroups ? "w.workstationGroup, " : "")
					+ (showWorkstations ? "w.id, w.name, " : "")
					+ (showSalesAgents ? "sap.id, sap.name, " : "")
					+ (showOrderInitiators ? "initp.id, initp.name, " : "")
					+ (showProductTypeGroups ? "ptg.id, ptg.name, " : "")
					+ (!showOnlySaleForProductOwner && !showProductOwner ? "" : "ow.id, ow.name, ")
					+ (showServiceAgent ? "serviceAgentParty.id, serviceAgentParty.name, " : "")
					+ (showDeltaPrice ? "pt.purchasePrice.amount, pt.purchasePrice.currency, " : "")
					+ "pt.id, pt.name, ol.grossUnitPrice.currency, m, pt.code, pt.barcode "
					+ "ORDER BY "
					+ (showOrgUnits ? "p.name, " : "")
					+ (groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_DAYS) ?
					byDaysCondition + ", \n" : "")
					+ (groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_MONTHS) ?
					"extract(year from " + source.timestamp() + "), extract(month from "
					+ source.timestamp() + "), \n" : "")
					+ (groupByInterval.equals(ProductTypeSaleReportGroupIntervals.BY_YEARS) ?
					"extract(year from " + source.timestamp() + "), \n" : "")
					+ (showWorkstationGroups ? "w.workstationGroup, " : "")
					+ (showWorkstations ? "w.name, w.id, " : "")
					+ (showSalesAgents ? "sap.id, sap.name, " : "")
					+ (showOrderInitiators ? "initp.id, initp.name, " : "")
					+ (showProductTypeGroups ? "ptg.name, " : "")
					+ (!showOnlySaleForProductOwner && !showProductOwner ? "" : "ow.name, ")
					+ (showServiceAgent ? "serviceAgentParty.name, " : "")
					+ (orderBy.equals(ProductTypeSaleReportOrder.BY_AMOUNT)? "SUM(ol.quantity.amount) desc, " :"")
					+ (orderBy.equals(ProductTypeSaleReportOrder.BY_MONEY_AMOUNT)?
                        Order.Hql.netTotalWithBothDiscounts("o", "ol") + " desc, " :"")
					+ (orderBy.equals(ProductTypeSaleReportOrder.BY_NAME)? "pt.name, " :"")
					+ (orderBy.equals(ProductTypeSaleReportOrder.BY_CODE)? "pt.code, ":"")
					+ (orderBy.equals(ProductTypeSaleReportOrder.BY_BARCODE)? "pt.barcode, ":"")
					+ "ol.grossUnitPrice.currency");
			// Named parameters are bound only under the same conditions that put them into the HQL
			// text, because binding one that is absent from the query would fail.
			if (!organizationUnits.isEmpty()) {
				query.setParameterList("orgUnits", organizationUnits);
			}
			if (showProductTypeGroups && !productGroupIds.isEmpty()) {
				query.setParameterList("productGroupIds", productGroupIds);
			}
			// The :currency parameter is used by calculate_inventory_unit_value, so inventory unit
			// values are in the organization's default currency.
			if (showDeltaPrice) {
				query.setParameter("currency", OrganizationUnitSettings.getInstance().getCurrency(),
						Hibernate.custom(CurrencyUserType.class));
			}
            // Binds the parameters created by createDateIntervalsCondition for the sorted
            // intervals.
            DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
			return query;
		}

		/**
		 * Appends the exclusion only for sources that ask for it, and excludes orders that have a
		 * valid dispatch document or any sub-orders; for invoices the fragment uses the source's
		 * order path, e.g. i.order.id.
		 */
		private String createHasDispatchDocumentExclusion(Source source) {
			if (source.isExcludeIfDispatchDocumentExists()) {
				return " AND has_valid_dispatch_document(" + source.order + ".id) = FALSE AND " + source.order + ".subOrders IS EMPTY ";
			} else {
				return "";
			}
		}

		/**
		 * Each filter returns an empty string when unused, so the concatenation can yield just
		 * spaces; non-empty filters start with AND to continue the WHERE clause.
		 */
		private String createDateFilters(String timestampField) {
			return createDayOfWeekFilter(timestampField)
					+ " " + createDayOfMonthFilter(timestampField)
					+ " " + createTimesOfDayFilter(timestampField) + " ";
		}

		/**
		 * Selecting every day would match all rows anyway, so that case is treated like no
		 * selection and no condition is added.
		 */
		private String createDayOfWeekFilter(String timestampField) {
			if (!daysOfWeek.isEmpty() && !daysOfWeek.containsAll(Arrays.asList(DayOfWeek.values()))) {
				final List<String> postgresDayOfWeekIndexes = new ArrayList<String>();
				for (DayOfWeek dayOfWeek : daysOfWeek) {
					postgresDayOfWeekIndexes.add(String.valueOf(getPostgresDayOfWeekIndex(dayOfWeek)));
				}
				return "AND extract(dow from " + timestampField + ") IN ("
						+ StringUtils.build(postgresDayOfWeekIndexes, ",") + ") ";
			}
			return "";
		}

		/**
		 * Day numbers are written straight into the IN list, e.g. {1, 15} becomes IN (1,15).
		 */
		private String createDayOfMonthFilter(String timestampField) {
			if (daysOfMonth.isEmpty()) {
				return "";
			}
			return "AND extract(day from " + timestampField + ") IN ("
					+ StringUtils.build(daysOfMonth, ",") + ") ";
		}

		/**
		 * Each window becomes a BETWEEN on the time part of the timestamp, formatted as HH:mm:ss;
		 * for example, two windows give "AND (... BETWEEN ... OR ... BETWEEN ...)".
		 */
		private String createTimesOfDayFilter(String timestampField) {
			if (timesOfDay.isEmpty()) {
				return "";
			}
			final List<String> timeOfDayConditions = new ArrayList<String>();
			for (Pair<TimeOfDay, TimeOfDay> pair : timesOfDay) {
				System.out.println("pair.getFirst().toString() = " + pair.getFirst().toString());
				timeOfDayConditions.add("pg_catalog.time(" + timestampField + ") BETWEEN '"
						+ pair.getFirst().toString("HH:mm:ss") + "' AND '"
						+ pair.getSecond().toString("HH:mm:ss") + "'");
			}
			return "AND (" + StringUtils.build(timeOfDayConditions, " OR ") + ")";
		}

		// PostgreSQL's dow numbers Sunday as 0 and Monday to Saturday as 1 to 6
		private int getPostgresDayOfWeekIndex(DayOfWeek dayOfWeek) {
			if (dayOfWeek == DayOfWeek.SUNDAY) {
				return 0;
			}
			// For all other days the enum ordinal is shifted by one, so ordinal 0 maps to 1.
			return dayOfWeek.ordinal() + 1;
		}

		/**
		 * Advances to the next in-memory row; getFieldValue reads from the row this stores.
		 */
		@Override
		public boolean next() throws JRException {
			if (iterator.hasNext()) {
				row = iterator.next();
				return true;
			} else {
				return false;
			}
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
		    // groupDate is computed rather than read from the row and is formatted to match the
		    // chosen interval, e.g. month and year for BY_MONTHS; with NONE it is null.
		    if ("groupDate".equals(field.getName())) {
		        switch (groupByInterval) {
		            case BY_DAYS:
		                return I18n.i18n(row.getDate(), DateFormatKey.SHORT_DATE_ZEROPAD);
                    case BY_MONTHS:
                        return I18n.i18n(row.getDate(), DateFormatKey.MONTH_YEAR);
                    case BY_YEARS:
                        return I18n.i18n(row.getDate(), DateFormatKey.YEAR);
                    default:
                        return null;
                }
            }
			// Every other field is read through a getter named after the field, and any failure,
			// such as a missing getter, yields null instead of stopping the report.
			try {
				return ReflectionUtils.getValueFromGetter(row, field.getName());
			} catch (Exception e) {
				return null;
			}
		}

		public List<ProductTypeSaleReportRow> getRows() {
			return rows;
		}
	}

	/**
	 * Replaces the set; it must be set before getDataSource, since the filter is read when the
	 * query is built.
	 */
	public void setDaysOfWeek(Set<DayOfWeek> days) {
		daysOfWeek = days;
	}

	/**
	 * Replaces the set with days of the month; values are not range-checked here.
	 */
	public void setDaysOfMonth(Set<Integer> days) {
		daysOfMonth = days;
	}

	/**
	 * Adds a window rather than replacing existing ones; adding the same pair twice has no effect
	 * because the set holds equal Pairs once.
	 */
	public void addTimeOfDay(TimeOfDay startTime, TimeOfDay endTime) {
		timesOfDay.add(new Pair<TimeOfDay, TimeOfDay>(startTime, endTime));
	}

	/**
	 * Describes where sale lines come from as HQL fragments: the FROM entity, paths to the
	 * workstation, order lines and order, the timestamp used for dates, and a base WHERE
	 * condition. The fragments rely on the aliases ol and o defined in createMainQuery.
	 */
	public static class Source {

		/**
		 * The useDocumentTimestamp flag chooses which invoice timestamp drives both the date
		 * filters and the interval grouping.
		 */
		@NotNull
		public static Source getSourceForInvoices(boolean useDocumentTimestamp,
                boolean excludeIfDispatchDocumentExists) {
			return new Source("Invoice i", "i.workstation", "i.orderLines", "i.order",
					useDocumentTimestamp ? "i.documentTimestamp" : "i.vatTimestamp", "i.cancelled = false",
			        excludeIfDispatchDocumentExists);
		}

		/**
		 * Dispatch documents reach the order through ol.order, which works only because the main
		 * query joins order lines as ol before joining the order.
		 */
		public static final Source DISPATCH_DOCUMENTS = new Source("DispatchDocument dd JOIN dd.dispatchEvent event",
				"event.workstation", "event.orderLines", "ol.order", "dd.documentTimestamp", "dd.cancelled = false",
		        false);

		private final String from;
		private final String orderLines;
		private final String order;
		private final String timestamp;
		private final String baseCondition;
		private final String workstation;
		private final boolean excludeIfDispatchDocumentExists;

		/**
		 * Package-private, so instances come from the factory methods and the constant.
		 */
		Source(String from, String workstation, String orderLines, String order, String timestamp,
               String baseCondition, boolean excludeIfDispatchDocumentExists) {
			this.from = from;
			this.workstation = workstation;
			this.orderLines = orderLines;
			this.order = order;
			this.timestamp = timestamp;
			this.baseCondition = baseCondition;
			this.excludeIfDispatchDocumentExists = excludeIfDispatchDocumentExists;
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

		public boolean isExcludeIfDispatchDocumentExists() {
			return excludeIfDispatchDocumentExists;
		}

		public String baseCondition() {
			return baseCondition;
		}

		/**
		 * Enum names are quoted and joined into an IN list, e.g. two types give IN ('A', 'B'); an
		 * empty collection yields IN (''), which matches no known type.
		 */
		public static Source allDispatches(Collection<SalesOrderType> salesOrderTypes) {
			return new Source("DispatchEvent event", "event.workstation", "event.orderLines", "ol.order",
					"event.timestamp", "o.salesOrderType IN ('"
					+ StringUtils.build(salesOrderTypes, "', '", new EnumNameTextRenderer())  + "')", false);
		}
	}

    /**
     * Turns one query result array into a report row, reading columns by the fixed positions of
     * the SELECT in createMainQuery.
     */
    private class RowToObjectConverter {

        public ProductTypeSaleReportRow covert(Object[] row) {
            final Currency currency = (Currency) row[3];
            // A null SUM becomes zero, so the Quantity and the fixed-price margin can still be
            // computed.
            final BigDecimal quantityAmount = row[7] == null ? BigDecimal.ZERO : (BigDecimal) row[7];
            // The net total depends on the currency column; when it is null the price is null too,
            // and so are VATOnLine and deltaPrice.
            final Money price = getPrice(currency, (BigDecimal) row[8]);
            final Money deltaPrice = getDeltaPrice(row, price, quantityAmount);
            final Money grossPrice = getPrice(currency, (BigDecimal) row[9]);
            // VAT is gross minus net, rounded; e.g. gross 122 and net 100 give 22.
            final Money VATOnLine = grossPrice != null ? grossPrice.subtract(price).round() : null;
            final Long productTypeId = (Long) row[10];
            final String orgUnitName = (String) row[1];
            final String productTypeName = (String) row[2];
            final String code = (String) row[5];
            final String barCode = (String) row[6];
            final Quantity quantity = new Quantity(quantityAmount, (Metric) row[4]);
            final Long workstationId = showWorkstations ? (Long) row[30] : null;
            final String workstationName = showWorkstations ? (String) row[31] : null;
            // An empty string here means no workstation group and is replaced by a localized
            // placeholder label.
            final String workstationGroup = showWorkstationGroups ?
                    (String) (row[12] != null && !row[12].equals("") ? row[12] :
                            I18n.i18n("ProductTypeSaleReport.NoWorkstationGroup", "* no workstation group")) : null;
            final Long salesAgentId = showSalesAgents ? (Long) row[15] : null;
            // The placeholder wording depends on whether the organization unit is set up as a
            // restaurant, matching sumForSalesAgentLabel.
            final String salesAgentName = showSalesAgents ?
                    (String) (row[16] == null ? OrganizationUnitSettings.getInstance().isRestaurant() ?
                            I18n.i18n("ProductTypeSaleReport.NoWaiter", "* no waiter") :
                            I18n.i18n("ProductTypeSaleReport.NoSalesAgent", "* no sales agent") : row[16])
                    : null;
            final Long orderInitiatorId = showOrderInitiators ? (Long) row[17] : null;
            final String orderInitiatorName = showOrderInitiators ?
                    (String) (row[18] == null ? I18n.i18n("ProductTypeSaleReport.NoOrderInitiator",
                            "* no order initiator") : row[18]) : null;
            final Long productTypeGroup = showProductTypeGroups ? (Long) row[13] : null;
            final String productTypeGroupName = showProductTypeGroups ?
                    (String) (row[14] == null ? I18n.i18n("ProductTypeSaleReport.NoProductTypeGroup",
                            "* no product type group") : row[14]): null;
            // Owner columns are read when either owner option is on, which matches the SELECT
            // condition; an empty or null name shows as "/".
            final Long productTypeOwnerId = !showOnlySaleForProductOwner && !showProductOwner ? null : (Long) row[19];
            final String productTypeOwner = !showOnlySaleForProductOwner && !showProductOwner ? null :
                    (String) (row[20] != null && !row[20].equals("") ? row[20] : "/");
            final Long serviceAgentId = showServiceAgent ? (Long) row[21] : null;
            final String serviceAgent = showServiceAgent ?
                    (String) (row[22] == null ? I18n.i18n("ProductTypeSaleReport.NoServiceAgent",
                            "* no service agent") : row[22]) : null;
            final Date date = getIntervalDate(row);
            return new ProductTypeSaleReportRow(orgUnitName, productTypeId, productTypeName, code, barCode,
                    quantity, price, grossPrice, VATOnLine, deltaPrice, workstationId, workstationName,
                    workstationGroup, salesAgentId, salesAgentName, orderInitiatorId, orderInitiatorName,
                    productTypeOwnerId, productTypeOwner, serviceAgentId, serviceAgent, productTypeGroup,
                    productTypeGroupName, date);
        }

        /**
         * Margin is net minus cost, rounded. With a purchase price on the product the cost is unit
         * price times quantity, e.g. 100 − 6 × 10 = 40. Otherwise it is the summed inventory
         * value, and if that is also null the whole net price counts as margin.
         */
        private Money getDeltaPrice(Object[] row, Money price, BigDecimal quantityAmount) {
            if (showDeltaPrice && price != null) {
                final BigDecimal fixedPurchasePriceAmount = (BigDecimal) row[23];
                if (fixedPurchasePriceAmount != null) {
                    // The purchase price keeps its own currency, so this subtraction works only
                    // when Money accepts both currencies.
                    return price.subtract(new Money(fixedPurchasePriceAmount.multiply(quantityAmount), (Currency) row[24])).round();
                } else {
                    final BigDecimal purchaseValue = (BigDecimal) row[25];
                    if (purchaseValue != null) {
                        return price.subtract(new Money(purchaseValue, price.getCurrency())).round();
                    } else {
                        return price.round();
                    }
                }
            } else {
                return null;
            }
        }

        /**
         * Returns null instead of throwing when the row has no currency.
         */
        private Money getPrice(Currency currency, BigDecimal amount) {
            if (currency == null) {
                return null;
            } else {
                return new Money(amount, currency);
            }
        }
    }

    /**
     * Month numbers come from SQL extract as 1 to 12 and are lowered by one for
     * DateUtils.createDate, so month 3 is passed as 2. Years use month 0 and day 1, and months use
     * day 1.
     */
    private Date getIntervalDate(Object[] row) {
        switch (groupByInterval) {
            case NONE:
                return null;
            case BY_DAYS:
                // The day columns come from the day-boundary-adjusted timestamp, so the date
                // matches the BY_DAYS buckets of the query.
                return DateUtils.createDate((Integer) row[32], (Integer) row[33] - 1, (Integer) row[34]);
            case BY_MONTHS:
                return DateUtils.createDate((Integer) row[26], (Integer) row[27] - 1, 1);
            case BY_YEARS:
                return DateUtils.createDate((Integer) row[28], 0, 1);
            default:
                return null;
        }
    }

}
