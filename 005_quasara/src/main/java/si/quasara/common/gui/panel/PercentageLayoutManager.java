package si.quasara.common.gui.panel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.io.Serializable;

/**
 * Centers the first component and sets the size according to
 * percentage.
 */
public class PercentageLayoutManager implements LayoutManager2, Serializable {

	/**
	 * Percentages are meant to be in 1..100. A zero makes preferredLayoutSize divide by zero and
	 * throw ArithmeticException.
	 */
	private int horizontalPercentage;
	private int verticalPercentage;

	/**
	 * Centers the first component on the current container and sets
	 * it's size according to specified percentage.
	 * 
	 * @param horizontalPercentage
	 *            percentage of horizontal space the first component
	 *            takes
	 * @param verticalPercentage
	 *            percentage of vertical space the first component
	 *            takes
	 */
	public PercentageLayoutManager(int horizontalPercentage, int verticalPercentage) {
		this.horizontalPercentage = horizontalPercentage;
		this.verticalPercentage = verticalPercentage;
	}

	public void addLayoutComponent(String name, Component comp) {
		// ne podpiramo komponent z imeni
	}

	public void invalidateLayout(Container target) {
		// ne delamo predpomnilnika
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public Dimension maximumLayoutSize(Container target) {
		return null;
	}

	public Dimension minimumLayoutSize(Container target) {
		// Needs at least one component, because getComponent(0) on an empty container throws
		// ArrayIndexOutOfBoundsException.
		return target.getComponent(0).getMinimumSize();
	}

	public Dimension preferredLayoutSize(Container target) {
		// The preferred size is scaled up so the component gets its preferred size at the given
		// share. For example, 300x200 at 50% and 25% gives 600x800.
		Dimension compPreferredSize = target.getComponent(0).getPreferredSize();
		return new Dimension(compPreferredSize.width * 100 / horizontalPercentage, compPreferredSize.height * 100
				/ verticalPercentage);
	}

	public void addLayoutComponent(Component comp, Object obj) {
		// ne podpiramo komponent z lastnostmi
	}

	public void removeLayoutComponent(Component comp) {
		// ne delamo predpomnilnika
	}

	public void layoutContainer(Container target) {

		Dimension availableSize = target.getSize();
		// For example, an 800x600 container at 50% and 50% gives 400x300, placed at (200,150).
		int width = availableSize.width * horizontalPercentage / 100;
		int height = availableSize.height * verticalPercentage / 100;

		Component comp = target.getComponent(0);
		Dimension compMinSize = comp.getMinimumSize();
		// The minimum size wins over the percentage. If it exceeds the container, the offset goes
		// negative and the component overflows equally on both sides.
		width = Math.max(width, compMinSize.width);
		height = Math.max(height, compMinSize.height);
		comp.setBounds((availableSize.width - width) / 2, (availableSize.height - height) / 2, width, height);
	}
}
