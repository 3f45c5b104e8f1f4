/*
 * Outcome payload for an Adyen payment: the base payment data plus a status, and optionally the
 * PSP reference, payment method and variant, card issuer country and tip. The short constructor
 * sets only the status and leaves the five optional fields null. The full constructor sets all of
 * them.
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
public class AdyenPaymentResultData extends AdyenPaymentData {

    @JsonProperty("pspReference")
    private String pspReference;

    @JsonProperty("paymentMethod")
    private String paymentMethod;

    @JsonProperty("paymentMethodVariant")
    private String paymentMethodVariant;

    @JsonProperty("cardIssuerCountry")
    private String cardIssuerCountry;

    /**
     * Kept separate from the inherited amount. Nothing here adds the tip to the amount or checks
     * it against the amount.
     */
    @JsonProperty("tipAmount")
    private BigDecimal tipAmount;

    /**
     * An AdyenPaymentStatus, serialized by constant name. Renaming a constant changes the JSON
     * that consumers receive.
     */
    @JsonProperty("status")
    private AdyenPaymentStatus status;

    /**
     * Short form for results that lack processor details. pspReference, paymentMethod,
     * paymentMethodVariant, cardIssuerCountry and tipAmount stay null.
     */
    public AdyenPaymentResultData(String paymentId,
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
     * Full form. The five extra arguments sit between currency and status, so status remains the
     * last argument in both constructors.
     */
    public AdyenPaymentResultData(String paymentId,
                                  String internalPaymentId,
                                  AdyenChannel channel,
                                  String merchantId,
                                  String storeId,
                                  String terminalId,
                                  String documentId,
                                  BigDecimal amount,
                                  String currency,
                                  String pspReference,
                                  String paymentMethod,
                                  String paymentMethodVariant,
                                  String cardIssuerCountry,
                                  BigDecimal tipAmount,
                                  AdyenPaymentStatus status) {

        super(paymentId, internalPaymentId, channel, merchantId, storeId, terminalId, documentId, amount, currency);

        this.pspReference = pspReference;
        this.paymentMethod = paymentMethod;
        this.paymentMethodVariant = paymentMethodVariant;
        this.cardIssuerCountry = cardIssuerCountry;
        this.tipAmount = tipAmount;
        this.status = status;
    }

    public String getPspReference() {
        return pspReference;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getPaymentMethodVariant() {
        return paymentMethodVariant;
    }

    public String getCardIssuerCountry() {
        return cardIssuerCountry;
    }

    public BigDecimal getTipAmount() {
        return tipAmount;
    }

    public AdyenPaymentStatus getStatus() {
        return status;
    }
}
