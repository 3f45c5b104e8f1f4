/*
 * Periodically collects sales, open order, work log, credential and stock data for the current
 * organization unit and pushes it to the manager report web service. start() creates the singleton
 * and a daemon Timer that calls sendReportToServer five seconds later and then at a configured
 * interval. Each run opens its own Hibernate session, binds it and the workstation into the
 * thread-local Globals, fills one ReportRecord through the add methods, sends it, and on every
 * 24th run also sends a StockRecord. The static iterationCounter, advanced by the timer task after
 * each run, is the shared state that decides when stock is sent.
 */
package si.quasara.blagajna.managerreport;

import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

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
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.gui.worklog.WorkLogEventSearchData;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.managerreport.data.Credentials;
import si.quasara.managerreport.data.DateTimeInterval;
import si.quasara.managerreport.data.Line;
import si.quasara.managerreport.data.Money;
import si.quasara.managerreport.data.OpenTableData;
import si.quasara.managerreport.data.Quantity;
import si.quasara.managerreport.data.ReportRecord;
import si.quasara.managerreport.data.SalesIntervalData;
import si.quasara.managerreport.data.Source;
import si.quasara.managerreport.data.StockEntry;
import si.quasara.managerreport.data.StockRecord;
import si.quasara.managerreport.data.WorkLogEventType;

public class ManagerReportService {
	
	public static final Logger LOG = Logger.getLogger(ManagerReportService.class);
	
	private static final long DELAY = 1000 * 5;
	/**
	 * The interval is read in minutes from the ManagerReportServiceInterval property, default 5,
	 * giving 5 × 60 × 1000 = 300000 ms between runs.
	 */
	private static final long DEFAULT_INTERVAL = 1000 * 60 * Configuration.getIntProperty("ManagerReportServiceInterval", 5);

	/**
	 * Look-back in days, used both for recent sales intervals and for work log events, which start
	 * at midnight eight days before the current date.
	 */
	private static final int DAYS_LIMIT = 8;
	
	/**
	 * With the default five-minute interval, sending stock every 24 runs means about every 120
	 * minutes.
	 */
	private static final int STOCK_RECORD_ITERATION_INTERVAL = 24;
	/**
	 * Advanced after every run, failed or not, so a failed run still uses up its slot in the
	 * 24-run cycle.
	 */
	private static int iterationCounter = 0;

	private static ManagerReportService instance;
	
	private ManagerReportService() {}
	
	public static void start() {
		// A second call throws, so repeated calls cannot start a second timer.
		if(instance != null) {
			throw new IllegalStateException("ManagerReportService already started!");
		}
		instance = new ManagerReportService();
		// A daemon thread does not keep the JVM alive; Timer.schedule with a period is
		// fixed-delay, timing each run from the actual start of the previous one.
		final Timer timer = new Timer("ManagerReportServiceTimer", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
                // Runtime exceptions are logged here because an exception escaping run() would
                // cancel the Timer and stop all later reports.
                try {
                    sendReportToServer();
                } catch (RuntimeException e) {
                    LOG.error("ManagerReportService ERROR", e);
                }
                // Incremented after the run, so the first run sees 0 and sends stock right away.
                iterationCounter++;
			}
		}, DELAY, DEFAULT_INTERVAL);
		LOG.info("ManagerReportService service started.");
	}

    private static void sendReportToServer() {
        Globals globals = Globals.getThreadLocalInstance();
        try {
			Session session = HibernateUtils.createSession();
			// The session and the workstation are bound into the thread-local Globals before any
			// data is read, and the finally blocks below release them.
			globals.setSession(session, true);
			try {
				WorkstationDAO workstationDAO = WorkstationDAO.getInstance(session);
				Workstation workstation = workstationDAO.findByCode(Configuration.getWorkstationCode());
				globals.setWorkstation(workstation);
				// Both parties are loaded through the new session before their fields are read.
				Party organizationUnit = (Party) HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
                Party defaultParty = (Party) HibernateUtils.loadInSession(session, Party.defaultParty());
				ReportRecord record = new ReportRecord(defaultParty.getVatNumber(),
                        organizationUnit.getId().toString(),
                        organizationUnit.getName(),
                        Source.ADVANTIK);

                // The day boundary is optional; when it is unset the record is sent without one.
                TimeOfDay dayBoundary = OrganizationUnitSettings.getInstance().getDayBoundary();
                if (dayBoundary != null) {
                    record.setDayBoundary(new LocalTime(dayBoundary));
                }

                // The report record is sent before stock, so if collecting or sending it throws,
                // stock is skipped for this run and, since the counter still advances, waits until
                // the next multiple of 24.
                addSalesIntervalData(session, organizationUnit, record);
				addOpenTableData(session, record);
				addWorkLogEvents(session, organizationUnit, record);
				addCredentials(session, record);
				ManagerReportClient.getManagerReportWebService().updateReportRecord(record);
                sendStockRecordIfNecessary(session, organizationUnit, defaultParty);
            } catch(Exception e) {
                LOG.error("ManagerReportService ERROR", e);
            } finally {
				globals.closeSession();
				// If the session is still open after Globals has released it, it is closed here.
				if(session.isOpen()) {
					session.close();
				}
			}
        } finally {
            // Clears the thread-local so the next timer run starts with fresh Globals.
            Globals.clearThreadLocalInstance();
        }
    }

    private static void sendStockRecordIfNecessary(Session session, Party organizationUnit, Party defaultParty)
            throws NoSuchAlgorithmException, KeyManagementException {
        // Stock is sent only when the counter is a multiple of 24: runs 0, 24, 48 and so on.
        if(iterationCounter % STOCK_RECORD_ITERATION_INTERVAL != 0) {
            return;
        }
        StockRecord stockRecord = new StockRecord(defaultParty.getVatNumber(),
                organizationUnit.getId().toString(),
                organizationUnit.getName(),
                Source.ADVANTIK);
        addStockEntries(session, organizationUnit, stockRecord);
        ManagerReportClient.getManagerReportWebService().updateStockRecord(stockRecord);
    }

    private static void addWorkLogEvents(Session session, Party organizationUnit, ReportRecord record) {
		List<WorkLogEvent> workLogEvents = getWorkLogEvents(session, organizationUnit);
		for (WorkLogEvent workLogEvent : workLogEvents) {
			Party party = workLogEvent.getUser().getParty();
			String usersFullName = party.getFirstName() + " " + party.getLastName();
			WorkLogEventType type;
			// Maps the internal event type to the report's type; any other type is skipped, though
			// the query already asks only for clock-in and clock-out events.
			switch (workLogEvent.getType()) {
			case CLOCK_IN:
				type = WorkLogEventType.CLOCK_IN;
				break;
			case CLOCK_OUT:
				type = WorkLogEventType.CLOCK_OUT;
				break;
			default:
				continue;
			}
			record.addWorkLogEvent(new si.quasara.managerreport.data.WorkLogEvent(usersFullName, type, workLogEvent.getDate()));
		}
	}
    
    private static List<WorkLogEvent> getWorkLogEvents(Session session, Party organizationUnit) {
    	// Goes back eight days and truncates to midnight, so the window always covers whole days.
    	Date fromDate = DateUtils.truncToDate(DateUtils.addDays(new Date(), -DAYS_LIMIT));
		List<si.quasara.blagajna.user.data.WorkLogEventType> types = new ArrayList<>();
		types.add(si.quasara.blagajna.user.data.WorkLogEventType.CLOCK_IN);
		types.add(si.quasara.blagajna.user.data.WorkLogEventType.CLOCK_OUT);
		// Restricts the search to events from every workstation of the organization unit.
		List<Workstation> workstations = WorkstationDAO.getInstance(session).findAll(organizationUnit);
    	return WorkLogEntryDAO.getInstance(session).findWorkLogEventsByMasterSearchData(new
    			WorkLogEventSearchData(fromDate, null, types, null, null, workstations));
	}
	
	private static void addCredentials(Session session, ReportRecord record) {
        // Only users who are not deleted and hold VIEW_WEB_MANAGER_REPORT are added, each with
        // username and hex password.
        for (User user : UserDAO.getInstance(session).findAll(false, true)) {
            if (user.isDeleted()) {
                continue;
            }
            if (!user.hasPrivilege(Privilege.VIEW_WEB_MANAGER_REPORT)) {
                continue;
            }
			record.addCredentials(new Credentials(
					user.getUsername(), 
					user.getHexPassword()
					));
		}
	}
    
    private static void addOpenTableData(Session session, ReportRecord record) {
    	// Each open order costs one extra query, the one in createLines that loads its lines.
    	List<PosOrderTableEntry> allOpenOrders = SalesOrderDAO.getInstance(session).findAllOpenOrders(false);
    	for (PosOrderTableEntry orderEntry : allOpenOrders) {
			List<Line> lines = createLines(orderEntry, session);
			Money grossTotal = getOrderGrossTotal(orderEntry);
			record.addOpenTableData(new OpenTableData(
					String.valueOf(orderEntry.getOrderId()), 
					orderEntry.getServicePoints(), 
					orderEntry.getSalesAgentName(), 
					grossTotal, 
					orderEntry.getComment(),
					orderEntry.getTimestamp(),
					orderEntry.getInactiveTimestamp(),
					lines));
		}
	}
	
	/**
	 * Each line carries its gross total with both discounts; the quantity is sent as an amount
	 * plus the metric's name.
	 */
	private static List<Line> createLines(PosOrderTableEntry orderEntry, Session session) {
		List<Line> lines = new ArrayList<>();
		Query query = session.createQuery("FROM OrderLine ol WHERE ol.order.id = :orderId");
		query.setParameter("orderId", orderEntry.getOrderId());
		for (Object orderLineObj : query.list()) {
			OrderLine orderLine = (OrderLine) orderLineObj;
			Line line = new Line(
					orderLine.getProductName(), 
					orderLine.getComment(), 
					convert(orderLine.getQuantity()),
					convert(orderLine.getGrossTotalWithBothDiscounts()));
			lines.add(line);
		}
		return lines;
	}

	private static Quantity convert(si.quasara.blagajna.common.data.Quantity quantity) {
		return new Quantity(quantity.getAmount(), quantity.getMetric().getName());
	}

	private static Money getOrderGrossTotal(PosOrderTableEntry orderEntry) {
		si.quasara.blagajna.common.data.Money grossTotal = orderEntry.getGrossTotal();
		// An order without a gross total is reported as zero, built without a currency.
		if(grossTotal == null) {
			return new Money(BigDecimal.ZERO);
		}
		return convert(grossTotal);
	}

	@NotNull
	private static Money convert(si.quasara.blagajna.common.data.Money money) {
		return new Money(money.getAmount(), money.getCurrency().getSymbolOrCode());
	}

	/**
	 * Builds one SalesIntervalData per recent interval, then fills invoice and dispatch totals
	 * into them; returning on an empty list also means minDate is never null when the queries run.
	 */
	private static void addSalesIntervalData(Session session, Party organizationUnit, ReportRecord record) {
		List<SalesInterval> salesIntervals = SalesIntervalDAO.getInstance(session).findRecentSalesIntervals(
				organizationUnit, DAYS_LIMIT);
		if(salesIntervals.isEmpty()) {
			return;
		}
		Date minDate = null;
		List<SalesIntervalData> salesIntervalDatas = new ArrayList<>();
		for (SalesInterval salesInterval : salesIntervals) {
			// minDate ends as the earliest begin timestamp, giving both queries one lower bound
			// for all intervals; rows are then matched to intervals in memory.
			if(minDate == null  ||  salesInterval.getBeginTimestamp().before(minDate)) {
				minDate = salesInterval.getBeginTimestamp();
			}
			SalesIntervalData data = new SalesIntervalData(new DateTimeInterval(
					salesInterval.getBeginTimestamp(),
					salesInterval.getFinishTimestamp()
					));
			salesIntervalDatas.add(data);
		}
		addInvoices(session, organizationUnit, minDate, salesIntervalDatas);
		addDispatchDocuments(session, organizationUnit, minDate, salesIntervalDatas);
		for (SalesIntervalData data : salesIntervalDatas) {
			record.addSalesIntervalData(data);
		}
	}
	
	private static void addDispatchDocuments(Session session, Party organizationUnit, Date minDate, List<SalesIntervalData> salesIntervalDatas) {
		// Sums line gross totals with both discounts per document timestamp and sales agent, for
		// non-cancelled dispatch documents tied to the unit's orders through a DispatchEvent.
		String hql = "SELECT dd.documentTimestamp, sap, \n"
				+ Order.Hql.grossTotalWithBothDiscounts("o", "ol")
				+ " \nFROM OrderLine ol, DispatchDocument dd \n"
				+ "JOIN ol.order o \n"
				+ "JOIN o.salesAgentParty sap \n"
				+ "JOIN o.vendorParty vp \n"
				+ "WHERE EXISTS (SELECT 1 FROM DispatchEvent de WHERE de.order = o AND de.dispatchDocument.id = dd.id) \n"
				+ "AND dd.cancelled = false \n"
				+ "AND vp = :organizationUnit \n"
				+ "AND dd.documentTimestamp > :minDate \n"
				+ "GROUP BY dd.documentTimestamp, sap";
		Query query = session.createQuery(hql);
		query.setEntity("organizationUnit", organizationUnit);
		query.setParameter("minDate", minDate);
		Iterator<Object[]> rowsIter = query.iterate();
		while(rowsIter.hasNext()) {
			Object[] row = rowsIter.next();
			Date timestamp = (Date) row[0];
			Party salesAgentParty = (Party) row[1];
			// The query yields a bare BigDecimal, so the default currency is attached.
			Money total = new Money((BigDecimal) row[2],
					si.quasara.blagajna.common.data.Money.getDefaultCurrency().getSymbolOrCode());
			// A row is added to every interval containing its timestamp and summed per agent name
			// "first last"; rows of 10 and 15 for one agent in one interval leave 25.
			for (SalesIntervalData salesIntervalData : salesIntervalDatas) {
				if (salesIntervalData.getDateTimeInterval().contains(timestamp)) {
					String username = salesAgentParty.getFirstName() + " " + salesAgentParty.getLastName();
					Money amount = total;
					if (salesIntervalData.getDispatchDocumentAmountsByUser().containsKey(username)) {
						amount = total.add(salesIntervalData.getDispatchDocumentAmountsByUser().get(username));
					}
					salesIntervalData.addDispatchDocumentAmount(username, amount);
				}
			}

		}
	}

	private static void addInvoices(Session session, Party organizationUnit, Date minDate, List<SalesIntervalData> salesIntervalDatas) {
		// Returns timestamp, sales agent and gross total of each non-cancelled invoice for a
		// non-GROUP sales order sold by the unit after minDate.
		String hql = "SELECT i.documentTimestamp, sap, \n"
				+ "i.grossTotal FROM Invoice i \n"
				+ "JOIN i.order o \n"
				+ "JOIN o.salesAgentParty sap, \n"
				+ "SalesOrder so \n"
				+ "WHERE so = o \n"
				+ "AND so.salesOrderType != 'GROUP' \n"
				+ "AND i.cancelled = false\n"
				+ "AND o.vendorParty = :organizationUnit AND i.documentTimestamp > :minDate";
		Query query = session.createQuery(hql);
		query.setEntity("organizationUnit", organizationUnit);
		query.setParameter("minDate", minDate);
		Iterator<Object[]> rowsIter = query.iterate();
		while(rowsIter.hasNext()) {
			Object[] row = rowsIter.next();
			Date timestamp = (Date) row[0];
			Party salesAgentParty = (Party) row[1];
			si.quasara.blagajna.common.data.Money total = (si.quasara.blagajna.common.data.Money) row[2];
			Money invoiceAmount = convert(total);
			// Same accumulation as for dispatch documents; agents with identical first and last
			// names end up sharing one total.
			for (SalesIntervalData salesIntervalData : salesIntervalDatas) {
				if(salesIntervalData.getDateTimeInterval().contains(timestamp)) {
					String username = salesAgentParty.getFirstName() + " " + salesAgentParty.getLastName();
					Money amount = invoiceAmount;
					if(salesIntervalData.getInvoiceAmountsByUser().containsKey(username)) {
						amount = invoiceAmount.add(salesIntervalData.getInvoiceAmountsByUser().get(username));
					}
					salesIntervalData.addInvoiceAmount(username, amount);
				}
			}
		}
	}

	private static void addStockEntries(Session session, Party organizationUnit, StockRecord stockRecord) {
		// With no inventories there is nothing to report, and returning also keeps an empty list
		// out of the IN clause.
		List<Inventory> inventories = InventoryDAO.getInstance(session).findByOrganizationUnit(organizationUnit);
		if(inventories.isEmpty()) {
			return;
		}
        // warning: inventory event stock records older than the last inventory revision are not included in the report
		String hql = "SELECT ie.productType.id, pt.name, pg.name, pt.criticalQuantityAmount, SUM(ie.amount), pt.metric.code \n"
				+ "FROM InventoryEvent ie \n"
				+ "JOIN ie.productType pt \n"
				+ "LEFT JOIN pt.productTypeGroup pg \n"
				+ "WHERE ie.timestamp >= (   SELECT COALESCE(MAX(ie1.timestamp),'1900-01-01') \n" 
				+ "   FROM InventoryEventTable ie1    WHERE ie1.inventory.id = ie.inventory.id    AND ie1.productType.id = ie.productType.id \n" 
				+ "   AND ie1.inventoryRevision IS NOT NULL) \n"
				+ "AND pt.deleted = false \n"
				+ "AND ie.inventory IN (:inventories) \n"
				+ "GROUP BY ie.productType.id, pt.name, pg.name, pt.criticalQuantityAmount, pt.metric.code \n"
				+ "ORDER BY pt.name";
		Query query = session.createQuery(hql);
		query.setParameterList("inventories", inventories);
		Iterator<Object[]> rowsIter = query.iterate();
		while(rowsIter.hasNext()) {
			Object[] row = rowsIter.next();
			// Columns follow the SELECT order; the last one is the metric code, passed as
			// StockEntry's metric name.
			Long productId = (Long) row[0];
			String productName = (String) row[1];
			String productGroupName = (String) row[2];
			BigDecimal criticalQuantity = (BigDecimal) row[3];
			BigDecimal quantity = (BigDecimal) row[4];
			String metricName = (String) row[5];
			stockRecord.addEntry(new StockEntry(productId, productName, productGroupName, quantity, criticalQuantity, metricName));
		}
	}
	
}
