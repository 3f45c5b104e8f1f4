/*
 * Holds model-wide limits, the supported locales and languages, and helpers that sort a Metric
 * into weight or volume by its code and turn weight units into grams.
 */
package si.quasara.blagajna;

import java.io.File;
import java.math.BigDecimal;
import java.util.Locale;

import si.quasara.blagajna.common.data.Metric;
import si.quasara.common.data.Language;

public class AdvantikModelConstants {
    public static final int MAX_BARCODE_LENGTH = 30;

    /**
     * AVAILABLE_LOCALES and AVAILABLE_LANGUAGES list the same five languages in the same order, so
     * an entry at one index pairs with the entry at that index in the other.
     */
    public static final Locale[] AVAILABLE_LOCALES = new Locale[] {
            new Locale("sl", "SI"),
            new Locale("hr", "HR"),
            Locale.ENGLISH,
            Locale.GERMAN,
            Locale.ITALIAN
    };
    public static final Language[] AVAILABLE_LANGUAGES = new Language[] {
            Language.SLOVENIAN,
            Language.CROATIAN,
            Language.ENGLISH,
            Language.GERMAN,
            Language.ITALIAN
    };

	/**
     * Maksimalno stevilo zapisov, ki jih vrne iskalna poizvedba
     */
    public static final int MAX_QUERY_RESULTS = 5000;
    public static final int PRODUCT_TYPE_HIERARCHY_DEPTH = 5;
    public static final int PRODUCT_TYPE_GROUPS_HIERARCHY_DEPTH = 5;
    public static final int MAX_PRICE_DISPLAY_FRACTION_DIGITS = 4;
    public static final File PARTIES_REGISTER_DIR = new File("partiesregister");

	/**
	 * The locale's name is given in its own language, so Locale.GERMAN yields "Deutsch". A null
	 * locale returns null instead of throwing.
	 */
	public static String getLocaleName(Locale l) {
		return l == null ? null : l.getDisplayName(l);
	}

    /**
     * Vrne true ce je instanca metrike ki oznacuje enoto teze.
     */
    public static boolean isWeight(Metric m) {
        // The match on the metric code is exact and case-sensitive, so "KG" does not count as a
        // weight. A null metric throws NullPointerException here.
        return "g".equals(m.getCode()) || "kg".equals(m.getCode());
    }

    /**
     * Vrne true ce je instanca metrike ki oznacuje enoto volumna.
     */
    public static boolean isVolume(Metric m) {
        return "lit".equals(m.getCode());
    }

    /**
     * Vrne faktor za pretvorbo metrike v gram
     */
    public static BigDecimal getGramsFactor(Metric m) {
        // The factor turns a quantity in this metric into grams. For example, 2.5 kg times 1000
        // gives 2500 g. Any other code, "lit" included, throws, so check isWeight before calling.
        if ("g".equals(m.getCode())) {
            return BigDecimal.ONE;
        } else if ("kg".equals(m.getCode())) {
            return new BigDecimal(1000);
        }
        throw new IllegalArgumentException("Unsupported metric " + m);
    }

}
