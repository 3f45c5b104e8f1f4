/*
 * Base panel with a border layout whose subclasses refresh their contents from a collection
 * through updateData.
 */
package si.quasara.blagajna.common.gui;

import java.awt.BorderLayout;
import java.util.Collection;

import javax.swing.JPanel;

public abstract class JSuperPanel<DATA> extends JPanel {
    protected JSuperPanel() {
        super(new BorderLayout());
    }
    public abstract void updateData(Collection<DATA> data);
}
