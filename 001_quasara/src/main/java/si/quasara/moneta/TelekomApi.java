package si.quasara.moneta;

import java.math.BigDecimal;

import si.quasara.moneta.data.CancellationResponse;
import si.quasara.moneta.data.StatusResponse;
import si.quasara.moneta.data.Token;

/**
 * Calls of the Valú (Moneta) payment service.
 */
public interface TelekomApi {

    /**
     * Opens a payment of the given amount; the customer confirms the returned token.
     */
    Token getToken(BigDecimal amount);

    StatusResponse getTransactionStatus(String transactionId);

    /**
     * Cancels a payment that is not finished yet.
     */
    CancellationResponse cancelTransaction(String transactionId);

    /**
     * Reverses a finished payment.
     */
    CancellationResponse reverseTransaction(String transactionId);
}
