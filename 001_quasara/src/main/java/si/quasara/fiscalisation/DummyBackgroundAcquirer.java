/*
 * An acquirer with nothing to process: both queries always return empty lists. Each run still
 * validates settings, then finds no pending documents and reports OK.
 */
package si.quasara.fiscalisation;

import java.util.Collections;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.Invoice;

public class DummyBackgroundAcquirer extends BackgroundTaxReferenceAcquirer {

	@Override
	public List<Invoice> findPendingInvoices(Session session, int delaySecond, boolean fetchChildren) {
		return Collections.emptyList();
	}

	@Override
	public List<AdvancePaymentDocument> findPendingAdvancedPaymentDocuments(Session session, int delaySecond,
			boolean fetchChildren) {
		return Collections.emptyList();
	}
}
