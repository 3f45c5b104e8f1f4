/*
 * Defines the POS key bindings as shared KeyStroke constants, built either from a key code and a
 * modifier mask or by parsing KeyStroke's text form. A modifier of 0 means the plain key with no
 * Shift, Ctrl or Alt.
 */
package si.quasara.blagajna;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

/**
 * Keyboard shortcuts used in the POS (blagajna).
 */
public class KeyboardShortcuts {

    public static final KeyStroke OPEN_DRAWER = KeyStroke.getKeyStroke(KeyEvent.VK_F11, 0);

    public static final KeyStroke LOGOUT = KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0);

    public static final KeyStroke NEW_ORDER = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);

    public static final KeyStroke VOID = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);

    public static final KeyStroke INVOICE = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);

    /**
     * Uses the same key as INVOICE and differs only by the Alt mask, so plain F8 and Alt+F8 stay
     * distinct bindings.
     */
    public static final KeyStroke SPECIAL_INVOICE = KeyStroke.getKeyStroke(KeyEvent.VK_F8, InputEvent.ALT_DOWN_MASK);

    public static final KeyStroke ORDERLINE_COMMENT = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);

    public static final KeyStroke SAVE = KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0);

    public static final KeyStroke ORDER_COMMENT = KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0);

    public static final KeyStroke PURCHASER = KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0);


    /**
     * EDIT_ORDER and QUANTITY are the same keystroke: plain Enter. Which action runs depends on
     * the input map of the component that receives it.
     */
    public static final KeyStroke EDIT_ORDER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

    public static final KeyStroke SPLIT_ORDER = KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);


    public static final KeyStroke QUANTITY = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);


    public static final KeyStroke ENTER_QUANTITY = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);


    public static final KeyStroke DISCOUNT = KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0);


    /**
     * Parsed from text: "ctrl pressed F" is a key press of F with Control held.
     */
    public static final KeyStroke SEARCH = KeyStroke.getKeyStroke("ctrl pressed F");

    /**
     * "pressed F3" is the same keystroke as SPLIT_ORDER's VK_F3 with no modifiers. FIND_PREVIOUS
     * adds only Shift to it.
     */
    public static final KeyStroke FIND_NEXT = KeyStroke.getKeyStroke("pressed F3");

    public static final KeyStroke FIND_PREVIOUS = KeyStroke.getKeyStroke("shift pressed F3");


}
