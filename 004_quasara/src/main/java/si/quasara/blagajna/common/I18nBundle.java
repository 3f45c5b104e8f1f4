/*
 * Extends the common bundle with formats for quantities, money, discounts and numbers, taking
 * fraction digits from the global settings or a currency. One instance is kept per locale. Its
 * two-argument lookup returns a given default directly while the application isn't running.
 */
package si.quasara.blagajna.common;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;

public class I18nBundle
extends si.quasara.common.i18n.I18nBundle
{
	/**
	 * One bundle per locale; read and written only inside the synchronized getInstance.
	 */
	private static Map<Locale, I18nBundle> bundles = new HashMap<>();

	/**
	 * Private, so instances come only from getInstance.
	 */
	private I18nBundle(final Locale locale)
	{
		super(locale);
	}

	/**
	 * Returns {@code defaultValue} without looking it up when it is given and
	 * the application isn't running.
	 * @param key
	 * @param defaultValue
	 * @return I18N value or defaultValue
	 */
	@Override
	public String i18n(final String key, final String defaultValue)
	{
		// A null default still goes to the lookup, even when the application isn't running.
		if (defaultValue != null && !Mediator.getInstance().isApplicationRunning()) {
			return defaultValue;
		}
		return super.i18n(key, defaultValue);
	}

	public String i18nQuantity(final BigDecimal quantity)
	{
		return i18n(quantity,
				GlobalSettings.getInstance().getAmountMinimumFractionDigits());
	}

	public String i18n(final Quantity quantity)
	{
		return i18n(quantity, false);
	}

	public String i18n(final Quantity quantity, final boolean showAmountOnly)
	{
		return i18n(quantity, showAmountOnly, GlobalSettings.getInstance().getAmountMinimumFractionDigits());
	}

	public String i18n(final Quantity quantity, final String separator)
	{
		return i18n(quantity, false, GlobalSettings.getInstance().getAmountMinimumFractionDigits(), separator);
	}

	public String i18n(final Quantity quantity, final boolean showAmountOnly, final int minFractionDigits)
	{
		return i18n(quantity, showAmountOnly, minFractionDigits, "");
	}

	public String i18n(final Quantity quantity, final boolean showAmountOnly, final int minFractionDigits, final String separator)
	{
		if (showAmountOnly) {
			// Only this branch accepts a null quantity.
			return quantity == null ? "" : i18n(quantity.getAmount(), minFractionDigits);
		}
		else {
			// Example: with the amount formatted as A and metric "kg", separator "" gives "A kg"
			// and separator "per" gives "A per kg".
			return i18n(quantity.getAmount(), minFractionDigits)
					+ " "
					+ (separator.length() == 0 ? "" : separator + " ")
					+ quantity.getMetric().getCode();
		}
	}

	public String i18nMoney(final BigDecimal money, final Currency currency)
	{
		return i18n(money, currency.getMinDigits());
	}

	/**
	 * @param money can be null
	 */
	public String i18n(final Money money)
	{
		return i18n(money, false);
	}

	public String i18n(final Money money, final boolean showAmountOnly)
	{
		if (money == null) return null;
		return i18n(money, showAmountOnly, money.getCurrency().getMinDigits());
	}

	public String i18n(final Money money, final boolean showAmountOnly, final int minFractionDigits)
	{
		final Currency currency = money.getCurrency();
		return i18n(money.getAmount(), minFractionDigits) +
			(showAmountOnly ? "" : " " + currency.getSymbolOrCode());
	}

	public String i18n(final Discount discount)
	{
		return i18n(discount.getPercentage(), 0) + "%";
	}

	public static synchronized I18nBundle getInstance(final Locale locale)
	{
		// The first call for a locale creates and stores its bundle; later calls, from any thread,
		// get the same instance.
		I18nBundle bundle = bundles.get(locale);
		if (bundle == null) {
			bundle = new I18nBundle(locale);
			bundles.put(locale, bundle);
		}
		return bundle;
	}
}
