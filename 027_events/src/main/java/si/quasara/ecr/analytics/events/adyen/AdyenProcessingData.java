/*
 * Payload for an intermediate Adyen processing step. It extends the base payment data with a
 * free-text description and an AdyenProcessingEventType that says which step was reached.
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
public class AdyenProcessingData extends AdyenPaymentData {

    @JsonProperty("description")
    private String description;

    /**
     * The "type" key here is written inside the payload object. It is distinct from the "type"
     * name that selects the EcrEvent subclass.
     */
    @JsonProperty("type")
    private AdyenProcessingEventType type;

    /**
     * Both extra values are stored as given and may be null.
     */
    public AdyenProcessingData(String paymentId,
                               String internalPaymentId,
                               AdyenChannel channel,
                               String merchantId,
                               String storeId,
                               String terminalId,
                               String documentId,
                               BigDecimal amount,
                               String currency,
                               String description,
                               AdyenProcessingEventType type) {
        super(paymentId, internalPaymentId, channel, merchantId, storeId, terminalId, documentId, amount, currency);
        this.description = description;
        this.type = type;
    }

    public String getDescription() {
        return this.description;
    }

    public AdyenProcessingEventType getType() {
        return this.type;
    }

}
