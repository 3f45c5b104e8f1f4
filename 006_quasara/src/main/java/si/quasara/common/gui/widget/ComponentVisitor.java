/*
 * Callback run on each component during a ComponentUtils tree walk.
 */
package si.quasara.common.gui.widget;

import java.awt.Component;

public interface ComponentVisitor
{
    public void visit(Component component);
}
