package si.quasara.blagajna;

import java.io.File;
import java.math.BigDecimal;
import java.util.Locale;

import si.quasara.blagajna.common.data.Metric;
import si.quasara.common.data.Language;

public class AdvantikModelConstants {

	/**
	 * Maximum barcode length.
	 */
	public static final int MAX_BARCODE_LENGTH = 30;

	/**
	 * Locales available in Advantik.
	 */
	public static final Locale[] AVAILABLE_LOCALES =
		new Locale[] { new Locale("sl", "SI"), new Locale("hr", "HR"), Locale.ENGLISH,
		Locale.GERMAN, Locale.ITALIAN };

	/**
	 * Languages available in Advantik.
	 */
	public static final Language[] AVAILABLE_LANGUAGES =
		new Language[] { Language.SLOVENIAN, Language.CROATIAN, Language.ENGLISH,
		Language.GERMAN, Language.ITALIAN };

	/**
	 * Maximum number of returned results for list queries.
	 */
	public static final int MAX_QUERY_RESULTS = 5000;

	/**
	 * Depth of the product type hierarchy.
	 */
	public static final int PRODUCT_TYPE_HIERARCHY_DEPTH = 5;

	public static final int PRODUCT_TYPE_GROUPS_HIERARCHY_DEPTH = 5;

	/**
	 * Maximum number of fraction digits that can be displayed in
	 * prices representation.
	 */
	public static final int MAX_PRICE_DISPLAY_FRACTION_DIGITS = 4;

	/**
	 * Returns user-friendly name for Locale. User-friendly means the
	 * output is tailored for the given {@code locale}.
	 * For example for {@link Locale#ENGLISH} the display name would be
	 * 'English' 
	 */
	public static String getLocaleName(Locale locale) {
		// Null in gives null out, so callers can pass an unset locale straight through.
		if (locale == null) {
			return null;
		}

		// The name is given in the locale's own language, so German shows as "Deutsch", not
		// "German".
		return locale.getDisplayName(locale);
	}

	/**
	 * Only the exact, case-sensitive codes "g" and "kg" count as weight. A null metric throws
	 * NullPointerException.
	 */
	public static boolean isWeight(Metric metric) {
		return "g".equals(metric.getCode()) || "kg".equals(metric.getCode());
	}

	/**
	 * Factor that converts a quantity in this metric to grams. For example, 2.5 kg times 1000
	 * gives 2500 g. Any metric that isWeight rejects throws here, so check isWeight first.
	 */
	public static BigDecimal getGramsFactor(Metric metric) {
		if ("g".equals(metric.getCode())) {
			return BigDecimal.ONE;
		}

		if ("kg".equals(metric.getCode())) {
			return new BigDecimal(1000);
		}

		throw new IllegalArgumentException(
			"Unsupported metric " + metric);
	} 

	/**
	 * Parties register directory.
	 */
	public static final File PARTIES_REGISTER_DIR =
		new File("partiesregister");
}
