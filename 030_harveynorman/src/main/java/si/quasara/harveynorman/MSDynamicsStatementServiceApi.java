package si.quasara.harveynorman;

import javax.validation.constraints.NotNull;

import si.quasara.harveynorman.dto.Document;

/**
 * Statistics dokument in plačilo
 * Strežba kreira dokumente v Dynamics-u
 */

public interface MSDynamicsStatementServiceApi {

    /**
     * Read document by number
     * @param number - dokument številka
     * @return - Document or null
     * @throws MSDynamicsStatementServiceApiException
     */
    Document getDocument(@NotNull String number) throws MSDynamicsStatementServiceApiException;

    /**
     * Create document in MS Dynamics
     * @param document
     * @return - Document key
     * @throws MSDynamicsStatementServiceApiException
     */
    String createDocument(@NotNull Document document) throws MSDynamicsStatementServiceApiException;

    /**
     * Post document to ledger
     * @param documentKey
     * @throws MSDynamicsStatementServiceApiException
     */
    void postDocument(@NotNull String documentKey) throws MSDynamicsStatementServiceApiException;
}
