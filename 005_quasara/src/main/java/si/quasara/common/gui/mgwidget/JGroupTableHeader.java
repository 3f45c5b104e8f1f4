/*
 * Holds no state; the constructor ignores the column indexes it receives.
 */
package si.quasara.common.gui.mgwidget;

public class JGroupTableHeader {

    public JGroupTableHeader(int... columnIndexes) {
    }
}
