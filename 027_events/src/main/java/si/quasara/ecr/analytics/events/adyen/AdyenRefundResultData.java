/*
 * Outcome payload for a refund: the base Adyen payment data plus a status and an optional PSP
 * reference. Unlike AdyenPaymentResultData, it has no payment method, card country or tip fields.
 * Two constructors differ only in whether pspReference is supplied.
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
public class AdyenRefundResultData extends AdyenPaymentData {

    /**
     * Null when the short constructor is used.
     */
    @JsonProperty("pspReference")
    private String pspReference;

    @JsonProperty("status")
    private AdyenPaymentStatus status;

    /**
     * Short form that leaves pspReference null and sets only the status.
     */
    public AdyenRefundResultData(String paymentId,
                                 String internalPaymentId,
                                 AdyenChannel channel,
                                 String merchantId,
                                 String storeId,
                                 String terminalId,
                                 String documentId,
                                 BigDecimal amount,
                                 String currency,
                                 AdyenPaymentStatus status) {
        super(paymentId, internalPaymentId, channel, merchantId, storeId, terminalId, documentId, amount, currency);
        this.status = status;
    }

    /**
     * Full form in which pspReference comes just before status.
     */
    public AdyenRefundResultData(String paymentId,
                                 String internalPaymentId,
                                 AdyenChannel channel,
                                 String merchantId,
                                 String storeId,
                                 String terminalId,
                                 String documentId,
                                 BigDecimal amount,
                                 String currency,
                                 String pspReference,
                                 AdyenPaymentStatus status) {
        super(paymentId, internalPaymentId, channel, merchantId, storeId, terminalId, documentId, amount, currency);
        this.pspReference = pspReference;
        this.status = status;
    }

    public String getPspReference() {
        return this.pspReference;
    }

    public AdyenPaymentStatus getStatus() {
        return this.status;
    }
}
