/*
 * Retries, on a daemon timer thread, the fiscal decoration of invoices that subclasses report as
 * pending. Each run opens its own Hibernate session on thread-local Globals, loads the local
 * workstation and validates the fiscalisation settings. It then decorates and saves each pending
 * invoice in its own transaction. The result of each invoice goes to FiscalisationStatusChecker.
 * An aborted request or an interrupt ends the run early; a UserException only skips that invoice.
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
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class BackgroundTaxReferenceAcquirer
{

	public static final Logger LOG = Logger.getLogger(BackgroundTaxReferenceAcquirer.class);

	// delay before the first execution
	private static final long DELAY = 1000 * 10;

	// time in between executing
	private static final long DEFAULT_INTERVAL = 1000 * 60 * 10;

	// pause in between requests
	private static final int INTERVAL_BETWEEN_REQUESTS = 100; // ms

	public void start()
	{
		// A daemon timer does not keep the JVM alive. The first run comes after 10 seconds, and
		// later runs come every 10 minutes, measured from the start of the previous run.
		Timer timer = new Timer("BackgroundTaxReferenceAcquirer", true);
		timer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					handlePendingInvoices();
				}
				catch (Exception e)
				{
					LOG.error("Could not process pending invoices", e);
				}
			}
		}, DELAY, DEFAULT_INTERVAL);
	}

	private void handlePendingInvoices()
	{
		Globals globals = Globals.getThreadLocalInstance();
		try
		{
			Session session = HibernateUtils.createSession();
			// The session is registered on the thread-local Globals, which the fiscalisation code
			// used below can reach.
			globals.setSession(session, true);
			try
			{
				setWorkstationsOnGlobals(globals, session);

				FiscalisationStatusChecker statusChecker = FiscalisationStatusChecker.getInstance();
				FiscalisationManager manager = FiscalisationManagerFactory.getInstance();
				manager.validateSettings();
				// Passes 60 as the delay and asks for children to be loaded, while
				// hasPendingInvoices below passes 0.
				for (Invoice invoice : findPendingInvoices(session, 60, true))
				{
					try
					{
						PartySummary salesAgent = invoice.getSalesAgent();
						manager.validateSalesAgent(salesAgent, invoice.getSalesAgentPublicName());
						manager.decorateInvoice(invoice, new FiscalisationErrorHandler()
						{
							@Override
							public void handleError(String message, Throwable cause)
							{
								// Turning every reported error into AbortActionException stops
								// decorateInvoice and sends control to the abort handler below.
								throw new AbortActionException(cause);
							}
						}, true);
						// Each invoice is committed in its own transaction, so invoices saved
						// earlier stay saved when a later one fails.
						Transaction tx = session.beginTransaction();
						invoice.save(session, true);
						tx.commit();

						statusChecker.removeErrorMessage(invoice);
						// pause before the next request
						Thread.sleep(INTERVAL_BETWEEN_REQUESTS);
					}
					catch (AbortActionException e)
					{
						FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
						LOG.error("Can not acquire tax reference for invoice: " + invoice.getNumber() + " "+e.getMessage(), e);
						statusChecker.addErrorMessage(invoice,
								e.getCause() != null
									? e.getCause().getLocalizedMessage()
									: e.getLocalizedMessage());
						e.printStackTrace();
						// Returning skips the remaining invoices and the final status update, and
						// leaves the status as INVOICES_PENDING until the next run; the finally
						// blocks still close the session.
						return;
					}
					catch (UserException e)
					{
						// Only this invoice is skipped, and the loop continues with the next one.
						statusChecker.fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
						statusChecker.addErrorMessage(invoice,e.getLocalizedMessage());
						LOG.error("Can not acquire tax reference for invoice: " + invoice.getNumber()+ " "+e.getLocalizedMessage(), e);
					}
					catch (InterruptedException e)
					{
						LOG.error("Can not acquire tax reference for invoice: " + invoice.getNumber()+" "+ e.getMessage(), e);
						FiscalisationStatusChecker.getInstance().fireStatusUpdate(FiscalisationStatus.INVOICES_PENDING);
						e.printStackTrace();
						return;
					}
				}
				// Reached only when the loop ends normally; the status is OK only when a new query
				// with zero delay finds no pending invoices.
				FiscalisationStatusChecker.getInstance().fireStatusUpdate(hasPendingInvoices(session) ? FiscalisationStatus.INVOICES_PENDING : FiscalisationStatus.OK);
			}
			finally
			{
				globals.closeSession();
				if (session.isOpen())
					session.close();
			}
		}
		finally
		{
			// Clears the thread-local Globals even when opening the session fails, so the next
			// timer run starts fresh.
			Globals.clearThreadLocalInstance();
		}
	}

	private void setWorkstationsOnGlobals(Globals globals, Session session)
	{
		String localWorkstationCode = Configuration.getWorkstationCode();
		globals.setWorkstation(WorkstationDAO.getInstance(session).findByCode(localWorkstationCode));
	}

	public boolean hasPendingInvoices(Session session)
	{
		return !findPendingInvoices(session, false).isEmpty();
	}

	public List<Invoice> findPendingInvoices(Session session, boolean fetchChildren)
	{
		return findPendingInvoices(session, 0, fetchChildren);
	}

	/**
	 * Subclasses define which invoices are pending; delaySecond is passed through from the callers
	 * above, 60 from the timer run and 0 from hasPendingInvoices.
	 */
	public abstract List<Invoice> findPendingInvoices(Session session, int delaySecond, boolean fetchChildren);

}
