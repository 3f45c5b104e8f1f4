/*
 * Stacks components vertically at full container width, in the order they were added, ignoring
 * constraints and names. Each component takes a fixed percentage of the height left after the
 * gaps, and a percentage of 0 marks the row that takes whatever height the others leave over.
 * Preferred and minimum sizes sum the child heights plus the gaps and take the widest child.
 */
package si.quasara.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

public class TopBottomPercentageLayout implements LayoutManager2 {

    /**
     * The i-th entry belongs to the i-th added component; layoutContainer reads it by index for
     * every component.
     */
    private int[] heightPercentages;
    private int vgap;
    private List<Component> components = new ArrayList<Component>();

    public TopBottomPercentageLayout(int vgap, int... heightPercentages) {
        this.heightPercentages = heightPercentages;
        this.vgap = vgap;
    }

    @Override
    public void addLayoutComponent(Component comp, Object constraints) {
        components.add(comp);
    }

    @Override
    public float getLayoutAlignmentX(Container target) {
        return 0;
    }

    @Override
    public float getLayoutAlignmentY(Container target) {
        return 0;
    }

    /**
     * No sizes are cached, so there is nothing to discard.
     */
    @Override
    public void invalidateLayout(Container target) {

    }

    @Override
    public Dimension maximumLayoutSize(Container target) {
        return new Dimension(1000, 1000);
    }

    @Override
    public void addLayoutComponent(String name, Component comp) {
        components.add(comp);
    }

    @Override
    public void layoutContainer(Container target) {
        Dimension size = target.getSize();
        int targetHeight = size.height;
        // Example: height 410, vgap 5 and three components with percentages {30, 0, 20} give
        // availHeight 400 and heights 120 and 80. The zero row gets the remaining 200, and the
        // rows are placed at y 0, 125 and 330.
        int availHeight = targetHeight - getNumberOfGaps() * vgap;
        int expandableIndex = -1;
        int totalHeight = 0;
        int[] heights = new int[heightPercentages.length];
        for (int i = 0; i < heightPercentages.length; i++) {
            int percentage = heightPercentages[i];
            // If several entries are 0, only the last one gets the remainder and earlier zero rows
            // stay 0 high. Without a zero, pixels lost to integer truncation stay empty at the
            // bottom.
            if (percentage == 0) {
                expandableIndex = i;
            } else {
                heights[i] = percentage * availHeight / 100;
                totalHeight += heights[i];
            }
        }

        if (expandableIndex != -1) {
            heights[expandableIndex] = availHeight - totalHeight;
        }

        int y = 0;
        int i = 0;
        for (Component component : components) {
            component.setBounds(0, y, size.width, heights[i]);
            y += heights[i] + vgap;
            i++;
        }
    }

    @Override
    public Dimension minimumLayoutSize(Container parent) {
        Dimension minimumSize = new Dimension();
        for (Component component : components) {
            minimumSize.width = Math.max(minimumSize.width, component.getMinimumSize().width);
            minimumSize.height += component.getMinimumSize().height;
        }

        minimumSize.height += getNumberOfGaps() * vgap;

        return minimumSize;
    }

    private int getNumberOfGaps() {
        return Math.max(0, this.components.size() - 1);
    }

    @Override
    public Dimension preferredLayoutSize(Container parent) {
        Dimension preferredSize = new Dimension();
        for (Component component : components) {
            preferredSize.width = Math.max(preferredSize.width, component.getPreferredSize().width);
            preferredSize.height += component.getPreferredSize().height;
        }

        preferredSize.height += getNumberOfGaps() * vgap;

        return preferredSize;
    }

    @Override
    public void removeLayoutComponent(Component comp) {
        components.remove(comp);
    }
}
