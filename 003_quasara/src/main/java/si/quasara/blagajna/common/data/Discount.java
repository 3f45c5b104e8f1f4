/*
 * Percentage discount embedded in persisted entities, limited to 0 to 100 with at most two
 * decimals. Every helper that produces a discount builds it through the validating constructor, so
 * a result outside that range or precision throws InvalidDiscountException. getMathValue turns the
 * percentage into a fraction, which the Money operations multiply by or divide through. Two
 * discounts combine either one after the other (multiply, calculateTotalDiscount) or by plain
 * addition (add).
 */
package si.quasara.blagajna.common.data;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.common.I18n;

@Embeddable
public class Discount implements Comparable<Discount> {

  private final static BigDecimal HUNDRED = new BigDecimal(100);
  public static final Discount FULL_DISCOUNT = new Discount(HUNDRED);
  public static final Discount NO_DISCOUNT = new Discount(BigDecimal.ZERO);

  public static final int MAX_DIGITS = 2;

  /**
   * Represents percentage value from decimal 0.00% to 100.00%
   */
  @Column(scale = MAX_DIGITS, precision = 19)
  private BigDecimal percentage;

  public Discount() {
    this(BigDecimal.ZERO);
  }

  public Discount(BigDecimal percentage) throws InvalidDiscountException {
    if (percentage == null) {
      throw new NullPointerException("percentage should not be null");
    }
    if (percentage.compareTo(HUNDRED) > 0) {
      throw new InvalidDiscountException(I18n.i18n("Discount.ValueTooBig", "Maximum discount is 100 %"));
    }
    if (percentage.compareTo(new BigDecimal(0)) < 0) {
      throw new InvalidDiscountException(I18n.i18n("Discount.ValueTooSmall", "Minimum discount is 0 %"));
    }

    // Scale is checked after trailing zeros are stripped, so 12.340 passes as 12.34 while 12.345
    // is rejected.
    if (percentage.stripTrailingZeros().scale() > MAX_DIGITS) {
      throw new InvalidDiscountException(I18n.i18n("Discount.TooManyDigits",
              "The discount is only allowed to be precise to two digit (0.01%)!"));
    }

    this.percentage = percentage;
  }
  
  public BigDecimal getMathValue() { // convert to math value, 5% = 0.05
    // Shifts the decimal point without rounding, e.g. 12.5 becomes 0.125.
    return percentage.movePointLeft(2);
  }

  public BigDecimal getPercentage() {
    return percentage;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Discount discount = (Discount) o;
    // compareTo ignores scale, so 5 and 5.00 are equal.
    return percentage.compareTo(discount.percentage) == 0;
  }

  @Override
  public int hashCode() {
    // consistent with equals, which ignores the scale
    return percentage.stripTrailingZeros().hashCode();
  }

  public Money getDiscountValue(Money money) {
    // Returns only the discounted portion, unrounded: 200 at 5% gives 200 × 0.05 = 10.00.
    return new Money(money.getAmount().multiply(getMathValue()), money.getCurrency());
  }

  /**
   * Applies to {@link Money}, rounding the result with the default digits for calculations.
   * {@link si.quasara.blagajna.common.data.Money#roundToCalculation(java.math.BigDecimal)}
   */
  public Money applyTo(Money money) {
    return applyTo(money, true);
  }

  public Money applyTo(Money money, boolean roundToCalculation) {
    // A null amount passes through as null instead of throwing.
    if (money == null) {
      return null;
    }
    
    // Keeps the remaining fraction: 10% on 19.99 gives 19.99 × 0.90 = 17.9910 before the optional
    // rounding.
    BigDecimal factor = BigDecimal.ONE.subtract(getMathValue());
    // multiply, optionally rounding with the default digits for calculations
    BigDecimal money2 = money.getAmount().multiply(factor);

    return new Money(roundToCalculation ? Money.roundToCalculation(money2) : money2, money.getCurrency());
  }

  public Money unapplyTo(Money money) {
    // At 100% the divisor would be zero, so that case is refused first. A zero amount is returned
    // unchanged. Otherwise, e.g. 18.00 at 10% becomes 18.00 / 0.90 = 20.
    if (FULL_DISCOUNT.equals(this)) {
      throw new IllegalStateException("Cannot unapply discount, when discount is 100%");
    }
    return money.isZero() ? money : money.divide(BigDecimal.ONE.subtract(getMathValue()));
  }

  public static Money apply(Money money, @Nullable Discount discount) {
    return apply(money, discount, true);
  }
  
  public static Money apply(Money money, Discount discount, boolean roundToCalculation) {
    // A null discount means no discount, and the money is returned as is; unapply below follows
    // the same rule.
    if (discount == null) {
      return money;
    } else {
      return discount.applyTo(money, roundToCalculation);
    }
  }

  public static Money unapply(Money money, Discount discount) {
    if (discount == null) {
      return money;
    } else {
      return discount.unapplyTo(money);
    }
  }

  public static Discount calculateDiscount(Money preDiscountPrice, Money afterDiscountPrice) {
    // Null prices, or a zero pre-discount price that would divide by zero, give null instead of a
    // discount.
    if (preDiscountPrice == null || afterDiscountPrice == null
            || preDiscountPrice.isZero()) {
      return null;
    }
    // The ratio and the percentage each keep four significant digits: 30 to 20 gives 0.6667, then
    // (1 − 0.6667) × 100 = 33.33. An after price above the pre price gives a negative value, which
    // the constructor rejects.
    return new Discount(
            BigDecimal.ONE.
                    subtract(afterDiscountPrice.getAmount().divide(preDiscountPrice.getAmount(), new MathContext(4)))
                    .multiply(HUNDRED, new MathContext(4)));
  }

  public Discount multiply(Discount discount) {
    if (discount == null) {
      // A null argument acts as 0% and returns an equal copy.
      return new Discount(percentage);
    } else {
      BigDecimal oneHundred = new BigDecimal(100);
      // Applies the discounts one after the other, rounded HALF_UP to two decimals: 10% then 20%
      // gives 100 − 90 × 80 / 100 = 28.00.
      return new Discount(oneHundred.subtract(

              // 100 - (1 - diff1)*(1-diff2)

              oneHundred.subtract(percentage).
                      multiply(oneHundred.subtract(discount.percentage)).
                      divide(oneHundred, 2, RoundingMode.HALF_UP)));
    }
  }

  /**
   * <p>It is expected that the intial price is 100.00, which this adds on:
   *
   * 100.00 = 100%, then adding 5% of the intial price: 5.00 + 100.00
   */
  public Discount add(Discount discount) {
    if (discount == null) {
      return new Discount(percentage);
    } else {
      // 5 + 10
      return new Discount(this.percentage.add(discount.percentage));
    }
  }

  @Override
  public String toString() {
    return I18n.i18n(percentage) + "%";
  }

  /**
   * ATTENTION: This function calculates discounts depending on the MULTIPLY variant!
   */
  public static Discount calculateTotalDiscount(Discount discount1, Discount discount2) {
    // Null inputs count as 0%. For example, 50% and 50% give 100 − 50 × 50 / 100 = 75.00.
    BigDecimal discountPercentage1 = discount1 == null ? BigDecimal.ZERO : discount1.getPercentage();
    BigDecimal discountPercentage2 = discount2 == null ? BigDecimal.ZERO : discount2.getPercentage();

    // 100 - (1 - diff1)*(1-diff2)
    return new Discount(HUNDRED.subtract(
            HUNDRED.subtract(discountPercentage1)
                    .multiply(HUNDRED.subtract(discountPercentage2)).
                    divide(HUNDRED, 2, RoundingMode.HALF_UP)));
  }

  public static Discount min(Discount... discounts) {

    // Nulls are skipped. The result is null when every argument is null or none are given, and on
    // a tie the earlier discount is kept.
    Discount min = null;
    for (Discount discount : discounts) {
      if (discount != null) {
          if (min == null || (discount.getPercentage().compareTo(min.getPercentage()) < 0))
              min = discount;
      }
    }

    return min;
  }

  @Override
  public int compareTo(Discount discount) {
    // Comparing the fractions gives the same order as comparing the percentages, and like equals
    // it ignores scale.
    return getMathValue().compareTo(discount.getMathValue());
  }

  public boolean isZero() {
    // Uses compareTo rather than equals, so 0, 0.00 and 0E+2 all count as zero.
    return getMathValue().compareTo(BigDecimal.ZERO) == 0;
  }

  public boolean isNotZero() {
    return !isZero();
  }

  public boolean greaterThan(Discount discount) {
    return compareTo(discount) > 0;
  }
}
