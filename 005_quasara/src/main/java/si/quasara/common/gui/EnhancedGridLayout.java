/*
 * Lays out a container's children in a rows-by-cols grid whose columns and rows share the space in
 * proportion to weights, with a fixed pixel gap between neighbours. The constructor turns both
 * weight arrays into fractions summing to 1 and totals the gaps once, and both size calculation
 * and layout read those fields. Children are placed only by their order in the container, row by
 * row, so the add and remove hooks do nothing and children past rows*cols get no bounds.
 */
package si.quasara.common.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Enhanced version of GridLayout. Allows multiple columns and rows having variable weights. Weights are expressed as
 * floats (e.g. 1.0, or 20.5).
 *
 */
public class EnhancedGridLayout implements LayoutManager2 {

	/**
	 * cols must not exceed horizontalWeights.length and rows must not exceed
	 * verticalWeights.length, because weights and sizes are indexed by column and row.
	 */
	private int rows;
	private int cols;
	private float[] horizontalWeights;
	private float[] verticalWeights;
	private int[] horizontalGaps;
	private int[] verticalGaps;
	/**
	 * Sum of the gaps, taken off the available length before it is split by weight.
	 */
	private int totalHorizontalGaps;
	private int totalVerticalGaps;

	/**
	 * Gaps sit between weights, so each gap array needs exactly one entry fewer; three columns
	 * take two gaps.
	 */
	public EnhancedGridLayout(int rows, int cols, float[] horizontalWeights, int[] horizontalGaps, float[] verticalWeights, int[] verticalGaps) {
		if (horizontalWeights.length - 1 != horizontalGaps.length) {
			throw new IllegalArgumentException("horizontalWeights should contain one element more than horizontalGaps!");
		}
		if (verticalWeights.length - 1 != verticalGaps.length) {
			throw new IllegalArgumentException("verticalWeights should contain one element more than verticalGaps!");
		}
		this.rows = rows;
		this.cols = cols;
		this.horizontalWeights = calculateRelativeWeights(horizontalWeights);
		this.verticalWeights = calculateRelativeWeights(verticalWeights);
		this.horizontalGaps = horizontalGaps;
		this.verticalGaps = verticalGaps;
		totalHorizontalGaps = 0;
		for (int gap : horizontalGaps) {
			totalHorizontalGaps += gap;
		}
		totalVerticalGaps = 0;
		for (int gap : verticalGaps) {
			totalVerticalGaps += gap;
		}
	}

	/**
	 * Divides each weight by the sum in place and returns the same array, so the array given to
	 * the constructor holds the fractions afterwards; weights 1, 1, 2 become 0.25, 0.25, 0.5.
	 */
	private float[] calculateRelativeWeights(float[] weights) {
		float totalWeight = 0;
		for (float weight : weights) {
			totalWeight += weight;
		}
		for (int i = 0; i < weights.length; i++) {
			float weight = weights[i];
			weights[i] = weight / totalWeight;
		}
		return weights;
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		// Finds the widest and the tallest preferred size among placed children and keeps the
		// weight of the column or row where each was found.
		int maxPreferredWidth = 0;
		float maxPreferredWidthWeight = 0;
		int maxPreferredHeight = 0;
		float maxPreferredHeightWeight = 0;

		for (int row = 0; row < rows; row++) {
			for (int col = 0; col < cols; col++) {
				int index = row * cols + col;
				if (index < parent.getComponentCount()) {
					Component component = parent.getComponent(index);
					Dimension preferredSize = component.getPreferredSize();
					if (preferredSize.width > maxPreferredWidth) {
						maxPreferredWidth = preferredSize.width;
						maxPreferredWidthWeight = horizontalWeights[col];
					}
					if (preferredSize.height > maxPreferredHeight) {
						maxPreferredHeight = preferredSize.height;
						maxPreferredHeightWeight = verticalWeights[row];
					}
				}
			}
		}

		Insets insets = parent.getInsets();
		Dimension size = new Dimension(insets.left + insets.right + totalHorizontalGaps, insets.top + insets.bottom + totalVerticalGaps);

		// Scales so that widest child's cell just fits it and every column gets its proportional
		// share: with weights 0.25, 0.25, 0.5 and a widest child of 100 in a 0.25 column, widths
		// add 100, 100 and 200. The running total is truncated to int after each addition.
		for (float horizontalWeight : horizontalWeights) {
			size.width += maxPreferredWidth * (horizontalWeight / maxPreferredWidthWeight);
		}
		for (float verticalWeight : verticalWeights) {
			size.height += maxPreferredHeight * (verticalWeight / maxPreferredHeightWeight);
		}
		return size;
	}

	/**
	 * Fixed sizes, not derived from the children.
	 */
	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return new Dimension(10, 10);
	}

	@Override
	public Dimension maximumLayoutSize(Container parent) {
		return new Dimension(1000, 1000);
	}

	@Override
	public void layoutContainer(Container parent) {
		Insets insets = parent.getInsets();
		int availableWidth = parent.getWidth() - (insets.left + insets.right);
		int availableHeight = parent.getHeight() - (insets.top + insets.bottom);
		// Each weighted share is truncated, so a few pixels can stay unused at the right and
		// bottom: 298 pixels over three equal weights give 99 each, leaving 1.
		int[] absoluteWidths = calculateAbsoluteSizes(availableWidth - totalHorizontalGaps, horizontalWeights);
		int[] absoluteHeights = calculateAbsoluteSizes(availableHeight - totalVerticalGaps, verticalWeights);

		int y = insets.top;
		for (int row = 0; row < rows; row++) {
			int x = insets.left;
			for (int col = 0; col < cols; col++) {
				int index = row * cols + col;
				if (index < parent.getComponentCount()) {
					Component component = parent.getComponent(row * cols + col);
					component.setBounds(x, y, absoluteWidths[col], absoluteHeights[row]);
				}
				// No gap follows the last column, whose index equals horizontalGaps.length.
				x += absoluteWidths[col] + (col < horizontalGaps.length ? horizontalGaps[col] : 0);
			}
			y += absoluteHeights[row] + (row < verticalGaps.length ? verticalGaps[row] : 0);
		}
	}

	private int[] calculateAbsoluteSizes(int width, float[] weights) {
		int[] widths = new int[weights.length];
		for (int i = 0; i < weights.length; i++) {
			float weight = weights[i];
			widths[i] = (int) (weight * width);
		}
		return widths;
	}

	/**
	 * Constraints and names are ignored; position comes only from the child's index in the
	 * container.
	 */
	@Override
	public void addLayoutComponent(Component comp, Object constraints) {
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
	public void addLayoutComponent(String name, Component comp) {
	}

	@Override
	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * Demo with six buttons in a 2-by-3 grid, equal weights and one-pixel gaps; prints the
	 * preferred sizes before pack applies them.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame("test");
		JPanel panel = new JPanel(new EnhancedGridLayout(2, 3, new float[]{1, 1, 1}, new int[]{1, 1}, new float[]{1, 1, 1}, new int[]{1, 1}));
		panel.add(new JButton("Ena"));
		panel.add(new JButton("Dva"));
		panel.add(new JButton("Tri"));
		panel.add(new JButton("\u0160tiri"));
		panel.add(new JButton("Pet"));
		panel.add(new JButton("\u0160est"));
		frame.setContentPane(panel);
		System.out.println("panel.getPreferredSize() = " + panel.getPreferredSize());
		System.out.println("frame.getPreferredSize() = " + frame.getPreferredSize());
		frame.pack();
		frame.setVisible(true);
	}
}
