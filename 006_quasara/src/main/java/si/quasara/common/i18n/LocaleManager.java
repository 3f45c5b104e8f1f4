/*
 * Switches the application locale by setting the JVM default, which the I18n facade reads on every
 * call. It can also set Swing's default component locale and the JOptionPane button texts and
 * mnemonics. It also parses "language_country" strings into a Locale.
 */
package si.quasara.common.i18n;

import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Localisation manager.
 *
 */
public class LocaleManager {

    /**
     * Set's locale with GUI support.
     */
    public static void setLocale(Locale locale) {
        setLocale(locale, true);
    }

    /**
     * Set's locale.
     *
     * @param hasGui if true, then locale is also set to swing.
     */
    public static void setLocale(Locale locale, boolean hasGui) {
        // Must come first: the I18n lookups below resolve the bundle from the default locale, so
        // reversing the order would load the previous language's button texts.
        Locale.setDefault(locale);
        if (hasGui) {
            JComponent.setDefaultLocale(locale);
            putTextAndMnemonicInUIManager("OptionPane.yesButton", I18n.i18n("OptionPane.YesButtonText", "&Yes"));
            putTextAndMnemonicInUIManager("OptionPane.noButton", I18n.i18n("OptionPane.NoButtonText", "&No"));
            putTextAndMnemonicInUIManager("OptionPane.okButton", I18n.i18n("OptionPane.OkButtonText", "&OK"));
            putTextAndMnemonicInUIManager("OptionPane.cancelButton", I18n.i18n("OptionPane.CancelButtonText", "&Cancel"));
        }
    }

    public static Locale getLocale() {
        return Locale.getDefault();
    }

    private static void putTextAndMnemonicInUIManager(String key, String value) {
        TextAndMnemonic textAndMnemonic = TextAndMnemonic.create(value);
        UIManager.put(key + "Text", textAndMnemonic.getText());
        // The mnemonic is stored as a decimal key code string: "&Yes" gives text "Yes" and
        // mnemonic "89" ('Y'), and text without '&' stores "0".
        UIManager.put(key + "Mnemonic", String.valueOf(textAndMnemonic.getMnemonicChar()));
    }

    /**
     * Creates locale from string.
     * String has the following format: language_country.
     *
     */
    public static Locale getLocale(String localeName) {
        // Example: "sl_SI" gives language sl and country SI, "sl" gives an empty country, and
        // tokens after the second are ignored.
        StringTokenizer tokenizer = new StringTokenizer(localeName, "_");
        String language = "";
        String country = "";
        if (tokenizer.hasMoreTokens()) {
            language = tokenizer.nextToken();
        }
        if (tokenizer.hasMoreTokens()) {
            country = tokenizer.nextToken();
        }
        return new Locale(language, country);
    }
}
