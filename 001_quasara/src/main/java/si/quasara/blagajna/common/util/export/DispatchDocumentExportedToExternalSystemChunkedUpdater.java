/*
 * Supplies the HQL bulk update run by its DocumentExportedChunkedUpdater base, marking
 * DispatchDocument entities whose ids are in the ids parameter as exported to the external system.
 */
package si.quasara.blagajna.common.util.export;

import org.hibernate.Session;

public class DispatchDocumentExportedToExternalSystemChunkedUpdater extends DocumentExportedChunkedUpdater {

	public DispatchDocumentExportedToExternalSystemChunkedUpdater(Session session) {
		super(session);
	}


	@Override
	protected String getQuery() {
		return "UPDATE DispatchDocument SET exportedToExternalSystem = true WHERE id IN (:ids)";
	}

}
