/*
 * Collects a snapshot of the current organisation unit on a fixed timer and sends it to the
 * manager report web service. The snapshot holds recent sales intervals with invoice, dispatch,
 * per-product and payment totals, open orders with their lines, clock-in and clock-out events, and
 * users with the web manager report privilege; on every 24th run it also sends stock levels. start
 * creates the single instance and a daemon Timer whose task calls sendReportToServer, which opens
 * its own Hibernate session and thread-local Globals for each run. The sales steps first build one
 * SalesIntervalData per interval, then add each queried document to every interval whose range
 * contains its timestamp. The static iterationCounter is the only state kept between runs.
 */
package si.quasara.blagajna.managerreport;

import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.joda.time.LocalTime;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.gui.ProductTypeStatisticsRowKey;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.gui.worklog.WorkLogEventSearchData;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.managerreport.data.Credentials;
import si.quasara.managerreport.data.DateTimeInterval;
import si.quasara.managerreport.data.Line;
import si.quasara.managerreport.data.Money;
import si.quasara.managerreport.data.OpenTableData;
import si.quasara.managerreport.data.Quantity;
import si.quasara.managerreport.data.ReportRecord;
import si.quasara.managerreport.data.SaleForProduct;
import si.quasara.managerreport.data.SalesIntervalData;
import si.quasara.managerreport.data.Source;
import si.quasara.managerreport.data.StockEntry;
import si.quasara.managerreport.data.StockRecord;
import si.quasara.managerreport.data.WorkLogEventType;

/**
 * ManagerReportService periodically sends the manager report (sales intervals,
 * open tables, work log events and credentials) to the manager report web service,
 * and every STOCK_RECORD_ITERATION_INTERVAL iterations also the stock record.
 * The reporting interval is set by default to 8 minutes.
 */
public class ManagerReportService {

    public static final Logger LOG = Logger.getLogger(ManagerReportService.class);
    /**
     * The first run starts 5 seconds after start is called.
     */
    private static final long DELAY_MS = 5000;
    /**
     * How many days back both the sales intervals and the work log events are taken.
     */
    private static final int DAYS_LIMIT = 8;
    /**
     * With the default 8-minute period, 24 runs means the stock record goes out roughly every 192
     * minutes.
     */
    private static final int STOCK_RECORD_ITERATION_INTERVAL = 24;
    public static final int DEFAULT_PERIOD_MINUTES = 8;

    /**
     * Counts finished timer runs. Only the timer task increments it, and it does so after the run,
     * so the first run sees 0 and sends stock.
     */
    private static int iterationCounter = 0;
    /**
     * Set once by start; a second call to start finds it non-null and throws.
     */
    private static ManagerReportService instance;

    /**
     * When true, every catalog product with no sale in an interval is still reported with zero
     * quantity and money.
     */
    private boolean sendProductsWithNoSale;

    private ManagerReportService(boolean sendProductsWithNoSale) {
        this.sendProductsWithNoSale = sendProductsWithNoSale;
    }

    /**
     * Creates the singleton and schedules the repeating task. Timer.schedule with a period is
     * fixed-delay, so a slow run pushes the next one back instead of letting runs bunch up.
     */
    public static void start(boolean sendProductsWithNoSale) {
        if (instance != null) {
            throw new IllegalStateException("ManagerReportService already started!");
        }
        instance = new ManagerReportService(sendProductsWithNoSale);
        // The second argument makes the timer thread a daemon, so it does not keep the JVM alive.
        Timer timer = new Timer("ManagerReportServiceTimer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                instance.sendReportToServer();
                // Runs after sendReportToServer returns. That method catches exceptions from the
                // report work itself, so a failed report still advances the counter.
                ++iterationCounter;
            }
        }, DELAY_MS, getReportPeriodMs());

        // Calls getReportPeriodMs a second time, which reads the current workstation again only
        // for this log line.
        LOG.info("ManagerReportService service started with period " + getReportPeriodMs() / 1000 + " seconds and sendProductsWithNoSale = " + sendProductsWithNoSale);
    }

    /**
     * Converts the workstation's interval in minutes to milliseconds: the default 8 gives 8 * 60 *
     * 1000 = 480000 ms.
     */
    private static int getReportPeriodMs() {
        final Workstation currentWorkstation = Workstation.currentWorkstation();
        // Falls back to DEFAULT_PERIOD_MINUTES when the workstation has no interval configured.
        final int reportPeriodMinutes = (int) ObjectUtils.coalesce(currentWorkstation.getManagerReportServiceInterval(), DEFAULT_PERIOD_MINUTES);
        return reportPeriodMinutes * 60 * 1000;
    }

    /**
     * One full report run. It binds a fresh session and the workstation into the thread-local
     * Globals, builds the ReportRecord step by step, sends it, and then maybe sends stock. Every
     * exception inside the inner try is logged and swallowed.
     */
    private void sendReportToServer() {
        final Globals globals = Globals.getThreadLocalInstance();
        try {
            final Session session = HibernateUtils.createSession();
            // Code further down that reads Globals finds this session through the thread-local
            // instance.
            globals.setSession(session, true);
            try {
                final WorkstationDAO workstationDAO = WorkstationDAO.getInstance(session);
                // The workstation is looked up by the configured code inside this session and
                // stored in Globals for the rest of the run.
                final Workstation workstation = workstationDAO.findByCode(Configuration.getWorkstationCode());
                globals.setWorkstation(workstation);
                // Both parties are reloaded into this session so their lazy associations, such as
                // the catalog used later, can load.
                final Party currentOrgUnit = HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
                final Party defaultPartyWithResolvedTax = HibernateUtils.loadInSession(session, Party.defaultParty());
                // The record is keyed by the default party's VAT number and the organisation
                // unit's id and name.
                final ReportRecord reportRecord = new ReportRecord(defaultPartyWithResolvedTax.getVatNumber(), currentOrgUnit.getId().toString(),
                        currentOrgUnit.getName(), Source.ADVANTIK);
                // The day boundary is optional; when it is null the record gets none.
                final TimeOfDay dayBoundary = OrganizationUnitSettings.getInstance().getDayBoundary();
                if (dayBoundary != null) {
                    reportRecord.setDayBoundary(new LocalTime(dayBoundary));
                }
                addSalesIntervalData(session, currentOrgUnit, reportRecord);
                addOpenTableData(session, reportRecord);
                addWorkLogEvents(session, currentOrgUnit, reportRecord);
                addCredentials(session, reportRecord);
                // The report is sent before the stock check. An exception in any add step or in
                // this call goes to the catch, so that run sends no stock record.
                ManagerReportClient.getManagerReportWebService().updateReportRecord(reportRecord);

                sendStockRecordIfNecessary(session, currentOrgUnit, defaultPartyWithResolvedTax);
            } catch (Exception e) {
                LOG.error("ManagerReportService ERROR", e);
            } finally {
                // Closes through Globals first, then closes the session directly only if it is
                // still open.
                globals.closeSession();
                if (session.isOpen()) {
                    session.close();
                }
            }
        } finally {
            // Runs even if session creation failed, so the timer thread never keeps a stale
            // Globals between runs.
            Globals.clearThreadLocalInstance();
        }
    }

    private void sendStockRecordIfNecessary(Session session, Party currentOrgUnit, Party defaultPartyWithResolvedTax)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException {
        // The counter equals the number of earlier runs, so counter values 0, 24, 48 and so on
        // pass and every other value returns.
        if (iterationCounter % STOCK_RECORD_ITERATION_INTERVAL != 0) {
            return;
        }

        final StockRecord stockRecord = new StockRecord(defaultPartyWithResolvedTax.getVatNumber(), currentOrgUnit.getId().toString(),
                currentOrgUnit.getName(), Source.ADVANTIK);
        // The stock record is still sent when addStockEntries returns early and adds no entries.
        addStockEntries(session, currentOrgUnit, stockRecord);
        ManagerReportClient.getManagerReportWebService().updateStockRecord(stockRecord);

    }

    /**
     * Turns clock-in and clock-out events into report events that carry the user's full name and
     * the event date.
     */
    private void addWorkLogEvents(Session session, Party currentOrgUnit, ReportRecord reportRecord) {
        final List<WorkLogEvent> workLogEvents = getWorkLogEvents(session, currentOrgUnit);

        for (WorkLogEvent workLogEvent : workLogEvents) {
            final User user = workLogEvent.getUser();
            final Party party = user.getParty();
            // String concatenation turns a null first or last name into the text "null".
            final String usersFullName = party.getFirstName() + " " + party.getLastName();
            final WorkLogEventType eventType;
            switch (workLogEvent.getType()) {
                case CLOCK_IN:
                    eventType = WorkLogEventType.CLOCK_IN;
                    break;
                case CLOCK_OUT:
                    eventType = WorkLogEventType.CLOCK_OUT;
                    break;
                default:
                    // Skips any other event type; inside the switch, continue moves on to the next
                    // loop iteration.
                    continue;
            }
            final si.quasara.managerreport.data.WorkLogEvent workLogDataEvent = new si.quasara.managerreport.data.WorkLogEvent(usersFullName, eventType, workLogEvent.getDate());
            reportRecord.addWorkLogEvent(workLogDataEvent);
        }
    }

    private List<WorkLogEvent> getWorkLogEvents(Session session, Party currentOrgUnit) {
        // Start of the day DAYS_LIMIT days ago: a run at any hour today searches from midnight
        // eight days back.
        final Date fromDate = DateUtils.truncToDate(DateUtils.addDays(new Date(), -DAYS_LIMIT));
        final List<si.quasara.blagajna.user.data.WorkLogEventType> types = new ArrayList<>();
        types.add(si.quasara.blagajna.user.data.WorkLogEventType.CLOCK_IN);
        types.add(si.quasara.blagajna.user.data.WorkLogEventType.CLOCK_OUT);
        final WorkstationDAO workstationDAO = WorkstationDAO.getInstance(session);
        // The search covers every workstation of the organisation unit, not only the current one.
        final List<Workstation> allWorkstations = workstationDAO.findAll(currentOrgUnit);
        final WorkLogEntryDAO workLogEntryDAO = WorkLogEntryDAO.getInstance(session);
        return workLogEntryDAO.findWorkLogEventsByMasterSearchData(new WorkLogEventSearchData(fromDate, null, types, null, null, allWorkstations));
    }

    /**
     * Adds the username and hex password of each non-deleted user who holds
     * VIEW_WEB_MANAGER_REPORT.
     */
    private void addCredentials(Session session, ReportRecord reportRecord) {
        final UserDAO userDAO = UserDAO.getInstance(session);
        final List<User> users = userDAO.findAll(false, true);
        for (User user : users) {
            // Deleted users are filtered out here even if findAll returns them.
            if (!user.isDeleted() && user.hasPrivilege(Privilege.VIEW_WEB_MANAGER_REPORT)) {
                reportRecord.addCredentials(new Credentials(user.getUsername(), user.getHexPassword()));
            }
        }
    }

    /**
     * Adds one OpenTableData per open order. createLines runs a separate query for each order.
     */
    private void addOpenTableData(Session session, ReportRecord reportRecord) {
        final SalesOrderDAO salesOrderDAO = SalesOrderDAO.getInstance(session);
        final List<PosOrderTableEntry> allOpenOrders = salesOrderDAO.findAllOpenOrders(false);
        for (PosOrderTableEntry orderEntry : allOpenOrders) {
            // Lines are loaded per order by its id.
            final List<Line> lines = createLines(orderEntry, session);
            // The order id is sent as a string; a missing gross total becomes zero through
            // getOrderGrossTotal.
            reportRecord.addOpenTableData(new OpenTableData(String.valueOf(orderEntry.getOrderId()), orderEntry.getServicePoints(),
                    orderEntry.getSalesAgentName(), getOrderGrossTotal(orderEntry), orderEntry.getComment(),
                    orderEntry.getTimestamp(), orderEntry.getInactiveTimestamp(), lines));
        }
    }

    private List<Line> createLines(PosOrderTableEntry orderEntry, Session session) {
        final List<Line> lines = new ArrayList<>();
        // There is no ORDER BY, so lines arrive in whatever order the database returns them.
        final Query query = session.createQuery("FROM OrderLine ol WHERE ol.order.id = :orderId");
        query.setParameter("orderId", orderEntry.getOrderId());
        final List orderLines = query.list();
        for (Object orderLineObj : orderLines) {
            final OrderLine orderLine = (OrderLine) orderLineObj;
            // Each line carries its product name, comment, quantity and gross total after both
            // discounts.
            lines.add(new Line(orderLine.getProductName(), orderLine.getComment(),
                    convert(orderLine.getQuantity()), convert(orderLine.getGrossTotalWithBothDiscounts())));
        }
        return lines;
    }

    /**
     * Uses the metric's name, whereas the per-product sales in addSaleByProducts use the metric's
     * code.
     */
    private Quantity convert(si.quasara.blagajna.common.data.Quantity quantity) {
        return new Quantity(quantity.getAmount(), quantity.getMetric().getName());
    }

    private Money getOrderGrossTotal(PosOrderTableEntry orderEntry) {
        final si.quasara.blagajna.common.data.Money grossTotal = orderEntry.getGrossTotal();
        // The zero fallback is built without a currency symbol, unlike the converted value.
        return grossTotal == null ? new Money(BigDecimal.ZERO) : convert(grossTotal);
    }

    @NotNull
    private Money convert(si.quasara.blagajna.common.data.Money money) {
        // Copies the amount and takes the currency's symbol, or its code, as the unit string.
        return new Money(money.getAmount(), money.getCurrency().getSymbolOrCode());
    }

    /**
     * Builds one SalesIntervalData per recent interval, fills them with documents dated after the
     * earliest interval start, and adds them to the report.
     */
    private void addSalesIntervalData(Session session, Party currentOrgUnit, ReportRecord reportRecord) {
        final SalesIntervalDAO salesIntervalDAO = SalesIntervalDAO.getInstance(session);

        final List<SalesInterval> recentSalesIntervals = salesIntervalDAO.findRecentSalesIntervals(currentOrgUnit, DAYS_LIMIT);

        // With no recent intervals the report gets no interval data and none of the sales queries
        // run.
        if (recentSalesIntervals.isEmpty()) {
            return;
        }
        Date minDate = null;
        final List<SalesIntervalData> salesIntervalDatas = new ArrayList<>();
        for (SalesInterval salesInterval : recentSalesIntervals) {
            // Tracks the earliest begin timestamp. For example, intervals starting on three
            // different days leave minDate at the oldest start, which bounds all document queries
            // below.
            if (minDate == null || salesInterval.getBeginTimestamp().before(minDate)) {
                minDate = salesInterval.getBeginTimestamp();
            }
            final si.quasara.managerreport.data.SalesIntervalData salesIntervalData = new si.quasara.managerreport.data.SalesIntervalData(new DateTimeInterval(salesInterval.getBeginTimestamp(), salesInterval.getFinishTimestamp()));
            salesIntervalDatas.add(salesIntervalData);
        }

        // Each of these steps mutates the same SalesIntervalData objects in place before they are
        // added to the record.
        addInvoices(session, currentOrgUnit, minDate, salesIntervalDatas);
        addDispatchDocuments(session, currentOrgUnit, minDate, salesIntervalDatas);
        addSaleByProducts(session, currentOrgUnit, salesIntervalDatas);
        addPayments(session, currentOrgUnit, minDate, salesIntervalDatas);
        for (si.quasara.managerreport.data.SalesIntervalData salesIntervalData : salesIntervalDatas) {
            reportRecord.addSalesIntervalData(salesIntervalData);
        }
    }

    /**
     * Adds payment totals per payment method, grouped by invoice timestamp and method name, to
     * each interval that contains the timestamp.
     */
    private void addPayments(Session session, Party currentOrgUnit, Date minDate, List<SalesIntervalData> salesIntervalDatas) {
        final Query query = session.createQuery(
                "SELECT i.documentTimestamp, pm.name, "
                        + "SUM(ap.moneyPaidInOrderCurrency.amount) \n"
                        + "FROM Invoice i \n"
                        + "JOIN i.order o \n"
                        + "JOIN i.acceptedPayments ap \n"
                        + "JOIN ap.paymentMethod pm, \n"
                        + "SalesOrder so \n"
                        + "WHERE so = o \n"
                        + "AND so.salesOrderType != 'GROUP' \n"
                        + "AND i.cancelled = false \n"
                        + "AND o.vendorParty = :organizationUnit \n"
                        + "AND i.documentTimestamp > :minDate \n"
                        + "GROUP BY i.documentTimestamp, pm.name");
        // Limits the query to orders whose vendor is this organisation unit. Group sales orders
        // and cancelled invoices are excluded in the query itself.
        query.setEntity("organizationUnit", currentOrgUnit);
        // The comparison is strict, so a document stamped exactly at minDate is left out.
        query.setParameter("minDate", minDate);
        final Iterator<Object[]> iterator = query.iterate();
        while (iterator.hasNext()) {
            final Object[] row = iterator.next();
            final Date documentTimestamp = (Date) row[0];
            final String paymentMethodName = (String) row[1];
            // The summed amount is wrapped in the domain Money and converted, so the report
            // carries that Money's currency symbol or code.
            final Money revenue = convert(new si.quasara.blagajna.common.data.Money((BigDecimal) row[2]));
            for (si.quasara.managerreport.data.SalesIntervalData salesIntervalData : salesIntervalDatas) {
                // A timestamp is matched against every interval, so it is added to each interval
                // that contains it.
                if (salesIntervalData.getDateTimeInterval().contains(documentTimestamp)) {
                    salesIntervalData.addPaymentByMethodAmount(paymentMethodName, revenue);
                }
            }
        }
    }

    /**
     * Adds per-product sales totals for each interval and, if enabled, zero rows for catalog
     * products with no sale in that interval.
     */
    private void addSaleByProducts(Session session, Party currentOrgUnit, List<SalesIntervalData> salesIntervalDatas) {
        final Map<Long, Object[]> saleProductsDataByProductTypeId = getAllSalesProductsDataIfNecessary(session);
        // Only the first interval in the list passes the DISPATCH_DOCUMENT document type to the
        // statistics query; every later interval passes an empty set.
        boolean latestSalesIntervalData = true;
        for (si.quasara.managerreport.data.SalesIntervalData salesIntervalData : salesIntervalDatas) {
            final DateTimeInterval dateTimeInterval = salesIntervalData.getDateTimeInterval();
            final Map<ProductTypeStatisticsRowKey, StatisticsUtils.SumTradeByProductTypeData> result = StatisticsUtils.getSumTradeByProductType(session, currentOrgUnit,
                    new si.quasara.common.data.DateTimeInterval(dateTimeInterval.getFromDate(), dateTimeInterval.getToDate()),
                    latestSalesIntervalData ? Collections.singleton(DocumentType.DISPATCH_DOCUMENT) : Collections.emptySet(), true, false, true);
            latestSalesIntervalData = false;
            // Product type ids seen in this interval's results, so the zero-sale padding below
            // does not add them twice.
            final Set<Long> seenProductTypeIds = new HashSet<>();
            for (Map.Entry<ProductTypeStatisticsRowKey, StatisticsUtils.SumTradeByProductTypeData> entry : result.entrySet()) {
                final ProductTypeStatisticsRowKey key = entry.getKey();
                final Long productTypeId = key.getProductTypeId();
                seenProductTypeIds.add(productTypeId);
                final StatisticsUtils.SumTradeByProductTypeData data = entry.getValue();
                final si.quasara.blagajna.common.data.Quantity quantity = data.getQuantity();
                // The product type group id is sent as a string, or null when the key has no
                // group.
                salesIntervalData.addSaleForProduct(new SaleForProduct(String.valueOf(productTypeId), data.getProductName(),
                        new Quantity(quantity.getAmount(), quantity.getMetric().getCode()),
                        new Money(data.getMoneyValue().getAmount(), data.getMoneyValue().getCurrency().getSymbolOrCode()),
                        data.getProductGroupName(), key.getProductTypeGroup() == null ? null : String.valueOf(key.getProductTypeGroup())));
            }
            if (sendProductsWithNoSale) {
                for (Map.Entry<Long, Object[]> entry : saleProductsDataByProductTypeId.entrySet()) {
                    final Long productTypeId = entry.getKey();
                    // Adds a zero row only for catalog product types missing from this interval's
                    // results.
                    if (!seenProductTypeIds.contains(productTypeId)) {
                        final Object[] data = entry.getValue();
                        // Takes the name from column 1, the metric code from column 2, the group
                        // name from column 5 and the group id from column 4. Money uses the
                        // default currency.
                        salesIntervalData.addSaleForProduct(new SaleForProduct(String.valueOf(productTypeId), (String) data[1],
                                new Quantity(BigDecimal.ZERO, (String) data[2]),
                                new Money(BigDecimal.ZERO, si.quasara.blagajna.common.data.Money.getDefaultCurrency().getSymbolOrCode()),
                                (String) data[5], data[4] == null ? null : String.valueOf(data[4])));
                    }
                }
            }
        }
    }

    /**
     * Loads every non-deleted catalog product in a non-deleted category of the organisation unit's
     * catalog, keyed by product type id. Returns an empty map when padding is off.
     */
    private Map<Long, Object[]> getAllSalesProductsDataIfNecessary(Session session) {
        if (sendProductsWithNoSale) {
            final Party orgUnit = HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
            final Catalog catalog = orgUnit.getCatalog();
            // When several catalog products share a product type, the merge keeps the first row in
            // cp.name order. toMap builds a hash map, so the padding loop does not follow that
            // name order.
            final Map<Long, Object[]> map = (Map) session.createQuery("SELECT pt.id, pt.name, m.code, cp.id , ptg.id, ptg.name FROM CatalogProduct cp " +
                    "JOIN cp.parentCatalogCategory cat " +
                    "JOIN cp.productType pt " +
                    "JOIN pt.metric m " +
                    "LEFT OUTER JOIN pt.productTypeGroup ptg " +
                    "WHERE cp.deleted = false " +
                    "AND cat.deleted = false " +
                    "AND cat.catalog = :catalog " +
                    "ORDER BY cp.name").setParameter("catalog", catalog).list()
                    .stream().collect(Collectors.toMap(o -> (Long) ((Object[]) o)[0], o -> (Object[]) o, (first, second) -> first));
            return map;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Adds each sales agent's dispatch document totals to every interval that contains the
     * document's timestamp.
     */
    private void addDispatchDocuments(Session session, Party currentOrgUnit, Date minDate, List<SalesIntervalData> salesIntervalDatas) {
        // Order lines are paired with dispatch documents through EXISTS on a DispatchEvent that
        // links the order to the document, then summed per document timestamp and sales agent.
        final Query query = session.createQuery("SELECT dd.documentTimestamp, sap, \n"
                + Order.Hql.grossTotalWithBothDiscounts("o", "ol")
                + " \n"
                + "FROM OrderLine ol, DispatchDocument dd \n"
                + "JOIN ol.order o \n"
                + "JOIN o.salesAgentParty sap \n"
                + "JOIN o.vendorParty vp \n"
                + "WHERE EXISTS (SELECT 1 FROM DispatchEvent de WHERE de.order = o AND de.dispatchDocument.id = dd.id) \n"
                + "AND dd.cancelled = false \n"
                + "AND vp = :organizationUnit \n"
                + "AND dd.documentTimestamp > :minDate \n"
                + "GROUP BY dd.documentTimestamp, sap");
        query.setEntity("organizationUnit", currentOrgUnit);
        query.setParameter("minDate", minDate);
        Iterator<Object[]> iterator = query.iterate();
        while (iterator.hasNext()) {
            final Object[] row = iterator.next();
            final Date documentTimestamp = (Date) row[0];
            final Party salesAgent = (Party) row[1];
            // The query returns a bare amount, so the default currency symbol or code is attached
            // here.
            Money revenue = new Money((BigDecimal) row[2], si.quasara.blagajna.common.data.Money.getDefaultCurrency().getSymbolOrCode());
            for (si.quasara.managerreport.data.SalesIntervalData salesIntervalData : salesIntervalDatas) {
                if (salesIntervalData.getDateTimeInterval().contains(documentTimestamp)) {
                    final String user = salesAgent.getFirstName() + " " + salesAgent.getLastName();
                    Money total = revenue;
                    // Amounts are keyed by the agent's full name and accumulated: rows of 10 and
                    // 15 for the same name in one interval end as 25. Agents sharing a name share
                    // one total.
                    if (salesIntervalData.getDispatchDocumentAmountsByUser().containsKey(user)) {
                        total = total.add(salesIntervalData.getDispatchDocumentAmountsByUser().get(user));
                    }
                    salesIntervalData.addDispatchDocumentAmount(user, total);
                }
            }
        }
    }

    /**
     * Adds invoice gross totals per sales agent to each interval that contains the invoice
     * timestamp.
     */
    private void addInvoices(Session session, Party currentOrgUnit, Date minDate, List<SalesIntervalData> salesIntervalDatas) {
        // Orders that have a dispatch document are excluded here; their revenue is counted by
        // addDispatchDocuments instead. Group sales orders and cancelled invoices are excluded as
        // well.
        final Query query = session.createQuery("SELECT i.documentTimestamp, sap, \n"
                + "i.grossTotal FROM Invoice i \n"
                + "JOIN i.order o \n"
                + "JOIN o.salesAgentParty sap, \n"
                + "SalesOrder so \n"
                + "WHERE so = o \n"
                + "AND so.salesOrderType != 'GROUP' \n"
                + "AND NOT EXISTS (SELECT 1 FROM DispatchDocument dd WHERE dd.order = o) AND i.cancelled = false\n"
                + "AND o.vendorParty = :organizationUnit AND i.documentTimestamp > :minDate");
        query.setEntity("organizationUnit", currentOrgUnit);
        query.setParameter("minDate", minDate);
        final Iterator<Object[]> iterator = query.iterate();
        while (iterator.hasNext()) {
            final Object[] row = iterator.next();
            final Date documentTimestamp = (Date) row[0];
            final Party salesAgent = (Party) row[1];
            // grossTotal is selected as the domain Money value, so it keeps its own currency
            // through convert.
            final si.quasara.blagajna.common.data.Money money = (si.quasara.blagajna.common.data.Money) row[2];
            Money revenue = convert(money);
            for (si.quasara.managerreport.data.SalesIntervalData salesIntervalData : salesIntervalDatas) {
                if (salesIntervalData.getDateTimeInterval().contains(documentTimestamp)) {
                    final String user = salesAgent.getFirstName() + " " + salesAgent.getLastName();
                    Money total = revenue;
                    // Accumulates per full name in the same way as dispatch documents, for example
                    // 10 + 15 = 25.
                    if (salesIntervalData.getInvoiceAmountsByUser().containsKey(user)) {
                        total = total.add(salesIntervalData.getInvoiceAmountsByUser().get(user));
                    }
                    salesIntervalData.addInvoiceAmount(user, total);
                }
            }
        }
    }

    /**
     * Adds one stock entry per product type summed over all inventories of the organisation unit.
     */
    private void addStockEntries(Session session, Party currentOrgUnit, StockRecord stockRecord) {
        final List<Inventory> inventories = InventoryDAO.getInstance(session).findByOrganizationUnit(currentOrgUnit);
        // With no inventories the query is not run, and the stock record is sent with no entries.
        if (inventories.isEmpty()) {
            return;
        }

        // Sums inventory event amounts from the latest revision event for that inventory and
        // product onward, falling back to a fixed early date when there is none. Only non-deleted
        // product types whose bill of material is valid today and kept by product type are
        // counted.
        final Query query = session.createQuery("SELECT ie.productType.id, pt.name, pg.name, pt.criticalQuantityAmount, SUM(ie.amount), pt.metric.code \n"
                + "FROM InventoryEvent ie \n"
                + "JOIN ie.productType pt \n"
                + "JOIN pt.billsOfMaterial bom \n"
                + "LEFT JOIN pt.productTypeGroup pg \n"
                + "WHERE ie.timestamp >= (   SELECT COALESCE(MAX(ie1.timestamp),'1900-01-01') \n"
                + "   FROM InventoryEventTable ie1 "
                + "   WHERE ie1.inventory.id = ie.inventory.id "
                + "   AND ie1.productType.id = ie.productType.id \n"
                + "   AND ie1.inventoryRevision IS NOT NULL) \n"
                + "AND pt.deleted = false \n"
                + "AND ie.inventory IN (:inventories) \n"
                + "AND :date BETWEEN coalesce(bom.dateInterval.fromDate, '0001-1-1') AND coalesce(bom.dateInterval.toDate, '9999-1-1') AND bom.inventoryKeepingMethod = :inventoryByProductType \n"
                + "GROUP BY ie.productType.id, pt.name, pg.name, pt.criticalQuantityAmount, pt.metric.code \n"
                + "ORDER BY pt.name");

        query.setParameter("inventoryByProductType", InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
        // Today's date selects which bill-of-material date range applies.
        query.setParameter("date", new Date());
        query.setParameterList("inventories", inventories);

        final Iterator<Object[]> iterator = query.iterate();
        while (iterator.hasNext()) {
            final Object[] row = iterator.next();
            final Long productId = (Long) row[0];
            final String productName = (String) row[1];
            final String productGroupName = (String) row[2];
            final BigDecimal criticalAmount = (BigDecimal) row[3];
            final BigDecimal amount = (BigDecimal) row[4];
            final String metricCode = (String) row[5];

            // The constructor takes the summed amount before the critical amount.
            stockRecord.addEntry(new StockEntry(productId, productName, productGroupName, amount, criticalAmount, metricCode));
        }
    }

}
