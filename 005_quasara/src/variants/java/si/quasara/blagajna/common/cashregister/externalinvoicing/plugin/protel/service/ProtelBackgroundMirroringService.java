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
 * Service that regularly checks invoices (and their cancellations) that
 * haven't been mirrored yet to Protel and mirrors them.
 * 
 * @see ProtelMirroringStatus
 */
public class ProtelBackgroundMirroringService {

	public static final Logger LOG = Logger.getLogger(ProtelBackgroundMirroringService.class);

	/**
	 * The first run comes 10 s after start, then one run every 20 minutes.
	 */
	private static final long DELAY = 10 * 1000; // 10 seconds
	private static final long DEFAULT_INTERVAL = 20 * 60 * 1000L; // 20 minutes
	private static ProtelBackgroundMirroringService instance;

	private ProtelBackgroundMirroringService() {
	}

	/**
	 * May be called only once. A second call throws, and instance is never cleared.
	 */
	public static void start() {
		if (instance != null) {
			throw new IllegalStateException(
					"ProtelBackgroundMirroringService already started!");
		}
		ProtelBackgroundMirroringService.instance = new ProtelBackgroundMirroringService();

		// The daemon thread does not keep the JVM alive. All runs happen one after another on this
		// single thread.
		Timer timer = new Timer("ProtelBackgroundMirroringServiceTimer", true);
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

	private static void mirrorPendingDocuments() {
		// The count check comes first so a session is opened only when something is pending. The
		// count has no one-minute age limit, so the loop may find nothing; that reports PENDING_DATA.
		if (areDocumentsPending()) {
			Session session = HibernateUtils.createSession();
			try {
				boolean hasErrors = false;

				for (Invoice invoice : getPendingInvoices(session)) {
					// A failure on one invoice does not stop the rest. The active transaction is
					// rolled back so the next invoice does not start inside it.
					try {
						ExternalInvoicingPluginFactory
								.getPlugin().handleDocumentMirroring(invoice,
								session, invoice.isCancelled());
					} catch (Exception e) {
						LOG.error("Protel background service error", e);
						hasErrors = true;
						if (session.getTransaction().isActive()) {
							session.getTransaction().rollback();
						}
					}
				}

				// After any failure the status stays PENDING_DATA, and invoices still unmirrored
				// are picked up again on the next run.
				if (hasErrors || areDocumentsPending()) {
					ProtelMirroringStatusChecker.getInstance().fireStatusUpdate(
							ProtelMirroringStatus.PENDING_DATA);
				} else {
					ProtelMirroringStatusChecker.getInstance().fireStatusUpdate(
							ProtelMirroringStatus.OK);
				}
			} finally {
				session.close();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Invoice> getPendingInvoices(Session session) {
		List<Invoice> list = new ArrayList<Invoice>();

		Query query = session
				.createQuery("SELECT i FROM Invoice i JOIN FETCH i.order o, SalesOrder so WHERE o = so AND so.protelRequestReference IS NULL AND i.documentTimestamp < :delayedNow AND i.cancelled = false");
		// only invoices older than one minute
		query.setParameter("delayedNow",
				DateUtils.addSeconds(new Date(), -60));
		list.addAll(query.list());

		query = session
				.createQuery("SELECT i FROM Invoice i JOIN FETCH i.order o, SalesOrder so JOIN so.protelRequestReference pr WHERE o = so AND i.cancelled = true AND pr.cancellationTransactionNumber IS NULL");
		list.addAll(query.list());

		return list;
	}

	/**
	 * Returns whether this service is started.
	 * 
	 * @return TRUE = service is running, FALSE otherwise
	 */
	public static boolean isRunning() {
		return instance != null;
	}

	/**
	 * Returns whether documents are currently pending (= not mirrored to
	 * Protel).
	 * 
	 * @return TRUE = documents are pending, FALSE otherwise
	 */
	public static boolean areDocumentsPending() {
		return getPendingDocumentsCount() != 0;
	}

	/**
	 * Returns the number of documents currently pending (= not mirrored to
	 * Protel).
	 * 
	 * @return count of documents pending
	 */
	public static long getPendingDocumentsCount() {
		// Counts the same two sets as getPendingInvoices, but without the 60 s age limit.
		long count = 0L;

		Session session = HibernateUtils.createSession();
		try {
			Query query = session
					.createQuery("SELECT COUNT(*) FROM Invoice i JOIN i.order o, SalesOrder so WHERE o = so AND so.protelRequestReference IS NULL AND i.cancelled = false");
			count += (Long) query.uniqueResult();

			query = session
					.createQuery("SELECT COUNT(*) FROM Invoice i JOIN i.order o, SalesOrder so JOIN so.protelRequestReference pr WHERE o = so AND i.cancelled = true AND pr.cancellationTransactionNumber IS NULL");
			count += (Long) query.uniqueResult();
		} finally {
			session.close();
		}

		return count;
	}

	/**
	 * Returns the invoice numbers of documents currently pending (= not
	 * mirrored to Protel).
	 * 
	 * @return invoice numbers separated by ", "; if none, returns empty string
	 */
	public static String getPendingDocumentsNumbers() {
		// Numbers are joined as "A, B, C".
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
