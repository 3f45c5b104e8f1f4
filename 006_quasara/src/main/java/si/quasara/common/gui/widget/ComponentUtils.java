package si.quasara.common.gui.widget;

import java.awt.Component;
import java.awt.Container;

public class ComponentUtils
{
    /**
     * Visitor pattern. Visits component and all its subcomponents...
     */
    public static void traverseDescendants(Component component, ComponentVisitor visitor)
    {
        // Each parent is visited before its children, and a visitor cannot skip a subtree.
        visitor.visit(component);
        if (component instanceof Container) {
            Container container = (Container) component;
            for (Component childComponent : container.getComponents()) {
                traverseDescendants(childComponent, visitor);
            }
        }
    }



    /**
     * Visitor pattern with simple boolean return type. When a component returns true, we return, and the rest of
     * the components don't get visited.
     */
    public static boolean traverseDescendants(Component component, final BooleanComponentVisitor visitor)
    {
        // The cast selects the generic overload. Without it, the call would resolve to this method
        // again and recurse forever.
        Boolean bool = traverseDescendants(component, (ObjectReturningComponentVisitor<Boolean>) visitor);
        // null means no component returned a value. A visitor returning FALSE also ends the
        // traversal early, and the result is false.
        return bool == null ? false : bool;
    }



    /**
     * Visitor pattern with generic object return type. When a component returns object that is not null, we return it, and the rest of
     * the components don't get visited.
     */
    public static <OBJECT> OBJECT traverseDescendants(Component component, final ObjectReturningComponentVisitor<OBJECT> visitor)
    {
        // Depth-first and parent before children; the first non-null value wins, and later
        // components are not visited.
        OBJECT returnedObject = visitor.visit(component);
        if (returnedObject != null) {
            return returnedObject;
        }
        if (component instanceof Container) {
            Container container = (Container) component;
            for (Component childComponent : container.getComponents()) {
                returnedObject = traverseDescendants(childComponent, visitor);
                if (returnedObject != null) {
                    return returnedObject;
                }
            }
        }
        return null;
    }



    /**
     * Returns the name of the component itself or of its closest ancestor that has a non-empty name.
     */
    public static String findClosestAncestorName(Component component)
    {
        Component namedAncestor = findClosestNamedAncestor(component);
        return namedAncestor == null ? null : namedAncestor.getName();
    }



    /**
     * Finds the component itself or its closest ancestor that has a non-empty name.
     */
    public static Component findClosestNamedAncestor(Component component)
    {
        if (component == null) {
            return null;
        }
        // An empty name counts as unnamed.
        if (component.getName() != null && !component.getName().isEmpty()) {
            return component;
        }
        // Walks up the parents until a named component is found. Returns null past the top or for
        // null input.
        return findClosestNamedAncestor(component.getParent());
    }
}
