/*
 * Marks received invoices as exported to accounting by giving the chunked base updater its bulk
 * update statement over an id list.
 */
package si.quasara.blagajna.common.util.export;

import org.hibernate.Session;

public class ReceivedInvoiceExportedChunkedUpdater extends DocumentExportedChunkedUpdater {

	public ReceivedInvoiceExportedChunkedUpdater(Session session) {
		super(session);
	}
	
	@Override
	protected String getQuery() {
		return "UPDATE ReceivedInvoice SET exportedToAccounting = true WHERE id IN (:ids)";
	}
	
}
