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
public class Money implements Localized, Comparable<Money>, Summable<Money> {
	public static final int MAX_DIGITS = 8;
	/**
	 * The currency is looked up once, when this class is initialised, and stays fixed for this
	 * constant.
	 */
	public static final Money ZERO = new Money(BigDecimal.ZERO); // default currency

	/**
	 * A precision of 19 with a scale of 8 leaves 11 digits before the decimal point.
	 */
	@Column(scale = MAX_DIGITS, precision = 19)
	private BigDecimal amount;

	@Type(type = "si.quasara.blagajna.common.data.CurrencyUserType")
	@Column(length = 3)
	private Currency currency;

	/**
	 * This field is transient, so it is not persisted. It does take part in equals but not in
	 * hashCode, which is consistent because equal objects still hash alike.
	 */
	private transient String description;

	// default constructor
	protected Money() {}

	/**
	 * This copies the amount and currency. The description can only be set through this
	 * constructor.
	 */
	public Money(Money money, String description) {
		this(money.getAmount(), money.getCurrency());
		this.description = description;
	}

	/**
	 * A null currency is replaced by the default currency at construction time.
	 */
	public Money(BigDecimal value) {
		this(value, (Currency) null);
	}

	/**
	 * The string is parsed by BigDecimal, and malformed text throws NumberFormatException.
	 */
	public Money(String value) {
		this(new BigDecimal(value), (Currency) null);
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

	/**
	 * Sums the money's. If the money's are not with same currency, an IllegalArgumentException is thrown.
	 *
	 * @param money values to sum
	 * @return sum of moneys, or null if none are given
	 */
	public static Money add(Money... money) {
		// Null arguments are skipped: leading nulls leave sum null, and later ones go through
		// add(null), which returns sum unchanged. An empty or all-null array yields null. A single
		// element is returned as the same instance.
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

	private void setAmount(BigDecimal amount) {
		// The amount is never null, and every arithmetic method relies on that.
		if (amount == null) { throw new NullPointerException("amount should not be null!"); }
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

	public String toLocalizedAmountString() {
		return I18n.i18n(this, true);
	}

	public String toLocalizedString() {
		return I18n.i18n(this);
	}

	@Override
	public String toString() {
		return toLocalizedString();
	}

	/**
	 * No rounding is applied here, so the scale grows. For example, 1.25 × 1.5 = 1.875.
	 */
	public Money multiply(BigDecimal multiplicand) {
		return newAmount(amount.multiply(multiplicand));
	}

	@Override
	public Money add(Money augend) {
		// A null operand returns this unchanged instead of throwing.
		if (augend != null) {
			checkCurrencies(augend);
			return newAmount(amount.add(augend.getAmount()));
		}

		return this;
	}

	public Money subtract(Money subtrahend) {
		if (subtrahend != null) {
			checkCurrencies(subtrahend);
			return newAmount(amount.subtract(subtrahend.getAmount()));
		}

		return this;
	}

	private void checkCurrencies(Money otherMoney) {
		// Amounts in different currencies are never combined; the operation fails instead.
		if (!currency.equals(otherMoney.getCurrency())) {
			throw new IllegalArgumentException(
					"trying to perform operation" + " on different currencies (" + currency + " and " +
					otherMoney.getCurrency() + ")");
		}
	}

	public Money divide(BigDecimal divisor) {
		// The result is limited to 12 significant digits, not fraction digits, rounded HALF_UP.
		// For example, 10 / 3 = 3.33333333333. Dividing by zero throws ArithmeticException.
		return newAmount(amount.divide(divisor, new MathContext(12)));
	}

	public Money negate() {
		return newAmount(amount.negate());
	}

	public Money abs() {
		return newAmount(amount.abs());
	}

	public boolean equalTo(Money money) {
		return compareTo(money) == 0;
	}

	/**
	 * Determine if this Money is less than the given money instance.
	 *
	 * @param money the Object to compare to
	 * @return true if this is less than the given Money.
	 */
	public boolean lessThan(Money money) {
		return this.compareTo(money) < 0;
	}

	/**
	 * Determine if this Money is greater than the given money instance.
	 *
	 * @param money the Object to compare to
	 * @return true if this is greater than the given Money.
	 */
	public boolean greaterThan(Money money) {
		return this.compareTo(money) > 0;
	}

	public Money round(int maximumFractionDigits) {
		return newAmount(round(getAmount(), maximumFractionDigits));
	}

	public static BigDecimal round(BigDecimal amount, int maximumFractionDigits) {
		if (amount == null) return null;
		// HALF_UP rounds away from zero on a tie: 2.345 becomes 2.35 and -2.345 becomes -2.35. A
		// smaller scale is padded with zeros, so 1.5 becomes 1.50.
		return amount.setScale(maximumFractionDigits, RoundingMode.HALF_UP);
	}

	/**
	 * round with digits as in defined in currency class
	 *
	 * @return new money, rounded
	 */
	public Money round() {
		return round(Currency.getDefaultMaxDigits());
	}

	/**
	 * Rounds to the calculation digits defined in currency class
	 *
	 * @return rounded money
	 */
	public Money roundToCalculation() {
		return round(Currency.getCalculationDigits());
	}
	public static BigDecimal roundToCalculation(BigDecimal money) {
		return round(money, Currency.getCalculationDigits());
	}

	public Money newAmount(BigDecimal amount) {
		return new Money(amount, getCurrency());
	}

	/**
	 * A MathContext counts significant digits. For example, 123.456 with precision 4 gives 123.5.
	 */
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

	@Override
	public int compareTo(Money money) {
		// Money is ordered by currency first, so unlike add, mixed currencies compare without
		// throwing. A null argument throws NullPointerException.
		if (!getCurrency().equals(money.getCurrency())) {
			return getCurrency().compareTo(money.getCurrency());
		}

		return getAmount().compareTo(money.getAmount());
	}

	/**
	 * Two Money instances are equal when their currencies and descriptions match and their amounts
	 * are equal by value (scale is ignored).
	 *
	 * @param o is other object
	 * @return true if equals
	 */
	@Override
    public final boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof Money) {
			Money money = (Money) o;

			if (!currency.equals(money.currency)) return false;
			if (ObjectUtils.isDifferent(description, money.description)) return false;

			return equalTo(money);
		} else {
			return false;
		}
	}

	public String getDescription() {
		return description;
	}

	@Override
    public int hashCode() {
		int result;
		// Trailing zeros are stripped so that 1.0 and 1.00, which equals treats as equal, produce
		// the same hash.
		result = amount.stripTrailingZeros().hashCode();
		result = 29 * result + currency.hashCode();
		return result;
	}

	/**
	 * Vrne najmanjšo izmed podanih vrednosti. Če ni podana nobena vrednost, vrne null.
	 *
	 * @param values array vrednosti
	 * @return najmanjša vrednost
	 */
	public static Money min(Money... values) {
		Money minValue = null;

		// Ties keep the earlier value, and an empty array gives null.
		for (Money value : values)
			if (minValue == null || minValue.compareTo(value) > 0)
				minValue = value;

		return minValue;
	}

	public static Money negate(Money money) {
		return money == null ? null : money.negate();
	}

	public static Money eur(String amount) {
		return eur(new BigDecimal(amount));
	}

	public static Money eur(BigDecimal amount) {
		return new Money(amount, Currency.EUR);
	}

	public static Money valueOf(BigDecimal amount) {
		return amount == null ? null : new Money(amount);
	}

	/**
	 * These methods build HQL text. The expression is inserted verbatim.
	 */
	public static class Hql {
		public static String roundToCalculationDigits(String hqlExpression) {
			return round(hqlExpression, Currency.getCalculationDigits());
		}

		public static String round(String hqlExpression, int digits) {
			return "round(" + hqlExpression + ", " + digits + ")";
		}

		public static String round(String hqlExpression) {
			return "round(" + hqlExpression + ", " + Currency.getDefaultMaxDigits() + ")";
		}
	}
}
