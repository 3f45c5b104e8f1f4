package com.velneria.timapi;

import com.velneria.timapi.constants.Currency;

import java.math.BigDecimal;

/**
 * Money as an integer count of minor units: value = amount × 10^-exponent, e.g. 1234 with exponent
 * 2 is 12.34.
 */
public class Amount {
    private long amount;
    private Currency currency;
    private int exponent;

    /**
     * @param amount must be an integer representation of amount with decimal point
     *               placed by number of decimals defined in currency
     * @param currency defines currency according to ISO 4217
     */
    public Amount(int amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
        this.exponent = currency.exponent;
    }

    public Amount(int amount, Currency currency, int exponent) {
        this.amount = amount;
        this.currency = currency;
        this.exponent = exponent;
    }

    /**
     * @param currency defines currency according to ISO 4217
     */
    public Amount(long amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
        this.exponent = currency.exponent;
    }

    public Amount(long amount, Currency currency, int exponent) {
        // A negative exponent is rejected with IllegalArgumentException before any field is set.
        if (exponent < 0) {
            throw new IllegalArgumentException();
        }

        this.amount = amount;
        this.currency = currency;
        this.exponent = exponent;
    }

    /**
     * @param currency defines currency according to ISO 4217
     */
    public Amount(double amount, Currency currency) {
        // new BigDecimal(double) takes the exact binary value, then rounds half-even to an
        // integer, e.g. 0.125 at exponent 2 gives 12.5, stored as 12.
        this.amount =
                new BigDecimal(amount)
                        .scaleByPowerOfTen(currency.exponent)
                        .setScale(0, BigDecimal.ROUND_HALF_EVEN)
                        .longValue();
        this.currency = currency;
        this.exponent = currency.exponent;
    }

    public Amount(double amount, Currency currency, int exponent) {
        if (exponent < 0) {
            throw new IllegalArgumentException();
        }

        this.amount =
                new BigDecimal(amount)
                        .scaleByPowerOfTen(exponent)
                        .setScale(0, BigDecimal.ROUND_HALF_EVEN)
                        .longValue();
        this.currency = currency;
        this.exponent = exponent;
    }

    public int getIntAmount() {
        return (int) amount;
    }

    public void setIntAmount(int amount) {
        this.amount = amount;
    }

    /**
     * Use {@link #getDecimalValue()} to get the decimal value of the amount.
     */
    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }

    /**
     * Use to get the decimal representation of {@link #amount} based on {@link #exponent}.
     *
     * @return decimal representation
     */
    public double getDecimalValue() {
        // The result is a double, so it may not be exact; e.g. 1234 at exponent 2 gives 12.34.
        return (new BigDecimal(amount)).scaleByPowerOfTen(-exponent).doubleValue();
    }

    /**
     * Sets the {@link #amount} as the decimal value, applying exponent.
     *
     * @param amount amount in decimal value
     */
    public void setDecimalValue(double amount) {
        this.amount =
                (new BigDecimal(amount))
                        .scaleByPowerOfTen(exponent)
                        .setScale(0, BigDecimal.ROUND_HALF_EVEN)
                        .longValue();
    }

    /**
     * @return defined in ISO 4217
     */
    public Currency getCurrency() {
        return currency;
    }

    /**
     * Replaces the exponent with the currency's without rescaling amount, so the stored integer is
     * reinterpreted.
     */
    public void setCurrency(Currency currency) {
        this.currency = currency;
        this.exponent = currency.exponent;
    }

    public int getExponent() {
        return exponent;
    }

    /**
     * Does not rescale amount: 1234 read as 12.34 at exponent 2 reads as 1.234 after setting 3.
     */
    public void setExponent(int exponent) {
        this.exponent = exponent;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getCanonicalName()).append('(');
        sb.append("amount=").append(amount);
        sb.append(" currency=").append(currency);
        sb.append(" exponent=").append(exponent);
        sb.append(')');
        return sb.toString();
    }
}
