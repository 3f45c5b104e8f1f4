/*
 * Exports the ZDavP-2F files from the application's own invoices, loaded through Hibernate. It
 * first reads the ids of all invoices in the interval, optionally limited to vendor org units. It
 * then loads each invoice with its order, events and payments, turns it into snapshots and passes
 * them to both writers. After each invoice it reports the invoice date as progress. The VAT number
 * comes from the default party, and old data is always subject to the ZDavP-2F timestamp limit.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.event.OrderEvent;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;

public class DursZdavp2fExporter extends AbstractDursZdavp2fExporter
{
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

	/**
	 * Used only for the invoice id query; the invoices themselves are loaded in separately created
	 * sessions.
	 */
	private Session session;

	public DursZdavp2fExporter(Session session, DateTimeInterval dateInterval, File outputFolder, Set<Party> orgUnits)
	{
		super(dateInterval, orgUnits, outputFolder, new VendorVatNumberProvider()
		{
			@Override
			public String getVatNumber()
			{
				// An empty or missing VAT number aborts the export with a UserException when the
				// number is first needed.
				String vatNumber = Party.defaultParty().getVatNumber();

				if (vatNumber != null && !vatNumber.isEmpty())
					return vatNumber;

				throw new UserException("Organizacija mora imeti vnešeno davčno številko oz. id št. za ddv! Pokličite servisno podporo.");
			}
		});

		this.session = session;
	}

	@Override
	protected boolean isExportTimeLimitedInPast()
	{
		// Enables the constructor check, so for a non-hardcoded user an interval starting before
		// the ZDavP-2F timestamp is rejected.
		return true;
	}

	@Override
	protected void writeSnapshots(InvoiceHeaderWriter headersWriter, InvoiceLineWriter linesWriter, DursExportProgressCallback callback)
	{
		int counter = 0;

		Session session = HibernateUtils.createSession();

		try
		{
			for (Long invoiceId : getInvoiceIds())
			{
				// Reopen the session every 3000 invoices to keep it small.

				if (counter % 3000 == 0)
				{
					session.close();
					session = HibernateUtils.createSession();
				}

				Invoice invoice = fetchInvoice(invoiceId, session);
				InvoiceSnapshots snapshots = new InvoiceSnapshots(invoice);

				headersWriter.printLines(snapshots);
				linesWriter.printLines(snapshots);
				// Detaches the invoice and its loaded graph once both writers have used it, so the
				// session does not keep every processed invoice.
				evictObjectsFromSession(invoice, session);
				counter++;

				callback.updateProgressMessage(I18n.i18n("DursZdavp2dExporter.ProgressMessage", "Exporting data for {0}.", new Object[] { DATE_FORMAT.format(invoice.getTimestamp()) }));
			}
		}
		finally
		{
			session.close();
		}
	}

	private void evictObjectsFromSession(Invoice invoice, Session session)
	{
		for (OrderEvent event : invoice.getOrder().getEvents())
			session.evict(event);

		for (Payment payment : invoice.getOrder().getPayments())
			session.evict(payment);

		session.evict(invoice.getOrder());
		session.evict(invoice);
	}

	/**
	 * An empty org unit set adds no vendor condition and exports invoices of all vendors. Ids are
	 * ordered by document timestamp, so output rows follow document order.
	 */
	private List<Long> getInvoiceIds()
	{
		Set<Party> orgUnits = getOrgUnits();

		Query query = session.createQuery
		(
			"SELECT i.id FROM Invoice i JOIN i.order o " +
			DateTimeInterval.Hql.createDateIntervalCondition("WHERE", getDateInterval(), "i.documentTimestamp") + " " +
			(orgUnits.isEmpty() ? "" : "AND o.vendorParty IN (:orgUnits) ") +
		    "ORDER BY i.documentTimestamp ASC"
		);

		if (!orgUnits.isEmpty())
			query.setParameterList("orgUnits", orgUnits);

		DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());

		return query.list();
	}

	private Invoice fetchInvoice(long invoiceId, Session session)
	{
		// Fetches the order, its events and its payments in the same query, so the writers and the
		// eviction step need no further lazy loads.
		Query query = session.createQuery
		(
			"SELECT i FROM Invoice i " +
				"JOIN FETCH i.order o " +
				"LEFT JOIN FETCH o.orderEvents oe " +
				"LEFT JOIN FETCH o.payments ap " +
				"WHERE i.id = :id "
		);

		query.setParameter("id", Long.valueOf(invoiceId));
		return (Invoice) query.uniqueResult();
	}
}
