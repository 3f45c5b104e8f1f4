/*
 * Unchecked exception whose message names a component that is not on top of a stack panel.
 */
package si.quasara.common.gui.panel;

import javax.swing.JComponent;

public class NotOnTopException extends IllegalArgumentException {
    public NotOnTopException(JComponent component) {
        super("component " + component + " is not currently on top of this stack panel");
    }
}
