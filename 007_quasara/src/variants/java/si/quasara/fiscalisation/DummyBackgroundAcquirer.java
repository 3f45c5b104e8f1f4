/*
 * An acquirer that never reports pending invoices, so each timer run only refreshes status to OK.
 */
package si.quasara.fiscalisation;

import java.util.Collections;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.Invoice;

public class DummyBackgroundAcquirer extends BackgroundTaxReferenceAcquirer
{
	@Override
	public List<Invoice> findPendingInvoices(Session session, int delaySecond, boolean fetchChildren)
	{
		return Collections.emptyList();
	}
}
