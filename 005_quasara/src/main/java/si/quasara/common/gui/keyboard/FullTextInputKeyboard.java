/*
 * Builds a five-row on-screen keyboard by passing a grid of relative key widths and a matching
 * grid of KeyInfo keys to the Keyboard superclass, along with an optional target component. All
 * four constructors funnel into the two-argument one, which defaults the target to null and the
 * flag to false. The flag changes only the first key of the top row. When set, that key is an
 * Escape key labelled "Esc" rather than a dead-key entry with two characters. Static create
 * methods wrap the no-target and target-only constructors.
 */
package si.quasara.common.gui.keyboard;

import java.awt.event.KeyEvent;

import javax.swing.JComponent;

public class FullTextInputKeyboard extends Keyboard {

    public FullTextInputKeyboard() {
        // The call resolves to the JComponent overload because the boolean one cannot take null. A
        // second constructor with a single reference parameter would make this call ambiguous.
        this(null);
    }
    
    public FullTextInputKeyboard(boolean escapeInsteadOfCedilla) {
        this(null, escapeInsteadOfCedilla);
    }

    public FullTextInputKeyboard(JComponent targetComponent) {
        this(targetComponent, false);
    }

    public FullTextInputKeyboard(JComponent targetComponent, boolean escapeInsteadOfCedilla) {
        // createLayout and createKeys must be static because their results are computed inside the
        // explicit superclass call, where no instance methods may be invoked.
        super(createLayout(), createKeys(escapeInsteadOfCedilla), targetComponent);
    }

    /**
     * Each row here has as many widths as the matching row in createKeys has keys: 14, 14, 13, 13
     * and 6. So the first widths of rows two to five (1.35, 1.8, 1.2, 1.8) belong to Tab, Caps,
     * Shift and Ctrl.
     */
    private static double[][] createLayout() {
        // relative key widths, one array per keyboard row
        double[][] layout = {
                {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0},
                {1.35, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1},
                {1.8, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0},
                {1.2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0},
                {1.8, 1.6, 0, 1, 1, 1.6}
        };
        return layout;
    }

    /**
     * Keys created with key code 0 carry characters only. Label-only keys such as Caps, Shift,
     * Ctrl, Ins and Del have no characters, so KeyInfo reports '\0' for them. Four-argument
     * entries add a character returned when Ctrl and Alt are both held.
     */
    private static Key[][] createKeys(boolean escapeInsteadOfCedilla) {
        // Tab, Enter and the backspace key repeat one control character in all three slots and
        // show a fixed label instead of that character.
        Key[][] keys = new Key[][]{
                {escapeInsteadOfCedilla ? KeyInfo.create(KeyEvent.VK_ESCAPE, "Esc") : KeyInfo.create(KeyEvent.VK_DEAD_CEDILLA, (char) 0xB8, (char) 0xA8), KeyInfo.create(KeyEvent.VK_1, '1', '!', '~'), KeyInfo.create(KeyEvent.VK_2, '2', '"', (char) 0x02C7),
                        KeyInfo.create(KeyEvent.VK_3, '3', '#', '^'), KeyInfo.create(KeyEvent.VK_4, '4', '$', (char) 0x02D8),
                        KeyInfo.create(KeyEvent.VK_5, '5', '%', (char) 0x00B0), KeyInfo.create(KeyEvent.VK_6, '6', '&', (char) 0x02DB),
                        KeyInfo.create(KeyEvent.VK_7, '7', '/', '`'), KeyInfo.create(KeyEvent.VK_8, '8', '(', (char) 0x02D9), KeyInfo.create(KeyEvent.VK_9, '9', ')', (char) 0x00B4),
                        KeyInfo.create(KeyEvent.VK_0, '0', '=', (char) 0x02DD), KeyInfo.create(KeyEvent.VK_QUOTE, '\'', '?', (char) 0xA8), KeyInfo.create(KeyEvent.VK_PLUS, '+', '*', (char) 0xB8),
                        KeyInfo.create(KeyEvent.VK_BACK_SPACE, '\b', "←")
                },
                {KeyInfo.create(KeyEvent.VK_TAB, '\t', "Tab"), KeyInfo.create(KeyEvent.VK_Q, 'q', (char) 0, '\\'), KeyInfo.create(KeyEvent.VK_W, 'w', (char) 0, '|'), KeyInfo.create(KeyEvent.VK_E, 'e', (char) 0, '\u20ac'), KeyInfo.create(KeyEvent.VK_R, 'r'),
                        KeyInfo.create(KeyEvent.VK_T, 't'), KeyInfo.create(KeyEvent.VK_Z, 'z'), KeyInfo.create(KeyEvent.VK_U, 'u'), KeyInfo.create(KeyEvent.VK_I, 'i'),
                        KeyInfo.create(KeyEvent.VK_O, 'o'), KeyInfo.create(KeyEvent.VK_P, 'p'),
                        KeyInfo.create(0, '\u0161', (char) 0, '\u00f7'), KeyInfo.create(0, '\u0111', (char) 0, '\u00d7'), KeyInfo.create(0, '\u017e', (char) 0, '\u00a4')
                },
                {KeyInfo.create(KeyEvent.VK_CAPS_LOCK, "Caps"), KeyInfo.create(KeyEvent.VK_A, 'a'), KeyInfo.create(KeyEvent.VK_S, 's'), KeyInfo.create(KeyEvent.VK_D, 'd'), KeyInfo.create(KeyEvent.VK_F, 'f', (char) 0, '['),
                        KeyInfo.create(KeyEvent.VK_G, 'g', (char) 0, ']'), KeyInfo.create(KeyEvent.VK_H, 'h'), KeyInfo.create(KeyEvent.VK_J, 'j'), KeyInfo.create(KeyEvent.VK_K, 'k', (char) 0, '\u0142'),
                        KeyInfo.create(KeyEvent.VK_L, 'l'), KeyInfo.create(0, '\u010d'), KeyInfo.create(0, '\u0107', (char) 0, '\u00df'),
                        KeyInfo.create(KeyEvent.VK_ENTER, '\n', "Enter")
                },
                {KeyInfo.create(KeyEvent.VK_SHIFT, "Shift"),
                        KeyInfo.create(KeyEvent.VK_LESS, '<', '>'), KeyInfo.create(KeyEvent.VK_Y, 'y'),
                        KeyInfo.create(KeyEvent.VK_X, 'x'), KeyInfo.create(KeyEvent.VK_C, 'c'),
                        KeyInfo.create(KeyEvent.VK_V, 'v', (char) 0, '@'), KeyInfo.create(KeyEvent.VK_B, 'b', (char) 0, '{'), KeyInfo.create(KeyEvent.VK_N, 'n', (char) 0, '}'),
                        KeyInfo.create(KeyEvent.VK_M, 'm'), KeyInfo.create(KeyEvent.VK_COMMA, ',', ';'),
                        KeyInfo.create(KeyEvent.VK_PERIOD, '.', ':'), KeyInfo.create(KeyEvent.VK_MINUS, '-', '_'),
                        KeyInfo.create(KeyEvent.VK_SHIFT, "Shift")
                },
                {KeyInfo.create(KeyEvent.VK_CONTROL, "Ctrl"), KeyInfo.create(KeyEvent.VK_ALT, "Alt"), KeyInfo.create(KeyEvent.VK_SPACE, ' '), KeyInfo.create(KeyEvent.VK_INSERT, "Ins"), KeyInfo.create(KeyEvent.VK_DELETE, "Del"),
                        KeyInfo.create(KeyEvent.VK_ALT_GRAPH, "Alt Gr")
                }
        };
        return keys;
    }

    /**
     * Returns the no-target keyboard typed as the Keyboard base class.
     */
    public static Keyboard create() {
        return new FullTextInputKeyboard();
    }

    public static Keyboard create(JComponent targetComponent) {
        return new FullTextInputKeyboard(targetComponent);
    }

    /**
     * Builds one keyboard with no target component and keeps no reference to it.
     */
    public static void main(String[] args) {

        new FullTextInputKeyboard();
    }

}
