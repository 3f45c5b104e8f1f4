/*
 * Draws buttons in the Metal look, but with its own background fill, multi-line text and a drawn
 * focus outline. update fills the background through drawGradient for unpressed buttons, and for
 * toolbar buttons only when they are rolled over or selected, then paints without Metal's own
 * background; all other cases go to Metal. The static getSize and paintText measure and draw text
 * split on newlines, optionally wrapped with LineBreakMeasurer, and MultiLineToggleButtonUI calls
 * them as well. Measured sizes, and optionally rendered text images, are cached per button in
 * client properties, as set by Configuration flags read once at class load. createUI hands one
 * shared instance to every component.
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
import java.awt.image.BufferedImage;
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
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.UIResource;
import javax.swing.plaf.metal.MetalButtonUI;

import si.quasara.blagajna.common.Configuration;
import si.quasara.common.Pair;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.ImagePanel;

import sun.swing.SwingUtilities2;

public class MultiLineButtonUI extends MetalButtonUI {
/**
     * The fill color used instead of the gradient image.
     */
    private static final Color OCEAN_GRADIENT_COLOR = new Color(0xDDE8F3);

	private static final MultiLineButtonUI instance = new MultiLineButtonUI();
	/**
	 * Loaded from the classpath root when the class initialises.
	 */
	public static final Image GRADIENT_IMAGE =  new ImageIcon(MultiLineButtonUI.class.getResource("/oceanGradient.jpg")).getImage();
	
	/**
	 * Static, so changing it affects every button painted by this UI from then on.
	 */
	private static boolean shouldPaintGradientImage = true;
	/**
	 * Both flags are read once at class load; size caching defaults to on and text-image caching
	 * to off.
	 */
	private static final boolean ENABLE_SIZE_CACHING = Configuration.getBooleanProperty("EnableSizeCaching", true);
	private static final boolean ENABLE_TEXT_IMAGE_CACHING = Configuration.getBooleanProperty("EnableTextImageCaching", false);

	public static ComponentUI createUI(JComponent c) {
		return instance;
	}

	
	@Override
	public void update(Graphics g, JComponent c) {
		AbstractButton button = (AbstractButton) c;
		// Only enabled buttons that fill their content area get the custom background; disabled
		// ones are painted entirely by Metal.
		if (button.isContentAreaFilled() && c.isEnabled()) {
			ButtonModel model = button.getModel();
			if (!isToolBarButton(c)) {
				// drawGradient always returns true, so these model checks alone decide the path;
				// armed or pressed buttons keep Metal's pressed look, and paint is called directly
				// so Metal does not fill over the custom background.
				if (!model.isArmed() && !model.isPressed() && drawGradient(c, g, 0, 0, c.getWidth(), c.getHeight(), true)) {
					paint(g, c);
					return;
				}
			} else if ((model.isRollover() || model.isSelected()) && drawGradient(c, g, 0, 0, c.getWidth(), c.getHeight(), true)) {
				paint(g, c);
				return;
			}
		}
		super.update(g, c);
	}

	private boolean drawGradient(final JComponent c,
								 final Graphics g,
								 final int x,
								 final int y,
								 final int width,
								 final int height,
								 final boolean visible) {

		AbstractButton button = (AbstractButton) c;
		ButtonModel model = button.getModel();
		// A UIResource background means the look-and-feel default is in effect rather than a
		// colour set on the button.
		boolean hasOriginalColor = c.getBackground() instanceof UIResource;
		if (model.isSelected()) {
			Color prevColor = g.getColor();
			// A selected button gets the theme's select colour, or a darker version of a custom
			// background, and never the image.
			g.setColor(hasOriginalColor ? getSelectColor() : c.getBackground().darker());
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
			g.setColor(prevColor);
			return true;
		}
		if (hasOriginalColor && shouldPaintGradientImage) {
			// The gradient image is stretched over the whole button, but only for default-coloured
			// buttons while the static flag is on.
			ImagePanel.paintImage(g, c, GRADIENT_IMAGE, ImagePanel.StretchMode.FILL, 0, 0, false);
		} else {
			Color prevColor = g.getColor();
			g.setColor(hasOriginalColor ? OCEAN_GRADIENT_COLOR : c.getBackground());
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
			g.setColor(prevColor);
		}
        return true;
    }
	
	/**
	 * Enables or disables painting of the gradient image on buttons with the default background.
	 */
	public static void setShouldPaintGradientImage(boolean shouldPaintGradientImage) {
		MultiLineButtonUI.shouldPaintGradientImage = shouldPaintGradientImage;
	}
	
	static boolean isToolBarButton(JComponent c) {
		// Only the direct parent is checked, so a button nested in a panel inside a toolbar does
		// not count.
		return (c.getParent() instanceof JToolBar);
    }
		
	@Override
	public Dimension getMinimumSize(JComponent c) {
		return getPreferredSize(c);
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		AbstractButton button = (AbstractButton) c;
		if (isMultiline(button)) {
			Insets insets = button.getInsets();
			// Measured against the same fixed 1000-pixel width as the toggle-button UI, with icon
			// width, gap and 3 pixels added.
			Dimension size = getSize(button, 1000, button.getText(), isLineWrapEnabled(button));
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
			text = button.getText();
			// The cached image is redrawn whenever the size, enabled flag, text or font differ
			// from the stored state.
			if (ENABLE_TEXT_IMAGE_CACHING) {
				Object state = getState(button);
				BufferedImage image = (BufferedImage) button.getClientProperty("CachedTextImage");
				if (image == null || !state.equals(button.getClientProperty("CachedTextImage.CachedState"))) {
					// A button-sized ARGB image is drawn at 0,0, so textRect coordinates stay
					// valid and untouched pixels stay transparent over the background.
					image = new BufferedImage(button.getWidth(), button.getHeight(), BufferedImage.TYPE_INT_ARGB);
					Graphics2D imageGraphics = image.createGraphics();
					paintText(button, text, textRect, imageGraphics);
					imageGraphics.dispose();
					button.putClientProperty("CachedTextImage", image);
					button.putClientProperty("CachedTextImage.CachedState", state);
				}
				g2.drawImage(image, 0, 0, button);
			} else {
				paintText(button, text, textRect, g2);
			}
		} else {
			super.paintText(g, c, textRect, text);
		}
		g.setColor(prevColor);
	}

	private Object getState(final AbstractButton button) {
		return new Pair(new Pair(button.getSize(), button.getModel().isEnabled()), new Pair(button.getText(), button.getFont()));
	}

	private void paintText(final AbstractButton button, final String text, final Rectangle textRect,
			Graphics2D g2) {
		ButtonModel model = button.getModel();
		g2.setColor(model.isEnabled() ? button.getForeground() : getDisabledTextColor());
		boolean wrapStyleWord = (button instanceof MgButton && ((MgButton) button).isWrapStyleWord()) || (button instanceof MgToggleButton && ((MgToggleButton) button).isWrapStyleWord());
		// With an icon, the text is forced to LEFT inside textRect.
		paintText (g2, button, text, textRect, isLineWrapEnabled(button), wrapStyleWord, button.getIcon() == null ? button.getHorizontalAlignment() : SwingConstants.LEFT, button.getVerticalAlignment(),
				button.getMargin());
	}

	public static void paintText(Graphics2D g2, JComponent component, String text, Rectangle textRect, boolean lineWrapEnabled, boolean wrapStyleWord, int horizontalAlignment, int verticalAlignment, Insets margin) {
		Font font = component.getFont();
		// This is the same render context that getSize uses, so measured and drawn line heights
		// match.
		FontRenderContext frc = new FontRenderContext(null, true, false);
		float y;
		switch (verticalAlignment) {
		case SwingConstants.CENTER:
			// The text block is centred vertically, or starts at 0 when it is taller than the
			// button; for height 60 and text 34 it starts at (60-34)/2 = 13. Because the size
			// cache holds one entry per component keyed by width, measuring at the component width
			// here and at 1000 in getPreferredSize replaces each other's entry.
			Dimension textSize = getSize(component, component.getWidth(), text, lineWrapEnabled);
			y = component.getSize().height < textSize.height ? 0 : (component.getSize().height - textSize.height) / 2;
			break;
		case SwingConstants.TOP:
			y = margin.top;
			break;
		case SwingConstants.BOTTOM:
			textSize = getSize(component, component.getWidth(), text, lineWrapEnabled);
			y = component.getSize().height - margin.bottom - textSize.height;
			break;
		default:
			// Vertical alignments other than CENTER, TOP and BOTTOM throw.
			throw new UnsupportedOperationException("Not implemented!");
		}
		// The line instance breaks at word boundaries; the character instance may break inside a
		// word.
		BreakIterator breakIterator = wrapStyleWord ? BreakIterator.getLineInstance() : BreakIterator.getCharacterInstance();
		if (text != null && text.length() > 0) {
			// StringTokenizer skips empty tokens, so "A\n\nB" draws two lines with no blank line
			// between them.
			StringTokenizer tokenizer = new StringTokenizer(text, "\n");
			g2.setFont(font);
			while (tokenizer.hasMoreTokens()) {
				String textLine = tokenizer.nextToken();
				// Wrapped lines may use one pixel more than textRect's width.
				int availableWidth = textRect.width + 1;
				float width = g2.getFontMetrics().stringWidth(textLine);
				if (lineWrapEnabled) {
					AttributedString as = new AttributedString(textLine);
				    as.addAttributes(font.getAttributes(), 0, textLine.length());
				    AttributedCharacterIterator aci = as.getIterator();
				    LineBreakMeasurer lbm = new LineBreakMeasurer(aci, breakIterator, frc);
				    while (lbm.getPosition() < aci.getEndIndex()) {
				    	// Each layout takes as many characters as fit availableWidth, and y moves
				    	// down by ascent, descent and leading for every visual line.
				    	TextLayout textLayout = lbm.nextLayout(availableWidth);
				    	float x = calculateX(textRect, textLayout.getVisibleAdvance(), horizontalAlignment);
			            textLayout.draw(g2, x, y + textLayout.getAscent());
			            y += textLayout.getDescent() + textLayout.getLeading() + textLayout.getAscent();
				    }
				} else {
					float x = calculateX(textRect, width, horizontalAlignment);
					LineMetrics lineMetrics = g2.getFont().getLineMetrics(textLine, frc);
					// The baseline is the line top plus ascent, with both coordinates truncated to
					// int.
					SwingUtilities2.drawString(component, g2, textLine, (int) x, (int) (y + lineMetrics.getAscent()));
					y += lineMetrics.getDescent() + lineMetrics.getLeading() + lineMetrics.getAscent();
				}
			}
		}
	}

	private static float calculateX(Rectangle textRect, float textWidth, int horizontalAlignment) {
		int actualAlignment = MgWidgetUtils.normalizeHorizontalAlignment(null, horizontalAlignment);
		switch (actualAlignment) {
		case SwingConstants.LEFT:
			return textRect.x;
		case SwingConstants.RIGHT:
			return textRect.x + textRect.width - textWidth;
		case SwingConstants.CENTER:
			// Centred text starts halfway into the spare width; with textRect x 10, width 100 and
			// text 60 it starts at 30, and text wider than the rectangle starts left of it.
			return textRect.x + (textRect.width - textWidth) / 2;
		default:
			throw new UnsupportedOperationException("Not implemented!");
		}
	}

	@Override
    protected void paintFocus(Graphics g, AbstractButton b,
                                    Rectangle viewRect, Rectangle textRect, Rectangle iconRect) {
		Insets insets = b.getInsets();
		// Same outline as the toggle-button UI: black one pixel and white two pixels outside a
		// rectangle inset by half the side insets.
		Rectangle focusRect = new Rectangle(insets.left / 2, insets.top, b.getWidth() - insets.left / 2 - insets.right / 2 - 1, b.getHeight() - insets.top - insets.bottom - 1);
		g.setColor(Color.BLACK);
		g.drawRect(focusRect.x - 1, focusRect.y - 1, focusRect.width + 1, focusRect.height + 1);
		g.setColor(Color.WHITE);
		g.drawRect(focusRect.x - 2, focusRect.y - 2, focusRect.width + 3, focusRect.height + 3);
    }
    
	/**
	 * Calculates the preferred size for a multi line label.
	 */
	public static Dimension getSize(JComponent component, int width, String text, boolean lineWrapEnabled) {
		FontRenderContext frc = new FontRenderContext(null, true, false);
		// The key combines text, width, font and wrap flag; only one size per component is kept,
		// so any change of these recomputes it.
		Object cacheKey = new Pair(new Pair(text, width), new Pair(component.getFont(), lineWrapEnabled));
		if (ENABLE_SIZE_CACHING) {
			Dimension cachedSize = (Dimension) component.getClientProperty("MultiLineButtonUI.CachedSize");
			if (cachedSize != null && cacheKey.equals(component.getClientProperty("MultiLineButtonUI.CachedSize.Key"))) {
				return cachedSize;
			}
		}
		float height = 0;;
		float maxWidth = 0;
		// A non-positive width, null text or empty text measures as 0x0.
		if (width > 0 && text != null && text.length() > 0) {
			StringTokenizer tokenizer = new StringTokenizer(text, "\n");
			while (tokenizer.hasMoreTokens()) {
				String textLine = tokenizer.nextToken();
				if (lineWrapEnabled) {
					AttributedString as = new AttributedString(textLine);
				    as.addAttribute(TextAttribute.FONT, component.getFont());
				    AttributedCharacterIterator aci = as.getIterator();
				    // Wrapping here always uses the default line-break iterator, whatever the
				    // button's word-wrap style is.
				    LineBreakMeasurer lbm = new LineBreakMeasurer(aci, frc);
				    while (lbm.getPosition() < aci.getEndIndex()) {
				    	TextLayout textLayout = lbm.nextLayout(width);
					    height += textLayout.getDescent() + textLayout.getLeading() + textLayout.getAscent();
						maxWidth = Math.max(maxWidth, textLayout.getVisibleAdvance());
				    }
				} else {
					LineMetrics lineMetrics = component.getFont().getLineMetrics(textLine, frc);
			        height += lineMetrics.getDescent() + lineMetrics.getLeading() + lineMetrics.getAscent();
			        maxWidth = Math.max(maxWidth, (float) component.getFont().getStringBounds(textLine, frc).getWidth());
				}
			}
		}
		// Fractional totals are rounded up, so a height of 33.2 becomes 34.
		Dimension size = new Dimension((int) Math.ceil(maxWidth), (int) Math.ceil(height));
		if (ENABLE_SIZE_CACHING) {
			component.putClientProperty("MultiLineButtonUI.CachedSize", size);
			component.putClientProperty("MultiLineButtonUI.CachedSize.Key", cacheKey);
		}
		return size;
	}

	public static void registerAsDefault() {
		UIManager.getLookAndFeelDefaults().put("ButtonUI", MultiLineButtonUI.class.getName());
		// Putting null into UIDefaults removes the entry, so Metal's button gradient and default
		// background are dropped.
		UIManager.getLookAndFeelDefaults().put("Button.gradient", null);
		UIManager.getLookAndFeelDefaults().put("Button.background", null);
	}
	
}
