package si.quasara.blagajna.common.util.export;

import org.hibernate.Session;

public class InvoiceExportedChunkedUpdater extends DocumentExportedChunkedUpdater {

	public InvoiceExportedChunkedUpdater(Session session) {
		super(session);
	}

	/**
	 * Marks the given Invoice ids, bound to :ids, as exported to accounting.
	 */
	@Override
	protected String getQuery() {
		return "UPDATE Invoice SET isExportedToAccounting = true WHERE id IN (:ids)";
	}

}
