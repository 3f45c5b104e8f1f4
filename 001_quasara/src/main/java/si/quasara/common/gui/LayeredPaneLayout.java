/*
 * Sizes the container as the largest child size plus its insets, and gives each child the full
 * inner area when laying out.
 */
package si.quasara.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays every child of a layered pane over the whole pane, so the layers cover each other. The
 * preferred size is the largest of the children's.
 */
public class LayeredPaneLayout implements LayoutManager {

    /**
     * Nothing is recorded here, because the layout reads parent.getComponents() each time. Removal
     * works the same way.
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        Dimension size = new Dimension();
        for (Component component : parent.getComponents()) {
            Dimension preferred = component.getPreferredSize();
            size.width = Math.max(size.width, preferred.width);
            // Width and height are maxima taken separately. For example, children of 100x50 and
            // 80x70 in a pane with 5-pixel insets give a preferred size of 110x80.
            size.height = Math.max(size.height, preferred.height);
        }
        Insets insets = parent.getInsets();
        size.width += insets.left + insets.right;
        size.height += insets.top + insets.bottom;
        return size;
    }

    public Dimension minimumLayoutSize(Container parent) {
        Dimension size = new Dimension();
        for (Component component : parent.getComponents()) {
            Dimension minimum = component.getMinimumSize();
            size.width = Math.max(size.width, minimum.width);
            size.height = Math.max(size.height, minimum.height);
        }
        Insets insets = parent.getInsets();
        size.width += insets.left + insets.right;
        size.height += insets.top + insets.bottom;
        return size;
    }

    public void layoutContainer(Container parent) {
        Insets insets = parent.getInsets();
        for (Component component : parent.getComponents()) {
            // Every child gets the same bounds, so which one shows depends on the container's
            // stacking order, not on this layout.
            component.setBounds(insets.left, insets.top, parent.getWidth() - insets.left - insets.right,
                    parent.getHeight() - insets.top - insets.bottom);
        }
    }
}
