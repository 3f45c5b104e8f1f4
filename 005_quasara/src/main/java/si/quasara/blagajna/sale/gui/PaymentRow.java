/*
 * Holds one payment method's id, name and running amount, with an optional currency, and sorts
 * rows alphabetically by method name.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.text.Collator;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;

class PaymentRow implements Comparable<PaymentRow>{
    private Long paymentMethodId;
    private String paymentMethodName;
    private BigDecimal paymentTypeAmount;
    private Currency currency;

    public PaymentRow(Long methodID, String methodName, BigDecimal amount) {
        this(methodID, methodName, amount, null);
    }

    public PaymentRow(Long methodID, String methodName, BigDecimal amount, Currency currency) {
        paymentMethodId = methodID;
        paymentMethodName = methodName;
        paymentTypeAmount = amount;
        this.currency = currency;
    }

    public Long getPaymentMethodId(){
        return paymentMethodId;
    }

    public String getPaymentMethodName() {
        return paymentMethodName;
    }

    public BigDecimal getPaymentTypeAmount() {
        return paymentTypeAmount;
    }

    /**
     * Accumulates rather than replaces: the first call stores the value and later calls add to it,
     * so null then 10 then 5 leaves 15.
     */
    public void setPaymentTypeAmount(BigDecimal paymentTypeAmount) {
        this.paymentTypeAmount = (
            (this.paymentTypeAmount == null) ? (paymentTypeAmount) : (this.paymentTypeAmount.add(paymentTypeAmount))
        );
    }

    /**
     * No Money can be built without a currency, so this returns null, and a row made with the
     * three-argument constructor always returns null here.
     */
    public Money getMoneyAmount() {
        if (currency != null) {
            return new Money(paymentTypeAmount, currency);
        }
        return null;
    }

    @Override
    public int compareTo(PaymentRow o) {
        // Uses the default locale's collator, and PRIMARY strength usually ignores case and accent
        // differences, so names differing only in those compare equal.
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        return collator.compare(getPaymentMethodName(), o.getPaymentMethodName());
    }
}
