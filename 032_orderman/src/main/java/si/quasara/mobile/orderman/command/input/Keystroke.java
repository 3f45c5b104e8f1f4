/*
 * Holds one keyboard-string keystroke as the scancode and keycode bytes that InputCommand reads.
 * ScanCode names the scancode values, such as 0xFE for list replies and 0xFA for the numeric pad,
 * that InputCommand compares against as literals.
 */
package si.quasara.mobile.orderman.command.input;

public class Keystroke {
    public int scanCode;
    public int keyCode;
    private enum ScanCode {
        SCAN_LIST(0xfe),
        SCAN_BUTTON(0xfd),
        SCAN_ENTER(0xfc),
        SCAN_MSGBOX(0xfb),
        SCAN_NUMPAD(0xfa),
        SCAN_EXT(0xf9),
        SCAN_FNAME(0xf7),
        SCAN_MORE(0xf6),
        SCAN_TERM(0xf5),
        UNKNOWN(0x00),
        ;
        public final int scanCode;
        private ScanCode(int b) {
            this.scanCode = b;
        }
    }

    public Keystroke(int scan, int key) {
        this.keyCode = key;
        this.scanCode = scan;
    }

}
