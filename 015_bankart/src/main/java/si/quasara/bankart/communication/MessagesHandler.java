package si.quasara.bankart.communication;

import si.quasara.bankart.protocol.ErrorMessage;
import si.quasara.bankart.protocol.HoldMessage;
import si.quasara.bankart.protocol.RequestTransactionResponse;

/**
 * Receives the terminal's messages of one exchange. Hold messages may come several times before
 * the final answer: a transaction answer, an error or a cancellation.
 */
public interface MessagesHandler {

    void onSuccess(RequestTransactionResponse response);

    void onHold(HoldMessage holdMessage);

    void onError(ErrorMessage errorMessage);

    void onCancelled(String message);
}
