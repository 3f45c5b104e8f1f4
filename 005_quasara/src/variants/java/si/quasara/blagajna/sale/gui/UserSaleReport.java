/*
 * Builds the data for a per-sales-agent sales report rendered with JasperReports. The constructor
 * fixes filters and flags, getParameters supplies header texts, flags and two compiled subreports,
 * and getDataSource runs the Hibernate queries. The inner data source reads invoices, dispatch
 * documents and order-based document types for the chosen intervals. It folds the grouped query
 * rows into one Row per party, document type and, when enabled, day and org unit, then sorts them.
 * RowKey and ProductSubreportKey index shared sums, payment lists and product lists, so the same
 * grouping is used when the template later asks for subreport sources.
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
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.sale.DocumentType;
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
 * Holds the report options. The inner classes are non-static and read specifyDays, showOrgUnits
 * and orderBy directly, so keys and ordering always follow this instance's flags.
 */
public class UserSaleReport extends AbstractReportData {

    /**
     * An empty list means no sales-agent filter in any query and "All users" in the header;
     * getParameters sorts this list in place.
     */
    private List<User> users;
    /**
     * Sorted copy of the intervals; the same list drives every query's date condition, the payment
     * query and the header text.
     */
    private List<DateTimeInterval> dateIntervals;
    private boolean specifyPayments;
    /**
     * When set, each query groups by the calendar day of its timestamp and keys carry that day;
     * otherwise the day column is an empty literal and keys hold null.
     */
    private boolean specifyDays;
    private boolean showPoints;
    private boolean specifyByProductTypeType;
    private boolean showChart;
    /**
     * Decides which reads the data source runs and is listed by localized label in the header.
     */
    private Set<DocumentType> includedDocumentTypes;
    /**
     * BY_SALES_AGENT_NAME sorts by collated party name; BY_MONEY_AMOUNT makes the data source
     * compute party totals first, which compareTo then reads.
     */
    private UserSaleReportOrder orderBy;
    private boolean specifyProducts;
    /**
     * Bound as the orgUnits query parameter only when showOrgUnits is set, but always listed in
     * the header.
     */
    private Collection<Party> organizationUnits;
    private boolean showOrgUnits;

    /**
     * Wraps the single interval in a singleton collection and delegates, so both constructors end
     * in the same state.
     */
    public UserSaleReport(Collection<Party> organizationUnits, boolean showOrgUnits, List<User> users, DateTimeInterval dateInterval, boolean specifyPayments,
                          boolean specifyDays, boolean showPoints, Set<DocumentType> includedDocumentTypes,
                          boolean specifyByProductTypeType, boolean showChart, UserSaleReportOrder orderBy,
                          boolean specifyProducts) {
        this(organizationUnits, showOrgUnits, users, Collections.singleton(dateInterval), specifyPayments, specifyDays, showPoints,
                includedDocumentTypes, specifyByProductTypeType, showChart, orderBy, specifyProducts);
    }

    /**
     * Passes the compiled main template path, localized title and intervals to the base class.
     * includedDocumentTypes and organizationUnits are stored as given, not copied.
     */
    public UserSaleReport(Collection<Party> organizationUnits, boolean showOrgUnits, List<User> users, Collection<DateTimeInterval> dateIntervals, boolean specifyPayments,
                          boolean specifyDays, boolean showPoints, Set<DocumentType> includedDocumentTypes,
                          boolean specifyByProductTypeType, boolean showChart, UserSaleReportOrder orderBy,
                          boolean specifyProducts) {
        super("/si/quasara/blagajna/sale/gui/user_sales_report.jasper", I18n.i18n("UserSaleReport.Title", "Sale report form"),
                dateIntervals);
        // The result of removeNullElements is what the queries test for emptiness when deciding
        // whether to filter by sales agent.
        this.users = CollectionUtils.removeNullElements(users);
        this.dateIntervals = new ArrayList<>(dateIntervals);
        // Sorting uses DateTimeInterval's natural order and fixes the order of the intervals in
        // the header list.
        Collections.sort(this.dateIntervals);
        this.specifyPayments = specifyPayments;
        this.specifyDays = specifyDays;
        this.showPoints = showPoints;
        this.includedDocumentTypes = includedDocumentTypes;
        this.specifyByProductTypeType = specifyByProductTypeType;
        this.showChart = showChart;
        this.orderBy = orderBy;
        this.specifyProducts = specifyProducts;
        this.showOrgUnits = showOrgUnits;
        this.organizationUnits = organizationUnits;
    }

    /**
     * Builds the template parameters: two subreports, flags passed through so the template can
     * show or hide sections, localized labels, and header lists of intervals, org units, users and
     * document types.
     */
    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        // Both subreports are read from the classpath on every call and passed through I18n before
        // use; a JRException is rethrown wrapped in an unchecked RuntimeException.
        try {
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
        // The print time is the moment the parameters are built, formatted as a short date-time.
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        // The currency label comes from the workstation settings, not from the queried data; each
        // Row carries its own currency read from the query.
        parameters.put("currencyName", OrganizationUnitSettings.getInstance().getCurrency().getCode());
        parameters.put("specifyByProductTypeType", specifyByProductTypeType);
        parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
        parameters.put("specifyDays", specifyDays);
        parameters.put("showPoints", showPoints);
        // Always the current organization unit's name, even when several org units are selected.
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        parameters.put("specifyProducts", specifyProducts);
        // The header lists every selected org unit whether or not showOrgUnits splits the rows by
        // them.
        parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
        parameters.put("showOrgUnits", showOrgUnits);
        parameters.put("userLabel", I18n.i18n("UserSaleReport.UserLabel", "User:"));
        parameters.put("netAmountLabel", I18n.i18n("UserSaleReport.NetAmountLabel", "Net amount in"));
        parameters.put("grossAmountLabel", I18n.i18n("UserSaleReport.GrossAmountLabel", "Gross amount in"));
        parameters.put("servicesLabel", I18n.i18n("UserSaleReport.ServicesLabel", "Services gross in"));
        parameters.put("productsLabel", I18n.i18n("UserSaleReport.ProductsLabel", "Products gross in"));

        // An empty user list means no filter, so the header shows the all-users text instead of
        // names.
        if (users.isEmpty()) {
            parameters.put("allUsers", I18n.i18n("UserSaleReport.AllUsersSelected", "All users"));
        } else {
            // Sorts the users field itself, so the new order persists after this call.
            sortUsers(users);
            parameters.put("allUsers", StringUtils.build(users, "\n", "\n", "party.name"));
        }
        // Document types are listed by localized label and sorted alphabetically on that text, not
        // in enum order.
        List<String> list = new ArrayList<>();
        for (DocumentType docType : includedDocumentTypes) {
            list.add(I18n.i18n("UserSaleReportForm.DocumentTypes." + docType.name()));
        }
        Collections.sort(list);
        parameters.put("includedDocumentTypes", StringUtils.build(list, "\n"));


        return parameters;
    }

    /**
     * Case-insensitive order by party name via compareToIgnoreCase; each user needs a party with a
     * non-null name or the comparison throws.
     */
    private void sortUsers(List<User> users) {
        Collections.sort(users, new Comparator<User>() {
            @Override
            public int compare(User obj1, User obj2) {
                return obj1.getParty().getName().compareToIgnoreCase(obj2.getParty().getName());
            }
        });
    }

    /**
     * Each call builds a new MyDataSource, so all queries run again; construction throws
     * UserException when nothing matches or when two currencies appear.
     */
    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource(getSession());
    }

    /**
     * Runs every read eagerly in its constructor, then serves the sorted rows one by one through
     * next and getFieldValue. Its fields are shared by all reads: currency pins the single allowed
     * currency, userSums adds gross amounts per RowKey across document types, and paymentData and
     * productsMap feed the subreports.
     */
    private class MyDataSource implements JRDataSource {

        private Iterator<Row> iterator;
        private Currency currency;
        /**
         * Current row of the outer cursor; getFieldValue and the product subreport's moveFirst
         * both read it.
         */
        private Row row;
        private Map<RowKey, List<PaymentRow>> paymentData = new HashMap<RowKey, List<PaymentRow>>();
        /**
         * Gross per party, day and org unit summed over all document types, e.g. invoices 120.00
         * plus dispatch documents 30.00 give 150.00 under one key.
         */
        private Map<RowKey, BigDecimal> userSums = new HashMap<RowKey, BigDecimal>();
        private UsernameForPartyProvider usernameProvider;
        /**
         * Product subreport lines per party, document type, day and org unit.
         */
        private Map<ProductSubreportKey, List<ProductSubreportRow>> productsMap = new HashMap<>();
        private List<Row> data = new ArrayList<Row>();

        /**
         * The username provider must exist before the reads, because sumarizeAndPrepareData stores
         * usernames as it creates rows.
         */
        public MyDataSource(Session session) {
            usernameProvider = new UsernameForPartyProvider(session);
            // Reads run in this fixed order and Collections.sort is stable, so rows of different
            // document types that compare equal appear as invoices, dispatch documents, internal
            // consumption, representation, then write-off.
            if (includedDocumentTypes.contains(DocumentType.INVOICE)) {
                readInvoicesAndPayments(session);
            }
            if (includedDocumentTypes.contains(DocumentType.DISPATCH_DOCUMENT)) {
                readDispatchDocuments(session);
            }
            if (includedDocumentTypes.contains(DocumentType.INTERNAL_CONSUMPTION)) {
                readOrders(session, DocumentType.INTERNAL_CONSUMPTION);
            }
            if (includedDocumentTypes.contains(DocumentType.REPRESENTATION)) {
                readOrders(session, DocumentType.REPRESENTATION);
            }
            if (includedDocumentTypes.contains(DocumentType.WRITE_OFF)) {
                readOrders(session, DocumentType.WRITE_OFF);
            }

            // An empty result stops report creation with a user-facing message instead of
            // producing an empty report.
            if (data.size() == 0) {
                throw new UserException(
                        I18n.i18n("UserSaleReportForm.DocumentHasNoRows", "No sale for chosen date interval nad " +
                                "selected document types."));
            }

            // Party totals are computed only for money ordering, and compareTo reads partyTotal
            // only in that mode.
            if (orderBy.equals(UserSaleReportOrder.BY_MONEY_AMOUNT)) {
                addUserSumsOnEachRow();
            }
            Collections.sort(data);
            iterator = data.iterator();
        }

        /**
         * Folds userSums into one total per party over all days and org units, then stamps each
         * row with that party total and with the cross-type sum of its own key. Example: keys (5,
         * Mon) = 150.00 and (5, Tue) = 40.00 give partyTotal 190.00 on every row of party 5, while
         * a Monday row gets 150.00 as its total for all types.
         */
        private void addUserSumsOnEachRow() {
            Map<Long, BigDecimal> partyTotals = new HashMap<>();
            for (Map.Entry<RowKey, BigDecimal> entry : userSums.entrySet()) {
                Long partyId = entry.getKey().getPartyId();
                partyTotals.put(partyId, partyTotals.containsKey(partyId) ? partyTotals.get(partyId).add(entry.getValue()) : entry.getValue());
            }
            for (Row row : data) {
                row.partyTotal = partyTotals.get(row.getPartyId());
                // The key is rebuilt from the row's own fields; it is always present in userSums
                // because both were filled from the same query row.
                row.setTotalSumForAllDocumentTypes(userSums.get(new RowKey(row.getPartyId(), row.getDateCreated(), row.getOrgUnitId())));
            }
        }

        /**
         * Payments are loaded only when requested and are grouped into lists by the same RowKey
         * the invoice rows use, so getFieldValue can find them for each row.
         */
        private void readInvoicesAndPayments(Session session) {

            if (specifyPayments) {
                Iterator paymentsIterator = StatisticsUtils.selectAllPaymentsInOrderCurrency(session, dateIntervals, users, showOrgUnits, specifyDays);
                while (paymentsIterator.hasNext()) {
                    Object[] row = (Object[]) paymentsIterator.next();
                    // Payment rows are read by position: 0 as the party, 7 as the day and 5 as the
                    // org unit, each used only when its flag is on; RowKey nulls them again when
                    // the flag is off.
                    RowKey keyId = new RowKey((Long) row[0], specifyDays ? (Date) row[7] : null,
                            showOrgUnits ? (Long) row[5] : null);
                    if (!paymentData.containsKey(keyId)) {
                        paymentData.put(keyId, new ArrayList<PaymentRow>());
                    }
                    // PaymentRow is built from positions 3, 4 and 2 of the payment row.
                    PaymentRow paymentRow = new PaymentRow((Long) row[3], (String) row[4], (BigDecimal) row[2]);
                    paymentData.get(keyId).add(paymentRow);
                }
            }

            // Column positions are fixed whatever the flags: 0 party id, 1 party name, 2 gross, 3
            // net, 4 product type type, 5 currency, 6 points, 7 to 10 product id, product name,
            // summed quantity and unit name, 11 day, 12 and 13 org unit id and name. A disabled
            // group is replaced by empty string literals, so sumarizeAndPrepareData can use the
            // same indexes for all three query builders.
            Query invoicesQuery = session.createQuery(
                    new StringBuilder()
                            .append("SELECT p.id, p.name, \n")
                            .append(Order.Hql.grossTotalWithBothDiscounts("o", "ol")).append(", \n")
                            .append(Order.Hql.netTotalWithBothDiscounts("o", "ol")).append(", \n")
                            .append("ol.productType.type, ol.grossUnitPrice.currency, \n")
                            .append(Order.Hql.documentTotalPoints("o", "ol", "pt"))
                            .append(specifyProducts ? ", pt.id, pt.name, SUM(ol.quantity.amount), ol.quantity.metric.name \n" : ", '', '', '', '' ")
                            .append(specifyDays ? ", cast(i.documentTimestamp as date) \n" : ", '' ")
                            .append(showOrgUnits ? ", vp.id, vp.name ": ", '', ''")
                            .append(" FROM Invoice i \n")
                            .append("JOIN i.order o \n")
                            .append("JOIN i.orderLines ol \n")
                            .append("JOIN ol.productType pt \n")
                            .append("JOIN o.salesAgentParty p \n")
                            .append(showOrgUnits ? "LEFT JOIN o.vendorParty vp \n" : "")
                            .append("WHERE i.cancelled = false \n")
                            .append(DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "i.documentTimestamp"))
                            .append(users.isEmpty() ? "" : "AND p IN (:salesAgents) \n")
                            .append(showOrgUnits ? "AND vp IN (:orgUnits) " : "")
                            .append("GROUP BY p.id, p.name, \n")
                            .append(showOrgUnits ? "vp.id, vp.name, " : "")
                            .append(specifyProducts ? "pt.id, pt.name, ol.quantity.metric.name, \n" : "")
                            .append(specifyDays ? "cast(i.documentTimestamp as date), ": "")
                            .append("ol.productType.type, ol.grossUnitPrice.currency \n")
                            .append("ORDER BY p.name, \n")
                            .append(showOrgUnits ? "vp.name, " : "")
                            .append(specifyDays ? "cast(i.documentTimestamp as date), " : "")
                            .append(specifyProducts ? "pt.name, \n" : "")
                            .append("ol.productType.type")
                            .toString()
            );
            // Each generated fragment is paired with its bindings: points parameters, interval
            // parameters, and the org unit and sales agent lists only when their clauses were
            // appended to the query text.
            Order.Hql.setDocumentTotalPointsParameters(invoicesQuery);
            DateTimeInterval.Hql.setQueryParameters(invoicesQuery, dateIntervals);
            if (showOrgUnits) {
                invoicesQuery.setParameterList("orgUnits", organizationUnits);
            }
            if (!users.isEmpty()) {
                // Sales agents are bound as the parties of the selected users, because the query
                // filters on o.salesAgentParty.
                invoicesQuery.setParameterList("salesAgents", StatisticsUtils.getPartiesFromUserList(users));
            }
            // iterate yields one Object[] per grouped result row, and all of them are consumed at
            // once.
            Iterator invoicesIterator = invoicesQuery.iterate();
            // Rows from this call are appended to data, while userSums, productsMap and currency
            // keep accumulating across calls.
            data.addAll(sumarizeAndPrepareData(invoicesIterator, DocumentType.INVOICE));
        }

        /**
         * Same column layout and grouping as the invoice query, but lines come from dispatch
         * documents, counted only when a dispatch event links the document to the line's order,
         * and filtered by the document's timestamp and cancelled flag.
         */
        private void readDispatchDocuments(Session session) {
            Query dispatchDocumentsQuery = session.createQuery(
                    new StringBuilder()
                            .append("SELECT p.id, p.name, ")
                            .append(Order.Hql.grossTotalWithBothDiscounts("o", "ol")).append(", \n")
                            .append(Order.Hql.netTotalWithBothDiscounts("o", "ol")).append(", \n")
                            .append("ol.productType.type, ol.grossUnitPrice.currency, ")
                            .append(Order.Hql.documentTotalPoints("o", "ol", "pt"))
                            .append(specifyProducts ? ", pt.id, pt.name, SUM(ol.quantity.amount), ol.quantity.metric.name \n" : ", '', '', '', '' ")
                            .append(specifyDays ? ", cast(dd.documentTimestamp as date) \n" : ", '' ")
                            .append(showOrgUnits ? ", vp.id, vp.name ": ", '', ''")
                            .append(" FROM DispatchDocument dd ")
                            .append("JOIN dd.orderLines ol ")
                            .append("JOIN ol.order o ")
                            .append("JOIN ol.productType pt \n")
                            .append("JOIN o.salesAgentParty p ")
                            .append(showOrgUnits ? "LEFT JOIN o.vendorParty vp \n" : "")
                            .append("WHERE EXISTS (SELECT 1 FROM DispatchEvent de WHERE de.order = o AND de.dispatchDocument.id = dd.id)")
                            .append(DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "dd.documentTimestamp"))
                            .append(users.isEmpty() ? "" : "AND p IN (:salesAgents) ")
                            .append("AND dd.cancelled = false ")
                            .append(showOrgUnits ? "AND vp IN (:orgUnits) " : "")
                            .append("GROUP BY p.id, p.name, ")
                            .append(showOrgUnits ? "vp.id, vp.name, " : "")
                            .append(specifyProducts ? "pt.id, pt.name, ol.quantity.metric.name, \n" : "")
                            .append(specifyDays ? "cast(dd.documentTimestamp as date), " : "")
                            .append("ol.productType.type, ol.grossUnitPrice.currency ")
                            .append("ORDER BY p.name, ")
                            .append(showOrgUnits ? "vp.name, " : "")
                            .append(specifyDays ? "cast(dd.documentTimestamp as date), " : "")
                            .append(specifyProducts ? "pt.name, \n" : "")
                            .append("ol.productType.type")
                            .toString()
            );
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

        /**
         * Serves the order-based document types: orders whose salesOrderType equals the enum
         * constant's text and whose status is not CANCELLED, dated by the order's creation
         * timestamp instead of a document timestamp.
         */
        private void readOrders(Session session, DocumentType documentType) {
            Query ordersQuery = session.createQuery(
                    new StringBuilder()
                            .append("SELECT p.id, p.name, ")
                            .append(Order.Hql.grossTotalWithBothDiscounts("o", "ol")).append(", \n")
                            .append(Order.Hql.netTotalWithBothDiscounts("o", "ol")).append(", \n")
                            .append("ol.productType.type, ol.grossUnitPrice.currency, ")
                            .append(Order.Hql.documentTotalPoints("o", "ol", "pt"))
                            .append(specifyProducts ? ", pt.id, pt.name, SUM(ol.quantity.amount), ol.quantity.metric.name \n" : ", '', '', '', '' ")
                            .append(specifyDays ? ", cast(o.createdTimestamp as date) \n" : ", '' ")
                            .append(showOrgUnits ? ", vp.id, vp.name ": ", '', ''")
                            .append(" FROM OrderLine ol ")
                            .append("JOIN ol.order o ")
                            .append("JOIN ol.productType pt \n")
                            .append("JOIN o.salesAgentParty p ")
                            .append(showOrgUnits ? "LEFT JOIN o.vendorParty vp \n" : "")
                            .append("WHERE o.salesOrderType = '").append(documentType.toString()).append("' ")
                            .append(DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "o.createdTimestamp"))
                            .append(users.isEmpty() ? "" : "AND p IN (:salesAgents) ")
                            .append("AND o.status <> 'CANCELLED' ")
                            .append(showOrgUnits ? "AND vp IN (:orgUnits) " : "")
                            .append("GROUP BY p.id, p.name, ")
                            .append(showOrgUnits ? "vp.id, vp.name, " : "")
                            .append(specifyProducts ? "pt.id, pt.name, ol.quantity.metric.name, \n" : "")
                            .append(specifyDays ? "cast(o.createdTimestamp as date), " : "")
                            .append("ol.productType.type, ol.grossUnitPrice.currency ")
                            .append("ORDER BY p.name, ")
                            .append(showOrgUnits ? "vp.name, " : "")
                            .append(specifyDays ? "cast(o.createdTimestamp as date), " : "")
                            .append(specifyProducts ? "pt.name, \n" : "")
                            .append("ol.productType.type")
                            .toString()
            );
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
         * Advances the shared row cursor and returns false once the sorted list is exhausted.
         */
        @Override
        public boolean next() throws JRException {
            if (!iterator.hasNext()) {
                return false;
            }
            row = iterator.next();
            return true;
        }

        /**
         * Two field names yield nested data sources for subreports, username is resolved again
         * through the provider, and every other field name is passed to
         * ReflectionUtils.getValueFromGetter on the current Row.
         */
        @Override
        public Object getFieldValue(final JRField field) throws JRException {
            // Built through RowKey, so it matches the payment keys, which went through the same
            // flag-based nulling.
            RowKey keyId = new RowKey(row.getPartyId(), row.getDateCreated(), row.getOrgUnitId());
            if ("paymentsDataSource".equals(field.getName())) {
                // Payments attach only to invoice rows, so a dispatch or order row with the same
                // key shows none.
                if (!specifyPayments || !paymentData.containsKey(keyId) || !row.getDocumentType().equals(DocumentType.INVOICE)) {
                    return null;
                }
                final List<PaymentRow> list = paymentData.get(keyId);
                // Sorts the shared list in place each time it is requested, in PaymentRow's
                // natural order.
                Collections.sort(list);
                // Rewindable so the subreport can restart; moveFirst makes a new iterator over the
                // same list.
                return new JRRewindableDataSource() {
                    private Iterator<PaymentRow> myiterator = list.iterator();
                    private PaymentRow subrow;

                    @Override
                    public boolean next() throws JRException {
                        if (!myiterator.hasNext()) {
                            return false;
                        }
                        subrow = myiterator.next();
                        return true;
                    }

                    @Override
                    public Object getFieldValue(JRField jrField) throws JRException {
                        return ReflectionUtils.getValueFromGetter(subrow, jrField.getName());
                    }

                    @Override
                    public void moveFirst() throws JRException {
                        myiterator = list.iterator();
                    }
                };
            } else if ("productsDataSource".equals(field.getName())) {
                // When products are on, the lookup below cannot miss: every Row came from a query
                // row that also added an entry under the matching ProductSubreportKey.
                if (!specifyProducts) {
                    return null;
                }
                return new JRRewindableDataSource() {
                    // The key adds the document type to the row's key, so each document type's row
                    // gets only its own products.
                    private Iterator<ProductSubreportRow> myiterator = productsMap.get(new ProductSubreportKey(row.getPartyId(), row.getDocumentType(), row.getDateCreated(), row.getOrgUnitId())).iterator();
                    private ProductSubreportRow subrow;

                    @Override
                    public boolean next() throws JRException {
                        if (!myiterator.hasNext()) {
                            return false;
                        }
                        subrow = myiterator.next();
                        return true;
                    }

                    @Override
                    public Object getFieldValue(JRField jrField) throws JRException {
                        return ReflectionUtils.getValueFromGetter(subrow, jrField.getName());
                    }

                    @Override
                    public void moveFirst() throws JRException {
                        // Rewinding looks the list up again from the outer cursor's current row at
                        // the moment of the call.
                        myiterator = productsMap.get(new ProductSubreportKey(row.getPartyId(), row.getDocumentType(), row.getDateCreated(), row.getOrgUnitId())).iterator();
                    }
                };
            } else if ("username".equals(field.getName())) {
                return usernameProvider.getUsername(row.getPartyId());
            } else {
                return ReflectionUtils.getValueFromGetter(row, field.getName());
            }
        }

        /**
         * Folds one query's grouped rows into Rows keyed by party, day and org unit. The map is
         * local to this call, so each document type gets its own Rows, while userSums, productsMap
         * and currency carry over between calls. Example for one key: PRODUCT gross 100.00 net
         * 82.00 plus SERVICE gross 20.00 net 16.40 give a Row with products 100.00, services
         * 20.00, gross 120.00 and net 98.40.
         */
        private Collection<Row> sumarizeAndPrepareData(Iterator iterator, DocumentType documentType) {
            Map<RowKey, Row> dataMap = new HashMap<>();
            
            while (iterator.hasNext()) {
                Object[] row = (Object[]) iterator.next();
                // assureCurrency
                if (currency == null) {
                    currency = (Currency) row[5];
                } else if (!currency.equals(row[5])) {
                    // The first currency seen in any read is kept; a row in another currency, even
                    // in a later document type's query, aborts the whole report.
                    throw new UserException(
                            I18n.i18n("UserSaleReportForm.TwoCurrencies", "Sale data is presented in two " +
                                    "different currencies. Please select period in which only one currency is in use."));
                }

                // Positions 11 and 12 hold empty literals when their flags are off, so they are
                // cast only when the flag is set.
                Date date = specifyDays ? (Date) row[11] : null;
                Long orgUnitId = showOrgUnits ? (Long) row[12] : null;
                RowKey keyId = new RowKey((Long) row[0], date, orgUnitId);
                BigDecimal amountToAdd = (BigDecimal) row[2];
                BigDecimal netAmountToAdd = (BigDecimal) row[3];

                // Adds across document types because userSums is shared by all reads.
                userSums.put(keyId, userSums.get(keyId) == null ? amountToAdd : userSums.get(keyId).add(amountToAdd));

                if (specifyProducts) {
                    ProductSubreportKey productsKey = new ProductSubreportKey((Long) row[0], documentType, date, orgUnitId);
                    List<ProductSubreportRow> products = productsMap.get(productsKey);
                    if (products == null) {
                        // A new list is stored by the put below, while an existing list is
                        // appended to in place.
                        products = new ArrayList<ProductSubreportRow>();
                    }
                    // The summed quantity from position 9 becomes amount and the group's gross
                    // total is passed as price; product name and unit name go through toString, so
                    // neither may be null.
                    products.add(new ProductSubreportRow((Long) row[7], row[8].toString(), (BigDecimal) row[9], amountToAdd, (Currency) row[5], row[10].toString()));
                    productsMap.put(productsKey, products);
                }

                Row dataRow = dataMap.get(keyId);

                // The first query row for a key fills the descriptive fields; later rows for the
                // same key only add amounts.
                if (dataRow == null) {
                    dataRow = new Row();
                    Long partyId = (Long) row[0];
                    dataRow.setPartyId(partyId);
                    dataRow.setPartyName((String) row[1]);
                    dataRow.setUsername(usernameProvider.getUsername(partyId));
                    dataRow.setCurrency((Currency) row[5]);
                    dataRow.setDocumentType(documentType);
                    dataRow.setDateCreated(date);
                    dataRow.setOrgUnitId(orgUnitId);
                    // Position 13 is an empty string literal when org units are off.
                    dataRow.setOrgUnitName((String) row[13]);
                    // Marks invoice rows only, matching the payment lookup in getFieldValue.
                    if (specifyPayments && documentType.equals(DocumentType.INVOICE)) {
                        dataRow.setHasPayments(true);
                    }
                    dataMap.put(keyId, dataRow);
                }

                // Any type other than PRODUCT counts as a service.
                if (row[4].equals(ProductTypeType.PRODUCT)) {
                    dataRow.addSumAmountForDocumentTypeProducts(amountToAdd);
                } else {
                    dataRow.addSumAmountForDocumentTypeServices(amountToAdd);
                }

                // Gross and net totals cover products and services together.
                dataRow.addSumAmountForDocumentType(amountToAdd);
                dataRow.addSumNetAmountForDocumentType(netAmountToAdd);

                if (showPoints) {
                    // setPoints adds rather than replaces, so points sum over all grouped rows of
                    // the key; null points are skipped.
                    dataRow.setPoints((BigDecimal) row[6]);
                }
            }
            // A values view of the local map; the caller copies it into data with addAll.
            return dataMap.values();
        }
    }

    /**
     * Identity of a report row apart from document type. Day and org unit are forced to null when
     * their flags are off, so with both off every row of party 5 maps to (5, null, null). partyId
     * must be non-null, since equals and hashCode call its methods.
     */
    private class RowKey {

        private Date date;
        private Long partyId;
        private Long orgUnitId;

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
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            RowKey rowKey = (RowKey) o;

            if (date != null ? !date.equals(rowKey.date) : rowKey.date != null) {
                return false;
            }
            if (orgUnitId != null ? !orgUnitId.equals(rowKey.orgUnitId) : rowKey.orgUnitId != null) {
                return false;
            }
            if (!partyId.equals(rowKey.partyId)) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // A null day or org unit contributes 0, consistent with equals treating two nulls as
            // equal.
            int result = date != null ? date.hashCode() : 0;
            result = 31 * result + partyId.hashCode();
            result = 31 * result + (orgUnitId != null ? orgUnitId.hashCode() : 0);
            return result;
        }
    }

    /**
     * One line of the main report: a party's totals for one document type, optionally split by day
     * and org unit. Amount fields start null and the add methods take the first value as is, so a
     * field never added to stays null rather than zero.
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
        private BigDecimal sumAmountForDocumentType;
        private BigDecimal sumNetAmountForDocumentType;
        private BigDecimal sumAmountForDocumentTypeProducts;
        private BigDecimal sumAmountForDocumentTypeServices;
        private ProductTypeType productTypeType;
        private BigDecimal points;
        private Currency currency;
        /**
         * Filled only by addUserSumsOnEachRow, so it stays null under name ordering.
         */
        private BigDecimal totalSumForAllDocumentTypes;
        /**
         * Read directly by the data source and by compareTo; set only for money ordering.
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
         * Uses the same key prefix as the document type list in getParameters.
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
            this.sumAmountForDocumentType = this.sumAmountForDocumentType == null ? sumAmountForDocumentType : this.sumAmountForDocumentType.add(sumAmountForDocumentType);
        }

        public BigDecimal getSumNetAmountForDocumentType() {
            return sumNetAmountForDocumentType;
        }

        public void addSumNetAmountForDocumentType(BigDecimal sumNetAmountForDocumentType) {
            this.sumNetAmountForDocumentType = this.sumNetAmountForDocumentType == null ? sumNetAmountForDocumentType : this.sumNetAmountForDocumentType.add(sumNetAmountForDocumentType);
        }

        public BigDecimal getSumAmountForDocumentTypeProducts() {
            return sumAmountForDocumentTypeProducts;
        }

        public void addSumAmountForDocumentTypeProducts(BigDecimal sumAmountForDocumentTypeProducts) {
            this.sumAmountForDocumentTypeProducts = this.sumAmountForDocumentTypeProducts == null ? sumAmountForDocumentTypeProducts : this.sumAmountForDocumentTypeProducts.add(sumAmountForDocumentTypeProducts);
        }

        public BigDecimal getSumAmountForDocumentTypeServices() {
            return sumAmountForDocumentTypeServices;
        }

        public void addSumAmountForDocumentTypeServices(BigDecimal sumAmountForDocumentTypeServices) {
            this.sumAmountForDocumentTypeServices = this.sumAmountForDocumentTypeServices == null ? sumAmountForDocumentTypeServices : this.sumAmountForDocumentTypeServices.add(sumAmountForDocumentTypeServices);
        }

        public ProductTypeType getProductTypeType() {
            return productTypeType;
        }

        public void setProductTypeType(ProductTypeType productTypeType) {
            this.productTypeType = productTypeType;
        }

        public String getCurrencyName() {
            return currency.getCode();
        }

        public void setCurrency(Currency currency) {
            this.currency = currency;
        }

        public BigDecimal getPoints() {
            return points;
        }

        /**
         * Accumulates despite its name: 4 then 6 give 10, and null arguments leave the value
         * unchanged.
         */
        public void setPoints(BigDecimal pointsAugend) {
            if (pointsAugend != null) {
                points = points == null ? pointsAugend : points.add(pointsAugend);
            }
        }

        /**
         * Adds to any previous value; addUserSumsOnEachRow calls it once per row, so in practice
         * it sets the value.
         */
        public void setTotalSumForAllDocumentTypes(BigDecimal totalSumForAllDocumentTypes) {
            this.totalSumForAllDocumentTypes = this.totalSumForAllDocumentTypes == null ? totalSumForAllDocumentTypes : this.totalSumForAllDocumentTypes.add(totalSumForAllDocumentTypes);
        }

        public BigDecimal getTotalSumForAllDocumentTypes() {
            return totalSumForAllDocumentTypes;
        }

        /**
         * By name: locale collation at primary strength, which ignores case and accents, then by
         * day when days are specified. Otherwise rows of the same party tie, or are ordered by
         * day, so a party's rows stay together. Different parties are ordered by their cross-type
         * total summed over all their rows, ascending, then by party id. That total is only filled
         * in when orderBy is BY_MONEY_AMOUNT.
         */
        @Override
        public int compareTo(Row o) {
            // A new Collator for the default locale is created on every comparison.
            if (orderBy == UserSaleReportOrder.BY_SALES_AGENT_NAME) {
                Collator collator = Collator.getInstance();
                collator.setStrength(Collator.PRIMARY);

                int nameComparator = collator.compare(getPartyName(), o.getPartyName());
                // Without days, or with a null day, only names count; rows of one party and day
                // then keep the stable sort's insertion order.
                if (!specifyDays || getDateCreated() == null || nameComparator != 0) {
                    return nameComparator;
                }
                return getDateCreated().compareTo(o.getDateCreated());
            }
            // Under money ordering, rows of the same party compare only by day.
            if (getPartyId().equals(o.getPartyId())) {
                if (!specifyDays) {
                    return 0;
                }
                return getDateCreated().compareTo(o.getDateCreated());
            }
            // Example: party A with total 190.00 and party B with 75.00 put B's rows first; equal
            // totals fall back to party id so two parties' rows do not mix.
            int totalComparator = partyTotal.compareTo(o.partyTotal);
            return totalComparator != 0 ? totalComparator : getPartyId().compareTo(o.getPartyId());
        }
    }

    /**
     * Like RowKey plus the document type; the day stays unset and the org unit is nulled when
     * their flags are off, so the key lines up with the Row it belongs to.
     */
    private class ProductSubreportKey {
        private Date date;
        private Long userId;
        private DocumentType documentType;
        private Long orgUnitId;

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
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ProductSubreportKey that = (ProductSubreportKey) o;

            if (date != null ? !date.equals(that.date) : that.date != null) {
                return false;
            }
            if (documentType != that.documentType) {
                return false;
            }
            if (orgUnitId != null ? !orgUnitId.equals(that.orgUnitId) : that.orgUnitId != null) {
                return false;
            }
            if (!userId.equals(that.userId)) {
                return false;
            }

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
     * Line of the product subreport read by field name through its getters; price holds the
     * group's gross total from the query and amount the summed quantity.
     */
    private class ProductSubreportRow {
        private Long productId;
        private String productName;
        private BigDecimal amount;
        private BigDecimal price;
        private Currency currency;
        private String metricName;

        public ProductSubreportRow(Long productId, String productName, BigDecimal amount, BigDecimal price, Currency currency, String metricName) {
            this.productId = productId;
            this.productName = productName;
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
         * Requires a non-null currency, which comes from the query row's currency column.
         */
        public String getCurrencyName() {
            return currency.getCode();
        }

        public String getMetricName() {
            return metricName;
        }
    }
}
