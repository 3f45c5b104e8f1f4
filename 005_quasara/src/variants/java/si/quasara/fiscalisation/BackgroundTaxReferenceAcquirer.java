/*
 * Fetches tax references for invoices still pending fiscalisation, periodically, on a background
 * daemon timer. Each run opens its own Hibernate session on thread-local Globals, loads the local
 * workstation and validates fiscalisation settings. It then decorates, saves and commits pending
 * invoices one by one, recording per-invoice errors and overall status on
 * FiscalisationStatusChecker. Subclasses decide only which invoices count as pending, through
 * findPendingInvoices.
 */
package si.quasara.fiscalisation;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class BackgroundTaxReferenceAcquirer {

	public static final Logger LOG = Logger.getLogger(BackgroundTaxReferenceAcquirer.class);
	/**
	 * The first run comes after 10 seconds and later runs every 10 minutes; invoices within a run
	 * are spaced by 100 milliseconds.
	 */
	private static final long DELAY = 10 * 1000L;
	private static final long DEFAULT_INTERVAL = 10 * 60 * 1000L;
	private static final int INTERVAL_BETWEEN_REQUESTS = 100;

	public BackgroundTaxReferenceAcquirer() {
	}

	public void start() {
		// Runs on a daemon thread, so the timer does not keep the JVM alive.
		Timer timer = new Timer("BackgroundTaxReferenceAcquirer", true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// An exception escaping a TimerTask would cancel the Timer, so every failure is
				// logged here and later runs still happen.
				try {
					handlePendingInvoices();
				} catch (Exception e) {
					LOG.error("Could not process pending invoices", e);
				}
			}
		}, DELAY, DEFAULT_INTERVAL);
	}

	private void handlePendingInvoices() {
		Globals globals = Globals.getThreadLocalInstance();
		try {
			Session session = HibernateUtils.createSession();
			// The session is placed on thread-local Globals for the code called below; it is
			// detached and closed in finally.
			globals.setSession(session, true);
			try {
				setWorkstationsOnGlobals(globals, session);

				FiscalisationStatusChecker statusChecker = FiscalisationStatusChecker.getInstance();
				FiscalisationManager manager = FiscalisationManagerFactory.getInstance();
				manager.validateSettings();
				// Handles at most 60 invoices per run; any others wait for later runs, which the
				// final status update reflects.
				for (Invoice invoice : findPendingInvoices(session, 60)) {
					try {
						PartySummary salesAgent = invoice.getSalesAgent();
						manager.validateSalesAgent(salesAgent, invoice.getSalesAgentPublicName());
						// Turns any reported fiscalisation error into AbortActionException, so it
						// reaches the abort branch below and ends the run.
						manager.decorateInvoice(invoice, new FiscalisationErrorHandler() {
							@Override
							public void handleError(String message, Throwable cause) {
								throw new AbortActionException(cause);
							}

						}, true);
						Transaction tx = session.beginTransaction();
						invoice.save(session, true);
						tx.commit();
						statusChecker.removeErrorMessage(invoice);
						// Pauses between invoices; an interrupt here lands in the
						// InterruptedException branch.
						Thread.sleep(INTERVAL_BETWEEN_REQUESTS);

					} catch (AbortActionException e) {

						FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
						LOG.error("Can not acquire tax reference for invoice: " + invoice.getNumber() + " "
								+ e.getMessage(), e);
						// Prefers the cause's message, because the handler above wraps the
						// original exception.
						statusChecker.addErrorMessage(
								invoice,
								e.getCause() != null ? e.getCause().getLocalizedMessage() : e.getLocalizedMessage());
						e.printStackTrace();
						// do not continue with other invoices
						return;

					} catch (UserException e) {

						// A UserException only marks this invoice as failed; the loop goes on with
						// the next invoice, unlike the abort branch.
						statusChecker.fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
						statusChecker.addErrorMessage(invoice, e.getLocalizedMessage());
						LOG.error("Can not acquire tax reference for invoice: " + invoice.getNumber() + " "
								+ e.getLocalizedMessage(), e);

					} catch (InterruptedException e) {

						LOG.error("Can not acquire tax reference for invoice: " + invoice.getNumber() + " "
								+ e.getMessage(), e);
						FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
						e.printStackTrace();
						// stop processing when interrupted
						return;
					}
				}
				// when all invoices have been processed, fire status as other invoices might still be pending
				FiscalisationStatusChecker.getInstance().fireStatusUpdate(
						hasForPendingInvoices(session) ? FiscalisationStatus.INVOICES_PENDING : FiscalisationStatus.OK);
			} finally {
				// Clears the session from Globals, then closes it if it is still open.
				globals.closeSession();
				if (session.isOpen()) {
					session.close();
				}
			}
		} finally {
			// Thread-local state is cleared so the timer thread starts each run fresh.
			Globals.clearThreadLocalInstance();
		}
	}

	private void setWorkstationsOnGlobals(Globals globals, Session session) {
		String localWorkstationCode = Configuration.getWorkstationCode();
		globals.setWorkstation((Workstation) WorkstationDAO.getInstance(session).findByCode(localWorkstationCode));
	}

	public boolean hasForPendingInvoices(Session session) {
		return !findPendingInvoices(session).isEmpty();
	}

	public List<Invoice> findPendingInvoices(Session session) {
		// Passes 0 as the limit; how 0 is treated is up to the implementing subclass.
		return findPendingInvoices(session, 0);
	}

	public abstract List<Invoice> findPendingInvoices(Session session, int limit);
}
