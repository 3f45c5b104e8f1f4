/*
 * Abstract base for outgoing requests: the command-only constructor draws a fresh transaction
 * number from ProtelTransactionNumberGenerator, while the other passes a caller-supplied counter
 * straight through.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import si.quasara.blagajna.common.dao.ProtelTransactionNumberGenerator;

public abstract class FidelityRequest extends FidelityPacketImpl {

    public FidelityRequest() {}

    public FidelityRequest(FidelityCommand command) {
        super(new ProtelTransactionNumberGenerator().generateNewTransactionNumber(), command);
    }

    public FidelityRequest(int transactionCounter, FidelityCommand command) {
        super(transactionCounter, command);
    }

}
