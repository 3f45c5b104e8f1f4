/*
 * Panel that stacks children in a CardLayout and shows only the last one added, so child order
 * doubles as stack order. Pushing goes through add and popping through remove, which accepts only
 * the current top. The static helpers find the nearest enclosing stack panel of a component and
 * push onto it or close it.
 */
package si.quasara.common.gui.panel;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import si.quasara.blagajna.common.gui.ConditionallyCloseable;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.util.StringUtils;

/**
 * This class displays one JPanel at a time and allows much like a stack
 * manipulation of components (push, pop).
 */
public class JStackPanel extends JPanel implements ConditionallyCloseable {

    /**
     * Also set as the layout below; calling last on it shows the top of the stack.
     */
    private CardLayout cardLayout = new CardLayout();

    /**
     * Empty constructor which creates an empty stack panel.
     */
    public JStackPanel() {
        this(null);
    }

    public int getStackSize() {
        return getComponentCount();
    }

    /**
     * Creates a stack panel with one component on top (to represent the "home
     * screen").
     */
    public JStackPanel(JComponent component) {
        setLayout(cardLayout);
        setMinimumSize(new Dimension(20, 20));

        if (component != null)
            add(component);
    }

    @Override
    public Component add(Component comp) {
        // Card names are the child count before adding, so with two children the new one is named
        // "2".
        super.add(comp, String.valueOf(getComponentCount()));
        // Cards are ordered by insertion, so last shows the component just pushed.
        cardLayout.last(this);
        MgWidgetUtils.focusFirstComponent(comp);
        return comp;
    }

    /**
     * Removes specified component. If the component isn't on top, an exception
     * is thrown.
     */
    @Override
    public void remove(Component comp) {
        // Compared by identity with the top, so only the top component can leave the stack.
        if (comp != peek()) {
            throw new IllegalArgumentException(
                    "Cannot remove component, since it is not the top component!\nComponent being removed: " + comp
                            + "\nComponents on stack: " + StringUtils.build(Arrays.asList(getComponents()), "\n"));
        }
        super.remove(comp);
        // show the new top component
        cardLayout.last(this);
    }

    @Override
    public boolean canClose() {
        // An empty stack can close.
        if (getComponentCount() == 0) {
            return true;
        }
        Component component = peek();
        // Only the top component is asked; components below it are not consulted.
        if (component instanceof ConditionallyCloseable) {
            ConditionallyCloseable conditionallyCloseable = (ConditionallyCloseable) component;
            return conditionallyCloseable.canClose();
        } else {
            return true;
        }
    }

    public Component peek() {
        // The top is the last child; an empty panel yields null.
        return getComponentCount() == 0 ? null : getComponent(getComponentCount() - 1);
    }

    public Component pop() {
        Component topComponent = peek();
        remove(topComponent);
        return topComponent;
    }

    public void popAllAbove(Component component) {
        if (!contains(component))
            throw new IllegalStateException("This stack panel doesn't contain component " + component);

        // Stops when component is on top, so component itself remains; e.g. with A, B, C and A
        // given, C then B are popped.
        while (peek() != component)
            pop();
    }

    public void popAll() {
        while (peek() != null)
            pop();
    }

    public boolean contains(Component component) {
        // Matching is by identity, not equals.
        if (component == null)
            return false;

        for (Component child : getComponents())
            if (child == component)
                return true;

        return false;
    }

    public boolean contains(Class componentClass) {
        if (componentClass == null)
            return false;

        for (Component child : getComponents())
            if (componentClass.isAssignableFrom(child.getClass()))
                return true;

        return false;
    }

    /* some convenience methods */

    public static void push(JComponent parent, JComponent child) {
        JStackPanel stackPanel = findStackPanel(parent);
        stackPanel.add(child);
    }

    private static JStackPanel findStackPanel(JComponent component) {
        // getAncestorOfClass starts from the parent, so a JStackPanel passed in finds the stack
        // around it, and null is returned when there is none.
        return (JStackPanel) SwingUtilities.getAncestorOfClass(JStackPanel.class, component);
    }

    /*
     * pops the stack until the specified component pops it's self
     */
    public static void close(JComponent component) {
        JStackPanel stackPanel = findStackPanel(component);
        // Removes everything above component, then component itself.
        stackPanel.popAllAbove(component);
        stackPanel.pop();
    }

    public static boolean isOnlyOneComponentLeft(JComponent component) {
        JStackPanel stackPanel = findStackPanel(component);
        // True when one entry, such as the home component, remains on the enclosing stack.
        return stackPanel.getStackSize() == 1;
    }

}
