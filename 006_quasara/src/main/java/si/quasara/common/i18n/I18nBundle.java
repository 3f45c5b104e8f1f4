/*
 * Resolves translation keys for one locale from property bundles split into seven alphabetic
 * groups, chosen by the key's first letter. From those translations it builds number, date,
 * boolean, color and report text. getInstance keeps one instance per Locale for the life of the
 * JVM, and each instance caches resource bundles per group and date formats and masks per
 * DateFormatKey. Lookups try the shared translation class loader first and then the default class
 * path, and a missing bundle or key yields the caller's default. getProperties and storeProperties
 * read and write the raw group files through that class loader, which must be set first.
 */
package si.quasara.common.i18n;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRStaticText;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseStaticText;

import org.apache.log4j.Logger;
import org.joda.time.TimeOfDay;

import si.quasara.common.UserException;

/**
 * Localisation class.
 */
public class I18nBundle {

	/**
	 * One bundle per Locale; it is filled and read only inside the synchronized getInstance.
	 */
	private static Map<Locale, I18nBundle> bundles = new HashMap<>();

	public static final Logger LOG = Logger.getLogger(I18nBundle.class);

	/**
	 * Group names. The first letter of each entry is the lower bound getBundleName uses, so
	 * entries must stay in alphabetical order; each name is also the bundle base name, e.g.
	 * i18n/ABC.
	 */
	public static final String[] KEY_GROUPINGS = new String[]{"ABC", "DEFG", "HIJKL", "MNO", "P", "QRS", "TUVWXYZ"};

	/**
	 * Static, so setting it changes lookups for every locale's bundle.
	 */
	private static ClassLoader translationClassLoader;

	/**
	 * Keyed by group name; only bundles found on the default class path are cached here.
	 */
	private Map<String, ResourceBundle> cachedResourceBundles = new HashMap<>();
	private Locale locale;
	/**
	 * Keyed by the JVM default locale at format time, not by this bundle's locale field.
	 */
	private Map<Locale, NumberFormat> numberFormats = new HashMap<>();
	private Map<DateFormatKey, SimpleDateFormat> dateFormats = new HashMap<>();
	private Map<DateFormatKey, String> dateMaskPatterns = new HashMap<>();

	protected I18nBundle(Locale locale) {
		this.locale = locale;
	}

	/**
	 * Gets localized string for given key and locale.
	 */
	public String i18n(String key) {
		return i18n(key, null);
	}

	/**
	 * Gets localized string for given key and locale.
	 *
	 * @param defaultValue value returned, if key/translation is missing.
	 */
	public String i18n(String key, String defaultValue) {
		String value = null;
		// A missing bundle gives null here, and a missing key in a found bundle is caught below.
		// Both fall through to defaultValue, while a key that is present wins even when its value
		// is empty.
		ResourceBundle bundle = getResourceBundle(key);
		if (bundle != null) {
			try {
				value = bundle.getString(key);
			} catch (MissingResourceException ex) {
			}
		}
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Gets localized string for given key and locale and substitutes patterns in text with given parameters. See
	 * MessageFormat.
	 *
	 * @param defaultValue value returned, if key/translation is missing.
	 */
	public String i18n(String key, String defaultValue, Object... params) {
		return format(i18n(key, defaultValue), params);
	}

	public String i18nPercentage(BigDecimal value, int minimumFractionDigits) {
		return value == null ? null : i18n(value, minimumFractionDigits) + " %";
	}

	/**
	 * Returns localized number without minimum fraction digits.
	 *
	 * @return localized number, null if number is null.
	 */
	public String i18n(BigDecimal number) {
		return i18n(number, 0);
	}

	public String i18n(BigDecimal number, int minimumFractionDigits) {
		return i18n(number, minimumFractionDigits, false);
	}

	/**
	 * Returns localized number with at most eight fraction digits.
	 *
	 * @return localized number, null if number is null.
	 */
	public String i18n(BigDecimal number, int minimumFractionDigits, boolean showPlusSign) {
		if (number == null) {
			return null;
		}

		// Read through LocaleManager on each call, so the same bundle instance formats differently
		// after LocaleManager.setLocale.
		Locale locale = LocaleManager.getLocale();

		NumberFormat format;
		// This lock guards the shared map, so only one format is created per locale.
		synchronized (numberFormats) {
			format = numberFormats.get(locale);
			if (format == null) {
				format = NumberFormat.getInstance(locale);
				// The JDK's locale data give Slovenian a Unicode minus, which the printers' code page lacks.
				DecimalFormatSymbols symbols = ((DecimalFormat) format).getDecimalFormatSymbols();
				symbols.setMinusSign('-');
				((DecimalFormat) format).setDecimalFormatSymbols(symbols);
				numberFormats.put(locale, format);
			}
		}

		String s;
		// The format is shared and mutated before each use, so setting the digit limits and
		// formatting must happen under one lock. Without it, another thread's fraction settings
		// could apply to this number.
		synchronized (format) {
			format.setMinimumFractionDigits(minimumFractionDigits);
			format.setMaximumFractionDigits(8);
			// Only strictly positive numbers get "+". With showPlusSign, 3 and two minimum digits
			// give "+3.00" in an English locale, while zero gives "0". The limit of 8 digits
			// rounds 1.123456789 to "1.12345679".
			boolean numberIsPositive = number.compareTo(BigDecimal.ZERO) > 0;
			s = (showPlusSign && numberIsPositive ? "+" : "") + format.format(number);
		}
		return s;
	}

	public WidgetI18n widgetI18n(String baseKey) {
		return widgetI18n(baseKey, null, null);
	}

	public WidgetI18n widgetI18n(String baseKey, String textDefaultValue) {
		return widgetI18n(baseKey, textDefaultValue, null);
	}

	public WidgetI18n widgetI18n(String baseKey, String textDefaultValue, String tooltipText) {
		return widgetI18n(baseKey, textDefaultValue, tooltipText, null);
	}

	public WidgetI18n widgetI18n(String baseKey, String textDefaultValue, String tooltipText, String icon) {
		// Reads <baseKey>.Text, .ToolTipText and .Icon, each falling back to its argument; the
		// text goes through TextAndMnemonic so that "&" marks the mnemonic.
		return new WidgetI18n(baseKey,
				TextAndMnemonic.create(i18n(baseKey + ".Text", textDefaultValue)),
				i18n(baseKey + ".ToolTipText", tooltipText),
				i18n(baseKey + ".Icon", icon));
	}

	public ActionI18n actionI18n(String baseKey, String textAndMnemonic, String accelerator,
			String shortDescription) {
		// The shorter overloads pass null for the omitted descriptions and icons, so those stay
		// null unless a translation exists.
		return actionI18n(baseKey, textAndMnemonic, accelerator, shortDescription, null, null);
	}

	public ActionI18n actionI18n(String baseKey, String textAndMnemonic, String accelerator,
			String shortDescription, String longDescription, String smallIcon) {
		return actionI18n(baseKey, textAndMnemonic, accelerator, shortDescription, longDescription, smallIcon, null);
	}

	public ActionI18n actionI18n(String baseKey, String textAndMnemonic, String accelerator,
			String shortDescription, String longDescription, String smallIcon, String largeIcon) {
		return new ActionI18n(baseKey, textAndMnemonic, accelerator, shortDescription, longDescription, smallIcon, largeIcon);
	}

	/**
	 * Returns date converted to localized string.
	 *
	 * @return String representation of date, "" if date is null.
	 */
	public String i18n(Date date, DateFormatKey dateFormatKey) {
		if (date != null) {
			return getDateFormat(dateFormatKey).format(date);
		} else {
			return "";
		}
	}

	public String i18n(TimeOfDay timeOfDay) {
		int hour = timeOfDay.getHourOfDay();
		int minute = timeOfDay.getMinuteOfHour();
		// Manual zero padding: hour 9 and minute 5 give "09:05"; seconds are not shown.
		return (hour < 10 ? "0" : "") + hour + ":" + (minute < 10 ? "0" : "") + minute;
	}

	/**
	 * Returns the localized SimpleDateFormat for the given key. Note that
	 * SimpleDateFormat is not thread-safe.
	 */
	public SimpleDateFormat getDateFormat(DateFormatKey dateFormatKey) {
		// Cached per key for this bundle's lifetime. The pattern is read once from
		// DateFormat.<KEY>, e.g. DateFormat.SHORT_DATE, so a later translation change is not
		// picked up.
		SimpleDateFormat format = dateFormats.get(dateFormatKey);
		if (format == null) {
			String pattern = i18n("DateFormat." + dateFormatKey.name());
			// A missing or blank pattern is treated as a configuration error rather than replaced
			// by a default pattern.
			if (pattern == null || pattern.trim().length() == 0) {
				throw new RuntimeException("DateFormat set to empty string (key: DateFormat." + dateFormatKey);
			}
			format = new SimpleDateFormat(pattern);
			dateFormats.put(dateFormatKey, format);
		}
		return format;
	}

	public String getDateMaskPattern(DateFormatKey dateFormatKey) {
		String dateMaskPattern = dateMaskPatterns.get(dateFormatKey);
		if (dateMaskPattern == null) {
			// Mask patterns live under DateFormat.<KEY>.mask and are cached per key.
			dateMaskPattern = i18n("DateFormat." + dateFormatKey.name() + ".mask");
			dateMaskPatterns.put(dateFormatKey, dateMaskPattern);
		}
		return dateMaskPattern;
	}

	/**
	 * Translates boolean (e.g. "Yes", "No") to localized String.
	 */
	public String i18n(Boolean bool) {
		if (bool == null) {
			// The keys are Boolean.TRUE, Boolean.FALSE and Boolean.NULL, with no default, so an
			// untranslated key gives null.
			return i18n("Boolean.NULL");
		}
		return i18n("Boolean." + bool.toString().toUpperCase());
	}

	public Color getColor(String key, String defaultColor) {
		// Example: "#FF8800" becomes "FF8800", parsed as 0xFF8800, giving red 255, green 136 and
		// blue 0. Text that is not hex throws NumberFormatException.
		String rgbHex = i18n(key, defaultColor);
		if (rgbHex.startsWith("#")) {
			rgbHex = rgbHex.substring(1);
		}
		return new Color(Integer.parseInt(rgbHex, 16));
	}

	/**
	 * Translates report's static text.
	 */
	public void i18n(JasperReport report) {
		// Every standard band is translated, plus each group's header and footer; the helper skips
		// absent bands.
		i18n(report, report.getPageHeader());
		i18n(report, report.getTitle());
		i18n(report, report.getColumnHeader());
		i18n(report, report.getDetail());
		i18n(report, report.getColumnFooter());
		i18n(report, report.getPageFooter());
		i18n(report, report.getSummary());
		i18n(report, report.getLastPageFooter());
		i18n(report, report.getBackground());

		if (report.getGroups() != null) {
			for (JRGroup group : report.getGroups()) {
				i18n(report, group.getGroupHeader());
				i18n(report, group.getGroupFooter());
			}
		}
	}

	private void i18n(JasperReport report, JRBand band) {
		if (band == null) {
			return;
		}
		// Only the band's direct children are visited; each static text element gets the
		// translation of <reportName>.<elementKey>.
		for (Object child : band.getChildren()) {
			if (child instanceof JRStaticText) {
				JRStaticText staticText = (JRBaseStaticText) child;
				staticText.setText(i18n(report.getName() + "." + staticText.getKey()));
			}
		}
	}

	/**
	 * Formats text with MessageFormat.format(), escaping ' with ''.
	 */
	public String format(String pattern, Object... params) {
		// Example: "Don't move {0}" becomes "Don''t move {0}" and formats with "x" to "Don't move
		// x". As a result, quotes cannot be used to escape braces in translations.
		pattern = pattern.replace("'", "''");
		return MessageFormat.format(pattern, params);
	}

	public ResourceBundle getResourceBundle(String key) {
		// When the translation class loader is set, it is tried on every call before the cache, so
		// its files take precedence. A bundle missing there falls through to the default class
		// path.
		if (translationClassLoader != null) {
			try {
				return ResourceBundle.getBundle("i18n/" + getBundleName(key), locale, translationClassLoader);
			} catch (MissingResourceException ex) {
			}
		}
		try {
			return getCachedResourceBundle(key);
		} catch (MissingResourceException ex) {
			// Null tells i18n to use the caller's default.
			return null;
		}
	}

	private ResourceBundle getCachedResourceBundle(String key) {
		String bundleName = getBundleName(key);
		ResourceBundle cached = cachedResourceBundles.get(bundleName);
		if (cached == null) {
			// Each group is loaded once and kept; a missing bundle throws MissingResourceException
			// before anything is cached.
			cached = ResourceBundle.getBundle("i18n/" + bundleName, locale);
			cachedResourceBundles.put(bundleName, cached);
		}
		return cached;
	}

	/**
	 * Loads the properties file of the key's bundle from the translation class loader. Returns empty properties if
	 * the file is missing.
	 */
	public Properties getProperties(String key) {
		try {
			Properties properties = new Properties();
			// Requires setTranslationClassLoader to have been called.
			InputStream inputStream = translationClassLoader.getResourceAsStream(getPropertiesFilePath(key));
			if (inputStream != null) {
				try {
					properties.load(inputStream);
				} finally {
					inputStream.close();
				}
			}
			return properties;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private String getPropertiesFilePath(String key) {
		// Uses only the language, not the country: key "Boolean.TRUE" with language "sl" gives
		// "i18n/ABC_sl.properties".
		return "i18n/" + getBundleName(key) + "_" + locale.getLanguage() + ".properties";
	}

	public void storeProperties(Properties properties, String key) {
		try {
			// Resolves the same file getProperties reads, so loading, editing and storing
			// round-trip one group file.
			URL propertiesUrl = translationClassLoader.getResource(getPropertiesFilePath(key));
			if (propertiesUrl == null) {
				throw new UserException("Can't find i18n file " + getPropertiesFilePath(key));
			}

			// The URL's decoded path is opened as a file path, so this writes only when the resource is a
			// file in a directory on disk.
			String propertiesFile = propertiesUrl.toURI().getPath();
			LOG.info("Storing properties " + propertiesFile);
			FileOutputStream fos = new FileOutputStream(propertiesFile);
			try {
				// An empty comment is written, and Properties.store also writes a timestamp
				// comment line.
				properties.store(fos, "");
			} finally {
				fos.close();
			}
		} catch (IOException | URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

	private static String getBundleName(String key) {
		// The upper-cased first character is compared with the first letter of the next group.
		// "Boolean.TRUE" ('B' < 'D') goes to ABC, and "OptionPane.x" (first below 'P') goes to
		// MNO. Characters below 'D', such as digits, land in ABC, and those from 'T' up, such as
		// '_', land in TUVWXYZ. The key must be non-empty.
		char ch = Character.toUpperCase(key.charAt(0));
		for (int i = 0; i < KEY_GROUPINGS.length - 1; i++) {
			if (ch < KEY_GROUPINGS[i + 1].charAt(0)) {
				return KEY_GROUPINGS[i];
			}
		}
		return KEY_GROUPINGS[KEY_GROUPINGS.length - 1];
	}

	/**
	 * Finds key for specified value.
	 *
	 * @return null if no key pointing to value is found
	 */
	public String findKey(String value) {
		if (value == null) {
			return null;
		}
		// Each group name is passed as the key and its own first letter selects that group, e.g.
		// "HIJKL" resolves to HIJKL. The first matching key, in group order and bundle enumeration
		// order, is returned.
		for (String keyGrouping : KEY_GROUPINGS) {
			ResourceBundle resourceBundle = getResourceBundle(keyGrouping);
			Enumeration<String> enumeration = resourceBundle.getKeys();
			while (enumeration.hasMoreElements()) {
				String key = enumeration.nextElement();
				if (value.equals(resourceBundle.getString(key))) {
					return key;
				}
			}
		}
		return null;
	}

	public static ClassLoader getTranslationClassLoader() {
		return translationClassLoader;
	}

	public static void setTranslationClassLoader(ClassLoader translationClassLoader) {
		I18nBundle.translationClassLoader = translationClassLoader;
	}

	public String getI18nKey(Class clazz, String fieldName) {
		// Simple names are used, so classes with the same simple name in different packages share
		// keys.
		return clazz.getSimpleName() + "." + fieldName;
	}

	public String getI18nKey(Class clazz) {
		return clazz.getSimpleName();
	}

	public String getI18nPluralKey(Class clazz) {
		return clazz.getSimpleName() + ".Plural";
	}

	public String i18n(Class clazz, String fieldName) {
		// On a missing key, walks up the superclass chain: for B extends A, the keys B.name,
		// A.name and then Object.name are tried. Object's null superclass ends the walk with null.
		String text = i18n(getI18nKey(clazz, fieldName));
		if (text == null) {
			Class superclass = clazz.getSuperclass();
			if (superclass != null) {
				return i18n(superclass, fieldName);
			}
		}
		return text;
	}

	public String i18n(Class clazz) {
		return i18n(getI18nKey(clazz));
	}

	public String i18nPlural(Class clazz) {
		return i18n(getI18nPluralKey(clazz));
	}

	protected Locale getLocale() {
		return locale;
	}

	/**
	 * Synchronized so that concurrent first calls for a locale create a single instance; instances
	 * are never removed.
	 */
	public static synchronized I18nBundle getInstance(Locale locale) {
		I18nBundle bundle = bundles.get(locale);
		if (bundle == null) {
			bundle = new I18nBundle(locale);
			bundles.put(locale, bundle);
		}
		return bundle;
	}
}
