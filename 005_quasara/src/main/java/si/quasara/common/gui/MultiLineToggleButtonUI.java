/*
 * Sizes and paints toggle-button text over several lines when the text contains a newline, or when
 * the button is an MgButton or MgToggleButton with line wrap turned on. Other buttons fall back to
 * the Metal behaviour. Measuring and drawing are delegated to the static helpers of
 * MultiLineButtonUI, so toggle buttons and plain buttons lay out text the same way. createUI hands
 * one shared instance to every component, and registerAsDefault installs the class as the
 * toggle-button UI in the current look-and-feel defaults.
 */
package si.quasara.common.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalToggleButtonUI;

import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgToggleButton;

public class MultiLineToggleButtonUI extends MetalToggleButtonUI {
	/**
	 * Shared by all toggle buttons, which works because the delegate keeps no per-button fields.
	 */
	private static final MultiLineToggleButtonUI instance = new MultiLineToggleButtonUI();
	
	public static ComponentUI createUI(JComponent c) {
		return instance;
	}
	
	@Override
	public Dimension getMinimumSize(JComponent c) {
		// Minimum equals preferred, so a layout cannot shrink the button below its measured text
		// block.
		return getPreferredSize(c);
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		AbstractButton button = (AbstractButton) c;
		if (isMultiline(button)) {
			Insets insets = button.getInsets();
			// Text is measured against a fixed 1000-pixel width rather than the button width, so
			// wrapped text only breaks past 1000 pixels; with insets 5/5, text 80 wide, a 16-pixel
			// icon and gap 4 the result is 5+80+5+20+3 = 113 wide.
			Dimension size = MultiLineButtonUI.getSize(button, 1000, button.getText(), isLineWrapEnabled(button));
			Icon icon = button.getIcon();
			return new Dimension(
					insets.left + size.width + insets.right + (icon == null ? 0 : icon.getIconWidth() + button.getIconTextGap()) + 3,
					insets.top + size.height + insets.bottom);
		} else {
			return super.getPreferredSize(c);
		}
	}
	
	private boolean isMultiline(JComponent c) {
		if (isLineWrapEnabled(c)) {
			return true;
		}
		String text = ((AbstractButton) c).getText();
		// Without line wrap, only an explicit newline makes the text multi-line; null text stays
		// on the Metal path.
		return text != null && text.contains("\n");
	}
	
	private static boolean isLineWrapEnabled(JComponent c) {
		return (c instanceof MgButton && ((MgButton) c).isLineWrap()) || (c instanceof MgToggleButton && ((MgToggleButton) c).isLineWrap());
	}

	@Override
	protected void paintText(final Graphics g, final JComponent c, final Rectangle textRect, String text) {
		Color prevColor = g.getColor();
		if (isMultiline(c)) {
			Graphics2D g2 = (Graphics2D) g;
			AbstractButton button = (AbstractButton) c;
			// The full text is re-read from the button, because the text passed in comes from
			// Swing's single-line layout and may have been shortened.
			text = button.getText();
			paintText(button, text, textRect, g2);
		} else {
			super.paintText(g, c, textRect, text);
		}
		// Restored on both paths because the multi-line painter sets its own foreground or
		// disabled colour.
		g.setColor(prevColor);
	}

	private void paintText(final AbstractButton button, final String text, final Rectangle textRect,
			Graphics2D g2) {
		ButtonModel model = button.getModel();
		g2.setColor(model.isEnabled() ? button.getForeground() : getDisabledTextColor());
		boolean wrapStyleWord = (button instanceof MgButton && ((MgButton) button).isWrapStyleWord()) || (button instanceof MgToggleButton && ((MgToggleButton) button).isWrapStyleWord());
		// When an icon is present the text is left-aligned inside textRect whatever the button's
		// horizontal alignment is.
		MultiLineButtonUI.paintText (g2, button, text, textRect, isLineWrapEnabled(button), wrapStyleWord, button.getIcon() == null ? button.getHorizontalAlignment() : SwingConstants.LEFT, button.getVerticalAlignment(),
				button.getMargin());
	}
	
	@Override
    protected void paintFocus(Graphics g, AbstractButton b,
                                    Rectangle viewRect, Rectangle textRect, Rectangle iconRect) {
		Insets insets = b.getInsets();
		// The rectangle spans from half the left inset to half the right inset and sits inside the
		// top and bottom insets; for width 100 and insets of 4 this gives x 2 and width 95, then a
		// black outline is drawn one pixel outside it and a white one two pixels outside.
		Rectangle focusRect = new Rectangle(insets.left / 2, insets.top, b.getWidth() - insets.left / 2 - insets.right / 2 - 1, b.getHeight() - insets.top - insets.bottom - 1);
		g.setColor(Color.BLACK);
		g.drawRect(focusRect.x - 1, focusRect.y - 1, focusRect.width + 1, focusRect.height + 1);
		g.setColor(Color.WHITE);
		g.drawRect(focusRect.x - 2, focusRect.y - 2, focusRect.width + 3, focusRect.height + 3);
    }
	
	public static void registerAsDefault() {
		// Only the class name is stored, so Swing calls createUI and receives the shared instance.
		UIManager.getLookAndFeelDefaults().put("ToggleButtonUI", MultiLineToggleButtonUI.class.getName());
	}
	
}
