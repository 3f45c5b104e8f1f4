/*
 * Holds a payment method id and an amount, with getters only. It does not override equals or
 * hashCode, so a set of these keeps every instance, even ones with equal values.
 */
package si.quasara.android;

import java.math.BigDecimal;

public class MyPayment {
    private long paymentMethodId;
    private BigDecimal amount;

    public MyPayment(long paymentMethodId, BigDecimal amount) {
        this.paymentMethodId = paymentMethodId;
        this.amount = amount;
    }

    public long getPaymentMethodId() {
        return paymentMethodId;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
