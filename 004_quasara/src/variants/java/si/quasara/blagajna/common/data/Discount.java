/*
 * Holds a discount percentage from 0 to 100 with at most two decimal places, embeddable in
 * entities, and applies it to Money. The constructor rejects null, out-of-range or too-precise
 * values, and every arithmetic result passes through it again. Equality and ordering compare
 * numeric value, so 10 and 10.00 are equal. apply, unapply and calculateTotalDiscount treat a null
 * Discount as no discount.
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
  private static final BigDecimal HUNDRED = new BigDecimal(100);
  public static final Discount FULL_DISCOUNT = new Discount(HUNDRED);
  public static final Discount NO_DISCOUNT = new Discount(BigDecimal.ZERO);
  public static final int MAX_DIGITS = 2;

  @Column(scale = MAX_DIGITS, precision = 19)
  private BigDecimal percentage;

  public Discount() {
    this(BigDecimal.ZERO);
  }

  public Discount(BigDecimal percentage) throws InvalidDiscountException {
    if (percentage == null) {
      throw new NullPointerException("percentage should not be null");
    }
    if (percentage.compareTo(new BigDecimal(100)) > 0) {
      throw new InvalidDiscountException(I18n.i18n("Discount.ValueTooBig", "Maximum discount is 100 %"));
    }
    if (percentage.compareTo(new BigDecimal(0)) < 0) {
      throw new InvalidDiscountException(I18n.i18n("Discount.ValueTooSmall", "Minimum discount is 0 %"));
    }
    // stripTrailingZeros lets 12.500 pass as 12.5, while 12.345 has scale 3 and is rejected.
    if (percentage.stripTrailingZeros().scale() > MAX_DIGITS) {
      throw new InvalidDiscountException(I18n.i18n("Discount.TooManyDigits", "The discount is only allowed to be precise to two digit (0.01%)!"));
    }
    this.percentage = percentage;
  }

  public BigDecimal getMathValue() {
    // Turns a percentage into a factor, so 25 becomes 0.25.
    return percentage.movePointLeft(2);
  }

  public BigDecimal getPercentage() {
    return percentage;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Discount discount = (Discount) o;

    return percentage.compareTo(discount.percentage) == 0;
  }

  @Override
  public int hashCode() {
    // Trailing zeros are stripped so that 10 and 10.00, which compareTo treats as equal, also hash
    // alike.
    return percentage.stripTrailingZeros().hashCode();
  }

  public Money getDiscountValue(Money money) {
    // Returns the amount taken off, not the price that remains, and does not round it: 200 at 15 %
    // gives 30.00.
    return new Money(money.getAmount().multiply(getMathValue()), money.getCurrency());
  }

  public Money applyTo(Money money) {
    return applyTo(money, true);
  }

  public Money applyTo(Money money, boolean roundToCalculation) {
    if (money == null) {
      return null;
    }
    // At 25 % the factor is 0.75, so 80 becomes 60.00, then it is rounded through
    // Money.roundToCalculation only when asked.
    BigDecimal factor = BigDecimal.ONE.subtract(getMathValue());
    BigDecimal discountedAmount = money.getAmount().multiply(factor);
    return new Money(roundToCalculation ? Money.roundToCalculation(discountedAmount) : discountedAmount, money.getCurrency());
  }

  public Money unapplyTo(Money money) {
    // At 100 % the factor 1 - 1 is zero, and the division below would divide by zero.
    if(FULL_DISCOUNT.equals(this)) {
      throw new IllegalStateException("Cannot unapply discount, when discount is 100%");
    }
    // Reverses applyTo: 60 at 25 % is divided by 0.75 to give 80. A zero amount is returned as it
    // is.
    return money.isZero() ? money : money.divide(BigDecimal.ONE.subtract(getMathValue()));
  }

  public static Money apply(Money money, @Nullable Discount discount) {
    return apply(money, discount, true);
  }

  public static Money apply(Money money, Discount discount, boolean roundToCalculation) {
    return discount == null ? money : discount.applyTo(money, roundToCalculation);
  }

  public static Money unapply(Money money, Discount discount) {
    return discount == null ? money : discount.unapplyTo(money);
  }

  public static Discount calculateDiscount(Money preDiscountPrice, Money afterDiscountPrice) {
    // A zero price before the discount would mean dividing by zero, so null is returned, just as
    // for a missing price. A higher price after than before gives a negative percentage, which the
    // constructor rejects.
    if (preDiscountPrice == null || afterDiscountPrice == null || preDiscountPrice.isZero()) {
      return null;
    }
    // The ratio and the percentage are rounded to four significant digits. For example, 10 down to 8
    // gives 1 - 0.8 = 0.2, which is 20 %.
    return new Discount(BigDecimal.ONE.subtract(afterDiscountPrice.getAmount().divide(preDiscountPrice.getAmount(), new MathContext(4)))
            .multiply(HUNDRED, new MathContext(4)));
  }

  /**
   * Chains two discounts: 10 % then 20 % leaves 90 * 80 / 100 = 72, so the result is 28 %. A null
   * argument gives a copy of this discount.
   */
  public Discount multiply(Discount discount) {
    if (discount == null) {
      return new Discount(percentage);
    }
    BigDecimal oneHundred = new BigDecimal(100);
    return new Discount(oneHundred.subtract(
            oneHundred.subtract(percentage)
                    .multiply(oneHundred.subtract(discount.percentage))
                    .divide(oneHundred, MAX_DIGITS, RoundingMode.HALF_UP)
    ));
  }

  public Discount add(Discount discount) {
    if (discount == null) {
      return new Discount(percentage);
    }
    // Adds percentages plainly, so 60 % plus 50 % gives 110 and the constructor throws
    // InvalidDiscountException.
    return new Discount(percentage.add(discount.percentage));
  }

  @Override
  public String toString() {
    return I18n.i18n(percentage) + "%";
  }

  public static Discount calculateTotalDiscount(Discount discount1, Discount discount2) {
    // Uses the same chaining as multiply and treats null as 0 %, with the quotient rounded to two decimals.
    BigDecimal discountPercentage1 = discount1 == null ? BigDecimal.ZERO : discount1.getPercentage();
    BigDecimal discountPercentage2 = discount2 == null ? BigDecimal.ZERO : discount2.getPercentage();
    return new Discount(HUNDRED.subtract((HUNDRED.subtract(discountPercentage1).multiply(HUNDRED.subtract(discountPercentage2))).divide(HUNDRED, MAX_DIGITS, RoundingMode.HALF_UP)));
  }

  /**
   * Returns the smallest non-null discount and keeps the first one on a tie. It returns null when
   * every argument is null or none is passed.
   */
  public static Discount min(Discount... discounts) {
    Discount min = null;
    for(Discount discount : discounts) {
      if(discount != null) {
        if(min == null || discount.getPercentage().compareTo(min.getPercentage()) < 0) {
          min = discount;
        }
      }
    }
    return min;
  }

  @Override
  public int compareTo(Discount o) {
    // Comparing the factors gives the same order as comparing the percentages. o must not be null.
    return getMathValue().compareTo(o.getMathValue());
  }

  public boolean isZero() {
    return getMathValue().compareTo(BigDecimal.ZERO) == 0;
  }

  public boolean isNotZero() {
    return !isZero();
  }

  public boolean greaterThan(Discount o) {
    return compareTo(o) > 0;
  }
}
