package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

/**
 * Background service, responsible for sending pending invoices to protel.
 * It runs in a daemon timer task every 20 minutes, starting 10 seconds after start.
 */
public class ProtelBackgroundMirroringService {
	public static final Logger LOG = Logger.getLogger(ProtelBackgroundMirroringService.class);
	private static final long DELAY = 10000L;
	private static final long DEFAULT_INTERVAL = 1200000L;
	private static ProtelBackgroundMirroringService instance = null;
	
	private ProtelBackgroundMirroringService() {
		super();
	}
	
	/**
	 * Start at most once per process. A second call throws IllegalStateException.
	 */
	public static void start() {
		if (instance != null) {
			throw new IllegalStateException("ProtelBackgroundMirroringService already started!");
		}
		instance = new ProtelBackgroundMirroringService();
		// Daemon timer, so it never keeps the JVM alive. All runs share this single timer thread.
		Timer timer = new Timer("ProtelBackgroundMirroringServiceTimer", true);
		// interval is in milliseconds:
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					mirrorPendingDocuments();
				} catch (Exception e) {
					LOG.error("Protel background service error", e);
				}
			}
		}, DELAY, DEFAULT_INTERVAL);
		LOG.info("Protel background mirroring service started.");
	}
	
	/**
	 * The class lock serialises runs. Each run uses one session for every pending invoice.
	 */
	private synchronized static void mirrorPendingDocuments() {
		// The count does not apply the 60-second age filter that the list uses. When only invoices
		// younger than 60 seconds are pending, a run mirrors nothing and reports PENDING_DATA.
		if (areDocumentsPending()) {
			Session session = HibernateUtils.createSession();
			try {
				boolean hasErrors = false;
				for (Invoice invoice : getPendingInvoices(session)) {
					try {
						// The third argument is the cancelled flag, so cancelled invoices are
						// mirrored as cancellations.
						ExternalInvoicingPluginFactory.getPlugin().handleDocumentMirroring(invoice, session, invoice.isCancelled());
					} catch (Exception e) {
						LOG.error("Protel background service error", e);
						hasErrors = true;
						// Any open transaction from the failed invoice is rolled back. The shared
						// session can then go on with the next invoice, so one failure does not
						// stop the loop.
						if (session.getTransaction().isActive()) {
							session.getTransaction().rollback();
						}
					}
				}
				// PENDING_DATA if any invoice failed or documents are still pending, otherwise OK.
				ProtelMirroringStatusChecker.getInstance().fireStatusUpdate(hasErrors || areDocumentsPending() ? ProtelMirroringStatus.PENDING_DATA : ProtelMirroringStatus.OK);
			} finally {
				session.close();
			}
		}
	}
	
	private static List<Invoice> getPendingInvoices(Session session) {
		List<Invoice> invoices = new ArrayList<Invoice>();
		Query query;
		// First list: uncancelled invoices whose order has no protel request reference yet. Second
		// list: cancelled invoices whose reference lacks a cancellation transaction number. The
		// two lists never overlap because their cancelled conditions differ.
		query = session.createQuery("SELECT i FROM Invoice i JOIN FETCH i.order o, SalesOrder so"
			+ " WHERE o = so AND so.protelRequestReference IS NULL AND i.documentTimestamp < :delayedNow AND i.cancelled = false");
		query.setParameter("delayedNow", DateUtils.addSeconds(new Date(), -60)); // only invoices issued more than 60 seconds ago
		invoices.addAll(query.list());
		query = session.createQuery("SELECT i FROM Invoice i JOIN FETCH i.order o, SalesOrder so JOIN so.protelRequestReference pr"
			+ " WHERE o = so AND i.cancelled = true AND pr.cancellationTransactionNumber IS NULL");
		invoices.addAll(query.list());
		return invoices;
	}
	
	/**
	 * Returns true once the service has been started.
	 */
	public static boolean isRunning() {
		return instance != null;
	}
	
	/**
	 * Returns true if any issued or cancelled invoices are still waiting to be mirrored.
	 */
	public static boolean areDocumentsPending() {
		return getPendingDocumentsCount() != 0;
	}
	
	public static long getPendingDocumentsCount() {
		long count = 0;
		Session session = HibernateUtils.createSession();
		try {
			Query query;
			query = session.createQuery("SELECT COUNT(*) FROM Invoice i JOIN i.order o, SalesOrder so"
				+ " WHERE o = so AND so.protelRequestReference IS NULL AND i.cancelled = false");
			// Hibernate returns COUNT(*) as a Long, which is unboxed here.
			count += (Long)query.uniqueResult();
			query = session.createQuery("SELECT COUNT(*) FROM Invoice i JOIN i.order o, SalesOrder so JOIN so.protelRequestReference pr"
				+ " WHERE o = so AND i.cancelled = true AND pr.cancellationTransactionNumber IS NULL");
			count += (Long)query.uniqueResult();
		} finally {
			session.close();
		}
		return count;
	}
	
	/**
	 * Full numbers joined by ", ", for example "A, B". Returns an empty string when nothing is
	 * pending.
	 */
	public static String getPendingDocumentsNumbers() {
		StringBuilder sb = new StringBuilder();
		Session session = HibernateUtils.createSession();
		try {
			for (Invoice invoice : getPendingInvoices(session)) {
				if (sb.length() != 0) {
					sb.append(", "); //$NON-NLS-1$
				}
				sb.append(invoice.getNumber().getFullNumber());
			}
		} finally {
			session.close();
		}
		return sb.toString();
	}
}
