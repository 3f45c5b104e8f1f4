package com.velneria.timapi;

import com.velneria.timapi.constants.TransactionType;

public class SubTransaction {

    /**
     * Amount reserved for the given type of product or service.
     */
    public Amount getAmount() {
        return this.amount;
    }

    /**
     * Amount reserved for the given type of product or service.
     */
    public void setAmount(Amount amount) {
        this.amount = amount;
    }

    /**
     * Exchange rate between the cardholder's billing currency and the transaction currency.
     */
    public Long getRate() {
        return this.rate;
    }

    /**
     * Exchange rate between the cardholder's billing currency and the transaction currency.
     */
    public void setRate(Long rate) {
        // Used together with rateExponent. Both may be null, and neither setter checks its value.
        this.rate = rate;
    }

    /**
     * Exponent of rate factor.
     */
    public Long getRateExponent() {
        return this.rateExponent;
    }

    /**
     * Exponent of rate factor.
     */
    public void setRateExponent(Long rateExponent) {
        this.rateExponent = rateExponent;
    }

    /**
     * Defines the type of transaction that follows this request. Allowed values: PURCHASE, GIRO, CASH_ADVANCE.
     */
    public TransactionType getFunction() {
        return this.function;
    }

    /**
     * Defines the type of transaction that follows this request. Allowed values: PURCHASE, GIRO, CASH_ADVANCE.
     */
    public void setFunction(TransactionType function) {
        // A null argument throws NullPointerException from the switch. Any other unlisted type
        // throws IllegalArgumentException. In both cases the previous function is kept.
        switch(function) {
            case PURCHASE:
            case GIRO:
            case CASH_ADVANCE:
                this.function = function;
                break;
            default:
                throw new IllegalArgumentException("function has to be PURCHASE, GIRO or CASH_ADVANCE");
        }
    }

    @Override
    public String toString() {
        StringBuilder value = new StringBuilder();
        value.append(this.getClass().getCanonicalName());
        value.append("(");
        value.append("amount=").append(this.amount);
        value.append(" rate=").append(this.rate);
        value.append(" rateExponent=").append(this.rateExponent);
        value.append(")");
        return value.toString();
    }

    // Members
    private TransactionType function = TransactionType.PURCHASE;
    private Amount amount = null;
    private Long rate = null;
    private Long rateExponent = null;
}
