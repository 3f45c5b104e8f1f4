/*
 * Maps each tab orientation to a code, which getByte narrows to a byte.
 */
package si.quasara.mobile.orderman.sol.protocol.commands;

public enum TabOrientation {
    HORIZONTAL(1),
    VERTICAL_LEFT(2),
    VERTICAL_RIGHT(2);
    private int value;

    TabOrientation(int value) {
        this.value = value;
    }
    public byte getByte() {
        return (byte) value;
    }
}
