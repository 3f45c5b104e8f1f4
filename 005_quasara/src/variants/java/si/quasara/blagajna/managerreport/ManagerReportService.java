/*
 * Collects a sales and staffing snapshot of the current organization unit on a background timer
 * and sends it to a remote manager report web service. Each timer run opens its own Hibernate
 * session and binds it, with this workstation, into thread-local Globals. It builds one
 * ReportRecord from recent sales intervals with invoice and dispatch totals, open tables, clock-in
 * and clock-out events and user credentials. On the first run and every 24th run after it, it also
 * sends a StockRecord with per-product stock levels. The static iteration counter is the only
 * state kept between runs.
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
import si.quasara.managerreport.data.Money;
import si.quasara.managerreport.data.OpenTableData;
import si.quasara.managerreport.data.ReportRecord;
import si.quasara.managerreport.data.SalesIntervalData;
import si.quasara.managerreport.data.Source;
import si.quasara.managerreport.data.StockEntry;
import si.quasara.managerreport.data.StockRecord;
import si.quasara.managerreport.data.WorkLogEventType;

public class ManagerReportService {

	public static final Logger LOG = Logger.getLogger(ManagerReportService.class);

	/**
	 * Wait before the first run, in milliseconds: five seconds after start().
	 */
	private static final long DELAY = 5 * 1000;
	/**
	 * Pause between runs in milliseconds, read once at class load from a setting given in minutes;
	 * the default 5 gives 5 * 60 * 1000 = 300000 ms.
	 */
	private static final long DEFAULT_INTERVAL = Configuration.getIntProperty("ManagerReportServiceInterval", 5) * 60 * 1000;
	// poskusimo poslati zadnjih DAYS_LIMIT dni
	private static final int DAYS_LIMIT = 8;
	
	/**
	 * Runs between stock uploads; with the default 5-minute interval, 24 runs come to about two
	 * hours.
	 */
	private static final int STOCK_RECORD_ITERATION_INTERVAL = 24;
	
	/**
	 * Counts finished timer runs and is read by sendStockRecordIfNecessary; it is only changed on
	 * the single timer thread.
	 */
	private static int iterationCounter = 0;
	
	private static ManagerReportService instance;
	
	private ManagerReportService() {
		super();
	}

	/**
	 * Starts the service once; a second call throws, because instance is set on the first call.
	 * The Timer is a daemon, so it does not keep the JVM alive, and schedule() gives a fixed delay
	 * between runs.
	 */
	public static void start() {
		if(instance != null) {
			throw new IllegalStateException("ManagerReportService already started!");
		}
		instance = new ManagerReportService();
		
		final Timer mngReportTimer = new Timer("ManagerReportServiceTimer", true);
		mngReportTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				sendReportToServer();
				// Incremented after the send, so the stock check in the first run sees 0 and sends
				// stock at once.
				++iterationCounter;
			}
		}, DELAY, DEFAULT_INTERVAL);
		
		LOG.info("ManagerReportService service started.");
	}

	private static void sendReportToServer() {
		Globals globals = Globals.getThreadLocalInstance();
		// The outer finally clears the thread-local Globals even if opening the session throws, so
		// the next run on this timer thread starts empty.
		try {
			Session session = HibernateUtils.createSession();
			globals.setSession(session, true);

			// Every Exception is caught and logged here, so a failed run does not throw out of the
			// TimerTask and the timer keeps scheduling later runs.
			try {
				// load this workstation into the thread-local globals
				Workstation workstation = WorkstationDAO.getInstance(session).findByCode(Configuration.getWorkstationCode());
				globals.setWorkstation(workstation);
				//get data
				Party mySqrlOrgUnit = HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
				Party defaultParty = HibernateUtils.loadInSession(session, Party.defaultParty());
				// The VAT number comes from the default party, while the id and name come from the
				// current organization unit; the stock record uses the same three values.
				ReportRecord report = new ReportRecord(defaultParty.getVatNumber(), mySqrlOrgUnit.getId().toString(),
						mySqrlOrgUnit.getName(), Source.ADVANTIK);

				// reading of orgUnit settings
				TimeOfDay orgUnitDayBoundaryTime = OrganizationUnitSettings.getInstance().getDayBoundary();
				// The day boundary is optional; when the organization unit has none set, the
				// report is sent without it.
				if (orgUnitDayBoundaryTime != null) {
					report.setDayBoundary(new LocalTime(orgUnitDayBoundaryTime));
				}

				addSalesIntervalData(session, mySqrlOrgUnit, report);

				addOpenTableData(session, report);
				addWorkLogEvents(session, mySqrlOrgUnit, report);

				addCredentials(session, report);

				// send data to server
				ManagerReportClient.getManagerReportWebService().updateReportRecord(report);
				
				// Runs only after the report upload returns; if that upload throws, the stock
				// record is skipped for this run, though the counter still advances.
				sendStockRecordIfNecessary(session, mySqrlOrgUnit, defaultParty);
			} catch (Exception ex) {
				LOG.error("ManagerReportService ERROR", ex);
			} finally {
				// skončaj s sejo
				globals.closeSession();
				// Checked because globals.closeSession() may already have closed the session.
				if(session.isOpen()) {
					session.close();
				}
			}
		} finally {
			Globals.clearThreadLocalInstance();
			
		}
	}
	
	private static void sendStockRecordIfNecessary(final Session session, final Party orgUnit, final Party defaultParty) throws NoSuchAlgorithmException, KeyManagementException {
		//send stock document every 24th time
		if(iterationCounter % STOCK_RECORD_ITERATION_INTERVAL != 0) {
			return;
		}
		
		StockRecord stockRecord = new StockRecord(defaultParty.getVatNumber(), orgUnit.getId().toString(), orgUnit.getName(), Source.ADVANTIK);		
		addStockEntries(session, orgUnit, stockRecord);
		ManagerReportClient.getManagerReportWebService().updateStockRecord(stockRecord);
		
	}

	/**
	 * Turns the local events into report events named by the user's first and last name; any type
	 * other than CLOCK_IN or CLOCK_OUT is skipped.
	 */
	private static void addWorkLogEvents(Session session, Party mySqrlOrgUnit, ReportRecord report) {
		List<WorkLogEvent> workLogEvents = getWorkLogEvents(session, mySqrlOrgUnit);

		for (WorkLogEvent workLogEvent : workLogEvents) {
			String usersFullName = workLogEvent.getUser().getParty().getFirstName() 
									+ " " + workLogEvent.getUser().getParty().getLastName();
			WorkLogEventType type;
			switch (workLogEvent.getType()) {
				case CLOCK_IN:
					type = WorkLogEventType.CLOCK_IN;
					break;
				case CLOCK_OUT:
					type = WorkLogEventType.CLOCK_OUT;
					break;
				default:
					// other events are not needed
					continue;
			}
			si.quasara.managerreport.data.WorkLogEvent workLogEventMan = new si.quasara.managerreport.data.WorkLogEvent(
					usersFullName, type, workLogEvent.getDate());
			report.addWorkLogEvent(workLogEventMan);
		}
	}

	private static List<WorkLogEvent> getWorkLogEvents(Session session, Party mySqrlOrgUnit) {
		// Start of the window: midnight of the day DAYS_LIMIT (8) days before now.
		Date beginTimestamp = DateUtils.truncToDate(DateUtils.addDays(new Date(), -1*DAYS_LIMIT));
		// izberemo samo clock in in clock out
		List<si.quasara.blagajna.user.data.WorkLogEventType> excludedTypes = new ArrayList<>();
		// These two types are passed to the search as its type list; addWorkLogEvents keeps only
		// these two types in any case.
		excludedTypes.add(si.quasara.blagajna.user.data.WorkLogEventType.CLOCK_IN);
		excludedTypes.add(si.quasara.blagajna.user.data.WorkLogEventType.CLOCK_OUT);

		// pridobi vse workstatione, da ne prihajajo dogodki od drugih sqrlbarjev
		List<Workstation> workstations = WorkstationDAO.getInstance(session).findAll(mySqrlOrgUnit);

		// Passing this unit's workstations limits the events to those recorded on them.
		return WorkLogEntryDAO.getInstance(session).findWorkLogEventsByMasterSearchData(
				new WorkLogEventSearchData(beginTimestamp, null, excludedTypes, null, null, workstations));
	}

	/**
	 * Adds a username and hex password pair for each non-deleted user that holds the
	 * VIEW_WEB_MANAGER_REPORT privilege.
	 */
	private static void addCredentials(Session session, ReportRecord report) {
		UserDAO userDAO = UserDAO.getInstance(session);
		for (User user : userDAO.findAll(false, true)) {
			if (user.isDeleted() == false && user.hasPrivilege(Privilege.VIEW_WEB_MANAGER_REPORT)) {
				Credentials credentials = new Credentials(user.getUsername(), user.getHexPassword());
				report.addCredentials(credentials);
			}
		}
	}

	private static void addOpenTableData(Session session, ReportRecord report) {
		// Each open order becomes one OpenTableData with its service points, agent, gross total,
		// comment and timestamps.
		List<PosOrderTableEntry> openTablesEntries = SalesOrderDAO.getInstance(session).findAllOpenOrders(false);
		for (PosOrderTableEntry entry : openTablesEntries) {
			OpenTableData data = new OpenTableData(entry.getServicePoints(),
					entry.getSalesAgentName(), getOrderGrossTotal(entry), entry.getComment(), entry.getTimestamp(),
					entry.getInactiveTimestamp());
			report.addOpenTableData(data);
		}
	}

	private static Money getOrderGrossTotal(PosOrderTableEntry entry) {
		Money grossTotal;
		// An order without a gross total is reported as zero, built without a currency symbol.
		if (entry.getGrossTotal() == null) {
			grossTotal = new Money(BigDecimal.ZERO);
		} else {
			grossTotal = new Money(entry.getGrossTotal().getAmount(),
					entry.getGrossTotal().getCurrency().getSymbolOrCode());
		}
		return grossTotal;
	}

	/**
	 * Builds one SalesIntervalData per recent sales interval, then fills the invoice and dispatch
	 * totals per user before adding them to the report. With no recent intervals it returns before
	 * running the two document queries.
	 */
	private static void addSalesIntervalData(Session session, Party mySqrlOrgUnit, ReportRecord report) {
		List<SalesInterval> recentSalesIntervals = SalesIntervalDAO.getInstance(session)
				.findRecentSalesIntervals(mySqrlOrgUnit, DAYS_LIMIT);
		if (recentSalesIntervals.isEmpty()) {
			return;
		}

		Date minDate = null;
		List<SalesIntervalData> salesIntervalDatas = new ArrayList<>();
		for (SalesInterval salesInterval : recentSalesIntervals) {
			// minDate ends as the earliest begin timestamp of all intervals and is the lower bound
			// for both document queries.
			if (minDate == null || salesInterval.getBeginTimestamp().before(minDate)) {
				minDate = salesInterval.getBeginTimestamp();
			}
			SalesIntervalData salesIntervalData = new SalesIntervalData(
					new DateTimeInterval(salesInterval.getBeginTimestamp(), salesInterval.getFinishTimestamp()));
			salesIntervalDatas.add(salesIntervalData);
		}

		addInvoices(session, mySqrlOrgUnit, minDate, salesIntervalDatas);
		addDispatchDocuments(session, mySqrlOrgUnit, minDate, salesIntervalDatas);

		for (SalesIntervalData salesIntervalData : salesIntervalDatas) {
			report.addSalesIntervalData(salesIntervalData);
		}
	}

	/**
	 * Sums gross totals, both discounts included, of non-cancelled dispatch documents whose orders
	 * have this unit as vendor. The totals are grouped by document timestamp and sales agent and
	 * credited to each interval that contains the timestamp.
	 */
	private static void addDispatchDocuments(Session session, Party mySqrlOrgUnit, Date minDate,
			List<SalesIntervalData> salesIntervalDatas) {
		// prikazemo samo dokumente, ki imajo prodajalca moj zaposleni
		String hql = "SELECT dd.documentTimestamp, sap, \n"
				+ Order.Hql.grossTotalWithBothDiscounts("o", "ol") + " \n"
				+ "FROM OrderLine ol, DispatchDocument dd \n" 
				+ "JOIN ol.order o \n"
				+ "JOIN o.salesAgentParty sap \n"
				+ "JOIN o.vendorParty vp \n" 
				+ "WHERE EXISTS (SELECT 1 FROM DispatchEvent de WHERE de.order = o AND de.dispatchDocument.id = dd.id) \n"
				+ "AND dd.cancelled = false \n"
				+ "AND vp = :organizationUnit \n"
				+ "AND dd.documentTimestamp > :minDate \n"
				+ "GROUP BY dd.documentTimestamp, sap";

		Query query = session.createQuery(hql);
		query.setEntity("organizationUnit", mySqrlOrgUnit);
		// The filter is strict, so a document stamped exactly at minDate is not counted.
		query.setParameter("minDate", minDate);
		@SuppressWarnings("unchecked")
		Iterator<Object[]> it = query.iterate();
		while (it.hasNext()) {
			Object[] row = (Object[]) it.next();
			Date timeStamp = (Date) row[0];
			Party salesAgent = (Party) row[1];
			// The query returns a bare amount, so the default currency is attached here.
			Money groLnGrandTotalWithBothDiscounts = new Money((BigDecimal) row[2],
					si.quasara.blagajna.common.data.Money.getDefaultCurrency().getSymbolOrCode());

			// A timestamp that falls inside two intervals is counted in both; one outside every
			// interval is dropped.
			for (SalesIntervalData data : salesIntervalDatas) {
				if (data.getDateTimeInterval().contains(timeStamp)) {
					String userFullName = salesAgent.getFirstName() + " " + salesAgent.getLastName();
					Money dataSum = groLnGrandTotalWithBothDiscounts;
					// Totals are keyed by full-name text, so two agents with the same first and
					// last name share one sum. Example: rows of 10 and 5 for one agent in one
					// interval leave 15 stored.
					if (data.getDispatchDocumentAmountsByUser().containsKey(userFullName)) {
						dataSum = dataSum.add(data.getDispatchDocumentAmountsByUser().get(userFullName));
					}
					data.addDispatchDocumentAmount(userFullName, dataSum);
				}
			}
		}
	}

	/**
	 * Sums non-cancelled invoices whose order has this unit as vendor, skipping sales orders of
	 * type GROUP. Each amount is credited per agent name to every interval that contains the
	 * invoice timestamp, as in addDispatchDocuments.
	 */
	private static void addInvoices(Session session, Party mySqrlOrgUnit, Date minDate,
			List<SalesIntervalData> salesIntervalDatas) {
		// prikazemo samo invoice, ki imajo prodajalca moj zaposleni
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
		query.setEntity("organizationUnit", mySqrlOrgUnit);
		query.setParameter("minDate", minDate);
		@SuppressWarnings("unchecked")
		Iterator<Object[]> it = query.iterate();
		while (it.hasNext()) {
			Object[] row = (Object[]) it.next();
			Date timeStamp = (Date) row[0];
			Party salesAgent = (Party) row[1];
			si.quasara.blagajna.common.data.Money money = (si.quasara.blagajna.common.data.Money) row[2];
			// Keeps the invoice's own currency, unlike dispatch documents, which use the default
			// currency.
			Money moneyWS = new Money(money.getAmount(), money.getCurrency().getSymbolOrCode());

			for (SalesIntervalData data : salesIntervalDatas) {
				if (data.getDateTimeInterval().contains(timeStamp)) {
					String userFullName = salesAgent.getFirstName() + " " + salesAgent.getLastName();
					Money dataSum = moneyWS;
					if (data.getInvoiceAmountsByUser().containsKey(userFullName)) {
						dataSum = dataSum.add(data.getInvoiceAmountsByUser().get(userFullName));
					}
					data.addInvoiceAmount(userFullName, dataSum);
				}
			}
		}
	}
	
	private static void addStockEntries(Session session, Party mySqrlOrgUnit, StockRecord report) {
		// find all inventories for current org unit
		List<Inventory> inventories = InventoryDAO.getInstance(session).findByOrganizationUnit(mySqrlOrgUnit);
		
		// Returning here also keeps an empty list out of the IN parameter below.
		if(inventories.isEmpty()) {
			return;
		}
		
		// stock per product type, counted from the last inventory revision on
		String hql = "SELECT ie.productType.id, pt.name, pg.name, pt.criticalQuantityAmount, SUM(ie.amount), pt.metric.code \n"
				+ "FROM InventoryEvent ie \n" 
				+ "JOIN ie.productType pt \n"
				+ "LEFT JOIN pt.productTypeGroup pg \n" 
				+ "WHERE ie.timestamp >= "
				+ "(   SELECT COALESCE(MAX(ie1.timestamp),'1900-01-01') \n"
				+ "   FROM InventoryEventTable ie1 "
				+ "   WHERE ie1.inventory.id = ie.inventory.id "
				+ "   AND ie1.productType.id = ie.productType.id \n"
				+ "   AND ie1.inventoryRevision IS NOT NULL) \n" 
				+ "AND pt.deleted = false \n"
				+ "AND ie.inventory IN (:inventories) \n" 
				+ "GROUP BY ie.productType.id, pt.name, pg.name, pt.criticalQuantityAmount, pt.metric.code \n" 
				+ "ORDER BY pt.name";

		Query query = session.createQuery(hql);
		// The parameter list binds the inventory entities, one per placeholder, into the IN
		// clause.
		query.setParameterList("inventories", inventories);
		Iterator<Object[]> it = query.iterate();
		while (it.hasNext()) {
			Object[] row = (Object[]) it.next();
			Long productTypeId = (Long) row[0];
			String productTypeName = (String) row[1];
			String productTypeGroupName = (String) row[2];
			BigDecimal criticalQuantityAmount = (BigDecimal) row[3];
			BigDecimal quantityAmount = (BigDecimal) row[4];
			String metricCode = (String) row[5];
			
			// The constructor takes quantity before critical quantity, the reverse of their order
			// in the query row.
			StockEntry entry = new StockEntry(productTypeId, productTypeName, productTypeGroupName,
					quantityAmount, criticalQuantityAmount, metricCode);
			
			report.addEntry(entry);
		}
	}

}
