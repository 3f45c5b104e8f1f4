/*
 * Keeps a fixed list of components and answers each focus query by position in that list, ignoring
 * the container argument.
 */
package si.quasara.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Arrays;
import java.util.List;

/**
 * Moves the focus through the given components in their order, and round from the last to the
 * first.
 */
public class ListFocusTraversalPolicy extends FocusTraversalPolicy {

    private final List<Component> components;

    /**
     * At least one component is needed. With an empty list, every method below throws.
     */
    public ListFocusTraversalPolicy(Component... components) {
        this.components = Arrays.asList(components);
    }

    @Override
    public Component getComponentAfter(Container aContainer, Component aComponent) {
        int index = components.indexOf(aComponent);
        // With three components, the one after index 2 is index 0. A component not in the list
        // gives index -1, so focus moves to the first one.
        return components.get((index + 1) % components.size());
    }

    @Override
    public Component getComponentBefore(Container aContainer, Component aComponent) {
        int index = components.indexOf(aComponent);
        // Index 0, or a component not in the list, leads to the last one.
        return components.get(index <= 0 ? components.size() - 1 : index - 1);
    }

    @Override
    public Component getFirstComponent(Container aContainer) {
        return components.get(0);
    }

    @Override
    public Component getLastComponent(Container aContainer) {
        return components.get(components.size() - 1);
    }

    @Override
    public Component getDefaultComponent(Container aContainer) {
        return getFirstComponent(aContainer);
    }
}
