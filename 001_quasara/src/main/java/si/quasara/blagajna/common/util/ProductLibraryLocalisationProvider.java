package si.quasara.blagajna.common.util;

import si.quasara.common.i18n.LocaleManager;

/**
 * The start of the product library's file names for the language in use: "productlib", as the
 * library export names its files, for Slovenian, and "productlib_" with the language code, such as
 * "productlib_hr", for the others.
 */
public class ProductLibraryLocalisationProvider {

    private static final String NAME = "productlib";

    public static String getLocalisedName() {
        String language = LocaleManager.getLocale().getLanguage();
        return "sl".equals(language) ? NAME : NAME + "_" + language;
    }
}
