/*
 * Builds the data for a JasperReports sales report that totals sales per sales agent over the
 * chosen date intervals, drawn from invoices, dispatch documents and internal-consumption,
 * representation and write-off orders. The constructor stores the filters, and getParameters
 * supplies the two compiled subreports and the header texts. getDataSource and getReportRows each
 * create a MyDataSource, which runs one HQL query per selected document type, folds the grouped
 * result rows into Row objects keyed by RowKey, and sorts them. The flags specifyDays and
 * showOrgUnits decide whether rows are split further by day and by organization unit, and the
 * queries and the keys both read these flags from the enclosing instance. Payment and product
 * details are gathered in maps during the same pass and served to the subreports as nested data
 * sources of the current row.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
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
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.blagajna.statistics.UsernameForPartyProvider;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

/**
 * The report layout is the compiled user_sales_report.jasper. The inner classes below read this
 * instance's filter fields directly, so they can only be created from an instance of this class.
 */
public class UserSaleReport extends AbstractReportData {


    /**
     * Users whose sales agent parties filter every query. An empty list means no agent filter, and
     * the header then shows All users. getParameters sorts this list in place by party name.
     */
    private List<User> users;
    /**
     * A copy sorted in the constructor. The same list builds the date condition of every query,
     * binds its parameters, and gives the header its interval text.
     */
    private List<DateTimeInterval> dateIntervals;
    /**
     * When set, invoice payments are read per RowKey and offered to the payments subreport. They
     * are only ever attached to INVOICE rows.
     */
    private boolean specifyPayments;
    /**
     * Splits rows by calendar day. The queries add, group and order on the cast date column, and
     * RowKey and ProductSubreportKey keep a date only while this is set.
     */
    private boolean specifyDays;
    /**
     * When set, each Row accumulates the points column of its result rows. Otherwise points stay
     * null.
     */
    private boolean showPoints;
    private boolean specifyByProductTypeType;
    private boolean showChart;
    /**
     * Only document types in this set are queried. An empty set yields no rows, and the
     * MyDataSource constructor then throws a UserException.
     */
    private Set<DocumentType> includedDocumentTypes;
    /**
     * Chooses the comparison in Row.compareTo. BY_MONEY_AMOUNT depends on the party totals being
     * filled in before the rows are sorted.
     */
    private UserSaleReportOrder orderBy;
    /**
     * When set, the queries also group by product, and productsMap collects one product line per
     * result row for the products subreport.
     */
    private boolean specifyProducts;
    /**
     * Bound to :orgUnits and matched against the order's vendor party when showOrgUnits is set,
     * and listed by name in the header. It must not be null, because the constructor calls isEmpty
     * on it.
     */
    private Collection<Party> organizationUnits;
    /**
     * Derived in the constructor. When set, it adds the vendor party columns, join and grouping to
     * the queries, and it keeps the unit id in the keys.
     */
    private boolean showOrgUnits;


    /**
     * Convenience form for a single interval: it wraps the interval in a singleton collection and
     * delegates to the full constructor.
     */
    public UserSaleReport(Collection<Party> organizationUnits, boolean byOrgUnits, List<User> users,
                          DateTimeInterval dateInterval, boolean specifyPayments, boolean specifyDays, boolean showPoints,
                          Set<DocumentType> includedDocumentTypes, boolean specifyByProductTypeType, boolean showChart,
                          UserSaleReportOrder orderBy, boolean specifyProducts) {
        this(organizationUnits, byOrgUnits, users, Collections.singleton(dateInterval), specifyPayments, specifyDays,
                showPoints, includedDocumentTypes, specifyByProductTypeType, showChart, orderBy, specifyProducts);
    }


    public UserSaleReport(Collection<Party> organizationUnits, boolean byOrgUnits, List<User> users,
                          Collection<DateTimeInterval> dateIntervals, boolean specifyPayments, boolean specifyDays, boolean showPoints,
                          Set<DocumentType> includedDocumentTypes, boolean specifyByProductTypeType, boolean showChart,
                          UserSaleReportOrder orderBy, boolean specifyProducts) {
        // The title and the intervals are also handed to AbstractReportData.
        super("/si/quasara/blagajna/sale/gui/user_sales_report.jasper",
                I18n.i18n("UserSaleReport.Title", "Sale report form"), dateIntervals);
        // Null entries are removed, so the list can be used for the agent filter and sorted by
        // party name without null checks.
        this.users = CollectionUtils.removeNullElements(users);
        // The constructor copies the collection before sorting, so the caller's collection keeps
        // its order. The sort uses DateTimeInterval's natural ordering.
        this.dateIntervals = new ArrayList<DateTimeInterval>(dateIntervals);
        Collections.sort(this.dateIntervals);
        this.specifyPayments = specifyPayments;
        this.specifyDays = specifyDays;
        this.showPoints = showPoints;
        this.includedDocumentTypes = includedDocumentTypes;
        this.specifyByProductTypeType = specifyByProductTypeType;
        this.showChart = showChart;
        this.orderBy = orderBy;
        this.specifyProducts = specifyProducts;
        // Splitting by unit happens only when it is requested and at least one unit is given.
        // Example: byOrgUnits true with an empty collection leaves this false, so no vp join and
        // no :orgUnits parameter are added.
        this.showOrgUnits = byOrgUnits && !organizationUnits.isEmpty();
        this.organizationUnits = organizationUnits;
    }


    /**
     * Returns a new map on every call. It loads both compiled subreports from the classpath and
     * fills in the flags the layout reads and the localized header labels.
     */
    public Map<String, Object> getParameters() {

        Map<String, Object> parameters = new HashMap<String, Object>();

        try {
            // Each subreport is loaded and localized with I18n before it is stored under the
            // parameter name the main report uses. A JRException is rethrown unchecked, so a load
            // failure stops the report.
            JasperReport paymentsSubReport = (JasperReport) JRLoader.loadObject(getClass().getResourceAsStream("/si/quasara/blagajna/sale/gui/user_sales_payments_subreport.jasper"));
            I18n.i18n(paymentsSubReport);
            parameters.put("paymentsSubReport", paymentsSubReport);
            JasperReport productsSubReport = (JasperReport) JRLoader.loadObject(getClass().getResourceAsStream("/si/quasara/blagajna/sale/gui/user_sales_products_subreport.jasper"));
            I18n.i18n(productsSubReport);
            parameters.put("productsSubReport", productsSubReport);
        } catch (JRException e) {
            throw new RuntimeException(e);
        }
        parameters.put("showChart", showChart);
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        // The header currency comes from the current organization unit's settings, not from the
        // currency found in the query results.
        parameters.put("currencyName", OrganizationUnitSettings.getInstance().getCurrency().getCode());
        parameters.put("specifyByProductTypeType", specifyByProductTypeType);
        // Lists one interval per line, each rendered through its localizedString property.
        parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
        parameters.put("specifyDays", specifyDays);
        parameters.put("showPoints", showPoints);
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        parameters.put("specifyProducts", specifyProducts);
        // Lists the selected units by name even when showOrgUnits is false. The layout decides
        // with showOrgUnits whether to show them.
        parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
        parameters.put("showOrgUnits", showOrgUnits);
        parameters.put("userLabel", I18n.i18n("UserSaleReport.UserLabel", "User:"));
        parameters.put("netAmountLabel", I18n.i18n("UserSaleReport.NetAmountLabel", "Net amount in"));
        parameters.put("grossAmountLabel", I18n.i18n("UserSaleReport.GrossAmountLabel", "Gross amount in"));
        parameters.put("servicesLabel", I18n.i18n("UserSaleReport.ServicesLabel", "Services gross in"));
        parameters.put("productsLabel", I18n.i18n("UserSaleReport.ProductsLabel", "Products gross in"));
        // With no user filter, the header shows a localized All users text instead of a list of
        // names.
        if (users.isEmpty()) {
            parameters.put("allUsers", I18n.i18n("UserSaleReport.AllUsersSelected", "All users"));
        } else {
            // Sorting here changes the users field itself. That is harmless for the queries, which
            // only use it as an IN list.
            sortUsers(users);
            parameters.put("allUsers", StringUtils.build(users, "\n", "\n", "party.name"));
        }

        // Collects the localized names of the included types, sorted alphabetically by their
        // translated text, one per line.
        List<String> list = new ArrayList<String>();
        String key;
        for (DocumentType docType : includedDocumentTypes) {
            key = "UserSaleReportForm.DocumentTypes." + docType.name();
            list.add(I18n.i18n(key));
        }
        Collections.sort(list);
        parameters.put("includedDocumentTypes", StringUtils.build(list, "\n"));

        return parameters;
    }

    /**
     * Orders users by party name with String.compareToIgnoreCase. Unlike Row's Collator ordering,
     * this comparison does not ignore accents.
     */
    private void sortUsers(List<User> users) {
        Collections.sort(users, new Comparator<User>() {
            public int compare(User obj1, User obj2) {
                return obj1.getParty().getName().compareToIgnoreCase(obj2.getParty().getName());
            }
        });
    }


    /**
     * Each call builds a new MyDataSource, which runs every query in its constructor using the
     * session from AbstractReportData.
     */
    public JRDataSource getDataSource() {
        return new MyDataSource(getSession());
    }


    /**
     * Produces a flat list without the report engine. It builds its own MyDataSource, walks the
     * already sorted rows through its iterator field, and splits each row's payments into cash and
     * non-cash totals.
     */
    public List<UserSaleReportRow> getReportRows() {
        List<UserSaleReportRow> reportRows = new ArrayList<UserSaleReportRow>();
        Row row;
        UserSaleReportRow saleReportRow;
        // Cash means the global default payment method. Any other payment method counts as
        // non-cash.
        PaymentMethod cashPaymentMethod = GlobalSettings.getInstance(getSession()).getDefaultPaymentMethod();
        PaymentRow paymentRow;
        MyDataSource dataSource = new MyDataSource(getSession());
        for (Iterator<Row> i = dataSource.iterator; i.hasNext(); ) {
            row = i.next();
            // Both amounts start at zero, so a row without payments keeps zero cash and zero
            // non-cash.
            saleReportRow = new UserSaleReportRow(row.getOrgUnitName(), row.getPartyName(), row.getUsername(), new Money(BigDecimal.ZERO), new Money(BigDecimal.ZERO));
            // Only INVOICE rows built with specifyPayments have payments. The key is rebuilt from
            // the row, and RowKey drops the date and unit the same way when their flags are off.
            // Example: party 5 with a payment of 30 in the default method and one of 20 in another
            // method gives cash 30 and non-cash 20.
            if (row.getHasPayments() && dataSource.paymentData.containsKey(new RowKey(row.getPartyId(), row.getDateCreated(), row.getOrgUnitId()))) {
                for (Iterator<PaymentRow> it = dataSource.paymentData.get(new RowKey(row.getPartyId(), row.getDateCreated(), row.getOrgUnitId())).iterator(); it.hasNext(); ) {
                    paymentRow = it.next();
                    if (paymentRow.getPaymentMethodId().equals(cashPaymentMethod.getId()))
                        saleReportRow.addCash(paymentRow.getPaymentTypeAmount());
                    else
                        saleReportRow.addNonCash(paymentRow.getPaymentTypeAmount());
                }
            }
            reportRows.add(saleReportRow);
        }

        return reportRows;
    }


    /**
     * Runs all queries once in its constructor and then hands the sorted rows to JasperReports one
     * at a time. currency, paymentData, userSums and productsMap are filled while loading and read
     * later by getFieldValue and getReportRows.
     */
    private class MyDataSource implements JRDataSource {

        /**
         * Set only at the end of the constructor, over the sorted data, and advanced by next.
         */
        private Iterator<Row> iterator;
        /**
         * The first currency seen in any of the queries. A later row in a different currency, even
         * from another document type, aborts loading.
         */
        private Currency currency;
        /**
         * The current row, set by next. getFieldValue reads it, so next must be called before any
         * field is requested.
         */
        private Row row;
        /**
         * Payment rows per RowKey. It is filled only when specifyPayments is set and invoices are
         * included.
         */
        private Map<RowKey, List<PaymentRow>> paymentData = new HashMap<RowKey, List<PaymentRow>>();
        /**
         * Gross sum per RowKey summed over all queried document types, because RowKey carries no
         * document type.
         */
        private Map<RowKey, BigDecimal> userSums = new HashMap<RowKey, BigDecimal>();
        private UsernameForPartyProvider usernameProvider;
        /**
         * Product lines per ProductSubreportKey. Unlike RowKey, that key includes the document
         * type, so each document type row gets its own list.
         */
        private Map<ProductSubreportKey, List<ProductSubreportRow>> productsMap = new HashMap<ProductSubreportKey, List<ProductSubreportRow>>();
        /**
         * Rows from all document types, appended query by query and sorted once at the end of the
         * constructor.
         */
        private List<Row> data = new ArrayList<Row>();


        /**
         * The types are loaded in this order: invoices, dispatch documents, then the three order
         * types. Collections.sort is stable, so rows that compare as equal keep this order in the
         * report.
         */
        public MyDataSource(Session session) {

            usernameProvider = new UsernameForPartyProvider(session);
            if (includedDocumentTypes.contains(DocumentType.INVOICE))
                readInvoicesAndPayments(session);
            if (includedDocumentTypes.contains(DocumentType.DISPATCH_DOCUMENT))
                readDispatchDocuments(session);
            if (includedDocumentTypes.contains(DocumentType.INTERNAL_CONSUMPTION))
                readOrders(session, DocumentType.INTERNAL_CONSUMPTION);
            if (includedDocumentTypes.contains(DocumentType.REPRESENTATION))
                readOrders(session, DocumentType.REPRESENTATION);
            if (includedDocumentTypes.contains(DocumentType.WRITE_OFF))
                readOrders(session, DocumentType.WRITE_OFF);

            // Empty data, including the case where no document type was selected, is reported to
            // the user as an exception instead of producing an empty report.
            if (data.size() == 0) {
                throw new UserException(I18n.i18n(
                        "UserSaleReportForm.DocumentHasNoRows", "No sale for chosen date interval nad selected document types."));
            }

            // The totals must be put on the rows before the sort. In BY_MONEY_AMOUNT mode,
            // compareTo reads partyTotal, and it stays null unless this runs.
            if (orderBy.equals(UserSaleReportOrder.BY_MONEY_AMOUNT)) {
                addUserSumsOnEachRow();
            }
            Collections.sort(data);
            iterator = data.iterator();
        }

        private void addUserSumsOnEachRow() {
            // Rows of the same party, day and unit but different document types all receive the
            // same cross-type total. Each row also gets its party's total over all its rows, which
            // the sort by amount uses.
            Map<Long, BigDecimal> partyTotals = new HashMap<>();
            for (Map.Entry<RowKey, BigDecimal> entry : userSums.entrySet()) {
                Long partyId = entry.getKey().getPartyId();
                // Example: keys for party 4 on two days with sums 100 and 150 give party 4 a total
                // of 250, and every row of party 4 receives 250.
                partyTotals.put(partyId, partyTotals.containsKey(partyId) ? partyTotals.get(partyId).add(entry.getValue()) : entry.getValue());
            }
            for (Row row : data) {
                row.partyTotal = partyTotals.get(row.getPartyId());
                row.setTotalSumForAllDocumentTypes(
                        userSums.get(new RowKey(row.getPartyId(), row.getDateCreated(), row.getOrgUnitId())));
            }
        }


        /**
         * Loads the payments first, then runs one grouped invoice query whose results are folded
         * as INVOICE rows.
         */
        private void readInvoicesAndPayments(Session session) {
            // read payments data
            if (specifyPayments) {
                // The payment result rows are used by position: index 0 is the party id, 2 the
                // amount, 3 the payment method id, 4 the method name, 5 the organization unit id
                // and 7 the day.
                for (Iterator paymentsIterator = StatisticsUtils.selectAllPaymentsInOrderCurrency(session,
                        dateIntervals, users, showOrgUnits, specifyDays); paymentsIterator.hasNext(); ) {
                    Object[] row = (Object[]) paymentsIterator.next();
                    // Date and unit are taken only when their flags are on. This matches the key
                    // sumarizeAndPrepareData builds for the invoice rows, so getFieldValue and
                    // getReportRows can find the list.
                    RowKey keyId = new RowKey((Long) row[0], specifyDays ? (Date) row[7] : null,
                            showOrgUnits ? (Long) row[5] : null);
                    if (!paymentData.containsKey(keyId)) {
                        paymentData.put(keyId, new ArrayList<PaymentRow>());
                    }
                    PaymentRow paymentRow = new PaymentRow((Long) row[3], (String) row[4], (BigDecimal) row[2]);
                    paymentData.get(keyId).add(paymentRow);
                }
            }
            // read invoices data
            Query invoicesQuery = session.createQuery(
                    "SELECT p.id, p.name, \n" +
                            Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", \n" +
                            Order.Hql.netTotalWithBothDiscounts("o", "ol") +
                            ", ol.productType.type, ol.grossUnitPrice.currency, \n" +
                            Order.Hql.documentTotalPoints("o", "ol", "pt") +
                            (specifyProducts ? ", pt.id, pt.name, SUM(ol.quantity.amount), ol.quantity.metric.name \n" :
                                    ", '', '', '', '' ") + (specifyDays ? ", cast(i.documentTimestamp as date) \n" : ", '' ") +
                            (showOrgUnits ? ", vp.id, vp.name " : ", '', ''") + " FROM Invoice i \n" +
                            "JOIN i.order o \n" +
                            "JOIN i.orderLines ol \n" +
                            "JOIN ol.productType pt \n" +
                            "JOIN o.salesAgentParty p \n" + (showOrgUnits ? "LEFT JOIN o.vendorParty vp \n" : "") +
                            "WHERE i.cancelled = false \n" +
                            DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "i.documentTimestamp") +
                            (users.isEmpty() ? "" : "AND p IN (:salesAgents) \n") +
                            (showOrgUnits ? "AND vp IN (:orgUnits) " : "") +
                            "GROUP BY p.id, p.name, \n" +
                            (showOrgUnits ? "vp.id, vp.name, " : "") +
                            (specifyProducts ? "pt.id, pt.name, ol.quantity.metric.name, \n" : "") +
                            (specifyDays ? "cast(i.documentTimestamp as date), " : "") +
                            "ol.productType.type, ol.grossUnitPrice.currency \n" +
                            "ORDER BY p.name, \n" + (showOrgUnits ? "vp.name, " : "") + (specifyDays ? "cast(i.documentTimestamp as date), " : "") +
                            (specifyProducts ? "pt.name, \n" : "") + "ol.productType.type"
            );
            // The points expression and the date conditions bring their own named parameters,
            // which are set here. The two lists are bound only when the matching clause was added
            // to the query string.
            Order.Hql.setDocumentTotalPointsParameters(invoicesQuery);
            DateTimeInterval.Hql.setQueryParameters(invoicesQuery, dateIntervals);
            if (showOrgUnits) {
                invoicesQuery.setParameterList("orgUnits", organizationUnits);
            }
            if (!users.isEmpty()) {
                invoicesQuery.setParameterList("salesAgents", StatisticsUtils.getPartiesFromUserList(users));
            }
            // Results are consumed one by one while sumarizeAndPrepareData runs, before the next
            // document type is queried.
            Iterator invoicesIterator = invoicesQuery.iterate();
            data.addAll(sumarizeAndPrepareData(invoicesIterator, DocumentType.INVOICE));
        }

        private void readDispatchDocuments(Session session) {
            // Uses the same column layout and grouping as the invoice query, dated by the dispatch
            // document's timestamp. Only order lines whose order has a DispatchEvent for this
            // dispatch document count, and cancelled dispatch documents are excluded.
            Query dispatchDocumentsQuery = session.createQuery(
                    "SELECT p.id, p.name, " +
                            Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", \n" +
                            Order.Hql.netTotalWithBothDiscounts("o", "ol") +
                            ", ol.productType.type, ol.grossUnitPrice.currency, " +
                            Order.Hql.documentTotalPoints("o", "ol", "pt") +
                            (specifyProducts ? ", pt.id, pt.name, SUM(ol.quantity.amount), ol.quantity.metric.name \n" :
                                    ", '', '', '', '' ") + (specifyDays ? ", cast(dd.documentTimestamp as date) \n" : ", '' ") +
                            (showOrgUnits ? ", vp.id, vp.name " : ", '', ''") + " FROM DispatchDocument dd " +
                            "JOIN dd.orderLines ol JOIN ol.order o JOIN ol.productType pt \n" +
                            "JOIN o.salesAgentParty p " + (showOrgUnits ? "LEFT JOIN o.vendorParty vp \n" : "") +
                            "WHERE EXISTS (SELECT 1 FROM DispatchEvent de WHERE de.order = o AND de.dispatchDocument.id = dd.id)" +
                            DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "dd.documentTimestamp") +
                            (users.isEmpty() ? "" : "AND p IN (:salesAgents) ") +
                            "AND dd.cancelled = false " + (showOrgUnits ? "AND vp IN (:orgUnits) " : "") +
                            "GROUP BY p.id, p.name, " + (showOrgUnits ? "vp.id, vp.name, " : "") +
                            (specifyProducts ? "pt.id, pt.name, ol.quantity.metric.name, \n" : "") +
                            (specifyDays ? "cast(dd.documentTimestamp as date), " : "") +
                            "ol.productType.type, ol.grossUnitPrice.currency " +
                            "ORDER BY p.name, " + (showOrgUnits ? "vp.name, " : "") + (specifyDays ? "cast(dd.documentTimestamp as date), " : "") +
                            (specifyProducts ? "pt.name, \n" : "") + "ol.productType.type");
            Order.Hql.setDocumentTotalPointsParameters(dispatchDocumentsQuery);
            DateTimeInterval.Hql.setQueryParameters(dispatchDocumentsQuery, dateIntervals);
            if (showOrgUnits) {
                dispatchDocumentsQuery.setParameterList("orgUnits", organizationUnits);
            }
            if (!users.isEmpty()) {
                dispatchDocumentsQuery.setParameterList("salesAgents", StatisticsUtils.getPartiesFromUserList(users));
            }
            Iterator dispatchDocumentsIterator = dispatchDocumentsQuery.iterate();
            data.addAll(sumarizeAndPrepareData(dispatchDocumentsIterator, DocumentType.DISPATCH_DOCUMENT));
        }

        private void readOrders(Session session, DocumentType documentType) {
            // Uses the same column layout for orders whose salesOrderType equals the document
            // type's name, dated by the order's creation time and skipping cancelled orders. The
            // constructor calls it once for each selected order-based type.
            Query ordersQuery = session.createQuery(
                    "SELECT p.id, p.name, " +
                            Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", \n" +
                            Order.Hql.netTotalWithBothDiscounts("o", "ol") +
                            ", ol.productType.type, ol.grossUnitPrice.currency, " +
                            Order.Hql.documentTotalPoints("o", "ol", "pt") +
                            (specifyProducts ? ", pt.id, pt.name, SUM(ol.quantity.amount), ol.quantity.metric.name \n" : ", '', '', '', '' ") +
                            (specifyDays ? ", cast(o.createdTimestamp as date) \n" : ", '' ") +
                            (showOrgUnits ? ", vp.id, vp.name " : ", '', ''") + " FROM OrderLine ol " +
                            "JOIN ol.order o JOIN ol.productType pt \n" +
                            "JOIN o.salesAgentParty p " + (showOrgUnits ? "LEFT JOIN o.vendorParty vp \n" : "") +
                            "WHERE o.salesOrderType = '" + documentType.toString() + "' " +
                            DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "o.createdTimestamp") +
                            (users.isEmpty() ? "" : "AND p IN (:salesAgents) ") +
                            "AND o.status <> 'CANCELLED' " + (showOrgUnits ? "AND vp IN (:orgUnits) " : "") +
                            "GROUP BY p.id, p.name, " +
                            (showOrgUnits ? "vp.id, vp.name, " : "") +
                            (specifyProducts ? "pt.id, pt.name, ol.quantity.metric.name, \n" : "") +
                            (specifyDays ? "cast(o.createdTimestamp as date), " : "") +
                            "ol.productType.type, ol.grossUnitPrice.currency " +
                            "ORDER BY p.name, " + (showOrgUnits ? "vp.name, " : "") + (specifyDays ? "cast(o.createdTimestamp as date), " : "") +
                            (specifyProducts ? "pt.name, \n" : "") + "ol.productType.type");
            Order.Hql.setDocumentTotalPointsParameters(ordersQuery);
            DateTimeInterval.Hql.setQueryParameters(ordersQuery, dateIntervals);
            if (showOrgUnits) {
                ordersQuery.setParameterList("orgUnits", organizationUnits);
            }
            if (!users.isEmpty()) {
                ordersQuery.setParameterList("salesAgents", StatisticsUtils.getPartiesFromUserList(users));
            }
            Iterator dispatchDocumentsIterator = ordersQuery.iterate();
            data.addAll(sumarizeAndPrepareData(dispatchDocumentsIterator, documentType));
        }


        /**
         * Advances over the rows in their sorted order. Returning false ends the main report.
         */
        public boolean next() throws JRException {
            if (!iterator.hasNext())
                return false;
            row = iterator.next();
            return true;
        }

        /**
         * The current row's key is built first. The two subreport field names get new nested data
         * sources, username goes to the provider, and any other field is read from the Row through
         * ReflectionUtils.getValueFromGetter using the field's name.
         */
        public Object getFieldValue(JRField field) throws JRException {
            RowKey keyId = new RowKey(row.getPartyId(), row.getDateCreated(), row.getOrgUnitId());
            // subreport data sources are served as field values of the current row
            if ("paymentsDataSource".equals(field.getName())) {
                // A payment list is offered only for INVOICE rows that have payments. For any
                // other row the subreport field is null.
                if (specifyPayments && paymentData.containsKey(keyId)
                        && row.getDocumentType().equals(DocumentType.INVOICE)) {
                    final List<PaymentRow> list = paymentData.get(keyId);
                    // The list is sorted in place with PaymentRow's own ordering each time this
                    // field is requested.
                    Collections.sort(list);
                    // The source is rewindable: moveFirst starts again from the same list.
                    return new JRRewindableDataSource() {
                        private Iterator<PaymentRow> myiterator = list.iterator();
                        private PaymentRow subrow;

                        public void moveFirst() throws JRException {
                            myiterator = list.iterator();
                        }

                        public boolean next() throws JRException {
                            if (!myiterator.hasNext())
                                return false;
                            subrow = myiterator.next();
                            return true;
                        }

                        public Object getFieldValue(JRField jrField) throws JRException {
                            return ReflectionUtils.getValueFromGetter(subrow, jrField.getName());
                        }
                    };
                }
                return null;
            } else if ("productsDataSource".equals(field.getName())) {
                if (specifyProducts) {
                    // The product list is found by the party, document type, day and unit of the
                    // current row. moveFirst reads the outer row field at call time, not the row
                    // that was current when this source was made.
                    return new JRRewindableDataSource() {
                        private Iterator<ProductSubreportRow> myiterator =
                                productsMap.get(new ProductSubreportKey(row.getPartyId(), row.getDocumentType(),
                                        row.getDateCreated(), row.getOrgUnitId())).iterator();
                        private ProductSubreportRow subrow;

                        public void moveFirst() throws JRException {
                            myiterator = productsMap.get(new ProductSubreportKey(row.getPartyId(), row.getDocumentType(),
                                    row.getDateCreated(), row.getOrgUnitId())).iterator();
                        }

                        public boolean next() throws JRException {
                            if (!myiterator.hasNext())
                                return false;
                            subrow = myiterator.next();
                            return true;
                        }

                        public Object getFieldValue(JRField jrField) throws JRException {
                            return ReflectionUtils.getValueFromGetter(subrow, jrField.getName());
                        }
                    };
                }
                return null;
            } else if ("username".equals(field.getName())) {
                // The username is looked up again through usernameProvider instead of being taken
                // from the stored Row.
                return usernameProvider.getUsername(row.getPartyId());
            } else {
                return ReflectionUtils.getValueFromGetter(row, field.getName());
            }
        }


        /**
         * Folds one query's grouped results into one Row per RowKey for the given document type,
         * accumulating gross, net, product and service sums and points. It also adds to userSums
         * and productsMap, which persist across calls, while dataMap is local, so rows of
         * different document types stay separate.
         */
        private Collection<Row> sumarizeAndPrepareData(Iterator iterator, DocumentType documentType) {

            Map<RowKey, Row> dataMap = new HashMap<RowKey, Row>();
            Row dataRow;
            Long partyId;
            ProductSubreportKey productsKey;
            List<ProductSubreportRow> products;
            while (iterator.hasNext()) {
                Object[] row = (Object[]) iterator.next();
                // all rows must share a single currency
                if (currency == null) {
                    currency = (Currency) row[5];
                } else if (!currency.equals(row[5])) {
                    throw new UserException(I18n.i18n("UserSaleReportForm.TwoCurrencies",
                            "Sale data is presented in two different currencies. Please select period in which only one currency is in use."));
                }

                // Positions follow the fixed select layout: 11 is the day and 12 the unit id. They
                // are read only when their flag is on, because otherwise those columns hold ''.
                Date date = specifyDays ? (Date) row[11] : null;
                Long orgUnitId = showOrgUnits ? (Long) row[12] : null;
                RowKey keyId = new RowKey((Long) row[0], date, orgUnitId);
                BigDecimal amountToAdd = (BigDecimal) row[2];
                BigDecimal netAmountToAdd = (BigDecimal) row[3];
                // Example: invoice rows of 40 and 60 and a dispatch row of 25 under the same key
                // give a userSums entry of 125.
                userSums.put(keyId, userSums.get(keyId) == null ? amountToAdd : userSums.get(keyId).add(amountToAdd));

                // Each result row becomes one product line: row[7] to row[10] give the product id,
                // name, summed quantity and metric, and the row's gross amount is passed as the
                // price.
                if (specifyProducts) {
                    productsKey = new ProductSubreportKey((Long) row[0], documentType, date, orgUnitId);
                    products = productsMap.get(productsKey);
                    if (products == null) {
                        products = new ArrayList<ProductSubreportRow>();
                    }
                    products.add(new ProductSubreportRow((Long) row[7], row[8].toString(), (BigDecimal) row[9],
                            amountToAdd, (Currency) row[5], row[10].toString()));
                    // The list is put back every time, so a newly created list is stored.
                    productsMap.put(productsKey, products);
                }

                // The first result for a key creates the Row. Later results with the same key only
                // add to its sums.
                dataRow = dataMap.get(keyId);
                if (dataRow == null) {
                    dataRow = new Row();
                    dataRow.setPartyId((partyId = (Long) row[0]));
                    dataRow.setPartyName(((String) row[1]).trim());
                    dataRow.setUsername(usernameProvider.getUsername(partyId));
                    dataRow.setCurrency((Currency) row[5]);
                    dataRow.setDocumentType(documentType);
                    dataRow.setDateCreated(date);
                    dataRow.setOrgUnitId(orgUnitId);
                    dataRow.setOrgUnitName((String) row[13]);
                    // Marks the row so getReportRows looks up its payments. Only invoice rows can
                    // be marked.
                    if (specifyPayments &&
                            documentType.equals(DocumentType.INVOICE)) {
                        dataRow.setHasPayments(true);
                    }
                    dataMap.put(keyId, dataRow);
                }
                // Any product type type other than PRODUCT counts toward the services sum.
                if (row[4].equals(ProductTypeType.PRODUCT))
                    dataRow.addSumAmountForDocumentTypeProducts(amountToAdd);
                else
                    dataRow.addSumAmountForDocumentTypeServices(amountToAdd);
                dataRow.addSumAmountForDocumentType(amountToAdd);
                dataRow.addSumNetAmountForDocumentType(netAmountToAdd);
                // The points of every result row are added, because setPoints accumulates and
                // skips null.
                if (showPoints) {
                    dataRow.setPoints((BigDecimal) row[6]);
                }
            }
            return dataMap.values();
        }


    }


    /**
     * Identifies a report row apart from its document type: the party, plus the day and unit only
     * when their flags are on. Example: with specifyDays off, party 7 on two different days gives
     * two equal keys, so their sums merge.
     */
    private class RowKey {

        private Date date;
        private Long partyId;
        private Long orgUnitId;


        /**
         * The date and unit are dropped here when their flags are off, so callers can pass them
         * regardless of the flags.
         */
        public RowKey(Long userId, Date date, Long orgUnitId) {
            this.date = specifyDays ? date : null;
            this.orgUnitId = showOrgUnits ? orgUnitId : null;
            partyId = userId;
        }


        public Long getPartyId() {
            return partyId;
        }

        public void setPartyId(Long partyId) {
            this.partyId = partyId;
        }

        public Date getDate() {
            return date;
        }

        public Long getOrgUnitId() {
            return orgUnitId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RowKey rowKey = (RowKey) o;

            if (date != null ? !date.equals(rowKey.date) : rowKey.date != null) return false;
            if (orgUnitId != null ? !orgUnitId.equals(rowKey.orgUnitId) : rowKey.orgUnitId != null) return false;
            if (!partyId.equals(rowKey.partyId)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = date != null ? date.hashCode() : 0;
            result = 31 * result + partyId.hashCode();
            result = 31 * result + (orgUnitId != null ? orgUnitId.hashCode() : 0);
            return result;
        }
    }

    /**
     * One report line: a party and a document type, optionally split per day and unit. The sum
     * fields start null, and the add methods store the first value, then add. The main report
     * reads its fields through these getters by name.
     */
    private class Row implements Comparable<Row> {

        private Long partyId;
        private String partyName;
        private String userName;
        private Long orgUnitId;
        private String orgUnitName;
        private Date dateCreated;
        private DocumentType documentType;
        private Boolean hasPayments = false;
        /**
         * Gross total for this key and document type. The net total and the gross split into
         * PRODUCT and other types follow in the next fields.
         */
        private BigDecimal sumAmountForDocumentType;
        private BigDecimal sumNetAmountForDocumentType;
        private BigDecimal sumAmountForDocumentTypeProducts;
        private BigDecimal sumAmountForDocumentTypeServices;
        private ProductTypeType productTypeType;
        private BigDecimal points;
        private Currency currency;
        /**
         * Gross total across all document types for the same key, copied from userSums only in
         * BY_MONEY_AMOUNT mode.
         */
        private BigDecimal totalSumForAllDocumentTypes;
        /**
         * Sum of the party's userSums over all its keys, read directly by compareTo in
         * BY_MONEY_AMOUNT mode.
         */
        private BigDecimal partyTotal;


        public Row() {
        }


        public Long getPartyId() {
            return partyId;
        }

        public void setPartyId(Long partyId) {
            this.partyId = partyId;
        }

        public Date getDateCreated() {
            return dateCreated;
        }

        public void setDateCreated(Date dateCreated) {
            this.dateCreated = dateCreated;
        }

        public DocumentType getDocumentType() {
            return documentType;
        }

        /**
         * Localized label built with the same key prefix that getParameters uses for the header
         * list of document types.
         */
        public String getI18nDocumentType() {
            return I18n.i18n("UserSaleReportForm.DocumentTypes." + documentType.name());
        }

        public void setDocumentType(DocumentType documentType) {
            this.documentType = documentType;
        }

        public boolean getHasPayments() {
            return hasPayments;
        }

        public void setHasPayments(boolean hasPayments) {
            this.hasPayments = hasPayments;
        }

        public String getPartyName() {
            return partyName;
        }

        public void setPartyName(String partyName) {
            this.partyName = partyName;
        }

        public String getUsername() {
            return userName;
        }

        public void setUsername(String userName) {
            this.userName = userName;
        }

        public Long getOrgUnitId() {
            return orgUnitId;
        }

        public void setOrgUnitId(Long orgUnitId) {
            this.orgUnitId = orgUnitId;
        }

        public String getOrgUnitName() {
            return orgUnitName;
        }

        public void setOrgUnitName(String orgUnitName) {
            this.orgUnitName = orgUnitName;
        }

        public BigDecimal getSumAmountForDocumentType() {
            return sumAmountForDocumentType;
        }

        public void addSumAmountForDocumentType(BigDecimal sumAmountForDocumentType) {
            // The first call stores the value, and later calls add to it. Example: 40 then 60
            // gives 100.
            this.sumAmountForDocumentType = this.sumAmountForDocumentType == null ? sumAmountForDocumentType :
                    this.sumAmountForDocumentType.add(sumAmountForDocumentType);
        }

        public BigDecimal getSumNetAmountForDocumentType() {
            return sumNetAmountForDocumentType;
        }

        public void addSumNetAmountForDocumentType(BigDecimal sumNetAmountForDocumentType) {
            this.sumNetAmountForDocumentType = this.sumNetAmountForDocumentType == null ? sumNetAmountForDocumentType :
                    this.sumNetAmountForDocumentType.add(sumNetAmountForDocumentType);
        }

        public BigDecimal getSumAmountForDocumentTypeProducts() {
            return sumAmountForDocumentTypeProducts;
        }

        public void addSumAmountForDocumentTypeProducts(BigDecimal sumAmountForDocumentTypeProducts) {
            this.sumAmountForDocumentTypeProducts = this.sumAmountForDocumentTypeProducts == null ? sumAmountForDocumentTypeProducts :
                    this.sumAmountForDocumentTypeProducts.add(sumAmountForDocumentTypeProducts);
        }

        public BigDecimal getSumAmountForDocumentTypeServices() {
            return sumAmountForDocumentTypeServices;
        }

        public void addSumAmountForDocumentTypeServices(BigDecimal sumAmountForDocumentTypeServices) {
            this.sumAmountForDocumentTypeServices = this.sumAmountForDocumentTypeServices == null ? sumAmountForDocumentTypeServices :
                    this.sumAmountForDocumentTypeServices.add(sumAmountForDocumentTypeServices);
        }

        public ProductTypeType getProductTypeType() {
            return productTypeType;
        }

        public void setProductTypeType(ProductTypeType productTypeType) {
            this.productTypeType = productTypeType;
        }

        public String getCurrencyName() {
            // Returns the code of the currency set while folding; it must have been set before
            // this is read.
            return currency.getCode();
        }

        public void setCurrency(Currency currency) {
            this.currency = currency;
        }

        public BigDecimal getPoints() {
            return points;
        }

        /**
         * Adds to the stored points and ignores null, despite the setter name.
         */
        public void setPoints(BigDecimal pointsAugend) {
            if (pointsAugend != null)
                points = points == null ? pointsAugend : points.add(pointsAugend);
        }

        /**
         * Also adds rather than replaces. addUserSumsOnEachRow calls it once per row, so it ends
         * up holding that one value.
         */
        public void setTotalSumForAllDocumentTypes(BigDecimal totalSumForAllDocumentTypes) {
            this.totalSumForAllDocumentTypes = this.totalSumForAllDocumentTypes == null ? totalSumForAllDocumentTypes :
                    this.totalSumForAllDocumentTypes.add(totalSumForAllDocumentTypes);
        }

        public BigDecimal getTotalSumForAllDocumentTypes() {
            return totalSumForAllDocumentTypes;
        }

        /**
         * By name: Collator at PRIMARY strength ignores case and accent differences. Ties are
         * broken by date when days are specified. Otherwise, rows of the same party are ordered by
         * date (or equal), and different parties are ordered by the ascending total of all their
         * rows, then by party id. Example: totals 100 and 250 put the 100 party first.
         */
        public int compareTo(Row o) {
            // A new Collator for the default locale is created on every comparison.
            if (orderBy == UserSaleReportOrder.BY_SALES_AGENT_NAME) {
                Collator collator = Collator.getInstance();
                collator.setStrength(Collator.PRIMARY);
                int nameComparator = collator.compare(getPartyName(), o.getPartyName());
                if (specifyDays && getDateCreated() != null && nameComparator == 0) {
                    return getDateCreated().compareTo(o.getDateCreated());
                }
                return nameComparator;
            } else {
                // When days are off, rows of the same party compare as equal, so the stable sort
                // keeps them in loading order.
                if (getPartyId().equals(o.getPartyId())) {
                    if (specifyDays) {
                        return getDateCreated().compareTo(o.getDateCreated());
                    }
                    return 0;
                }
                // partyTotal is set only by addUserSumsOnEachRow, so this branch depends on that
                // method having run before the sort.
                int totalComparator = partyTotal.compareTo(o.partyTotal);
                return totalComparator != 0 ? totalComparator : getPartyId().compareTo(o.getPartyId());
            }
        }
    }


    /**
     * Key for product lines, built like RowKey but also including the document type, so invoice
     * and dispatch rows of one party keep separate product lists.
     */
    private class ProductSubreportKey {

        private Date date;
        private Long userId;
        private DocumentType documentType;
        private Long orgUnitId;

        /**
         * The date and unit are kept only when their flags are on, mirroring RowKey.
         */
        public ProductSubreportKey(Long userId, DocumentType documentType, Date date, Long orgUnitId) {
            this.userId = userId;
            this.documentType = documentType;
            this.orgUnitId = showOrgUnits ? orgUnitId : null;
            if (specifyDays) {
                this.date = date;
            }
        }

        public DocumentType getDocumentType() {
            return documentType;
        }

        public Long getUserId() {
            return userId;
        }

        public Date getDate() {
            return date;
        }

        public Long getOrgUnitId() {
            return orgUnitId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ProductSubreportKey that = (ProductSubreportKey) o;

            if (date != null ? !date.equals(that.date) : that.date != null) return false;
            if (documentType != that.documentType) return false;
            if (orgUnitId != null ? !orgUnitId.equals(that.orgUnitId) : that.orgUnitId != null) return false;
            if (!userId.equals(that.userId)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = date != null ? date.hashCode() : 0;
            result = 31 * result + userId.hashCode();
            result = 31 * result + documentType.hashCode();
            result = 31 * result + (orgUnitId != null ? orgUnitId.hashCode() : 0);
            return result;
        }
    }


    /**
     * One line of the products subreport, read by field name through its getters.
     */
    private class ProductSubreportRow {

        private Long productId;
        private String productName;
        private BigDecimal amount;
        private BigDecimal price;
        private Currency currency;
        private String metricName;

        public ProductSubreportRow(Long productId, String productName, BigDecimal amount, BigDecimal price, Currency currency,
                                   String metricName) {
            this.productId = productId;
            this.productName = productName;
            // amount holds the summed quantity and price holds the gross total of that product
            // group, as passed in by sumarizeAndPrepareData.
            this.amount = amount;
            this.price = price;
            this.currency = currency;
            this.metricName = metricName;
        }

        public Long getProductId() {
            return productId;
        }

        public String getProductName() {
            return productName;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public BigDecimal getPrice() {
            return price;
        }

        /**
         * Returns the code of the currency taken from the query row.
         */
        public String getCurrencyName() {
            return currency.getCode();
        }

        public String getMetricName() {
            return metricName;
        }
    }

}
