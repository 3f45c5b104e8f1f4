/*
 * Periodically sends invoices that have not yet reached Protel, and voids of invoices that have,
 * through ProtelPlugin, and reports the outcome to ProtelMirroringStatusChecker. start schedules a
 * daemon Timer that calls mirrorPendingDocuments, which loads the pending invoices in one
 * Hibernate session, hands each one to the plugin and then fires PENDING_DATA or OK. An invoice is
 * pending while its sales order has no ProtelRequestReference; a void is pending while that
 * reference has no cancellation transaction number. The count and number-list methods open their
 * own sessions and feed the status dialog.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelPlugin;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

public class ProtelBackgroundMirroringService {
	
	public static final Logger LOG = Logger.getLogger(ProtelBackgroundMirroringService.class);
	/**
	 * The first run comes 10 s after start, then one every 600000 ms (10 minutes); invoices
	 * younger than 20 * 60 = 1200 s are left for a later run.
	 */
	private static final long DELAY = 10000L;
	private static final long DEFAULT_INTERVAL = 600000L;
	private static final int DEFAULT_INVOICE_MATURITY_AGE_SECONDS = 20 * 60;
	
	private static ProtelBackgroundMirroringService instance;
	
	private final ProtelPlugin plugin;
	
	private volatile boolean running;
	
	private ProtelBackgroundMirroringService() {
		plugin = new ProtelPlugin();
	}
	
	public static ProtelBackgroundMirroringService getInstance() {
		if (instance == null) {
			instance = new ProtelBackgroundMirroringService();
		}
		return instance;
	}
	
	public void start() {
		// The timer thread is a daemon, so it does not keep the JVM alive; each call to start
		// creates another Timer with its own schedule.
		Timer timer = new Timer("ProtelBackgroundMirroringServiceTimer", true);
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
			// All exceptions are caught and logged, because a TimerTask that throws ends its Timer
			// and no later run would happen.
			try {
				mirrorPendingDocuments();
			} catch (Exception e) {
				LOG.error("Protel background service error", e);
			}
			}
			
			}, DELAY, DEFAULT_INTERVAL);

		running = true;
		LOG.info("Protel background mirroring service started.");
	}

	/**
	 * Synchronized so runs on this instance never overlap. The quick count ignores the age limit,
	 * so a run may still find no invoice old enough to send.
	 */
	private synchronized void mirrorPendingDocuments() {
		if (areDocumentsPending() == false) {
			return;
		}
		Session session = HibernateUtils.createSession();
		try {
			boolean hasErrors = false;
			for (Invoice invoice : getPendingInvoices(session)) {
				if (invoice.hasTransitionalPaymentMethods()) {
					continue;
				}
				// A failure on one invoice is logged and the loop goes on to the next. The
				// transaction, if still active, is rolled back first. Any failure, or documents
				// still pending after the run, reports PENDING_DATA; otherwise OK is reported.
				try {
					// isCancelled tells the plugin whether to send the invoice itself or its void.
					plugin.handleBackgroundMirroringServiceDocumentMirroring(invoice, session, invoice.isCancelled());
				} catch (Exception e) {
					LOG.error("Protel background service error", e);
					hasErrors = true;
					// Rolls back the transaction the failed invoice left open, so it is not
					// carried into the shared session's next invoice.
					if (session.getTransaction().isActive()) {
						session.getTransaction().rollback();
					}
				}
			}
			// The recount has neither the age limit nor the transitional payment filter, so
			// invoices still too young to send keep the status at PENDING_DATA.
			ProtelMirroringStatusChecker.getInstance().fireStatusUpdate(hasErrors || areDocumentsPending() ? ProtelMirroringStatus.PENDING_DATA : ProtelMirroringStatus.OK);
		} finally {
			session.close();
		}
	}

	/**
	 * A cancelled invoice whose order has no reference matches neither query, so it is not sent by
	 * this service.
	 */
	private List<Invoice> getPendingInvoices(Session session) {
		List<Invoice> list = new ArrayList<Invoice>();
		// Invoices not yet sent to Protel:
		Query query = session.createQuery("SELECT i FROM Invoice i JOIN FETCH i.order o, SalesOrder so " +
				"WHERE o = so AND so.protelRequestReference IS NULL " +
				"AND i.documentTimestamp < :delayedNow " +
				"AND i.cancelled = false");
		// Example: at 12:00 with a 1200 s age, only invoices timestamped before 11:40 are picked;
		// the void query below has no age limit.
		query.setParameter("delayedNow", DateUtils.addSeconds(new Date(), -getDelaySeconds()));
		addToList(list, query);
		
		// Voided invoices, where a void has not been sent
		query = session.createQuery("SELECT i FROM Invoice i JOIN FETCH i.order o, SalesOrder so JOIN so.protelRequestReference pr " +
				"WHERE o = so AND i.cancelled = true " +
				"AND pr.cancellationTransactionNumber IS NULL");
		addToList(list, query);

		return list;
	}
	
	public int getDelaySeconds() {
		return DEFAULT_INVOICE_MATURITY_AGE_SECONDS;
	}
	
	private void addToList(List<Invoice> list, Query query) {
		// Invoices with transitional payment methods are dropped here, so neither mirroring nor
		// the number list sees them.
		List<Invoice> result = query.list();
		for (Invoice invoice : result) {
			if (invoice.hasTransitionalPaymentMethods()) {
				continue;
			}
			list.add(invoice);
		}
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public boolean areDocumentsPending() {
		return getPendingDocumentsCount() != 0;
	}

	/**
	 * Counts both pending kinds without the age and payment filters that getPendingInvoices
	 * applies, so the count can exceed the number of invoices listed.
	 */
	public long getPendingDocumentsCount() {
		long count = 0;
		Session session = HibernateUtils.createSession();
		try {
			// Invoices not yet sent to Protel:
			Query query = session.createQuery("SELECT COUNT(*) FROM Invoice i JOIN i.order o, SalesOrder so " +
					"WHERE o = so AND so.protelRequestReference IS NULL AND i.cancelled = false");
			count += (Long) query.uniqueResult();
			
			// Voided invoices, where a void has not been sent
			query = session.createQuery("SELECT COUNT(*) FROM Invoice i JOIN i.order o, SalesOrder so JOIN so.protelRequestReference pr " +
					"WHERE o = so AND i.cancelled = true " +
					"AND pr.cancellationTransactionNumber IS NULL");
			count += (Long) query.uniqueResult();
		} finally {
			session.close();
		}
		return count;
	}

	/**
	 * Returns the comma-separated full invoice numbers from getPendingInvoices, or an empty string
	 * when none qualify.
	 */
	public String getPendingDocumentsNumbers() {
		StringBuilder sb = new StringBuilder();
		Session session = HibernateUtils.createSession();
		try {
			for (Invoice invoice : getPendingInvoices(session)) {
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append(invoice.getNumber().getFullNumber());
			}			
		} finally {
			session.close();
		}
		return sb.toString();
	}


}
