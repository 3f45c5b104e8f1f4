/*
 * Holds up to four components for the corners of a button and paints them straight onto the
 * button's Graphics, without adding them as children. Each setter stores its component, gives it a
 * font derived from the button font, and repaints the button if it is showing. The button has to
 * call paintComponent after its own painting so that the corner components appear on top.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector;

import java.awt.Font;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import si.quasara.blagajna.common.Configuration;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class SalesButtonDecorator {
	private AbstractButton button;

	private JComponent topLeftComponent;
	private JComponent topRightComponent;
	private JComponent bottomLeftComponent;
	private JComponent bottomRightComponent;

	public SalesButtonDecorator(AbstractButton button) {
		this.button = button;
	}

	public JComponent getTopLeftComponent() {
		return topLeftComponent;
	}

	public void setTopLeftComponent(JComponent topLeftComponent) {
		this.topLeftComponent = topLeftComponent;
		updateFontAndRepaint(topLeftComponent);
	}

	public JComponent getTopRightComponent() {
		return topRightComponent;
	}

	public void setTopRightComponent(JComponent topRightComponent) {
		this.topRightComponent = topRightComponent;
		updateFontAndRepaint(topRightComponent);
	}

	public JComponent getBottomLeftComponent() {
		return bottomLeftComponent;
	}

	public void setBottomLeftComponent(JComponent bottomLeftComponent) {
		this.bottomLeftComponent = bottomLeftComponent;
		updateFontAndRepaint(bottomLeftComponent);
	}

	public JComponent getBottomRightComponent() {
		return bottomRightComponent;
	}

	public void setBottomRightComponent(JComponent bottomRightComponent) {
		this.bottomRightComponent = bottomRightComponent;
		updateFontAndRepaint(bottomRightComponent);
	}

	private void updateFontAndRepaint(JComponent component) {
		updateFont(component, button.getFont());
		if (button.isShowing()) {
			button.repaint();
		}
	}

	public void paintComponent(Graphics g) {
		if (topLeftComponent != null) {
			// Left corners sit at a fixed x of 3 and top corners at y 0.
			paintComponent(topLeftComponent, 3, 0, g);
		}
		if (topRightComponent != null) {
			paintComponent(topRightComponent, calculateDx(topRightComponent), 0, g);
		}
		if (bottomLeftComponent != null) {
			paintComponent(bottomLeftComponent, 3, calculateDy(bottomLeftComponent), g);
		}
		if (bottomRightComponent != null) {
			paintComponent(bottomRightComponent, calculateDx(bottomRightComponent),
					calculateDy(bottomRightComponent), g);
		}
	}

	private void paintComponent(JComponent component, int dx, int dy, Graphics g) {
		// The components are never laid out by a parent, so each one is sized to its preferred
		// size just before it is painted.
		component.setSize(component.getPreferredSize());
		// Translating moves the origin to the corner; undoing it afterwards keeps the origin
		// correct for the other corners and for any later painting.
		g.translate(dx, dy);
		component.paint(g);
		g.translate(-dx, -dy);
	}

	private int calculateDy(JComponent component) {
		// For example, a 60-pixel-high button with a bottom margin of 3 and a 14-pixel component
		// gives y 43, so the component ends at the bottom margin.
		return button.getHeight() - button.getMargin().bottom - component.getPreferredSize().height;
	}

	private int calculateDx(JComponent component) {
		int dx;
		if (button.getComponentOrientation().isLeftToRight()) {
			// For example, a width of 100, a right margin of 5 and a 40-pixel component give x 55,
			// or 47 under Nimbus; right-to-left buttons place the component at x 4.
			dx = button.getWidth() - button.getMargin().right - component.getPreferredSize().width;
			if (MgWidgetUtils.isNimbus()) {
				dx -= 8;
			}
		} else {
			dx = 4;
		}
		return dx;
	}

	public void setFont(Font f) {
		// Null corners are skipped by updateFont.
		updateFont(topLeftComponent, f);
		updateFont(topRightComponent, f);
		updateFont(bottomLeftComponent, f);
		updateFont(bottomRightComponent, f);
	}

	private void updateFont(JComponent component, Font f) {
		if (component == null) {
			return;
		}
		component.setFont(deriveFont(f));
	}

	private Font deriveFont(Font f) {
		// By default the configuration property is true, giving a plain 10-point font; otherwise
		// the button font is made bold at its own size.
		return useSmallFontForPriceOnSalesButton() ? f.deriveFont(Font.PLAIN, 10f) : f.deriveFont(Font.BOLD);
	}

	private boolean useSmallFontForPriceOnSalesButton() {
		return Configuration.getBooleanProperty("UseSmallFontForPriceOnSalesButton", true);
	}
}
