/*
 * Base payload for the Adyen events. It adds external and internal payment IDs, a channel, and
 * merchant, store and terminal identifiers to the document ID, amount and currency held by
 * AbstractPaymentData. Like the envelope, it maps to JSON through fields only and skips unknown
 * properties. Each subclass adds its own annotated fields the same way and passes these nine
 * values up through a single constructor.
 */
package si.quasara.ecr.analytics.events.adyen;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import si.quasara.ecr.analytics.events.common.AbstractPaymentData;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(fieldVisibility = ANY, getterVisibility = NONE, setterVisibility = NONE, isGetterVisibility = NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AdyenPaymentData extends AbstractPaymentData {

    /**
     * The externally (Adyen) assigned payment ID.
     */
    @JsonProperty("paymentId")
    private String paymentId;

    /**
     * Internally assigned document ID linked with the payment.
     */
    @JsonProperty("internalPaymentId")
    private String internalPaymentId;

    /**
     * Serialized as the enum constant's name, POS or ECOM.
     */
    @JsonProperty("channel")
    private AdyenChannel channel;

    /**
     * The merchant, store and terminal IDs are plain strings with no checks. Any of them may be
     * null.
     */
    @JsonProperty("merchantId")
    private String merchantId;

    @JsonProperty("storeId")
    private String storeId;

    @JsonProperty("terminalId")
    private String terminalId;

    /**
     * The argument order matters: the first six are Adyen values and the last three go to the
     * superclass. Because every argument is a String, swapping two adjacent IDs still compiles.
     */
    public AdyenPaymentData(String paymentId,
                            String internalPaymentId,
                            AdyenChannel channel,
                            String merchantId,
                            String storeId,
                            String terminalId,
                            String documentId,
                            BigDecimal amount,
                            String currency) {

        // Must be the first statement, as Java requires. The Adyen fields are therefore set after
        // the superclass has stored the document ID, amount and currency.
        super(documentId, amount, currency);

        this.paymentId = paymentId;
        this.internalPaymentId = internalPaymentId;

        this.channel = channel;
        this.merchantId = merchantId;
        this.storeId = storeId;
        this.terminalId = terminalId;
    }

    public String getPaymentId() {
        return this.paymentId;
    }

    public String getInternalPaymentId() {
        return this.internalPaymentId;
    }

    public AdyenChannel getChannel() {
        return this.channel;
    }

    public String getMerchantId() {
        return this.merchantId;
    }

    public String getStoreId() {
        return this.storeId;
    }

    public String getTerminalId() {
        return this.terminalId;
    }
}
