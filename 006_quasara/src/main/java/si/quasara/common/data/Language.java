/*
 * Defines a fixed set of language constants, registers them in a lookup by two-letter code and in
 * a list, and orders languages by their localized display names. Static initializers run in
 * textual order, so the constants exist before the static block collects them by reflection.
 */
package si.quasara.common.data;

import java.lang.reflect.Field;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.Localized;

/**
 * Some generic constants for subsystems to use. Add the actual languages the user deals with to your system.
 *
 */
public class Language implements Localized, Comparable<Language> {
    private String code;

    private String name;

    public static final Language CROATIAN = new Language("hr", "CROATIAN");
    public static final Language GERMAN = new Language("de", "GERMAN");
    public static final Language SLOVENIAN = new Language("sl", "SLOVENIAN");
    public static final Language ENGLISH = new Language("en", "ENGLISH");
    public static final Language ITALIAN = new Language("it", "ITALIAN");
    /**
     * Both collections must be declared above the static block, because they are initialized in
     * textual order; declared below it, they would still be null when it runs.
     */
    private static final Map<String, Language> languageMap = new HashMap<String, Language>();
    private static final List<Language> languageList = new ArrayList<Language>();

    static {
        addLanguagesToMapAndList();
    }

    private static void addLanguagesToMapAndList() {
        // Only public fields of type Language are collected, so each new public constant registers
        // itself automatically. Class.getFields does not guarantee an order, so the list's order
        // is not guaranteed either.
        for (Field field : Language.class.getFields()) {
            if (Language.class.equals(field.getType())) {
                try {
                    Language language = (Language) field.get(null);
                    addLanguage(language);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Cannot fill constant name in field " + field);
                }
            }
        }
    }

    private static void addLanguage(Language language) {
        languageList.add(language);
        languageMap.put(language.getCode(), language);
    }

    /**
     * Returns null for an unknown or null code. Keys are case-sensitive, so "EN" finds nothing
     * while "en" finds ENGLISH.
     */
    public static Language getLanguageByCode(String twoCharCode) {
        return languageMap.get(twoCharCode);
    }

    /**
     * Returns a read-only view of the shared list, not a snapshot.
     */
    public static List<Language> getLanguageList() {
        return Collections.unmodifiableList(languageList);
    }

    private Language(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * The display text comes from the i18n key formed from the code, for example "Language.sl".
     */
    public String toLocalizedString() {
        return I18n.i18n("Language." + getCode());
    }

    /**
     * Uses a Collator for the default locale at primary strength, so names that differ only in
     * case or accents compare equal. Such ties are broken by the two-letter code.
     */
    public int compareTo(Language o) {
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        int nameCompare = collator.compare(toLocalizedString(), o.toLocalizedString());
        if (nameCompare == 0)
            return code.compareTo(o.code);
        else
            return nameCompare;
    }
}
