/*
 * One payment of a Document: a payment method id and the amount paid including VAT, stored as
 * given with no checks on either.
 */
package si.quasara.harveynorman.dto;

import java.math.BigDecimal;

/**
 * Documents payment
 */

public class DocumentPayment {

    /**
     * Sent to and read back from the bank account number field of the SOAP payment record by the
     * converters.
     */
    private String paymentMethodId;
    private BigDecimal paymentAmountIncludingVAT;

    public DocumentPayment() {
    }

    public DocumentPayment(String paymentMethodId, BigDecimal paymentAmountIncludingVAT) {
        this.paymentMethodId = paymentMethodId;
        this.paymentAmountIncludingVAT = paymentAmountIncludingVAT;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public BigDecimal getPaymentAmountIncludingVAT() {
        return paymentAmountIncludingVAT;
    }

    public void setPaymentAmountIncludingVAT(BigDecimal paymentAmountIncludingVAT) {
        this.paymentAmountIncludingVAT = paymentAmountIncludingVAT;
    }
}
