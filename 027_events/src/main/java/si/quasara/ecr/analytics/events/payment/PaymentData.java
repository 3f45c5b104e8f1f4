/*
 * Extends the base payment record with the payment method's name, code and type, so one JSON
 * object carries the three base fields plus these three.
 */
package si.quasara.ecr.analytics.events.payment;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import si.quasara.ecr.analytics.events.common.AbstractPaymentData;

/**
 * As in the base class, only fields are serialized and unknown input properties are ignored, so
 * the getters below add no JSON keys of their own.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY,
                getterVisibility = Visibility.NONE,
                setterVisibility = Visibility.NONE,
                isGetterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentData extends AbstractPaymentData {

    @JsonProperty("paymentMethodName")
    private String paymentMethodName;

    @JsonProperty("paymentMethodCode")
    private String paymentMethodCode;

    /**
     * Jackson writes the enum constant's name by default, so values such as CASH or ROOM_TRANSFER
     * appear as those strings.
     */
    @JsonProperty("paymentMethodType")
    private PaymentMethodType paymentMethodType;

    public PaymentData(final String documentId,
                       final BigDecimal amount,
                       final String currency,
                       final String paymentMethodName,
                       final String paymentMethodCode,
                       final PaymentMethodType paymentMethodType) {
        // The base constructor stores documentId, amount and currency as given, with no null or
        // currency-code check.
        super(documentId, amount, currency);
        this.paymentMethodName = paymentMethodName;
        this.paymentMethodCode = paymentMethodCode;
        this.paymentMethodType = paymentMethodType;
    }

    public String getPaymentMethodName() {
        return paymentMethodName;
    }

    public String getPaymentMethodCode() {
        return paymentMethodCode;
    }

    public PaymentMethodType getPaymentMethodType() {
        return paymentMethodType;
    }

}
