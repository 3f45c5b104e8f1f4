/*
 * Static front that passes each formatting or lookup call to the I18nBundle of the JVM default
 * locale. The bundle is fetched on every call, so a change of Locale.getDefault() takes effect on
 * the next call. Bundles come from I18nBundle.getInstance, which keeps one per locale. Only the
 * date interval and report methods do work of their own. The first joins two formatted dates with
 * a dash, and the second skips reports by name suffix.
 */
package si.quasara.blagajna.common;

import java.awt.Color;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.sf.jasperreports.engine.JasperReport;

import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.common.data.AbstractDateInterval;
import si.quasara.common.data.Language;
import si.quasara.common.i18n.ActionI18n;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.WidgetI18n;

/**
 * Class used to get some internationalized string. It uses the default locale.
 * <p>
 * This class is connected to {@link I18nBundle}.
 */
public class I18n
{
	/**
	 * @see I18nBundle#i18n(java.lang.String)
	 */
	public static String i18n(final String key)
	{
		return getDefaultLocaleI18nBundle().i18n(key);
	}

	/**
	 * @see I18nBundle#i18n(java.lang.String, java.lang.String)
	 */
	public static String i18n(final String key, final String defaultValue)
	{
		// I18nBundle overrides this two-argument form: while the application isn't running, a
		// non-null default is returned without any lookup.
		return getDefaultLocaleI18nBundle().i18n(key, defaultValue);
	}

	/**
	 * @see I18nBundle#i18n(java.lang.String, java.lang.String,
	 *		java.lang.Object[])
	 */
	public static String i18n(final String key, final String defaultValue, final Object... params)
	{
		return getDefaultLocaleI18nBundle().i18n(key, defaultValue, params);
	}

	/**
	 * @see I18nBundle#i18nQuantity(java.math.BigDecimal)
	 */
	public static String i18nQuantity(final BigDecimal quantity)
	{
		// Formats a bare number with the minimum fraction digits from the global settings, without
		// a unit.
		return getDefaultLocaleI18nBundle().i18nQuantity(quantity);
	}

	/** {@link I18nBundle#i18n(si.quasara.blagajna.common.data.Quantity) } */
	public static String i18n(final Quantity quantity)
	{
		// Gives the amount, a space and the metric code, using the global settings' minimum
		// fraction digits; the quantity must not be null.
		return getDefaultLocaleI18nBundle().i18n(quantity);
	}

	/** {@link I18nBundle#i18n(si.quasara.blagajna.common.data.Quantity, java.lang.String) } */
	public static String i18n(final Quantity quantity, final String separator)
	{
		// Example: separator "/" gives the amount, then " / ", then the metric code. An empty
		// separator gives the same text as the one-argument form.
		return getDefaultLocaleI18nBundle().i18n(quantity, separator);
	}

	/**
	 * @see I18nBundle#i18n(si.quasara.blagajna.common.data.Quantity,
	 *		boolean)
	 */
	public static String i18n(final Quantity quantity, final boolean showAmountOnly)
	{
		// With showAmountOnly, a null quantity gives an empty string; without it, the quantity
		// must not be null.
		return getDefaultLocaleI18nBundle().i18n(quantity, showAmountOnly);
	}

	/**
	 * @see I18nBundle#i18n(si.quasara.blagajna.common.data.Quantity,
	 *		boolean, int)
	 */
	public static String i18n(final Quantity quantity, final boolean showAmountOnly, final int minFractionDigits)
	{
		return getDefaultLocaleI18nBundle().i18n(quantity, showAmountOnly, minFractionDigits);
	}

	/**
	 * @see I18nBundle#i18nMoney(java.math.BigDecimal,
	 *		si.quasara.blagajna.common.data.Currency)
	 */
	public static String i18nMoney(final BigDecimal money, final Currency currency)
	{
		// Fraction digits come from the currency, and no symbol is appended.
		return getDefaultLocaleI18nBundle().i18nMoney(money, currency);
	}

	/** {@link I18nBundle#i18n(si.quasara.blagajna.common.data.Money) } */
	public static String i18n(final Money money)
	{
		// A null money gives null, not an empty string.
		return getDefaultLocaleI18nBundle().i18n(money);
	}

	/** {@link I18nBundle#i18n(si.quasara.blagajna.common.data.Money, boolean) } */
	public static String i18n(final Money money, final boolean showAmountOnly)
	{
		// Uses the currency's minimum digits; unless showAmountOnly is set, a space and the
		// currency symbol or code follow.
		return getDefaultLocaleI18nBundle().i18n(money, showAmountOnly);
	}

	/** {@link I18nBundle#i18n(si.quasara.blagajna.common.data.Money, boolean, int) } */
	public static String i18n(final Money money, final boolean showAmountOnly, final int minFractionDigits)
	{
		// Unlike the shorter forms, money must not be null here.
		return getDefaultLocaleI18nBundle().i18n(money, showAmountOnly, minFractionDigits);
	}

	/**
	 * Percentage localized to default locale.
	 */
	public static String i18nPercentage(final BigDecimal value, final int minimumFractionDigits)
	{
		return getDefaultLocaleI18nBundle().i18nPercentage(value, minimumFractionDigits);
	}

	/**
	 * @see I18nBundle#i18n(si.quasara.blagajna.common.data.Discount)
	 */
	public static String i18n(final Discount discount)
	{
		// The percentage is formatted with no minimum fraction digits and followed by "%".
		return getDefaultLocaleI18nBundle().i18n(discount);
	}

	/**
	 * Number localized to default locale.
	 */
	public static String i18n(final BigDecimal number)
	{
		return getDefaultLocaleI18nBundle().i18n(number);
	}

	/**
	 * Number localized to default locale.
	 */
	public static String i18n(final BigDecimal number, final int minimumFractionDigits)
	{
		return getDefaultLocaleI18nBundle().i18n(number, minimumFractionDigits);
	}

	/**
	 * Number localized to default locale.
	 */
	public static String i18n(final BigDecimal number, final int minimumFractionDigits,
		final boolean showPlusSign)
	{
		return getDefaultLocaleI18nBundle().i18n(number, minimumFractionDigits, showPlusSign);
	}

	/**
	 * @see I18nBundle#widgetI18n(java.lang.String)
	 */
	public static WidgetI18n widgetI18n(final String baseKey)
	{
		return getDefaultLocaleI18nBundle().widgetI18n(baseKey);
	}

	/**
	 * @see I18nBundle#widgetI18n(java.lang.String, java.lang.String)
	 */
	public static WidgetI18n widgetI18n(final String baseKey, final String textDefaultValue)
	{
		return getDefaultLocaleI18nBundle().widgetI18n(baseKey, textDefaultValue);
	}

	/**
	 * @see I18nBundle#widgetI18n(java.lang.String, java.lang.String,
	 *		java.lang.String)
	 */
	public static WidgetI18n widgetI18n(final String baseKey, final String textDefaultValue,
		final String tooltipText)
	{
		return getDefaultLocaleI18nBundle().widgetI18n(baseKey, textDefaultValue, tooltipText);
	}

	/**
	 * @see I18nBundle#widgetI18n(java.lang.String, java.lang.String,
	 *		java.lang.String, java.lang.String)
	 */
	public static WidgetI18n widgetI18n(final String baseKey, final String textDefaultValue,
		final String tooltipText, final String icon)
	{
		return getDefaultLocaleI18nBundle().widgetI18n(baseKey, textDefaultValue, tooltipText, icon);
	}

	/**
	 * @see I18nBundle#actionI18n(java.lang.String, java.lang.String)
	 */
	public static ActionI18n actionI18n(final String baseKey, final String textAndMnemonic)
	{
		// Passes null for the accelerator and the short description.
		return actionI18n(baseKey, textAndMnemonic, null, null);
	}

	/** {@link I18nBundle#actionI18n(java.lang.String, java.lang.String, java.lang.String, java.lang.String) } */
	public static ActionI18n actionI18n(final String baseKey, final String textAndMnemonic,
		final String accelerator, final String shortDescription)
	{
		return getDefaultLocaleI18nBundle().actionI18n(baseKey, textAndMnemonic, accelerator, shortDescription);
	}

	/**
	 * @see I18nBundle#actionI18n(java.lang.String, java.lang.String,
	 *		java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public static ActionI18n actionI18n(final String baseKey, final String textAndMnemonic,
		final String accelerator, final String shortDescription, final String longDescription,
		final String smallIcon)
	{
		return getDefaultLocaleI18nBundle().actionI18n(baseKey, textAndMnemonic, accelerator,
			shortDescription, longDescription, smallIcon);
	}

	/**
	 * @see I18nBundle#actionI18n(java.lang.String, java.lang.String,
	 *		java.lang.String, java.lang.String, java.lang.String, java.lang.String,
	 *		java.lang.String)
	 */
	public static ActionI18n actionI18n(final String baseKey, final String textAndMnemonic,
		final String accelerator, final String shortDescription, final String longDescription,
		final String smallIcon, final String largeIcon)
	{
		return getDefaultLocaleI18nBundle().actionI18n(baseKey, textAndMnemonic, accelerator,
			shortDescription, longDescription, smallIcon, largeIcon);
	}

	/**
	 * @see I18nBundle#i18n(java.util.Date,
	 *		si.quasara.common.i18n.DateFormatKey)
	 */
	public static String i18n(final Date date, final DateFormatKey dateFormatKey)
	{
		return getDefaultLocaleI18nBundle().i18n(date, dateFormatKey);
	}

	/**
	 * Date interval, with from and to dates separated by a dash ("-").
	 * <p>
	 * The following situations can appear:<ul>
	 * <li>both dates exist: "date1-date2"</li>
	 * <li>only FROM date exists: "date1-"</li>
	 * <li>only TO date exists: "-date2"</li>
	 * <li>no dates exist: ""</li>
	 * </ul>
	 *
	 * @param dateInterval can be null
	 */
	public static String i18n(final AbstractDateInterval dateInterval, final DateFormatKey dateFormatKey)
	{
		if (dateInterval == null) return "";

		// Each present date is formatted separately through the bundle with the same format key,
		// so both halves follow one pattern.
		if (dateInterval.getFromDate() != null && dateInterval.getToDate() != null) {
			return getDefaultLocaleI18nBundle().i18n(dateInterval.getFromDate(), dateFormatKey) + "-" +
			getDefaultLocaleI18nBundle().i18n(dateInterval.getToDate(), dateFormatKey);
		}
		else if (dateInterval.getFromDate() != null) {
			return getDefaultLocaleI18nBundle().i18n(dateInterval.getFromDate(), dateFormatKey) + "-";
		}
		else if (dateInterval.getToDate() != null) {
			return "-" + getDefaultLocaleI18nBundle().i18n(dateInterval.getToDate(), dateFormatKey);
		}

		return "";
	}

	/**
	 * @see I18nBundle#i18n(org.joda.time.TimeOfDay)
	 */
	public static String i18n(final TimeOfDay timeOfDay)
	{
		return getDefaultLocaleI18nBundle().i18n(timeOfDay);
	}

	/**
	 * @see I18nBundle#getDateFormat(si.quasara.common.i18n.DateFormatKey)
	 */
	public static SimpleDateFormat getDateFormat(final DateFormatKey dateFormatKey)
	{
		return getDefaultLocaleI18nBundle().getDateFormat(dateFormatKey);
	}

	/**
	 * @see I18nBundle#getDateMaskPattern(si.quasara.common.i18n.DateFormatKey)
	 */
	public static String getDateMaskPattern(final DateFormatKey dateFormatKey)
	{
		return getDefaultLocaleI18nBundle().getDateMaskPattern(dateFormatKey);
	}

	public static String i18n(final Boolean bool)
	{
		return getDefaultLocaleI18nBundle().i18n(bool);
	}

	/**
	 * @see I18nBundle#getColor(java.lang.String, java.lang.String)
	 */
	public static Color getColor(final String key, final String defaultColor)
	{
		return getDefaultLocaleI18nBundle().getColor(key, defaultColor);
	}

	public static void i18n(final JasperReport report)
	{
		final String reportName = report.getName();
		// Reports whose names end in "_CRO" or "SLO" are left untranslated. Any other report goes
		// to the bundle, whose call returns nothing, so any change is made on the report object.
		if (reportName.endsWith("_CRO") || reportName.endsWith("SLO")) {
			return;
		}

		getDefaultLocaleI18nBundle().i18n(report);
	}

	public static I18nBundle getDefaultLocaleI18nBundle()
	{
		return getI18nBundle(Locale.getDefault());
	}

	public static I18nBundle getI18nBundle(final Locale locale)
	{
		return I18nBundle.getInstance(locale);
	}

	public static I18nBundle getI18nBundle(final Language language)
	{
		// Builds a locale from the language code alone, with no country. It therefore maps to a
		// different cached bundle than a locale with a country, as "sl" differs from sl_SI.
		return getI18nBundle(new Locale(language.getCode()));
	}

	public static String format(final String str, final Object... params)
	{
		return getDefaultLocaleI18nBundle().format(str, params);
	}
}
