/*
 * Extends Amount with a discount identifier string. Each constructor forwards the amount, the
 * currency and an optional exponent to the matching Amount constructor, then stores the id. The id
 * stays mutable through setDiscountId and may be null.
 */
package com.velneria.timapi;

import com.velneria.timapi.constants.Currency;

public class AmountDiscount extends Amount {
    private String discountId;

    /**
     * @param discountId references to discount (ID agreed between acceptor and
     *                   terminal suppliers)
     */
    public AmountDiscount(int amount, Currency currency, String discountId) {
        // The exponent here comes from the currency, because Amount(int, Currency) copies
        // currency.exponent.
        super(amount, currency);
        this.discountId = discountId;
    }

    public AmountDiscount(int amount, Currency currency, int exponent, String discountId) {
        // Amount's int overload with an explicit exponent stores that exponent as given, with no
        // range check.
        super(amount, currency, exponent);
        this.discountId = discountId;
    }

    /**
     * @param discountId references to discount (ID agreed between acceptor and
     *                   terminal suppliers)
     */
    public AmountDiscount(long amount, Currency currency, String discountId) {
        super(amount, currency);
        this.discountId = discountId;
    }

    @SuppressWarnings("WeakerAccess")
    public AmountDiscount(long amount, Currency currency, int exponent, String discountId) {
        // Amount's long-and-exponent constructor throws IllegalArgumentException for a negative
        // exponent before the id is ever stored.
        super(amount, currency, exponent);
        this.discountId = discountId;
    }

    /**
     * @param discountId references to discount (ID agreed between acceptor and
     *                   terminal suppliers)
     */
    public AmountDiscount(double amount, Currency currency, String discountId) {
        // The double is scaled by the currency exponent and rounded half-even to a long. For
        // example, 0.125 with exponent 2 becomes 12.5, which rounds to 12.
        super(amount, currency);
        this.discountId = discountId;
    }

    public AmountDiscount(double amount, Currency currency, int exponent, String discountId) {
        super(amount, currency, exponent);
        this.discountId = discountId;
    }

    public String getDiscountId() {
        return discountId;
    }

    public void setDiscountId(String discountId) {
        this.discountId = discountId;
    }

    /**
     * Inherited values are read through getters because Amount keeps its fields private.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getCanonicalName()).append('(');
        sb.append("amount=").append(this.getAmount());
        sb.append(" currency=").append(this.getCurrency());
        sb.append(" exponent=").append(this.getExponent());
        sb.append(" discountId=").append(discountId);
        sb.append(')');
        return sb.toString();
    }
}
