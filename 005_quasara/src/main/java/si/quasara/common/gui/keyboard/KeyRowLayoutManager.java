/*
 * Lays out the buttons of one keyboard row from left to right. Every button gets the same height,
 * one minimum touchable size, and a width chosen from a per-component Double factor registered as
 * the add constraint. preferredLayoutSize adds up the widths the row needs, and layoutContainer
 * reuses that sum to give any spare parent width to fill-remaining components. The factors live in
 * a map that add and remove keep in step with the container's children. Nothing is cached, so each
 * pass recomputes from the current touchable size.
 */
package si.quasara.common.gui.keyboard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

import si.quasara.common.util.TouchableSizeProvider;

/**
 * LayoutManager for 'specialized' key panel button row.
 */
class KeyRowLayoutManager implements LayoutManager2
{

  /**
   * Calculates the width by using remaining space on parent container.
   */
  public static final double FILL_REMAINING_SPACE = 0d;

  /**
   * Calculates the width by using the component's preferred width.
   */
  public static final double PREFERRED_COMPONENT_WIDTH = -1;

  /**
   * Width factor for each child, keyed by the component itself. A child with no entry, or with a
   * null entry, is sized as one touchable unit.
   */
  private Map<Component, Double> widthFactors = new HashMap<Component, Double>();
  /**
   * Pixels between neighbouring components. layoutContainer advances x by it after every
   * component, while preferredLayoutSize counts only the gaps between neighbours.
   */
  private int hGap;

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  /**
   * Lays out key buttons in a single row, separated by the given horizontal gap.
   * The width of each component is its width factor multiplied by the touchable size.
   */
  public KeyRowLayoutManager(int hGap)
  {
    this.hGap = hGap;
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  @Override
  public void addLayoutComponent(Component comp, Object constraints)
  {
    // The constraint must be a Double; a double passed to Container.add autoboxes to one. Any
    // other type fails here with ClassCastException, and a null constraint is stored and later
    // treated like a missing factor.
    widthFactors.put(comp, (Double) constraints);
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  @Override
  public void addLayoutComponent(String name, Component comp)
  {
    // Only constraint-based registration is supported; direct name-based registration throws.
    throw new UnsupportedOperationException();
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  @Override
  public float getLayoutAlignmentX(Container target)
  {
    return 0F;
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  @Override
  public float getLayoutAlignmentY(Container target)
  {
    return 0F;
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  @Override
  public void invalidateLayout(Container target)
  {
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  @Override
  public void layoutContainer(Container parent)
  {
    // x is the left edge of the next component. Every component sits at y 0 with a height of one
    // touchable unit, so any taller parent space below the row stays empty.
    int x = 0;
    for (Component component : parent.getComponents())
    {
      Double widthFactor = widthFactors.get(component);
      int prefWidth;
      if (widthFactor == null)
      {
        prefWidth = TouchableSizeProvider.getInstance().getMinTouchableSize();
      }
      else if (widthFactor == FILL_REMAINING_SPACE)
      {
        // The fill component gets one touchable unit plus the slack between the parent's real
        // width and the preferred width. Example: touchable size 50, hGap 2, factors {0, 1, 1}
        // give a preferred width of 3*50+2*2 = 154. In a 204-pixel parent the fill key is then
        // 50+50 = 100 wide, and the keys start at x = 0, 102 and 154. A narrower parent shrinks it
        // by the shortfall, and if a row has several fill components each one receives the whole
        // slack.
        prefWidth = TouchableSizeProvider.getInstance().getMinTouchableSize() + (parent.getWidth() - preferredLayoutSize(parent).width);
      }
      else if (widthFactor == PREFERRED_COMPONENT_WIDTH)
      {
        prefWidth = component.getPreferredSize().width;
      }
      else
      {
        // Fractional pixels are truncated; for example, factor 1.5 with touchable size 45 gives
        // 67.
        prefWidth = (int) (widthFactor * TouchableSizeProvider.getInstance().getMinTouchableSize());
      }
      component.setBounds(x, 0, prefWidth, TouchableSizeProvider.getInstance().getMinTouchableSize());
      x += prefWidth + hGap;
    }
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  @Override
  public Dimension maximumLayoutSize(Container target)
  {
    // Height is held to one touchable unit; the width bound is a fixed large value.
    return new Dimension(10000, TouchableSizeProvider.getInstance().getMinTouchableSize());
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  @Override
  public Dimension minimumLayoutSize(Container parent)
  {
    // Minimum and preferred are the same, so the row reports one size for both.
    return preferredLayoutSize(parent);
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  @Override
  public Dimension preferredLayoutSize(Container parent)
  {
    Dimension prefSize = new Dimension(0, TouchableSizeProvider.getInstance().getMinTouchableSize());
    for (Component component : parent.getComponents())
    {
      Double widthFactor = widthFactors.get(component);
      // A fill component adds only its base touchable unit here; layoutContainer adds the slack on
      // top of this figure.
      if (widthFactor == null || widthFactor == FILL_REMAINING_SPACE)
      {
        prefSize.width += TouchableSizeProvider.getInstance().getMinTouchableSize();
      }
      else if (widthFactor == PREFERRED_COMPONENT_WIDTH)
      {
        prefSize.width += component.getPreferredSize().width;
      }
      else
      {
        prefSize.width += (int) (widthFactor * TouchableSizeProvider.getInstance().getMinTouchableSize());
      }
    }
    // Gaps go only between neighbours, so n components add n-1 gaps.
    prefSize.width += hGap * (parent.getComponentCount() - 1);
    return prefSize;
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

  @Override
  public void removeLayoutComponent(Component comp)
  {
    // Once its entry is dropped, a component that is added again has no factor unless a new
    // constraint comes with it.
    widthFactors.remove(comp);
  }

  //--------------------------------------------------------------------------
  //--------------------------------------------------------------------------

}
