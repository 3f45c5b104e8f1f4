/*
 * Embeddable amount with a currency, where each arithmetic or rounding operation builds a new
 * instance through newAmount, which subclasses can override. A null currency is replaced by the
 * Mediator default, while a null amount is rejected. Comparison orders by currency first, then by
 * value regardless of scale; equals also requires matching descriptions. Static helpers round with
 * HALF_UP and build HQL round() expressions.
 */
package si.quasara.blagajna.common.data;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import org.hibernate.annotations.Type;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.common.i18n.Localized;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.Summable;

@Embeddable
public class Money
        implements Localized, Comparable<Money>, Summable<Money>
{
  /**
   * Column scale; with precision 19 this leaves 19 - 8 = 11 digits before the decimal point.
   */
  public static final int MAX_DIGITS = 8;
  /**
   * Built during class initialization, so the Mediator default currency must already be available
   * when Money is first used.
   */
  public static final Money ZERO = new Money(BigDecimal.ZERO);

  @Column(scale = Money.MAX_DIGITS, precision = 19)
  private BigDecimal amount;

  @Type(type = "si.quasara.blagajna.common.data.CurrencyUserType")
  @Column(length = 3)
  private Currency currency;

  /**
   * Not persisted; set only by the copy constructor and compared by equals.
   */
  private transient String description;
  // --- Constructors ------

  protected Money() {
  }

  public Money(Money money, String description) {
    this(money.getAmount(), money.getCurrency());
    this.description = description;
  }

  public Money(BigDecimal value) {
    this(value, (Currency)null);
  }

  public Money(String value) {
    this(new BigDecimal(value), (Currency)null);
  }

  public Money(String value, Currency currency) {
    this(new BigDecimal(value), currency);
  }

  public Money(BigDecimal amount, Currency currency) {
    setAmount(amount);
    setCurrency(currency);
  }

  public Money(BigDecimal amount, String currencyCode) {
    setAmount(amount);
    setCurrency(Currency.getCurrencyByCode(currencyCode));
  }

  // --- Setters and Getters ----------------------

  private void setAmount(BigDecimal amount) {
    // A null amount fails here at once rather than during later arithmetic.
    if (amount == null) {
      throw new NullPointerException("amount should not be null!");
    }
    this.amount = amount;
  }

  public BigDecimal getAmount() {
    return amount;
  }

  private void setCurrency(Currency currency) {
    this.currency = getDefaultCurrencyIfNull(currency);
  }

  private static Currency getDefaultCurrencyIfNull(Currency currency) {
    return currency == null ? getDefaultCurrency() : currency;
  }

  public static Currency getDefaultCurrency() {
    return Mediator.getInstance().getDefaultCurrency();
  }

  public Currency getCurrency() {
    return currency;
  }


  // --- Public Methods ---------------------------

  public String toLocalizedAmountString() {
    return I18n.i18n(this, true);
  }

  public String toLocalizedString() {
    return I18n.i18n(this);
  }

  public String toString() {
    return toLocalizedString();
  }

  public Money multiply(BigDecimal multiplicand) {
    return newAmount(amount.multiply(multiplicand));
  }

  /**
   * A null augend returns this unchanged; a different currency throws IllegalArgumentException.
   */
  public Money add(Money augend) {
    if (augend != null) {
      checkCurrencies(augend);
      return newAmount(amount.add(augend.getAmount()));
    }
     else {
      return this;
    }
  }

  /**
   * Leading nulls are skipped and later nulls ignored, so add(null, a, b) equals a.add(b). With no
   * arguments or only nulls the result is null, and a single argument comes back as the same
   * object.
   */
  public static Money add(Money... money) {
    Money sum = null;

    for (Money m : money) {
      if (sum == null) {
        sum = m;
      } else {
        sum = sum.add(m);
      }
    }

    return sum;
  }

  public Money subtract(Money subtrahend) {
    if (subtrahend != null) {
      checkCurrencies(subtrahend);
      return newAmount(amount.subtract(subtrahend.getAmount()));
    }
     else {
      return this;
    }
  }

  private void checkCurrencies(Money otherMoney) {
    if (!currency.equals(otherMoney.getCurrency())) {
      throw new IllegalArgumentException("trying to perform operation on different currencies ("
                                         + currency + " and " + otherMoney.getCurrency() + ")");
    }
  }

  /**
   * Keeps 12 significant digits with HALF_UP, e.g. 10 / 3 gives 3.33333333333; a zero divisor
   * throws ArithmeticException.
   */
  public Money divide(BigDecimal divisor) {
    return newAmount(amount.divide(divisor, new MathContext(12)));
  }

  public Money negate() {
    return newAmount(amount.negate());
  }

  public Money abs() {
    return newAmount(amount.abs());
  }

  /**
   * Unlike equals, ignores the description.
   */
  public boolean equalTo(Money money) {
    return compareTo(money) == 0;
  }

  public boolean lessThan(Money money) {
    return compareTo(money) < 0;
  }

  public boolean greaterThan(Money money) {
    return compareTo(money) > 0;
  }

  public Money round(int maximumFractionDigits) {
    return newAmount(round(getAmount(),
                           maximumFractionDigits));
  }

  /**
   * Rounds HALF_UP to a fixed scale: 2.345 with 2 digits gives 2.35 and 1.5 gives 1.50; null
   * passes through.
   */
  public static BigDecimal round(BigDecimal amount, int maximumFractionDigits) {
    if (amount == null) {
      return null;
    }
    return amount.setScale(maximumFractionDigits, RoundingMode.HALF_UP);
  }

  public Money round() {
    return round(Currency.getDefaultMaxDigits());
  }

  public Money roundToCalculation() {
    return round(Currency.getCalculationDigits());
  }

  public static BigDecimal roundToCalculation(BigDecimal money) {
    return round(money,
                 Currency.getCalculationDigits());
  }

  /**
   * Each arithmetic and rounding method goes through here; NullMoney overrides it to return
   * itself.
   */
  public Money newAmount(BigDecimal amount) {
    return new Money(amount, getCurrency());
  }

  public Money round(MathContext mathContext) {
    return newAmount(getAmount().round(mathContext));
  }

  public boolean isNegative() {
    return amount.compareTo(BigDecimal.ZERO) < 0;
  }

  public boolean isPositive() {
    return amount.compareTo(BigDecimal.ZERO) > 0;
  }

  public boolean isZero() {
    return amount.compareTo(BigDecimal.ZERO) == 0;
  }

  /**
   * Different currencies are ordered by the currency's own compareTo, so amounts are compared only
   * within one currency.
   */
  public int compareTo(Money money) {
    if (!getCurrency().equals(money.getCurrency())) {
      return getCurrency().compareTo(money.getCurrency());
    }
    return getAmount().compareTo(money.getAmount());
  }

  final public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o instanceof Money) {
      Money money = (Money) o;

      if (!currency.equals(money.currency)) {
        return false;
      }
      // Descriptions are compared as well, so equal amounts with different descriptions are not
      // equal.
      if (ObjectUtils.isDifferent(description, money.description)) {
        return false;
      }

      // Ensure numstring comparison wouldn't fail because one value is represented by more digits than other
      return equalTo(money);
    }
    return false;
  }

  public String getDescription() {
    return description;
  }

  /**
   * For example, 1.50 and 1.5 both strip to 1.5; the description is left out, which stays
   * consistent with the stricter equals.
   */
  public int hashCode() {
    int result;
    // Scale-independent, so that amounts equal by compareTo get the same hash
    result = amount.stripTrailingZeros().hashCode();
    result = 29 * result + currency.hashCode();
    return result;
  }


  // --- Static Helper Funs -----------------------
  public static Money negate(Money money) {
    return money == null ? null : money.negate();
  }

  public static Money eur(String amount) {
    return eur(new BigDecimal(amount));
  }

  public static Money eur(BigDecimal amount) {
    return new Money(amount, Currency.EUR);
  }

  /**
   * A null amount returns null; otherwise the default currency is used.
   */
  public static Money valueOf(BigDecimal amount) {
    return amount == null ? null : new Money(amount);
  }


  // --- Static HQL helper funs
  public static class Hql {
    /**
     * These helpers return HQL text only, e.g. round("x", 2) gives round(x, 2), which the database
     * evaluates.
     */
    public static String roundToCalculationDigits(String hqlExpression) {
      return round(hqlExpression,
                   si.quasara.blagajna.common.data.Currency.getCalculationDigits());
    }

    public static String round(String hqlExpression, int digits) {
      return "round(" + hqlExpression + ", " + digits + ")";
    }

    public static String round(String hqlExpression) {
      return "round(" + hqlExpression + ", " + Currency.getDefaultMaxDigits() + ")";
    }
  } ;

}
