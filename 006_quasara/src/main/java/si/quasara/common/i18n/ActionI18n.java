/*
 * Holds the translated properties of one UI action and exposes them through getters. Each property
 * is read from the key <baseKey>.<Property>, with the matching constructor argument used as the
 * fallback. The name is split into text and mnemonic by TextAndMnemonic, and the accelerator
 * string is parsed into a KeyStroke. All values are fixed at construction, so a later locale
 * change needs a new instance.
 */
package si.quasara.common.i18n;

import javax.swing.KeyStroke;

public class ActionI18n {

    private String baseKey;
    private TextAndMnemonic textAndMnemonic;
    private KeyStroke accelerator;
    private String shortDescription;
    private String longDescription;
    private String smallIcon;
    private String largeIcon;

    public ActionI18n(String baseKey, String textAndMnemonic, String accelerator, String shortDescription,
                      String longDescription, String smallIcon, String largeIcon) {
        this.baseKey = baseKey;
        // Example: baseKey "Save" with default "&Save" and no translation gives text "Save",
        // mnemonic index 0 and mnemonic char 'S'.
        this.textAndMnemonic = TextAndMnemonic.create(I18n.i18n(baseKey + ".Name", textAndMnemonic));
        // KeyStroke.getKeyStroke returns null for a null or malformed string such as a misspelled
        // modifier, so the accelerator may be null.
        this.accelerator = KeyStroke.getKeyStroke(I18n.i18n(baseKey + ".Accelerator", accelerator));
        this.shortDescription = I18n.i18n(baseKey + ".ShortDescription", shortDescription);
        this.longDescription = I18n.i18n(baseKey + ".LongDescription", longDescription);
        this.smallIcon = I18n.i18n(baseKey + ".SmallIcon", smallIcon);
        this.largeIcon = I18n.i18n(baseKey + ".LargeIcon", largeIcon);
    }

    public String getBaseKey() {
        return baseKey;
    }

    public TextAndMnemonic getTextAndMnemonic() {
        return textAndMnemonic;
    }

    public String getName() {
        return textAndMnemonic.getText();
    }

    public String toZZI18n() {
        return "I18n:" + getBaseKey();
    }

    public int getMnemonicIndex() {
        return textAndMnemonic.getMnemonicIndex();
    }

    public int getMnemonicChar() {
        return textAndMnemonic.getMnemonicChar();
    }

    public KeyStroke getAccelerator() {
        return accelerator;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getSmallIcon() {
        return smallIcon;
    }

    public String getLargeIcon() {
        return largeIcon;
    }
}
