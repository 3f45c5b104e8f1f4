/*
 * Describes one key: a key code, an optional fixed label and up to three characters. The
 * characters are the normal one, the shifted one and the one given when Ctrl and Alt are both on.
 * getKeyChar picks a character from the modifier state, and getLabel falls back to that character
 * when no label is set. Instances come from the static create overloads.
 */
package si.quasara.common.gui.keyboard;

public class KeyInfo implements Key {

    private int keyCode;
    private char[] chars;
    private String label;
    private boolean isSpecial;

    protected KeyInfo() {
    }

    private KeyInfo(int keyCode, char[] chars, String label) {
        this.keyCode = keyCode;
        this.chars = chars;
        this.label = label;
    }

    public String getLabel(boolean capsLock, boolean shift, boolean ctrl, boolean alt) {
        if (getLabel() == null) {
            char ch = getKeyChar(capsLock, shift, ctrl, alt);
            // A missing character, such as an empty slot for Ctrl and Alt, is shown as a single
            // space.
            return ch == '\0' ? " " : String.valueOf(ch);
        } else {
            return getLabel();
        }
    }

    public char getDefaultKeyChar() {
        return getKeyChar(false, false, false, false);
    }

    /**
     * Example: 'q' created with '\\' in the third slot gives 'q' plain, 'Q' with Shift or Caps
     * Lock, 'q' with both, and '\\' with Ctrl and Alt. A key made with create(code, 'r') gives
     * '\0' under Ctrl and Alt.
     */
    public char getKeyChar(boolean capsLock, boolean shift, boolean ctrl, boolean alt) {
        if (chars == null || chars.length == 0) {
            return '\0';
        }
        boolean altGr = ctrl && alt;
        char normalCh = chars[0];
        // The create factories always build a three-element array, so these reads stay in range
        // whenever chars is non-null.
        char shiftCh = chars[1];
        char altGrCh = chars[2];
        if (altGr) {
            return altGrCh;
        } else if (shift) {
            if (shiftCh == '\0') {
                boolean isNotLetter = !Character.isLetter(normalCh);
                if (isNotLetter || capsLock) {
                    return normalCh;
                } else {
                    return Character.toUpperCase(normalCh);
                }
            } else {
                return shiftCh;
            }

        } else {
            if (capsLock && !alt && !ctrl && Character.isLetter(normalCh)) {
                return Character.toUpperCase(normalCh);
            } else {
                return normalCh;
            }
        }
    }

    public static KeyInfo create(int keyCode, char normalCh) {
        return create(keyCode, normalCh, (char) 0);
    }

    public static KeyInfo create(int keyCode, int modifiers, char normalCh) {
        return create(keyCode, normalCh, (char) 0);
    }

    public static KeyInfo create(int keyCode, char ch, String label) {
        return create(keyCode, ch, ch, ch, label);
    }

    /**
     * Calls with two char arguments resolve here rather than to the int-modifiers overload,
     * because this overload is more specific.
     */
    public static KeyInfo create(int keyCode, char normalCh, char shiftCh) {
        return create(keyCode, normalCh, shiftCh, (char) 0, null);
    }

    public static KeyInfo create(int keyCode, char normalCh, char shiftCh, char altGrCh) {
        return create(keyCode, normalCh, shiftCh, altGrCh, null);
    }

    public static KeyInfo create(int keyCode, char normalCh, char shiftCh, char altGrCh, String label) {
        return new KeyInfo(keyCode, new char[]{normalCh, shiftCh, altGrCh}, label);
    }

    public static KeyInfo create(int keyCode, String label) {
        return new KeyInfo(keyCode, null, label);
    }

    public int getKeyCode() {
        return keyCode;
    }

    public String getLabel() {
        return label;
    }

    public Key tagAsSpecialKey() {
        this.isSpecial = true;
        return this;
    }

    public boolean isSpecial() {
        return isSpecial;
    }

}
