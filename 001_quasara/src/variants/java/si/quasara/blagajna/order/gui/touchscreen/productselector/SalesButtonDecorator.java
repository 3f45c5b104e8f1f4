/*
 * Paints up to four extra components into the corners of a sales button, on top of the button's
 * own painting. Each corner setter stores its component, gives it a font derived from the button's
 * font and repaints the button if it is showing. setFont reapplies derived fonts to every corner
 * that is set. paintComponent(Graphics) has to be called from the button's own painting with the
 * button's graphics, because each position is computed from the button's size, margins and
 * orientation.
 */
package si.quasara.blagajna.order.gui.touchscreen.productselector;

import java.awt.Font;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PriceOnButtonSize;
import si.quasara.common.gui.JMoneyLabel;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

/** 
 * Paints additional components in the corners of a sales button.
 */
public class SalesButtonDecorator {

	private AbstractButton button;
	private JComponent topLeftComponent;
	private JComponent topRightComponent;
	private JComponent bottomLeftComponent;
	private JComponent bottomRightComponent;


	public SalesButtonDecorator (AbstractButton button) {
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
		if(button.isShowing()) {
			button.repaint();
		}
	}

	public void paintComponent(Graphics g) {

		// Empty corners are skipped. Left corners always sit at x = 3, and the other positions are
		// computed from the button and the component's preferred size.
		if(topLeftComponent!=null) {
			paintComponent(topLeftComponent, 3, 0, g);
		}
		if(topRightComponent!=null) {
			paintComponent(topRightComponent, calculateDx(topRightComponent), 0, g);
		}
		if(bottomLeftComponent!=null) {
			paintComponent(bottomLeftComponent, 3, calculateDy(bottomLeftComponent), g);
		}
		if(bottomRightComponent!=null) {
			paintComponent(bottomRightComponent, calculateDx(bottomRightComponent), calculateDy(bottomRightComponent), g);
		}

	}

	private void paintComponent(JComponent component, int dx, int dy,  Graphics g) {
		
		// The component has no parent to lay it out, so its size is set here from its preferred
		// size before painting. The translation is undone afterwards so the next corner starts
		// again from the button's origin.
		component.setSize(component.getPreferredSize());
		g.translate(dx, dy);
		component.paint(g);
		g.translate(-dx, -dy);
	}

	private int calculateDy(JComponent component) {
		// Example: a button height of 60, a bottom margin of 2 and a preferred height of 15 give y
		// = 43, so the component's bottom edge meets the margin.
		return  button.getHeight() - button.getMargin().bottom - component.getPreferredSize().height;
	}

	private int calculateDx(JComponent component) {
		int dx;
		if(button.getComponentOrientation().isLeftToRight()) {
			dx = button.getWidth() - button.getMargin().right - component.getPreferredSize().width;
			if(MgWidgetUtils.isNimbus()) { // Nimbus: dodaten zamik 8 pik
				dx -= 8;
			}
		} else {
			dx = 4;
		}
		return dx;
	}
	
	public void setFont(Font f) {
		updateFont(topLeftComponent, f);
		updateFont(topRightComponent, f);
		updateFont(bottomLeftComponent, f);
		updateFont(bottomRightComponent, f);
	}
	
	private void updateFont(JComponent component, Font f) {
		if(component==null) {
			return;
		}
		// Only JMoneyLabel components get the scaled size. Every derived font is plain, whatever
		// the button's style.
		boolean isPriceLabel = component instanceof JMoneyLabel;
		component.setFont(deriveFont(f, isPriceLabel));
	}
	
	private Font deriveFont(Font f, boolean useFontScaleFactor) {
		float size = f.getSize();
		PriceOnButtonSize priceSize = OrganizationUnitSettings.getInstance().getPriceOnProductButtonSize();
		if(useFontScaleFactor) {
			// Example: a 12 point font with a factor of 1.5 gives 18 points.
			size *= priceSize.getFontSizeFactor();
		}
		return f.deriveFont(Font.PLAIN, size);
	}
}
