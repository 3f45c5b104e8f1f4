/*
 * Supplies the HQL bulk update that sets exportedToExternalSystem on every Invoice whose id is in
 * the ids parameter.
 */
package si.quasara.blagajna.common.util.export;

import org.hibernate.Session;

public class InvoiceExportedToExternalSystemChunkedUpdater extends DocumentExportedChunkedUpdater {

    public InvoiceExportedToExternalSystemChunkedUpdater(Session session) {
        super(session);
    }

    @Override
    protected String getQuery() {
        return "UPDATE Invoice SET exportedToExternalSystem = true WHERE id IN (:ids)";
    }
}
