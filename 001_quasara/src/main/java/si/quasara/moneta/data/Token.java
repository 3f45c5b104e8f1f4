package si.quasara.moneta.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The token the customer confirms in the Valú app, and the transaction it opened.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Token {

    private String transactionId;
    private String token;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
