/*
 * A central set of Swing key strokes for drawer, order, invoice, quantity and search actions, each
 * parsed once from a KeyStroke string description.
 */
package si.quasara.blagajna;

import javax.swing.KeyStroke;

public class KeyboardShortcuts {

    public static final KeyStroke OPEN_DRAWER = KeyStroke.getKeyStroke("F11");
    public static final KeyStroke NEW_ORDER = KeyStroke.getKeyStroke("INSERT");
    public static final KeyStroke VOID = KeyStroke.getKeyStroke("DELETE");
    public static final KeyStroke INVOICE = KeyStroke.getKeyStroke("F7");
    public static final KeyStroke ORDERLINE_COMMENT = KeyStroke.getKeyStroke("F2");
    public static final KeyStroke SAVE = KeyStroke.getKeyStroke("F9");
    public static final KeyStroke EXIT = KeyStroke.getKeyStroke("F12");
    public static final KeyStroke PURCHASER = KeyStroke.getKeyStroke("F10");
    /**
     * EDIT_ORDER and QUANTITY resolve to the same ENTER key stroke.
     */
    public static final KeyStroke EDIT_ORDER = KeyStroke.getKeyStroke("ENTER");
    public static final KeyStroke SPLIT_ORDER = KeyStroke.getKeyStroke("F3");
    public static final KeyStroke QUANTITY = KeyStroke.getKeyStroke("ENTER");
    public static final KeyStroke ENTER_QUANTITY = KeyStroke.getKeyStroke("F5");
    /**
     * "pressed" marks a key-press event, which is also the default when a description omits it.
     */
    public static final KeyStroke SEARCH = KeyStroke.getKeyStroke("ctrl pressed F");
    /**
     * This equals the SPLIT_ORDER key stroke, since plain "F3" also means pressed F3; shift plus
     * F3 is FIND_PREVIOUS.
     */
    public static final KeyStroke FIND_NEXT = KeyStroke.getKeyStroke("pressed F3");
    public static final KeyStroke FIND_PREVIOUS = KeyStroke.getKeyStroke("shift pressed F3");

}
