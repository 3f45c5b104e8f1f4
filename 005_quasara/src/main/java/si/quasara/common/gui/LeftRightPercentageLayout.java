/*
 * Lays out components left to right in the order they were added, each at the container's full
 * height. Widths are percentages of the width that remains after the gaps. The i-th component uses
 * the i-th percentage, so there must be at least as many percentages as components. Minimum and
 * preferred sizes ignore the percentages and instead add up the components' own widths plus the
 * gaps.
 */
package si.quasara.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.List;

/**
 * A multi column that puts the components in percentages, based on 100% totals.
 * <p/>
 * E.g. for a panel with two subpanels, with 40 and 60% width, just
 * panel.setLayout(new LeftRightPercentageLayout(hgap, 40, 60))
 * <p/>
 * Use 0 for "take-the-rest"
 *
 */
public class LeftRightPercentageLayout implements LayoutManager2 {

   private int[] widthPercentages;
   private int hgap;
   /**
    * Kept separately from the container's own children; constraints and names are ignored.
    */
   private List<Component> components = new ArrayList<>();

   public LeftRightPercentageLayout(int hgap, int... widthPercentages) {
      this.widthPercentages = widthPercentages;
      this.hgap = hgap;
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
      int targetWidth = size.width;
      // The gap count comes from the number of components, not the number of percentages.
      int availWidth = targetWidth - getNumberOfGaps() * hgap;
      int expandableIndex = -1;
      int totalWidth = 0;
      int[] widths = new int[widthPercentages.length];
      for (int i = 0; i < widthPercentages.length; i++) {
         int percentage = widthPercentages[i];
         // Zero marks the column that takes the rest; if several are zero, only the last gets the
         // remainder and the others stay 0 wide.
         if (percentage == 0)
            expandableIndex = i;
         else {
            // Integer division rounds down, and the lost pixels go to the take-the-rest column
            // when there is one.
            widths[i] = (percentage * availWidth) / 100;
            totalWidth += widths[i];
         }
      }

      if (expandableIndex != -1)
         widths[expandableIndex] = availWidth - totalWidth;

      // Example: width 510, hgap 10, percentages 40 and 0 with two components give 500 available,
      // widths 200 and 300, and positions x 0 and 210.
      int x = 0;
      int i = 0;
      for (Component component : components) {
         component.setBounds(x, 0, widths[i], size.height);
         x += widths[i] + hgap;
         i++;
      }

   }

   @Override
   public Dimension minimumLayoutSize(Container parent) {
      Dimension minimumSize = new Dimension();
      for (Component component : components) {
         minimumSize.width += component.getMinimumSize().width;
         minimumSize.height = Math.max(minimumSize.height, component.getMinimumSize().height);
      }
      minimumSize.width += getNumberOfGaps() * hgap;

      return minimumSize;
   }

   private int getNumberOfGaps() {
      return Math.max(0, components.size() - 1);
   }

   @Override
   public Dimension preferredLayoutSize(Container parent) {
      Dimension preferredSize = new Dimension();
      for (Component component : components) {
         preferredSize.width += component.getPreferredSize().width;
         preferredSize.height = Math.max(preferredSize.height, component.getPreferredSize().height);
      }
      preferredSize.width += getNumberOfGaps() * hgap;

      return preferredSize;
   }

   @Override
   public void removeLayoutComponent(Component comp) {
      components.remove(comp);
   }

   public void setAlignments(int... alignment) {

   }
}
