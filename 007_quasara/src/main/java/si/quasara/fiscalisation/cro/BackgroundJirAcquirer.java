/*
 * Picks out the invoices that still need a JIR, for a background acquirer to retry. An invoice
 * qualifies if it belongs to the current organisation unit, is not cancelled, is at least the
 * given delay old, and has an empty tax reference or one starting with the literal marker in the
 * LIKE pattern. Results come oldest first, and advance payment documents never qualify.
 */
package si.quasara.fiscalisation.cro;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.fiscalisation.BackgroundTaxReferenceAcquirer;

public class BackgroundJirAcquirer extends BackgroundTaxReferenceAcquirer {

	@Override
	public List<Invoice> findPendingInvoices(Session session, int delaySecond, boolean fetchChildren) {
		// When fetchChildren is true, the order, sales agent and workstation are fetch-joined so
		// callers can read them after the query. Otherwise the order is only joined for the vendor
		// filter.
		Query query = session.createQuery("SELECT i FROM Invoice i " + (fetchChildren ? "JOIN FETCH i.order o " : "JOIN i.order o ")
				+ (fetchChildren ? "JOIN FETCH o.salesAgent " : "") + (fetchChildren ? "JOIN FETCH i.workstation " : "")
				+ "WHERE (i.taxReference IS NULL OR i.taxReference = '' OR i.taxReference LIKE '"
				+ "&&" + "%') AND i.cancelled = false AND o.vendor.party = :orgUnit "
				+ "AND i.documentTimestamp <= :cutoff "
				+ "ORDER BY i.documentTimestamp ASC");
		query.setEntity("orgUnit", Party.currentOrganizationUnit());
		// Multiplying by 1000L keeps the arithmetic in long; for example, delaySecond 30 gives a
		// cutoff of now minus 30000 ms.
		query.setTimestamp("cutoff", new Date(System.currentTimeMillis() - delaySecond * 1000L));
		return query.list();
	}

	@Override
	public List<AdvancePaymentDocument> findPendingAdvancedPaymentDocuments(Session session, int delaySecond, boolean fetchChildren) {
		// Advance payments are not fiscalised in Croatia.
		return Collections.emptyList();
	}

}
