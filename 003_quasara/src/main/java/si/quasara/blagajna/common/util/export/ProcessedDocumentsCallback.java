/*
 * Receives ids of exported documents, added as a set and removed one by one.
 */
package si.quasara.blagajna.common.util.export;

import java.util.Set;

public interface ProcessedDocumentsCallback {
    public void addProcessedDocumentIds(Set<Long> documentIds);

    public void removeProcessedDocumentId(Long documentId);
}
