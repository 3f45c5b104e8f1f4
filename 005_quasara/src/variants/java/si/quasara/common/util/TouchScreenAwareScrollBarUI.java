/*
 * Metal scroll bar UI that enlarges the bar and its minimum thumb to touchable sizes when
 * TouchScreenUtils marks a component as decorated, and otherwise defers to Metal.
 */
package si.quasara.common.util;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalScrollBarUI;

public class TouchScreenAwareScrollBarUI extends MetalScrollBarUI {
	private JComponent component;

	public TouchScreenAwareScrollBarUI(JComponent component) {
		this.component = component;
	}

	/**
	 * Swing's UIManager calls this factory reflectively for each scroll bar once registerAsDefault
	 * has stored this class name.
	 */
	public static ComponentUI createUI(JComponent c) {
		return new TouchScreenAwareScrollBarUI(c);
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {

		if (TouchScreenUtils.isDecorated(c)) {
			if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {
				// Thickness is MIN_TOUCHABLE_SIZE and length is three times that plus 10, so a
				// size of 40 would give 40 by 130.
				return new Dimension(TouchScreenUtils.MIN_TOUCHABLE_SIZE,
						TouchScreenUtils.MIN_TOUCHABLE_SIZE * 3 + 10);
			} else {
				return new Dimension(TouchScreenUtils.MIN_TOUCHABLE_SIZE * 3 + 10,
						TouchScreenUtils.MIN_TOUCHABLE_SIZE);
			}
		} else {
			return super.getPreferredSize(c);
		}
	}

	@Override
	protected Dimension getMinimumThumbSize() {
		// Checks the component given at creation, whereas getPreferredSize checks the component
		// Swing passes in.
		return TouchScreenUtils.isDecorated(component) ? TouchScreenUtils.calculateTouchableSize(component) : super
				.getMinimumThumbSize();
	}

	public static void registerAsDefault() {
		UIManager.getLookAndFeelDefaults().put("ScrollBarUI", TouchScreenAwareScrollBarUI.class.getName());
	}

}
