package si.quasara.common.gui.widget;

import java.awt.Component;

/**
 * Simple interface for handling return values from component and its descendants. returning anything else than null arresting further traversal of component tree.
 */
public interface ObjectReturningComponentVisitor<OBJECT>
{
    /**
     * Return null to continue the traversal; any other value ends it and is returned.
     */
    public OBJECT visit(Component component);
}
