package com.velneria.timapi;

import com.velneria.timapi.constants.Currency;

import java.math.BigDecimal;

/**
 * Amount in DCC currency, which also carries information about the rate and markup in both decimal and integer representations.
 */
public class AmountDcc extends Amount {
    /**
     * Never null here, because both constructors take rate as a primitive long and box it. The
     * same holds for rateRegulated.
     */
    private final Long rate;
    private final int rateExponent;
    /**
     * Markup and its exponent may be null; getMarkupDecimal then throws NullPointerException.
     */
    private final Long markup;
    private final Long markupExponent;
    private final Long rateRegulated;
    private final int rateExponentRegulated;
    private final Long markupRegulated;
    private final Long markupExponentRegulated;

    /**
     * Amount in DCC currency, which also carries information about the rate and markup in both decimal and integer representations.
     *
     * @param amount                       credential of the amount
     * @param currency                     credential of the amount
     * @param rate                         rate in integer representation, with decimal point placed by {@link #rateExponent} (for decimal representation use method {@link #getRateDecimal()})
     * @param rateExponent                 places for placement of a decimal point
     * @param markup                       markup in integer representation, with decimal point placed by {@link #markupExponent} (for decimal representation use method {@link #getMarkupDecimal()})
     * @param markupExponent               places for placement of a decimal point
     * @param rateRegulated                rate in integer representation, with decimal point placed by {@link #rateExponentRegulated}
     * @param rateExponentRegulated        places for placement of a decimal point
     * @param markupRegulated              markup in integer representation, with decimal point placed by {@link #markupExponentRegulated}
     * @param markupExponentRegulated      places for placement of a decimal point
     */
    public AmountDcc(long amount, Currency currency, long rate, int rateExponent, Long markup, Long markupExponent, long rateRegulated, int rateExponentRegulated, Long markupRegulated, Long markupExponentRegulated) {
        // The amount exponent comes from the currency, not from rateExponent.
        super(amount, currency);
        this.rate = rate;
        this.rateExponent = rateExponent;
        this.markup = markup;
        this.markupExponent = markupExponent;
        this.rateRegulated = rateRegulated;
        this.rateExponentRegulated = rateExponentRegulated;
        this.markupRegulated = markupRegulated;
        this.markupExponentRegulated = markupExponentRegulated;
    }

    /**
     * Amount in DCC currency, which also carries information about the rate and markup in both decimal and integer representations.
     *
     * @param amount                       credential of the amount
     * @param currency                     credential of the amount
     * @param exponent                     places for placement of a decimal point
     * @param rate                         rate in integer representation, with decimal point placed by {@link #rateExponent} (for decimal representation use method {@link #getRateDecimal()})
     * @param rateExponent                 places for placement of a decimal point
     * @param markup                       markup in integer representation, with decimal point placed by {@link #markupExponent} (for decimal representation use method {@link #getMarkupDecimal()})
     * @param markupExponent               places for placement of a decimal point
     * @param rateRegulated                rate in integer representation, with decimal point placed by {@link #rateExponentRegulated}
     * @param rateExponentRegulated        places for placement of a decimal point
     * @param markupRegulated              markup in integer representation, with decimal point placed by {@link #markupExponentRegulated}
     * @param markupExponentRegulated      places for placement of a decimal point
     */
    public AmountDcc(long amount, Currency currency, int exponent, long rate, int rateExponent, Long markup, Long markupExponent, long rateRegulated, int rateExponentRegulated, Long markupRegulated, Long markupExponentRegulated) {
        // A negative amount exponent is rejected by Amount with IllegalArgumentException before
        // any DCC field is set.
        super(amount, currency, exponent);
        this.rate = rate;
        this.rateExponent = rateExponent;
        this.markup = markup;
        this.markupExponent = markupExponent;
        this.rateRegulated = rateRegulated;
        this.rateExponentRegulated = rateExponentRegulated;
        this.markupRegulated = markupRegulated;
        this.markupExponentRegulated = markupExponentRegulated;
    }

    /**
     * @deprecated This method can cast {@link Long} {@link #rate} to {@link Integer} primitive data type {@code int} loosing its precision.
     * Use only {@link #getRateAsLong()} to get {@link Long} {@link #rate} in proper type.
     */
    public int getRate() {
        // Throws rather than truncating, so a rate outside the int range never comes back silently
        // altered; e.g. 3000000000 throws.
        if ( rate < Integer.MIN_VALUE || rate > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Rate cannot be cast to int without changing its value. Use getRateAsLong(), getRate() is deprecated!");
        }
        return rate.intValue();
    }

    /**
     * @return Returns {@link #rate} in long format
     */
    public Long getRateAsLong() {
        // Preferred to getRate, since it returns the full value with no range check.
        return rate;
    }

    /**
     * @return Returns {@link #rateExponent}. Decimal value = {@link #rate} * 10 ^ -{@link #rateExponent}.
     */
    public int getRateExponent() {
        return rateExponent;
    }

    /**
     * Returns a decimal representation of {@link #rate}.
     *
     * @return decimal representation of {@link #rate}
     */
    public double getRateDecimal() {
        // Decimal rate = rate × 10^-rateExponent, e.g. 12345 with exponent 4 gives 1.2345,
        // returned as a double.
        return (new BigDecimal(rate)).scaleByPowerOfTen(-rateExponent).doubleValue();
    }

    /**
     * @return Returns {@link #markup} in long format
     */
    public Long getMarkup() {
        return markup;
    }

    /**
     * @return Returns {@link #markupExponent}. Decimal value = {@link #markup} * 10 ^ -{@link #markupExponent}.
     */
    public Long getMarkupExponent() {
        // Returns a Long that may be null; unboxing it to long then throws NullPointerException.
        return markupExponent;
    }

    /**
     * Returns a decimal representation of {@link #markup}.
     *
     * @return decimal representation of {@link #markup}
     */
    public double getMarkupDecimal() {
        // Checked up front so a missing markup or exponent fails here with NullPointerException
        // instead of inside BigDecimal or unboxing.
        if (markup == null || markupExponent == null) {
            throw new NullPointerException();
        }
        // The Long exponent is narrowed to int; e.g. markup 350 with exponent 2 gives 3.5.
        return (new BigDecimal(markup)).scaleByPowerOfTen(-markupExponent.intValue()).doubleValue();
    }

    /**
     * @return Returns {@link #rateRegulated} in long format
     */
    public Long getRateRegulated() {
        // Regulated values are stored and returned as given; no decimal helper converts them.
        return rateRegulated;
    }

    /**
     * @return Returns {@link #rateExponentRegulated}, the decimal places of {@link #rateRegulated}.
     */
    public int getRateExponentRegulated() {
        return rateExponentRegulated;
    }

    /**
     * @return Returns {@link #markupRegulated} in long format
     */
    public Long getMarkupRegulated() {
        // May be null, as may its exponent; unlike markup, there is no decimal getter that checks
        // them.
        return markupRegulated;
    }

    /**
     * @return Returns {@link #markupExponentRegulated}, the decimal places of {@link #markupRegulated}.
     */
    public Long getMarkupExponentRegulated() {
        return markupExponentRegulated;
    }

    /**
     * Prints raw integers and exponents, not decimal values; null markup fields print as "null".
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getCanonicalName()).append('(');
        sb.append("amount=").append(this.getAmount());
        sb.append(" currency=").append(this.getCurrency());
        sb.append(" exponent=").append(this.getExponent());
        sb.append(" rate=").append(rate);
        sb.append(" rateExponent=").append(rateExponent);
        sb.append(" markup=").append(markup);
        sb.append(" markupExponent=").append(markupExponent);
        sb.append(" rateRegulated=").append(rateRegulated);
        sb.append(" rateExponentRegulated=").append(rateExponentRegulated);
        sb.append(" markupRegulated=").append(markupRegulated);
        sb.append(" markupExponentRegulated=").append(markupExponentRegulated);
        sb.append(')');
        return sb.toString();
    }
}
