/*
 * Sends invoices to the external system and marks them exported. Invoices arrive either directly
 * through the plugin or from a daemon timer that queries pending invoices and routes each one back
 * through the plugin into sendDocument. Pending means dated on or after the start date, not
 * exported and not cancelled; the list query also requires the invoice to be older than the
 * maturity age. Committing the exported flag is what removes an invoice from later passes.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.msdynamics.service;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.msdynamics.MSDynamicsDataProvider;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.msdynamics.MSDynamicsDataProviderFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.msdynamics.MSDynamicsPlugin;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.externalservices.msdynamics.MsDynamicsServiceProvider;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.harveynorman.MSDynamicsStatementServiceApi;
import si.quasara.harveynorman.dto.Document;

/**
 * Mirroring service to MSDynamics.
 */
public class MSDynamicsMirroringService {

	private static final long DELAY = 10000; // in millis
	private static final long DEFAULT_INTERVAL = 10 * 60 * 1000; // in millis, default 10 minutes
	/**
	 * 1200 seconds is 20 minutes. Invoices younger than this are neither listed nor sent.
	 */
	private static final int DEFAULT_INVOICE_MATURITY_AGE_SECONDS = 1200;
	private static Date MIRROR_START_DATE;
	static {
		try {
			MIRROR_START_DATE = new SimpleDateFormat("yyyy-MM-dd").parse("2025-09-01");
		} catch (ParseException ex) {
			// ignore
		}
	}
	
	private static MSDynamicsMirroringService instance;

	private final MSDynamicsPlugin plugin;
	private final MSDynamicsStatementServiceApi client;
	private final MSDynamicsDataProvider dataProvider;
	
	public static final Logger LOG = Logger.getLogger(MSDynamicsMirroringService.class);
	
	public static MSDynamicsMirroringService getInstance() {
		if (instance == null) {
			instance = new MSDynamicsMirroringService();
		}
		return instance;
	}
	
	public MSDynamicsMirroringService() {
		plugin = new MSDynamicsPlugin();
		client = MsDynamicsServiceProvider.getClient();
		dataProvider = MSDynamicsDataProviderFactory.getDataProvider();
	}

	public void startBackgroundMirroringService() {
		// A daemon timer, so it does not keep the JVM running. Its first pass comes after DELAY
		// (10 s), then one every DEFAULT_INTERVAL (10 min).
		Timer timer = new Timer("MSDynamicsBackgroundMirroringServiceTimer", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// An exception escaping a TimerTask would cancel the Timer thread, so it is caught
				// here to keep later passes scheduled.
				try {
					mirrorPendingDocuments();
				} catch (Exception e) {
					LOG.error("MSDynamics background mirroring service error", e);
				}
			}

		}, DELAY, DEFAULT_INTERVAL);
		LOG.info("MSDynamics background mirroring service started.");
	}
	
	/**
	 * Synchronized, so on this instance only one pass runs at a time.
	 */
	private synchronized void mirrorPendingDocuments() {
		// A count query runs first, so no listing session is opened when nothing is pending.
		if (areDocumentsPending()) {
			Session session = HibernateUtils.createSession();
			try {
				for (Invoice invoice : getPendingInvoices(session)) {
					if (invoice.hasTransitionalPaymentMethods()) {
						continue;
					}
					// Errors are caught per invoice, so one failure does not stop the rest. Any
					// active transaction is rolled back so that partial changes do not carry into
					// the next invoice on the shared session.
					try {
						plugin.handleBackgroundMirroringServiceDocumentMirroring(invoice, session, invoice.isCancelled());
					} catch (Exception ex) {
						LOG.error("MSDynamics background mirroring service error", ex);
						if (session.getTransaction().isActive()) {
							session.getTransaction().rollback();
						}
					}
				}
			} finally {
				session.close();
			}
		}
	}

	private List<Invoice> getPendingInvoices(Session session) {
		List<Invoice> list = new ArrayList<Invoice>();
		Query query = session.createQuery("SELECT i FROM Invoice i WHERE i.documentTimestamp >= :startDate AND i.exportedToExternalSystem = false AND i.documentTimestamp < :delayedNow AND i.cancelled = false");
		query.setParameter("startDate", MIRROR_START_DATE);
		// The cutoff is now minus 1200 s. For example, at 12:00:00 only invoices timestamped
		// before 11:40:00 qualify.
		query.setParameter("delayedNow", DateUtils.addSeconds(new Date(), - getDelaySeconds()));
		addToList(list, query);
		return list;
	}

	/**
	 * The same value sets the list query cutoff and the early return in sendDocument.
	 */
	public int getDelaySeconds() {
		return DEFAULT_INVOICE_MATURITY_AGE_SECONDS;
	}

	@SuppressWarnings("unchecked")
	private void addToList(List<Invoice> list, Query query) {
		List<Invoice> result = query.list();
		for (Invoice invoice : result) {
			// skip invoices with transitional payment methods
			if (invoice.hasTransitionalPaymentMethods()) {
				continue;
			}
			list.add(invoice);
		}
	}

	public boolean isRunning() {
		return instance != null;
	}
	
	public boolean areDocumentsPending() {
		// The count applies no maturity cutoff, so it includes invoices still too young to be
		// listed.
		return getPendingDocumentsCount() != 0L;
	}
	
	public long getPendingDocumentsCount() {
		long count = 0;
		Session session = HibernateUtils.createSession();
		try {
			Query query = session.createQuery("SELECT COUNT(*) FROM Invoice i WHERE i.documentTimestamp >= :startDate AND i.exportedToExternalSystem = false AND i.cancelled = false");
			query.setParameter("startDate", MIRROR_START_DATE);
			count += (Long) query.uniqueResult();
		} finally {
			session.close();
		}
		return count;
	}
	
	/**
	 * Returns the full numbers of the listed invoices, joined with ", ", for example "A-1, A-2",
	 * or an empty string when none qualify.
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

	public void sendDocument(Invoice invoice, Session session, boolean voided) {
		// An invoice younger than the maturity age returns without being sent or marked, so a
		// later pass picks it up.
		if (invoice.getDocumentTimestamp().after(DateUtils.addSeconds(new Date(), - getDelaySeconds()))) {
			return;
		}
		try {
			Document document = dataProvider.getDocument(invoice);
			// Skipping here leaves the invoice unexported, so it is retried on every later pass.
			if (StringUtils.isEmptyOrNull(document.getLocation())) {
				LOG.warn("MSDynamics send document error: Location (vendor party code) for invoice " + invoice.getNumber().getFullNumber() + " is missing");
				return;
			}
			// The exported flag is set only after createDocument returns. If it throws, the catch
			// logs the error and the invoice stays pending.
			String documentKey = client.createDocument(document);
			// Joins the caller's active transaction, which the caller then commits. Otherwise a
			// transaction is opened here and committed below.
			Transaction myTx = beginTransactionIfNecessary(session);
			invoice.setExportedToExternalSystem(true);
			// Uses the same condition that triggers postDocument after the commit.
			if (OrganizationUnitSettings.getInstance().isMSDynamicsPostDocument() && !StringUtils.isEmptyOrNull(documentKey)) {
				invoice.setExportedToAccounting(true);
			}
			if (myTx != null) myTx.commit();
			if (OrganizationUnitSettings.getInstance().isMSDynamicsPostDocument() && !StringUtils.isEmptyOrNull(documentKey)) {
				client.postDocument(documentKey);
			}
		} catch (Exception e) {
			LOG.error("MSDynamics send document error: ", e);
		}
	}

	private Transaction beginTransactionIfNecessary(Session session) {
		// Returns null when a transaction is already active, which tells sendDocument not to
		// commit.
		return session.getTransaction().isActive() ? null : session.beginTransaction();
	}

}
