/*
 * A daemon timer retries tax-reference acquisition for documents still pending. Each run opens its
 * own Hibernate session on thread-local Globals, sets the local workstation and validates the
 * manager settings. It then handles pending invoices and then pending advance payment documents
 * one at a time, committing each in its own transaction. A run ends by publishing OK or
 * INVOICES_PENDING, unless a document aborts it early. Subclasses supply the queries that find
 * pending documents.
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
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.FiscalisationDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.event.FiscalisationEventType;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * BACKGROUND TASK WHICH TRIES TO ACQUIRE TAX REFERENCE
 * FOR INVOICES WHICH FAILED TO FISCALISE ON THE FIRST ATTEMPT
 */
public abstract class BackgroundTaxReferenceAcquirer {
	
	public static final Logger LOG = Logger.getLogger(BackgroundTaxReferenceAcquirer.class);
	
	/**
	 * The first run starts after 10 s, later runs follow every 600000 ms (10 minutes), and each
	 * successfully handled document is followed by a 100 ms pause.
	 */
	private static final long DELAY = 10 * 1000;
	private static final long DEFAULT_INTERVAL = 60 * 10 * 1000;
	private static final int INTERVAL_BETWEEN_REQUESTS = 100;
	
	/**
	 * Each call creates a new daemon timer thread, which does not keep the JVM alive. Runs share
	 * that single thread, so they never overlap. Catching every exception matters, because an
	 * uncaught exception would end the timer thread and stop all later runs.
	 */
	public void start() {
		Timer timer = new Timer("BackgroundTaxReferenceAcquirer", true);
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				try {
					handlePendingDocuments();
				} catch (Exception e) {
					LOG.error("Could not process pending invoices", e);
				}
			}
		}, DELAY, DEFAULT_INTERVAL);
	}
	
	/**
	 * Must run on the timer thread, because the session and workstation live on thread-local
	 * Globals that the fiscalisation code reads.
	 */
	private void handlePendingDocuments() {
		
		// thread local globals
		final Globals globals = Globals.getThreadLocalInstance();
		
		try  {
			// create session
			final Session session = HibernateUtils.createSession();
			globals.setSession(session, true);
			
			try {
				
				// retrieve workstations for settings
				setWorkstationsOnGlobals(globals, session);
	
				// iterate through pending invoices
				final FiscalisationStatusChecker statusChecker = FiscalisationStatusChecker.getInstance();
				final FiscalisationManager manager = FiscalisationManagerFactory.getInstance();
				
				// Invalid settings throw here, before any document is touched; the timer task logs
				// the exception.
				manager.validateSettings();
				// Passes 60 as delaySecond and asks for child data; what the delay filters out is
				// up to the subclass query.
				final List<Invoice> pendingInvoices = findPendingInvoices(session, 60, true);
				for (final Invoice invoice: pendingInvoices) {
					
					boolean shouldAbort = new AbortingExceptionHandler() {
						@Override
						void doWork() throws InterruptedException {
							handleInvoice(session, statusChecker, manager, invoice);
						}
					}.invoke(invoice, statusChecker);
					// An abort returns at once, skipping the remaining invoices, all advance
					// payments and the final status update. The handler has already published
					// INVOICES_PENDING.
					if (shouldAbort) {
						return;
					}
				}

			
				final List<AdvancePaymentDocument> pendingAdvancedPaymentDocuments = findPendingAdvancedPaymentDocuments(session, 60, true);
				for (final AdvancePaymentDocument advancePaymentDocument: pendingAdvancedPaymentDocuments) {

					boolean shouldAbort = new AbortingExceptionHandler() {
						@Override
						void doWork() throws InterruptedException {
							handleAdvancedPaymentDocument(session, statusChecker, manager, advancePaymentDocument);
						}
					}.invoke(advancePaymentDocument, statusChecker);
					if (shouldAbort) {
						return;
					}

				}
				
				// The final status re-queries with delay 0 and without children, so documents too
				// recent for this run still count as pending.
				FiscalisationStatusChecker.getInstance().fireStatusUpdate(hasPendingDocuments(session) ? 
						FiscalisationStatus.INVOICES_PENDING : FiscalisationStatus.OK);
				
				
			} finally {
				
				// Globals is detached from the session first, and the session is closed only if it
				// is still open.
				globals.closeSession();
				
				if (session.isOpen()) {
					session.close();
				}
			}
		} finally {
			// always clear globals
			Globals.clearThreadLocalInstance();
		}		
	}

	/**
	 * Any error the manager reports through the handler becomes AbortActionException, which ends
	 * the whole run. The invoice is saved and committed only after decoration succeeds, and only
	 * then is its error message cleared.
	 */
	private void handleInvoice(Session session, FiscalisationStatusChecker statusChecker, FiscalisationManager manager, final Invoice invoice) throws InterruptedException {

		final PartySummary salesAgent = invoice.getSalesAgent();
		manager.validateSalesAgent(salesAgent, invoice.getSalesAgentPublicName());
		
		boolean plannedPendingInvoiceRetry = true;
		manager.decorateInvoice(invoice, new FiscalisationErrorHandler() {

			@Override
			public void handleError(String message, Throwable cause) {
				throw new AbortActionException(cause);
			}
		}, plannedPendingInvoiceRetry);
		
		Transaction tx = session.beginTransaction();
		invoice.save(session, true);
		tx.commit();
		
		statusChecker.removeErrorMessage(invoice);
		
		// short pause between requests
		Thread.sleep(INTERVAL_BETWEEN_REQUESTS);
	}

	/**
	 * Follows the same steps as handleInvoice, using the REGULAR event type and a save call
	 * without the extra flag.
	 */
	private void handleAdvancedPaymentDocument(Session session, FiscalisationStatusChecker statusChecker, FiscalisationManager manager, final AdvancePaymentDocument advancePaymentDocument) throws InterruptedException {

		final PartySummary salesAgent = advancePaymentDocument.getSalesAgent();
		manager.validateSalesAgent(salesAgent, advancePaymentDocument.getSalesAgentPublicName());
		
		manager.decorateAdvancedPayment(advancePaymentDocument, new FiscalisationErrorHandler() {

			@Override
			public void handleError(String message, Throwable cause) {
				throw new AbortActionException(cause);
			}
		}, true, FiscalisationEventType.REGULAR);
		
		Transaction tx = session.beginTransaction();
		advancePaymentDocument.save(session);
		tx.commit();
		
		statusChecker.removeErrorMessage(advancePaymentDocument);
		
		// short pause between requests
		Thread.sleep(INTERVAL_BETWEEN_REQUESTS);
	}

	private void setWorkstationsOnGlobals(Globals globals, Session session) {
		
		String localWorkstationCode = Configuration.getWorkstationCode();
		globals.setWorkstation(WorkstationDAO.getInstance(session).findByCode(localWorkstationCode));
	}

	/**
	 * Uses delay 0 and no child data; true when either kind of document is still pending.
	 */
	public boolean hasPendingDocuments(Session session) {
		return !findPendingInvoices(session, false).isEmpty() || !findPendingAdvancedPaymentDocuments(session, false).isEmpty();
	}
	
	
	/**
	 * Runs the work for one document and tells the loop whether to stop. AbortActionException
	 * records the cause's message, or its own when there is no cause, and aborts. UserException
	 * records the message and continues with the next document. InterruptedException aborts
	 * without recording a message. Other runtime exceptions leave the run and are logged by the
	 * timer task.
	 */
	abstract class AbortingExceptionHandler {

		abstract void doWork() throws InterruptedException;
		boolean invoke(FiscalisationDocument invoice, FiscalisationStatusChecker statusChecker) {
			try {
				doWork();
				return false; //should not abort
			} catch (AbortActionException e) {
				FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
				LOG.error("Can not acquire tax reference for document: "+invoice.getNumber()+" "+e.getMessage(), e);
				statusChecker.addErrorMessage(invoice, e.getCause() != null ? e.getCause().getLocalizedMessage() : e.getLocalizedMessage());
				e.printStackTrace();
				return true; //should abort
			} catch (UserException e) {
				statusChecker.fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
				statusChecker.addErrorMessage(invoice, e.getLocalizedMessage());
				LOG.error("Can not acquire tax reference for document: "+invoice.getNumber()+" "+e.getLocalizedMessage(), e);
				return false; //continue with the next document
			} catch (InterruptedException e) {
				LOG.error("Can not acquire tax reference for document: "+invoice.getNumber()+" "+e.getMessage(), e);
				FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
				e.printStackTrace();
				return true; //should abort
			}
		}

	}

	/**
	 * Delay 0 means no documents are held back for being too recent.
	 */
	public List<Invoice> findPendingInvoices(Session session, boolean fetchChildren) {
		return findPendingInvoices(session, 0, fetchChildren);
	}

	public List<AdvancePaymentDocument> findPendingAdvancedPaymentDocuments(Session session, boolean fetchChildren) {
		return findPendingAdvancedPaymentDocuments(session, 0, fetchChildren);
	}

	public abstract List<Invoice> findPendingInvoices(Session session, int delaySecond, boolean fetchChildren);

	public abstract List<AdvancePaymentDocument> findPendingAdvancedPaymentDocuments(Session session, int delaySecond, boolean fetchChildren);

}
