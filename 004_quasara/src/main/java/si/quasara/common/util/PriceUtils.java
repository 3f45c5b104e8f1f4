package si.quasara.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.product.data.TaxType;

/**
 * Utilities for price calculations
 */
public class PriceUtils {

    /**
     * Convert a gross price to a net price by applying a tax rate
     *
     * @param grossPrice      - the gross price we wish to convert
     * @param decimalTaxRate  - the tax rate (decimal value)
     * @return <code>null</code> if grossPrice is <code>null</code>,
     *         the grossPrice in case the decimalTaxRate is <code>null</code> or
     *         the calculated net price from the given gross price in other cases.
     */
    public static Money convertToNet(Money grossPrice, BigDecimal decimalTaxRate) {

        if (grossPrice == null) {
            return null;
        }

        // The rate is a fraction, not a percentage: gross 122 at 0.22 gives 122 / 1.22 = 100.
        return decimalTaxRate == null ? grossPrice :
                grossPrice.divide(BigDecimal.ONE.add(decimalTaxRate));
    }

    /**
     * Convert a gross price to a net price by applying a tax rate
     *
     * @param grossPrice   - the gross price we wish to convert
     * @param taxType      - the tax rate applied to the grossPrice
     * @return <code>null</code> if grossPrice is <code>null</code>,
     *         the grossPrice in case the taxType is <code>null</code> or
     *         the calculated net price from the given gross price in other cases.
     */
    public static Money convertToNet(Money grossPrice, TaxType taxType) {
        // A null taxType returns grossPrice unrounded, while convertToGross(Money, TaxType) rounds
        // in that case.
        return taxType == null ? grossPrice : convertToNet(grossPrice, taxType.getMathValue());
    }

    /**
     * Convert a net price to a gross one by adding the applied tax amount.
     * It calls {@link #convertToGross(Money, BigDecimal)} with the taxRate extracted from the
     * taxOnLine in case it's not <code>null</code>.
     *
     * @param netPrice     - the net price to be converted
     * @param taxOnLine    - the applied tax rate
     * @return <code>null</code> if netPrice is <code>null</code>,
     *         the netPrice in case the taxOnLine is <code>null</code> or
     *         the calculated gross price from the given net price in other cases.
     */
    public static Money convertToGross(Money netPrice, TaxOnLine taxOnLine) {
        return taxOnLine == null ? netPrice : convertToGross(netPrice, taxOnLine.getMathValue());
    }

    /**
     * Convert a net price to a gross one by adding the applied tax amount
     *
     * @param netPrice        - the net price to be converted
     * @param decimalTaxRate  - the applied tax rate
     * @return <code>null</code> if netPrice is <code>null</code>,
     *         the netPrice in case the decimalTaxRate is <code>null</code> or
     *         the calculated gross price from the given net price in other cases.
     */
    public static Money convertToGross(Money netPrice, BigDecimal decimalTaxRate) {
        return convertToGross(netPrice, decimalTaxRate, true);
    }

    /**
     * Convert a net price to a gross one by adding the applied tax amount
     *
     * @param netPrice        - the net price to be converted
     * @param decimalTaxRate  - the applied tax rate
     * @param roundToCalculation - specifies priceWithTax should be rounded on calculation_scale (set this parameter to FALSE only if you plan to do additional calculations)
     * @return <code>null</code> if netPrice is <code>null</code>,
     *         the netPrice in case the decimalTaxRate is <code>null</code> or
     *         the calculated gross price from the given net price in other cases.
     */
    public static Money convertToGross(Money netPrice, BigDecimal decimalTaxRate, boolean roundToCalculation) {

        if (netPrice == null) {
            return null;
        }

        // E.g. net 100 at 0.22 gives 100 * 1.22 = 122.
        Money grossPrice = decimalTaxRate == null ? netPrice :
                netPrice.newAmount(netPrice.getAmount().multiply(BigDecimal.ONE.add(decimalTaxRate)));

        // The null-rate case is rounded here too, so the result is never the unrounded netPrice.
        return roundToCalculation ? grossPrice.roundToCalculation() : grossPrice.round(7);
    }

    /**
     * Convert a net price to a gross one by adding the applied tax amount
     *
     * @param netPrice  - the net price to be converted
     * @param taxType   - the applied tax rate
     * @return <code>null</code> if netPrice is <code>null</code>,
     *         the rounded netPrice in case the taxType is <code>null</code> or
     *         the calculated gross price from the given net price in other cases.
     */
    public static Money convertToGross(Money netPrice, TaxType taxType) {

        if (netPrice == null) {
            return null;
        }

        // A null taxType still rounds, matching the rounding of the taxed path.
        return taxType == null ? netPrice.roundToCalculation() : convertToGross(netPrice, taxType.getMathValue());
    }

    /**
     * @deprecated use {@link #calculateTax(Money, BigDecimal)} instead
     */
    @Deprecated
    public static BigDecimal calculateTax(BigDecimal grossPrice, BigDecimal taxPercentage) {

        if (grossPrice == null || taxPercentage == null) {
            return null;
        }

        // Here the rate is a percentage: gross 122 at 22 gives 122 * 22 / 122 = 22.0000, with 4
        // decimals rounded half up.
        return grossPrice.multiply(taxPercentage).divide(new BigDecimal(100).add(taxPercentage), 4, RoundingMode.HALF_UP);
    }

    public static Money calculateTax(Money grossPrice, BigDecimal taxPercentage) {

        if (grossPrice == null || taxPercentage == null) {
            return null;
        }

        // Same formula as above, rounded by Money.round() instead of a fixed scale.
        return grossPrice.multiply(taxPercentage).divide(new BigDecimal(100).add(taxPercentage)).round();
    }

    public static BigDecimal calculateNet(BigDecimal grossAmount, BigDecimal taxPercentage) {

        if (taxPercentage == null) {
            return grossAmount;
        }

        // grossAmount must not be null when taxPercentage is set; e.g. 122 at 22 gives 122 - 22 =
        // 100.
        return grossAmount.subtract(calculateTax(grossAmount, taxPercentage));
    }

    public static Money calculateNet(Money grossAmount, BigDecimal taxPercentage) {

        if (taxPercentage == null) {
            return grossAmount;
        }

        // The tax is rounded before it is subtracted, so the net equals gross minus the rounded
        // tax.
        return grossAmount.subtract(calculateTax(grossAmount, taxPercentage).round());
    }

    public static Money calculateNet(Money grossAmount, Money taxAmount) {
        return grossAmount.subtract(taxAmount);
    }

    public static BigDecimal calculateSalesMargin(Money netAmount, Money unitValue) {
        return calculateSalesMargin(netAmount, null, null, unitValue);
    }

    /**
     * Calculates the sales margin on the net unit price (after line and order discounts) of product compared
     * to the unitValue represented in currency.
     *
     * @param netUnitPrice line item's net (discounted) unit price
     * @param lineDiscount optional line item discount
     * @param orderDiscount optional order discount
     * @param unitValue price presented in currency against we compare netUnitPrice.
     * @return sales margin
     */
    public static BigDecimal calculateSalesMargin(Money netUnitPrice, Discount lineDiscount, Discount orderDiscount, Money unitValue) {

        // A zero unitValue would be the divisor below, so null is returned instead.
        if (netUnitPrice == null || unitValue == null || unitValue.getAmount().compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }

        // The line discount applies first and the order discount applies to the line-discounted
        // amount.
        Money total = Discount.apply(netUnitPrice, lineDiscount);

        total = Discount.apply(total, orderDiscount);

        try {
            // unitValue is converted into the price's currency; any conversion failure yields null
            // instead of an exception.
            unitValue = CurrencyConverter.exchange(unitValue, netUnitPrice.getCurrency());
        } catch (Exception e) {
            return null;
        }

        // Margin in percent of unitValue with one decimal, half up: total 120 against unitValue
        // 100 gives 20.0.
        return total.subtract(unitValue).getAmount().multiply(new BigDecimal(100)).divide(unitValue.getAmount(), 1, RoundingMode.HALF_UP);
    }

    public static Money getSalesMargin(Money price, Money salesPrice) {
        // price minus salesPrice, rounded; null if either is null.
        return price != null && salesPrice != null ? price.subtract(salesPrice).round() : null;
    }

    public static BigDecimal getSalesMarginPercent(Money price, Money salesPrice) {
        Money salesMargin = getSalesMargin(price, salesPrice);
        // Percent of salesPrice with two decimals: price 150 and salesPrice 120 give 25.00. A zero
        // salesPrice gives null.
        return salesMargin != null && salesPrice != null && !salesPrice.isZero() ? salesMargin.getAmount().multiply(new BigDecimal(100)).divide(salesPrice.getAmount(), 2, RoundingMode.HALF_UP) : null;
    }

    public static Currency getOtherCurrency(Currency defaultCurrency) {

        // Returns the first visible currency other than defaultCurrency, in the settings' order;
        // null when there is none.
        for (Currency currency : OrganizationUnitSettings.getInstance().getVisibleCurrencies()) {
            if (!currency.equals(defaultCurrency)) {
                return currency;
            }
        }

        return null;
    }
}
