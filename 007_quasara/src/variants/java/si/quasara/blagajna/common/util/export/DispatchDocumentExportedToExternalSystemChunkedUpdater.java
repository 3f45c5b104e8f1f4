/*
 * Chunked updater whose update sets zzBool1 to true on each DispatchDocument whose id is in the
 * bound chunk.
 */
package si.quasara.blagajna.common.util.export;

import org.hibernate.Session;

public class DispatchDocumentExportedToExternalSystemChunkedUpdater extends DocumentExportedChunkedUpdater {


	public DispatchDocumentExportedToExternalSystemChunkedUpdater(Session session) {
		super(session);
	}

	@Override
	protected String getQuery() {
		return "UPDATE DispatchDocument SET zzBool1 = true WHERE id IN (:ids)";
	}
}
