package si.quasara.moneta.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Answer to a cancellation or reversal: the transaction doing it and its first status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CancellationResponse {

    private String transactionId;
    private TransactionStatus status;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public TransactionStatus getStatus() {
        return status;
    }

    public void setStatus(TransactionStatus status) {
        this.status = status;
    }
}
