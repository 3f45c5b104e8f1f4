/*
 * Static facade that delegates translation, number, date, boolean, color, widget and action
 * lookups to the I18nBundle for the JVM default locale. The bundle is looked up again through
 * Locale.getDefault() on each call and no reference is kept here. A locale change made with
 * LocaleManager.setLocale therefore takes effect on the next call. Most methods only delegate; the
 * getI18nBundle overloads for Locale and Language reach bundles for other locales.
 */
package si.quasara.common.i18n;

import java.awt.Color;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.sf.jasperreports.engine.JasperReport;

import org.joda.time.TimeOfDay;

import si.quasara.common.data.AbstractDateInterval;
import si.quasara.common.data.Language;

public class I18n {

	/**
	 * Returns null when the key has no translation, since the bundle passes a null default.
	 */
	public static String i18n(String key) {
		return getDefaultLocaleI18nBundle().i18n(key);
	}

	public static String i18n(String key, String defaultValue) {
		return getDefaultLocaleI18nBundle().i18n(key, defaultValue);
	}

	/**
	 * The translation, or defaultValue, is used as a MessageFormat pattern with apostrophes kept
	 * literal; see I18nBundle.format.
	 */
	public static String i18n(String key, String defaultValue, Object... params) {
		return getDefaultLocaleI18nBundle().i18n(key, defaultValue, params);
	}

	/**
	 * Example: 12.5 with one minimum fraction digit gives "12.5 %" under an English default
	 * locale; null gives null.
	 */
	public static String i18nPercentage(BigDecimal value, int minimumFractionDigits) {
		return getDefaultLocaleI18nBundle().i18nPercentage(value, minimumFractionDigits);
	}

	public static String i18n(BigDecimal number) {
		return getDefaultLocaleI18nBundle().i18n(number);
	}

	public static String i18n(BigDecimal number, int minimumFractionDigits) {
		return getDefaultLocaleI18nBundle().i18n(number, minimumFractionDigits);
	}

	public static String i18n(BigDecimal number, int minimumFractionDigits, boolean showPlusSign) {
		return getDefaultLocaleI18nBundle().i18n(number, minimumFractionDigits, showPlusSign);
	}

	public static WidgetI18n widgetI18n(String baseKey) {
		return getDefaultLocaleI18nBundle().widgetI18n(baseKey);
	}

	public static WidgetI18n widgetI18n(String baseKey, String textDefaultValue) {
		return getDefaultLocaleI18nBundle().widgetI18n(baseKey, textDefaultValue);
	}

	public static WidgetI18n widgetI18n(String baseKey, String textDefaultValue, String tooltipText) {
		return getDefaultLocaleI18nBundle().widgetI18n(baseKey, textDefaultValue, tooltipText);
	}

	public static WidgetI18n widgetI18n(String baseKey, String textDefaultValue, String tooltipText, String icon) {
		return getDefaultLocaleI18nBundle().widgetI18n(baseKey, textDefaultValue, tooltipText, icon);
	}

	public static ActionI18n actionI18n(String baseKey, String textAndMnemonic, String accelerator,
			String shortDescription) {
		return getDefaultLocaleI18nBundle().actionI18n(baseKey, textAndMnemonic, accelerator, shortDescription);
	}

	public static ActionI18n actionI18n(String baseKey, String textAndMnemonic, String accelerator,
			String shortDescription, String longDescription, String smallIcon) {
		return getDefaultLocaleI18nBundle().actionI18n(baseKey, textAndMnemonic, accelerator, shortDescription,
				longDescription, smallIcon);
	}

	public static ActionI18n actionI18n(String baseKey, String textAndMnemonic, String accelerator,
			String shortDescription, String longDescription, String smallIcon, String largeIcon) {
		return getDefaultLocaleI18nBundle().actionI18n(baseKey, textAndMnemonic, accelerator, shortDescription,
				longDescription, smallIcon, largeIcon);
	}

	public static String i18n(Date date, DateFormatKey dateFormatKey) {
		return getDefaultLocaleI18nBundle().i18n(date, dateFormatKey);
	}

	/**
	 * Joins the interval ends with "-" and leaves a missing side empty. Only a from date gives
	 * "<from>-", only a to date gives "-<to>", and neither gives "". The interval itself must be
	 * non-null.
	 */
	public static String i18n(AbstractDateInterval dateInterval, DateFormatKey dateFormatKey) {
		if (dateInterval.getFromDate() != null && dateInterval.getToDate() != null) {
			return getDefaultLocaleI18nBundle().i18n(dateInterval.getFromDate(), dateFormatKey) + "-" + getDefaultLocaleI18nBundle().i18n(dateInterval.getToDate(), dateFormatKey);
		}
		if (dateInterval.getFromDate() != null) {
			return getDefaultLocaleI18nBundle().i18n(dateInterval.getFromDate(), dateFormatKey) + "-";
		}
		if (dateInterval.getToDate() != null) {
			return "-" + getDefaultLocaleI18nBundle().i18n(dateInterval.getToDate(), dateFormatKey);
		}
		return "";
	}

	/**
	 * Always a two-digit hour and minute with a colon, whatever the locale: 9:05 gives "09:05".
	 */
	public static String i18n(TimeOfDay timeOfDay) {
		return getDefaultLocaleI18nBundle().i18n(timeOfDay);
	}

	/**
	 * Returns the localized SimpleDateFormat for the given key. Note that
	 * SimpleDateFormat is not thread-safe.
	 */
	public static SimpleDateFormat getDateFormat(DateFormatKey dateFormatKey) {
		return getDefaultLocaleI18nBundle().getDateFormat(dateFormatKey);
	}

	/**
	 * Read from the key DateFormat.<KEY>.mask, and null when that key has no translation.
	 */
	public static String getDateMaskPattern(DateFormatKey dateFormatKey) {
		return getDefaultLocaleI18nBundle().getDateMaskPattern(dateFormatKey);
	}

	/**
	 * Translates boolean (e.g. "Yes", "No") to localized String.
	 */
	public static String i18n(Boolean bool) {
		return getDefaultLocaleI18nBundle().i18n(bool);
	}

	/**
	 * The translated or default value is parsed as a hex RGB number, with an optional leading '#'.
	 */
	public static Color getColor(String key, String defaultColor) {
		return getDefaultLocaleI18nBundle().getColor(key, defaultColor);
	}

	/**
	 * Translates report's static text.
	 */
	public static void i18n(JasperReport report) {
		getDefaultLocaleI18nBundle().i18n(report);
	}

	public static I18nBundle getDefaultLocaleI18nBundle() {
		// Resolved on every call, so the result follows the current JVM default locale.
		return getI18nBundle(Locale.getDefault());
	}

	public static I18nBundle getI18nBundle(Locale locale) {
		return I18nBundle.getInstance(locale);
	}

	public static I18nBundle getI18nBundle(Language language) {
		// The locale carries only the language code, so it maps to a different bundle instance
		// than a locale with the same language plus a country.
		return getI18nBundle(new Locale(language.getCode()));
	}

	/**
	 * Apostrophes in the pattern are doubled before MessageFormat runs, so they print literally.
	 */
	public static String format(String pattern, Object... params) {
		return getDefaultLocaleI18nBundle().format(pattern, params);
	}

	/**
	 * The key is the class's simple name, a dot and the field name, e.g. "B.name".
	 */
	public static String getI18nKey(Class clazz, String fieldName) {
		return getDefaultLocaleI18nBundle().getI18nKey(clazz, fieldName);
	}

	/**
	 * When the class's own key is missing, lookup falls back along the superclass chain; see
	 * I18nBundle.
	 */
	public static String i18n(Class clazz, String fieldName) {
		return getDefaultLocaleI18nBundle().i18n(clazz, fieldName);
	}

	public static String i18n(Class clazz) {
		return getDefaultLocaleI18nBundle().i18n(clazz);
	}

	/**
	 * The key is the simple class name plus ".Plural".
	 */
	public static String i18nPlural(Class clazz) {
		return getDefaultLocaleI18nBundle().i18nPlural(clazz);
	}
}
