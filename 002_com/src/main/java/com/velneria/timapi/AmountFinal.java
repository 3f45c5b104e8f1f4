package com.velneria.timapi;

import com.velneria.timapi.constants.AdjustmentResult;
import com.velneria.timapi.constants.Currency;

/**
 * Amount of final decision.
 */
public class AmountFinal extends Amount {
    /**
     * May be null and is never checked; it is the only state added to Amount.
     */
    private AdjustmentResult adjustmentResult;

    /**
     * @param amount           credential of the final decision amount
     * @param currency         credential of the final decision amount
     * @param adjustmentResult states, if the amount was modified
     */
    public AmountFinal(int amount, Currency currency, AdjustmentResult adjustmentResult) {
        // The exponent is taken from the currency.
        super(amount, currency);
        this.adjustmentResult = adjustmentResult;
    }

    /**
     * @param amount           credential of the final decision amount
     * @param currency         credential of the final decision amount
     * @param exponent         places for placement of a decimal point
     * @param adjustmentResult states, if the amount was modified
     */
    @SuppressWarnings("WeakerAccess")
    public AmountFinal(
            int amount, Currency currency, int exponent, AdjustmentResult adjustmentResult) {
        super(amount, currency, exponent);
        this.adjustmentResult = adjustmentResult;
    }

    /**
     * @param amount           credential of the final decision amount
     * @param currency         credential of the final decision amount
     * @param adjustmentResult states, if the amount was modified
     */
    public AmountFinal(long amount, Currency currency, AdjustmentResult adjustmentResult) {
        // Same as the int variant but without narrowing, for amounts beyond the int range.
        super(amount, currency);
        this.adjustmentResult = adjustmentResult;
    }

    /**
     * @param amount           credential of the final decision amount
     * @param currency         credential of the final decision amount
     * @param exponent         places for placement of a decimal point
     * @param adjustmentResult states, if the amount was modified
     */
    public AmountFinal(
            long amount, Currency currency, int exponent, AdjustmentResult adjustmentResult) {
        // A negative exponent throws IllegalArgumentException before adjustmentResult is set.
        super(amount, currency, exponent);
        this.adjustmentResult = adjustmentResult;
    }

    /**
     * @param amount           credential of the final decision amount
     * @param currency         credential of the final decision amount
     * @param adjustmentResult states, if the amount was modified
     */
    public AmountFinal(double amount, Currency currency, AdjustmentResult adjustmentResult) {
        // The double is rounded half-even to the currency's exponent, e.g. 0.125 at exponent 2
        // stores 12.
        super(amount, currency);
        this.adjustmentResult = adjustmentResult;
    }

    /**
     * @param amount           credential of the final decision amount
     * @param currency         credential of the final decision amount
     * @param exponent         places for placement of a decimal point
     * @param adjustmentResult states, if the amount was modified
     */
    public AmountFinal(
            double amount, Currency currency, int exponent, AdjustmentResult adjustmentResult) {
        // Rounds half-even at the given exponent; a negative exponent throws
        // IllegalArgumentException.
        super(amount, currency, exponent);
        this.adjustmentResult = adjustmentResult;
    }

    public AdjustmentResult getAdjustmentResult() {
        return adjustmentResult;
    }

    /**
     * Mutable after construction, so a shared instance can have its result changed by any holder.
     */
    public void setAdjustmentResult(AdjustmentResult adjustmentResult) {
        this.adjustmentResult = adjustmentResult;
    }

    /**
     * Prints the raw integer amount and exponent; the decimal value is amount × 10^-exponent.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getCanonicalName()).append('(');
        sb.append("amount=").append(this.getAmount());
        sb.append(" currency=").append(this.getCurrency());
        sb.append(" exponent=").append(this.getExponent());
        sb.append(" adjustmentResult=").append(adjustmentResult);
        sb.append(')');
        return sb.toString();
    }
}
