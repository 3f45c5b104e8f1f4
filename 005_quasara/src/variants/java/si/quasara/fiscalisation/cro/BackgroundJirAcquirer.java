/*
 * Lists invoices of the current organisation unit that still lack a JIR, oldest first, so a
 * background task can retry fiscalising them.
 */
package si.quasara.fiscalisation.cro;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.fiscalisation.BackgroundTaxReferenceAcquirer;

public class BackgroundJirAcquirer extends BackgroundTaxReferenceAcquirer {

	@Override
	public List<Invoice> findPendingInvoices(Session session, int delaySecond) {
		// Pending means there is no reference yet, or the reference starts with DELIMITER, which
		// is the form written when only the protective code is known.
		Query query = session.createQuery("SELECT i FROM " + Invoice.class.getSimpleName() + " i "
		        + "JOIN FETCH i.order o "
		        + "JOIN FETCH o.salesAgent "
		        + "JOIN FETCH i.workstation "
		        + "WHERE (i.taxReference IS NULL OR i.taxReference = '' OR i.taxReference LIKE '" + CroTaxReference.DELIMITER + "%') "
		        + "AND i.cancelled = false " + "AND o.vendor.party = :orgUnit " + "AND i.documentTimestamp <= :cutoff "
		        + "ORDER BY i.documentTimestamp ASC");
		query.setEntity("orgUnit", Party.currentOrganizationUnit());
		// The 1000L keeps the product a long, so a delay of 30 gives a cutoff 30000 ms before now.
		query.setTimestamp("cutoff", new Date(System.currentTimeMillis() - delaySecond * 1000L));
		return query.list();
	}

}
