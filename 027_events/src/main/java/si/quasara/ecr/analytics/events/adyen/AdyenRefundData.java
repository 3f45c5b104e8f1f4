/*
 * Payload that extends the base Adyen payment data with one extra field, paymentToVoidId, stored
 * as given.
 */
package si.quasara.ecr.analytics.events.adyen;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE, isGetterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdyenRefundData extends AdyenPaymentData {

    /**
     * A plain string with no check that it matches any other payment ID in the payload.
     */
    @JsonProperty("paymentToVoidId")
    private String paymentToVoidId;

    /**
     * The nine shared values go to the superclass first, then paymentToVoidId is stored. A null
     * argument is accepted.
     */
    public AdyenRefundData(String paymentId,
                           String internalPaymentId,
                           AdyenChannel channel,
                           String merchantId,
                           String storeId,
                           String terminalId,
                           String documentId,
                           BigDecimal amount,
                           String currency,
                           String paymentToVoidId) {
        super(paymentId, internalPaymentId, channel, merchantId, storeId, terminalId, documentId, amount, currency);
        this.paymentToVoidId = paymentToVoidId;
    }

    public String getPaymentToVoidId() {
        return this.paymentToVoidId;
    }

}
