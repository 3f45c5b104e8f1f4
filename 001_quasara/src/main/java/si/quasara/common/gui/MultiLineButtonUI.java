/*
 * Paints Swing buttons with a gradient or flat background and draws text that may span several
 * lines, either from embedded newlines or from wrapping to the button width. One shared instance
 * serves every button, so per-button data lives in client properties: getSize stores its last
 * measurement there, and both getPreferredSize and the text painter read it. update picks the
 * background, then paint lays out the button and calls the paintText override, which hands
 * multi-line text to the static paintText. That method places each line with calculateX and, for
 * CENTER or BOTTOM alignment, measures the text with getSize first. registerAsDefault installs the
 * class as the look-and-feel's ButtonUI, and the static gradient flag applies to all buttons at
 * once.
 */
package si.quasara.common.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.metal.MetalButtonUI;

import si.quasara.common.Pair;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.ImagePanel;

/**
 * An extended MetalButtonUI that paints multi-line and wrapped text for buttons
 * on a gradient background.
 */
public class MultiLineButtonUI extends MetalButtonUI {

	/**
	 * Flat fill used in place of the gradient image when image painting is turned off or when a
	 * selected-state colour is not involved.
	 */
	private static final Color OCEAN_GRADIENT_COLOR = new Color(0xDDE8F3);
	/**
	 * Single instance returned by createUI for every button, so anything that varies per button
	 * must be kept on the component itself.
	 */
	private static final MultiLineButtonUI instance = new MultiLineButtonUI();
	/**
	 * Loaded from the classpath once, when the class initialises, and stretched over unselected
	 * buttons whose background is still a UIResource.
	 */
	public static final Image GRADIENT_IMAGE = new ImageIcon(MultiLineButtonUI.class.getResource("/oceanGradient.jpg"))
		.getImage();
	/**
	 * Static, so a change through setShouldPaintGradientImage affects every button painted
	 * afterwards.
	 */
	private static boolean shouldPaintGradientImage = true;
	/**
	 * Gates only reading the cache in getSize; measurements are stored as client properties either
	 * way.
	 */
	private static final boolean ENABLE_SIZE_CACHING = true;
	private static final boolean ENABLE_TEXT_IMAGE_CACHING = false;

	public static ComponentUI createUI(JComponent c) {
		return instance;
	}

	// rewrite update method with gradient
	@Override
	public void update(Graphics g, JComponent c) {
		// Disabled buttons and ones with contentAreaFilled off fall through to Metal's update.
		// Ordinary buttons get the custom background unless armed or pressed, so the pressed look
		// comes from Metal; toolbar buttons get it only on rollover or when selected. drawGradient
		// returns true in every branch, so once it runs the method paints and returns without
		// calling super.update.
		AbstractButton button = (AbstractButton) c;

		if (button.isContentAreaFilled() && c.isEnabled())
		{
			ButtonModel model = button.getModel();

			if (!isToolBarButton(c))
			{
				if (!model.isArmed() && !model.isPressed() && drawGradient(c, g, 0, 0, c.getWidth(), c.getHeight()
					, true))
				{
					paint(g, c);
					return;
				}
			} else if ((model.isRollover() || model.isSelected()) && drawGradient(c, g, 0, 0, c.getWidth(),
				c.getHeight(), true))
			{
				paint(g, c);
				return;
			}
		}

		super.update(g, c);
	}

	/**
	 * Selected buttons get a solid fill: the select colour when the background is still a
	 * UIResource, otherwise a darker shade of the custom background. Unselected buttons get the
	 * stretched gradient image, or a flat fill with the ocean colour or the custom background when
	 * the image is off or the background is not a UIResource. Each fill covers the whole component
	 * and restores the previous Graphics colour.
	 */
	private boolean drawGradient(JComponent c, Graphics g, int x, int y, int width, int height, boolean visible) {
		AbstractButton button = (AbstractButton) c;
		ButtonModel model = button.getModel();

		boolean hasOriginalColor = (c.getBackground() instanceof UIResource);

		if (model.isSelected())
		{
			Color prevColor = g.getColor();
			g.setColor(hasOriginalColor ? getSelectColor() : c.getBackground().darker());
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
			g.setColor(prevColor);
		} else
		{
			if (hasOriginalColor && shouldPaintGradientImage)
			{
				ImagePanel.paintImage(g, c, GRADIENT_IMAGE, ImagePanel.StretchMode.FILL, 0, 0, false);
			} else
			{
				Color prevColor = g.getColor();
				g.setColor(hasOriginalColor ? OCEAN_GRADIENT_COLOR : c.getBackground());
				g.fillRect(0, 0, c.getWidth(), c.getHeight());
				g.setColor(prevColor);
			}
		}
		return true;
	}

	public static void setShouldPaintGradientImage(boolean shouldPaintGradientImage) {
		MultiLineButtonUI.shouldPaintGradientImage = shouldPaintGradientImage;
	}

	// check to see if the button is in a toolbar
	static boolean isToolBarButton(JComponent c) {
		// Only the direct parent is checked, so a button nested in a panel inside a toolbar counts
		// as an ordinary button.
		return (c.getParent() instanceof JToolBar);
	}

	/**
	 * Matching the preferred size keeps layouts from shrinking the button below its measured text.
	 */
	@Override
	public Dimension getMinimumSize(JComponent c) {
		return getPreferredSize(c);
	}

	/**
	 * Returns the preferred size, measuring the text when it spans several lines.
	 * @param c the component
	 * @return the preferred size
	 */
	@Override
	public Dimension getPreferredSize(JComponent c) {
		// Text is measured against a fixed 1000-pixel width, so wrapping only breaks lines longer
		// than that; the icon width, the icon-text gap and 3 extra pixels are added. Example:
		// insets of 5 on each side, text 80x32 and an icon 16 wide with gap 4 give 5+80+5+16+4+3 =
		// 113 by 5+32+5 = 42.
		AbstractButton button = (AbstractButton) c;
		if (isMultiline(button))
		{
			Insets insets = button.getInsets();

			Dimension size = getSize(button, 1000, button.getText(), isLineWrapEnabled(button));
			Icon icon = button.getIcon();

			return new Dimension(insets.left + size.width + insets.right
				+ (icon == null ? 0 : icon.getIconWidth() + button.getIconTextGap()) + 3, insets.top + size.height
				+ insets.bottom);
		} else
		{
			return super.getPreferredSize(c);
		}
	}

	/**
	 * True whenever wrapping is on, even for single-line text, or when the text contains a
	 * newline; null text without wrapping counts as single-line.
	 */
	private boolean isMultiline(JComponent c) {
		if (isLineWrapEnabled(c))
		{
			return true;
		}
		String text = ((AbstractButton) c).getText();
		return text != null && text.contains("\n");
	}

	/**
	 * Only MgButton and MgToggleButton can turn wrapping on; every other button reports false.
	 */
	private static boolean isLineWrapEnabled(JComponent c) {
		return (c instanceof MgButton && ((MgButton) c).isLineWrap()) || (c instanceof MgToggleButton
			&& ((MgToggleButton) c).isLineWrap());
	}

	@Override
	protected void paintText(Graphics g, JComponent c, Rectangle textRect, String text) {
		// The colour is restored afterwards because the multi-line painter sets the text colour on
		// the shared Graphics.
		Color prevColor = g.getColor();
		if (isMultiline(c))
		{
			Graphics2D g2 = (Graphics2D) g;
			AbstractButton button = (AbstractButton) c;
			text = button.getText(); // paint the full button text instead of the text passed in
			paintText(button, text, textRect, g2);
		} else
		{
			super.paintText(g, c, textRect, text);
		}
		g.setColor(prevColor);
	}

	private Object getState(AbstractButton button) {
		return new Pair<Pair<Dimension, Boolean>, Pair<String,
			Font>>(new Pair<Dimension, Boolean>(button.getSize(), button.getModel().isEnabled()), new Pair(
			button.getText(), button.getFont()));
	}

	/**
	 * Disabled buttons use Metal's disabled text colour. When an icon is present the horizontal
	 * alignment is forced to LEFT, so text starts at the left edge of textRect.
	 */
	private void paintText(AbstractButton button, String text, Rectangle textRect, Graphics2D g2) {
		ButtonModel model = button.getModel();
		g2.setColor(model.isEnabled() ? button.getForeground() : getDisabledTextColor());

		boolean wrapStyleWord = (button instanceof MgButton && ((MgButton) button).isWrapStyleWord())
			|| (button instanceof MgToggleButton && ((MgToggleButton) button).isWrapStyleWord());
		paintText(g2, button, text, textRect, isLineWrapEnabled(button), wrapStyleWord, button.getIcon() == null ? button.getHorizontalAlignment() : AbstractButton.LEFT, button.getVerticalAlignment(), button.getMargin());
	}

	/**
	 * Draws text line by line from a y chosen by vertical alignment, wrapping each
	 * newline-separated line to textRect when lineWrapEnabled is set; wrapStyleWord selects breaks
	 * at word boundaries instead of between any characters.
	 */
	public static void paintText(Graphics2D g2, JComponent component, String text, Rectangle textRect, boolean lineWrapEnabled, boolean wrapStyleWord, int horizontalAlignment, int verticalAlignment, Insets margin) {
		Font font = component.getFont();
		FontRenderContext frc = new FontRenderContext(null, true, false);

		float y;
		// CENTER measures the text at the full component width and splits the spare height,
		// clamping to 0 when the text is taller; with height 50 and text height 32 the integer
		// division gives y = 9. TOP and BOTTOM use the margin instead, and any other value throws.
		switch (verticalAlignment) {
			case AbstractButton.CENTER:
				Dimension textSize = getSize(component, component.getWidth(), text, lineWrapEnabled);
				y = component.getSize().height < textSize.height ? 0 : (component.getSize().height - textSize.height) / 2;
				break;
			case AbstractButton.TOP:
				y = margin.top;
				break;

			case AbstractButton.BOTTOM:
				textSize = getSize(component, component.getWidth(), text, lineWrapEnabled);
				y = component.getSize().height - margin.bottom - textSize.height;
				break;
			default:
				throw new UnsupportedOperationException("Not implemented!");
		}
		BreakIterator breakIterator = wrapStyleWord ? BreakIterator.getLineInstance()
			: BreakIterator.getCharacterInstance();

		if (text != null && text.length() > 0)
		{
			// StringTokenizer skips empty tokens, so consecutive newlines produce no blank line
			// and leading or trailing newlines add no height.
			StringTokenizer tokenizer = new StringTokenizer(text, "\n");
			g2.setFont(font);

			while (tokenizer.hasMoreTokens()) {
				String textLine = tokenizer.nextToken();
				int availableWidth = textRect.width + 1;
				float x;
				float width = g2.getFontMetrics().stringWidth(textLine);

				if (lineWrapEnabled)
				{
					AttributedString as = new AttributedString(textLine);
					as.addAttributes(font.getAttributes(), 0, textLine.length());
					AttributedCharacterIterator aci = as.getIterator();
					LineBreakMeasurer lbm = new LineBreakMeasurer(aci, breakIterator, frc);

					// Each nextLayout takes as many characters as fit in availableWidth; x uses
					// the visible advance, which leaves out trailing whitespace, and the baseline
					// sits one ascent below y before y moves down by the full line height.
					while (lbm.getPosition() < aci.getEndIndex()) {
						TextLayout textLayout = lbm.nextLayout(availableWidth);
						x = calculateX(textRect, textLayout.getVisibleAdvance(), horizontalAlignment);
						textLayout.draw(g2, x, y + textLayout.getAscent());
						y += textLayout.getDescent() + textLayout.getLeading() + textLayout.getAscent();
					}
				} else
				{
					// Unwrapped lines use the width from g2's font metrics and are drawn at
					// integer coordinates truncated from the float position.
					x = calculateX(textRect, width, horizontalAlignment);

					LineMetrics lineMetrics = g2.getFont().getLineMetrics(textLine, frc);

					BasicGraphicsUtils.drawString(component, g2, textLine, (int) x, (int) (y + lineMetrics.getAscent()));
					y += lineMetrics.getDescent() + lineMetrics.getLeading() + lineMetrics.getAscent();
				}
			}
		}
	}

	/**
	 * Example: textRect at x 10 and width 100 with text 60 wide gives 30 for CENTER, 10 for LEFT
	 * and 50 for RIGHT; text wider than the rectangle yields an x left of textRect for CENTER and
	 * RIGHT. Alignments that do not normalise to one of these three throw.
	 */
	private static float calculateX(Rectangle textRect, float textWidth, int horizontalAlignment) {
		int actualAlignment = MgWidgetUtils.normalizeHorizontalAlignment(null, horizontalAlignment);
		switch (actualAlignment) {
			case AbstractButton.CENTER:
				return textRect.x + (textRect.width - textWidth) / 2f;
			case AbstractButton.LEFT:
				return textRect.x;
			case AbstractButton.RIGHT:
				return textRect.x + (textRect.width - textWidth);
			default:
				throw new UnsupportedOperationException("Not implemented!");
		}
	}

	@Override
	protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect, Rectangle textRect, Rectangle iconRect) {
		// The rectangle uses half of the left and right insets but the full top and bottom ones,
		// and the two outlines are drawn outside it: black one pixel out, white two pixels out.
		// With insets of 4 and a 100x40 button, focusRect is (2,4,95,31), the black outline starts
		// at (1,3) and the white at (0,2).
		Insets insets = b.getInsets();

		Rectangle focusRect =
			new Rectangle(insets.left / 2, insets.top,
				b.getWidth() - insets.left / 2 - insets.right / 2 - 1,
				b.getHeight() - insets.top - insets.bottom - 1);

		g.setColor(Color.BLACK);
		g.drawRect(focusRect.x - 1, focusRect.y - 1, focusRect.width + 1, focusRect.height + 1);
		g.setColor(Color.WHITE);
		g.drawRect(focusRect.x - 2, focusRect.y - 2, focusRect.width + 3, focusRect.height + 3);
	}

	/**
	 * Measures the size of the text, caching the result as a client property of the component.
	 * @param width the View constraints for the width
	 * @return the size dimension
	 */
	public static Dimension getSize(JComponent component, int width, String text, boolean lineWrapEnabled) {
		// Line heights add ascent, descent and leading, and the width is the widest line, both
		// rounded up. A width of 0 or less, or null or empty text, yields 0x0, which is cached
		// like any other result.
		FontRenderContext frc = new FontRenderContext(null, true, false);
		// The key holds text, width, font and wrap mode. Only the latest measurement is kept.
		String cacheKey = "MultiLineButtonUI.CachedSize." + text + "." + width + "." + component.getFont() + "." + lineWrapEnabled;
		// A hit returns the same Dimension object stored on the component, so callers must not
		// modify it.
		Dimension cachedSize = cacheKey.equals(component.getClientProperty("MultiLineButtonUI.CachedSizeKey"))
			? (Dimension) component.getClientProperty("MultiLineButtonUI.CachedSize") : null;
		if (cachedSize != null && ENABLE_SIZE_CACHING)
		{
			return cachedSize;
		}

		float height = 0;
		float maxWidth = 0;

		if (width > 0 && text != null && text.length() > 0)
		{
			StringTokenizer tokenizer = new StringTokenizer(text, "\n");
			while (tokenizer.hasMoreTokens()) {
				String textLine = tokenizer.nextToken();
				if (lineWrapEnabled)
				{
					AttributedString as = new AttributedString(textLine);
					as.addAttribute(TextAttribute.FONT, component.getFont());

					AttributedCharacterIterator aci = as.getIterator();
					// This measurer uses the default line-break rules, regardless of any
					// wrapStyleWord setting.
					LineBreakMeasurer lbm = new LineBreakMeasurer(aci, frc);

					while (lbm.getPosition() < aci.getEndIndex()) {
						TextLayout textLayout = lbm.nextLayout(width);
						height += textLayout.getDescent() + textLayout.getLeading() + textLayout.getAscent();
						maxWidth = Math.max(maxWidth, textLayout.getVisibleAdvance());
					}
				} else
				{
					LineMetrics lineMetrics = component.getFont().getLineMetrics(textLine, frc);
					height += lineMetrics.getDescent() + lineMetrics.getLeading() + lineMetrics.getAscent();
					maxWidth = Math.max(maxWidth, (float) component.getFont().getStringBounds(textLine, frc).getWidth());
				}
			}
		}

		Dimension size = new Dimension((int) Math.ceil(maxWidth), (int) Math.ceil(height));
		component.putClientProperty("MultiLineButtonUI.CachedSizeKey", cacheKey);
		component.putClientProperty("MultiLineButtonUI.CachedSize", size);
		return size;
	}

	/**
	 * UIManager then resolves ButtonUI to this class and calls createUI, so JButtons created
	 * afterwards share the instance; putting null removes the gradient and background defaults.
	 */
	public static void registerAsDefault() {
		UIManager.getLookAndFeelDefaults().put("ButtonUI", MultiLineButtonUI.class.getName());
		UIManager.getLookAndFeelDefaults().put("Button.gradient", null);
		UIManager.getLookAndFeelDefaults().put("Button.background", null);
	}
}
