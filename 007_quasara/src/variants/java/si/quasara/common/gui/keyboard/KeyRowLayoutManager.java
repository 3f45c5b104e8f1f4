/*
 * Lays out one keyboard row left to right, each component as tall as the minimum touchable size
 * and separated by hGap, with widths chosen by a Double constraint per component. layoutContainer
 * calls preferredLayoutSize, because a fill component takes whatever the parent width exceeds that
 * preferred width by.
 */
package si.quasara.common.gui.keyboard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

import si.quasara.common.util.TouchableSizeProvider;

class KeyRowLayoutManager implements LayoutManager2 {

	/**
	 * Constraint values: 0 means one touch size plus the leftover width, -1 means the component's
	 * preferred width, any other value multiplies the touch size.
	 */
	public final static double FILL_REMAINING_SPACE = 0D;
	public final static double PREFERRED_COMPONENT_WIDTH = -1D;

	private Map<Component, Double> widthFactors = new HashMap<Component, Double>();

	private int hGap;

	public KeyRowLayoutManager(int hGap) {
		this.hGap = hGap;
	}

	/**
	 * Constraints must be Double or null; a null is stored and laid out as one touch size.
	 */
	public void addLayoutComponent(Component comp, Object constraints) {
		widthFactors.put(comp, (Double)constraints);
	}

	public void addLayoutComponent(String name, Component comp) {
		throw new UnsupportedOperationException();
	}

	public float getLayoutAlignmentX(Container target) {
		return 0;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0;
	}

	/**
	 * Nothing is cached, so there is nothing to discard.
	 */
	public void invalidateLayout(Container target) {
	}

	public void layoutContainer(Container parent) {
		int x = 0;
		for (Component component : parent.getComponents()) {
			Double widthFactor = widthFactors.get(component);
			int width;
			if (widthFactor == null) {
				width = TouchableSizeProvider.getInstance().getMinTouchableSize();
			} else if (widthFactor == 0) {
				// Example with touch size 40, hGap 2 and factors 1, 1.5, 0 in a 200 px parent:
				// preferred width is 40+60+40+2*2 = 144, so the filler gets 40+56 = 96 and the row
				// ends at 200. A narrower parent makes the difference negative and shrinks the
				// filler.
				width = TouchableSizeProvider.getInstance().getMinTouchableSize() + (parent.getWidth() - preferredLayoutSize(parent).width);
			} else if (widthFactor == -1) {
				width = component.getPreferredSize().width;
			} else {
				// The product is truncated, e.g. 1.5 * 45 = 67.5 becomes 67.
				width = (int)(widthFactor * TouchableSizeProvider.getInstance().getMinTouchableSize());
			}
		  component.setBounds(x, 0, width, TouchableSizeProvider.getInstance().getMinTouchableSize());
		  x += width + hGap;
		}
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(10000, TouchableSizeProvider.getInstance().getMinTouchableSize());
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public Dimension preferredLayoutSize(Container parent) {
		Dimension prefSize = new Dimension(0, TouchableSizeProvider.getInstance().getMinTouchableSize());
		for (Component component : parent.getComponents()) {
			Double widthFactor = widthFactors.get(component);
			// Fill and unregistered components count as one touch size, which is the base the
			// filler's leftover is added to.
			if (widthFactor == null || widthFactor == 0) {
				prefSize.width += TouchableSizeProvider.getInstance().getMinTouchableSize();
			} else {
		  	if (widthFactor == -1) {
		  		prefSize.width += component.getPreferredSize().width;
		  	} else {
		     	prefSize.width += (int)(widthFactor * TouchableSizeProvider.getInstance().getMinTouchableSize());
		  	}
			}
		}
		// Gaps are counted only between components.
		prefSize.width += hGap * (parent.getComponentCount() - 1);
		return prefSize;
	}

	public void removeLayoutComponent(Component comp) {
		widthFactors.remove(comp);
	}

}
