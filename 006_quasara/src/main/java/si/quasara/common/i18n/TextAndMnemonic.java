/*
 * Splits a label on its first '&' into display text and the index of the mnemonic character that
 * followed it, and keeps the original string. Null becomes empty text with no mnemonic.
 */
package si.quasara.common.i18n;

public class TextAndMnemonic {

    private String textAndMnemonic;
    private String text;
    private int mnemonicIndex;

    public TextAndMnemonic(String text) {
        if (text == null) {
            this.textAndMnemonic = "";
            this.text = "";
            this.mnemonicIndex = -1;
        } else {
            this.textAndMnemonic = text;
            int index = text.indexOf('&');
            if (index != -1) {
                // Only the first '&' is removed: "Sa&ve" gives "Save" with index 2, and "A&&B"
                // gives "A&B" with index 1.
                text = text.substring(0, index) + text.substring(index + 1);
            }
            this.text = text;
            this.mnemonicIndex = index;
        }
    }

    public String getText() {
        return text;
    }

    public int getMnemonicIndex() {
        return mnemonicIndex;
    }

    public int getMnemonicChar() {
        // The character is upper-cased, so "Sa&ve" yields 'V'; 0 means there is no mnemonic.
        return mnemonicIndex == -1 ? 0 : (int) Character.toUpperCase(text.charAt(mnemonicIndex));
    }

    public String getTextAndMnemonic() {
        return textAndMnemonic;
    }

    public static TextAndMnemonic create(String text) {
        return new TextAndMnemonic(text);
    }
}
