/*
 * Holds the payment reference IDs, card scheme, card type and status description, and converts
 * them to and from JSON through JsonSerDeserializer. Both conversion methods wrap the library's
 * checked exceptions in RuntimeException, so callers get no checked exception, but bad input still
 * fails at runtime.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.paywiser;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;

import si.quasara.blagajna.user.data.JsonSerDeserializer;

public class PaymentInfoText {

    private String requestReferenceId;
    private String paywiserGatewayReferenceId;
    private final String cardScheme;
    private final String cardType;
    private final String statusDescription;

    /**
     * The cast is needed because the deserializer's result is not typed to this class. Malformed
     * JSON surfaces as a RuntimeException that wraps the IOException.
     */
    public static PaymentInfoText fromJson(String json) {
        try {
            return (PaymentInfoText) new JsonSerDeserializer().fromJson(json,
                    PaymentInfoText.class);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public PaymentInfoText(String requestReferenceId,
                           String paywiserGatewayReferenceId,
                           String cardScheme,
                           String cardType,
                           String statusDescription) {
        this.requestReferenceId = requestReferenceId;
        this.paywiserGatewayReferenceId = paywiserGatewayReferenceId;
        this.cardScheme = cardScheme;
        this.cardType = cardType;
        this.statusDescription = statusDescription;
    }

    /**
     * Serializes the current field values of this instance, which fromJson can read back.
     */
    public String createPaymentInfoText() {
        try {
            return new JsonSerDeserializer().toJson(this);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    public String getRequestReferenceId() {
        return requestReferenceId;
    }

    public String getPaywiserGatewayReferenceId() {
        return paywiserGatewayReferenceId;
    }

    public String getCardScheme() {
        return cardScheme;
    }

    public String getCardType() {
        return cardType;
    }

    public String getStatusDescription() {
        return statusDescription;
    }
}
