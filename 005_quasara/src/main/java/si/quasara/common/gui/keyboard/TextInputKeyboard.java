/*
 * Builds an on-screen keyboard of four rows: letters that each carry a second digit or symbol,
 * backspace, caps lock, enter, a page-change key, space, punctuation and a frame key that can hold
 * an extra component. createLayout gives the relative key widths per row and createKeys the keys
 * in the same row and column order, and both go to the Keyboard superclass. The default locale
 * chooses between a German and a non-German set of accented letters and symbols.
 * setAdditionalComponent fills the frame key after construction.
 */
package si.quasara.common.gui.keyboard;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import si.quasara.blagajna.common.Application;

public class TextInputKeyboard extends Keyboard {

    public TextInputKeyboard() {
        this(null);
    }

    public TextInputKeyboard(boolean escapeInsteadOfCedilla) {
        this(null, escapeInsteadOfCedilla);
    }

    public TextInputKeyboard(JComponent targetComponent) {
        this(targetComponent, false);
    }

    public TextInputKeyboard(JComponent targetComponent, boolean escapeInsteadOfCedilla) {
        super(createLayout(), createKeys(), targetComponent);
        setBorder(BorderFactory.createTitledBorder(""));
        // Inside the running application the keyboard starts hidden, and its owner has to make it
        // visible.
        if (Application.isRunning()) {
            setVisible(false);
        }
    }

    /**
     * Used by NumPadTextInputKeyboard, which draws one titled border around both keypads, so this
     * swaps the titled border for an empty one.
     */
    void hideBorder() {
        setBorder(BorderFactory.createEmptyBorder());
    }

    private static double[][] createLayout() {
        // Weights are given per key, in the same order as the keys from createKeys. Rows one and
        // three hold eleven keys each. Row two starts and ends with half-width weights, and its
        // leading null key sits on the first of them. Row four has six entries for its six keys.
        final double l[][] = {
            {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,},
            {0.5, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0.5,},
            {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,},
            {1.3, 0, 1, 1, 1, -1,},};
        return l;
    }

    private static Key[][] createKeys() {
        // This is read on each construction, so a locale changed at runtime affects only keyboards
        // built afterwards; only the language code "de" selects the German set.
        boolean isGerman = "de".equals(Locale.getDefault().getLanguage());
        // Accented letters have no dedicated key code, so they use VK_UNDEFINED and are told apart
        // by character alone. Backspace, caps lock and enter are tagged as special keys. The frame
        // key name must match the one used by setAdditionalComponent.
        final Key l[][] = {
            {new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_Q, 'q'), KeyInfo.create(KeyEvent.VK_1, '1')), new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_W, 'w'), KeyInfo.create(KeyEvent.VK_2, '2')),
                new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_E, 'e'), KeyInfo.create(KeyEvent.VK_3, '3')), new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_R, 'r'), KeyInfo.create(KeyEvent.VK_4, '4')),
                new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_T, 't'), KeyInfo.create(KeyEvent.VK_5, '5')), new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_Z, 'z'), KeyInfo.create(KeyEvent.VK_6, '6')),
                new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_U, 'u'), KeyInfo.create(KeyEvent.VK_7, '7')), new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_I, 'i'), KeyInfo.create(KeyEvent.VK_8, '8')),
                new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_O, 'o'), KeyInfo.create(KeyEvent.VK_9, '9')), new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_P, 'p'), KeyInfo.create(KeyEvent.VK_0, '0')), KeyInfo.create(KeyEvent.VK_BACK_SPACE, '\b', "\u2190").tagAsSpecialKey()},
            {null, new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_A, 'a'), KeyInfo.create(KeyEvent.VK_EXCLAMATION_MARK, '!')),
                new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_S, 's'), KeyInfo.create(KeyEvent.VK_QUOTE, 1, '?')),
                new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_D, 'd'), KeyInfo.create(KeyEvent.VK_COLON, ':')), new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_F, 'f'), KeyInfo.create(KeyEvent.VK_SEMICOLON, ';')),
                new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_G, 'g'), KeyInfo.create(KeyEvent.VK_QUOTEDBL, '"')), new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_H, 'h'), KeyInfo.create(KeyEvent.VK_QUOTE, '\'')),
                new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_J, 'j'), KeyInfo.create(KeyEvent.VK_ADD, '+')), new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_K, 'k'), KeyInfo.create(KeyEvent.VK_MULTIPLY, '*')),
                new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_L, 'l'), KeyInfo.create(KeyEvent.VK_SLASH, '/')), new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_UNDEFINED, isGerman ? '\u00fc' : '\u0161'), KeyInfo.create(KeyEvent.VK_EQUALS, '='))
            },
            {KeyInfo.create(KeyEvent.VK_CAPS_LOCK, "\u21e7").tagAsSpecialKey(),
                new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_Y, 'y'), KeyInfo.create(KeyEvent.VK_NUMBER_SIGN, isGerman ? '#' : '\u0111')), new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_X, 'x'), KeyInfo.create(KeyEvent.VK_DOLLAR, isGerman ? '$' : '\u0107')),
                new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_C, 'c'), KeyInfo.create(KeyEvent.VK_5, 1, '%')), new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_V, 'v'), KeyInfo.create(KeyEvent.VK_AMPERSAND, '&')),
                new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_B, 'b'), KeyInfo.create(KeyEvent.VK_LEFT_PARENTHESIS, '(')), new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_N, 'n'), KeyInfo.create(KeyEvent.VK_RIGHT_PARENTHESIS, ')')),
                new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_M, 'm'), KeyInfo.create(KeyEvent.VK_LESS, '<')), new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_UNDEFINED, isGerman ? '\u00f6' : '\u010d'), KeyInfo.create(KeyEvent.VK_GREATER, '>')),
                new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_UNDEFINED, isGerman ? '\u00e4' : '\u017e'), KeyInfo.create(KeyEvent.VK_AT, '@')), KeyInfo.create(KeyEvent.VK_ENTER, '\n', "\u21b5").tagAsSpecialKey()},
            {new ChangePageKey(
                        isGerman ? "12345\n!?%@" : "123\u0111\u0107\n!?%@"), KeyInfo.create(KeyEvent.VK_SPACE, ' '), KeyInfo.create(KeyEvent.VK_COMMA, ','), KeyInfo.create(KeyEvent.VK_PERIOD, '.'), new DoubleKeyInfo(KeyInfo.create(KeyEvent.VK_MINUS, '-'), KeyInfo.create(KeyEvent.VK_UNDERSCORE, '_')), new ComponentFrameKey("AdditionalComponentFrame")}
        };
        return l;
    }

    public static Keyboard create() {
        // Returns the Keyboard type, so callers need not depend on this subclass.
        return new TextInputKeyboard();
    }

    public static Keyboard create(JComponent targetComponent) {
        return new TextInputKeyboard(targetComponent);
    }

    public static void main(String[] args) {
        // Constructs one keyboard and drops the reference; no window is created here.
        new TextInputKeyboard();
    }

    public void setAdditionalComponent(Component component) {
        // The name is the one given to the ComponentFrameKey in the last row of createKeys, and
        // both must be changed together.
        setComponentFrameKeyContent("AdditionalComponentFrame", component);
    }
}
