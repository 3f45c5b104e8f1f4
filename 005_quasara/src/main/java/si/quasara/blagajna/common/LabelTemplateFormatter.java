/*
 * Renders a label template string into a transparent image 300 pixels wide, whose height is the
 * width times ratio. format scans the template with one regular expression and feeds the literal
 * text between tokens into a text pane. Each token becomes a line break, an alignment or
 * character-style switch, a font size, or a $ placeholder whose value comes from dataProvider.
 * Text values are typed into the pane. Images are inserted inline, or, with the b flag, drawn
 * centred at the bottom underneath the painted text. dataProvider must be set before format is
 * called, because format and getValue both read it.
 */
package si.quasara.blagajna.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JTextPane;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import si.quasara.blagajna.common.data.Money;
import si.quasara.common.gui.mgwidget.MgTextPane;

public class LabelTemplateFormatter {

	private static final FontUIResource FONT = new FontUIResource("Arial", Font.PLAIN, 12);

	LabelTemplateDataProvider dataProvider;

	public void LabelTemplateFormatter(LabelTemplateDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	public LabelTemplateDataProvider getDataProvider() {
		return dataProvider;
	}

	public void setDataProvider(LabelTemplateDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	/**
	 * Black text on a non-opaque pane, so only the text is painted onto the transparent image. The
	 * Float argument selects deriveFont(float), which sets the size. The Integer client property
	 * "FontStyle" unboxes to deriveFont(int), which sets the style.
	 */
	private void initComponent(JComponent component, Float fontSize) {
		component.setForeground(Color.BLACK);
		component.setBackground(Color.WHITE);
		component.setOpaque(false);
		Integer fontStyle = (Integer) component.getClientProperty("FontStyle");
		Font font = FONT;
		if (fontSize != null) {
			font = font.deriveFont(fontSize);
		}
		if (fontStyle != null) {
			font = font.deriveFont(fontStyle);
		}
		component.setFont(font);
	}

	/**
	 * replaceSelection inserts at the caret with the current input attributes. The buffer is then
	 * emptied so the same text is never inserted twice.
	 */
	private void flush(JTextPane pane, StringBuffer sb) {
		pane.replaceSelection(sb.toString());
		sb.setLength(0);
	}

	public Image format(String template, final double ratio, final int fontSize) {
		return format(template, ratio, fontSize, true);
	}
	
	/**
	 * When printNullText is false and the provider has no values, the template is skipped and a
	 * blank transparent image is returned.
	 */
	public Image format(String template, final double ratio, final int fontSize, boolean printNullText) {
		Style stLeft = null;
		Style stRight = null;
		Style stCenter = null;
		Style stJustify = null;
		Style stBold = null;
		Style stItalics = null;
		Style stUnderline = null;
		Style stRegular = null;
		Map<Integer, Style> sizeMap = new HashMap<Integer, Style>();
		int width = 300;
		// For example, ratio 0.5 gives a 300 by 150 image.
		int height = (int) (width * ratio);
		final Dimension d = new Dimension(width, height);
		final MgTextPane textPane = new MgTextPane();
		textPane.setMinimumSize(d);
		textPane.setPreferredSize(d);
		textPane.setMaximumSize(d);
		textPane.setSize(d);
		initComponent(textPane, (float) fontSize);
		Image floatingImage = null;
		if (printNullText || !dataProvider.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			// Groups: 1 is an optional size of up to three digits, 2 is b/i/u flags ended by "|",
			// 3 is a braced key that may contain spaces, 4 is a bare word key or a second "$", 5
			// is a newline, 6 is "@" plus one letter, and 7 is "#" plus digits. For example,
			// "$12b|{unit price}" asks for key "unit price" in bold at size 12, and "$$" prints a
			// literal "$".
			Matcher matcher = Pattern
			        .compile("\\$(?:(\\d{0,3})([bBiIuU]*)\\|)?(?:\\{([\\w ]+)\\}|(\\$|[\\w]*))|(\n)|(@[lrcjbuin])|#(\\d+)")
			        .matcher(template);
			while (matcher.find()) {
				String atModifier = matcher.group(6);
				// Each branch first moves the literal text before the token into sb with an empty
				// replacement, so the token itself is dropped. Flushing that text before any style
				// change keeps the new style off text that came earlier.
				if ("\n".equals(matcher.group(5))) {
					matcher.appendReplacement(sb, "");
					flush(textPane, sb);
					textPane.replaceSelection("\n");
				} else if (atModifier != null && atModifier.length() > 0) {
					matcher.appendReplacement(sb, "");
					flush(textPane, sb);
					if ("@l".equalsIgnoreCase(atModifier)) {
						// Styles are created lazily, at most once per format call, and then
						// reused.
						if (stLeft == null) {
							stLeft = textPane.addStyle("stLeft", null);
							StyleConstants.setAlignment(stLeft, StyleConstants.ALIGN_LEFT);
						}
						// With replace set to false, the alignment is merged into the current
						// paragraph's attributes.
						textPane.setParagraphAttributes(stLeft, false);
					} else if ("@r".equalsIgnoreCase(atModifier)) {
						if (stRight == null) {
							stRight = textPane.addStyle("stRight", null);
							StyleConstants.setAlignment(stRight, StyleConstants.ALIGN_RIGHT);
						}
						textPane.setParagraphAttributes(stRight, false);
					} else if ("@c".equalsIgnoreCase(atModifier)) {
						if (stCenter == null) {
							stCenter = textPane.addStyle("stCenter", null);
							StyleConstants.setAlignment(stCenter, StyleConstants.ALIGN_CENTER);
						}
						textPane.setParagraphAttributes(stCenter, false);
					} else if ("@j".equalsIgnoreCase(atModifier)) {
						if (stJustify == null) {
							stJustify = textPane.addStyle("stJustify", null);
							StyleConstants.setAlignment(stJustify, StyleConstants.ALIGN_JUSTIFIED);
						}
						textPane.setParagraphAttributes(stJustify, false);
					} else if ("@b".equalsIgnoreCase(atModifier)) {
						if (stBold == null) {
							stBold = textPane.addStyle("stBold", null);
							StyleConstants.setBold(stBold, true);
						}
						// With no selection, this changes only the input attributes, so bold
						// applies to text inserted afterwards and stays on until "@n".
						textPane.setCharacterAttributes(stBold, false);
					} else if ("@i".equalsIgnoreCase(atModifier)) {
						if (stItalics == null) {
							stItalics = textPane.addStyle("stItalics", null);
							StyleConstants.setItalic(stItalics, true);
						}
						textPane.setCharacterAttributes(stItalics, false);
					} else if ("@u".equalsIgnoreCase(atModifier)) {
						if (stUnderline == null) {
							stUnderline = textPane.addStyle("stUnderline", null);
							StyleConstants.setUnderline(stUnderline, true);
						}
						textPane.setCharacterAttributes(stUnderline, false);
					} else if ("@n".equalsIgnoreCase(atModifier)) {
						// "@n" turns off bold, italic and underline together.
						if (stRegular == null) {
							stRegular = textPane.addStyle("stRegular", null);
							StyleConstants.setBold(stRegular, false);
							StyleConstants.setItalic(stRegular, false);
							StyleConstants.setUnderline(stRegular, false);
						}
						textPane.setCharacterAttributes(stRegular, false);
					}
				} else if (matcher.group(7) != null && matcher.group(7).length() > 0) {
					matcher.appendReplacement(sb, "");
					flush(textPane, sb);
					// "#18" switches the following text to 18 points. Each size gets one style per
					// call, kept in sizeMap.
					int size = Integer.parseInt(matcher.group(7));
					Style s = sizeMap.get(size);
					if (s == null) {
						s = textPane.addStyle("size" + size, null);
						StyleConstants.setFontSize(s, size);
						sizeMap.put(size, s);
					}
					textPane.setCharacterAttributes(s, false);
				} else {
					String key = matcher.group(3);
					if (key == null) {
						key = matcher.group(4);
					}
					// Keys are lowercased before lookup, so only lowercase provider keys can ever
					// match.
					key = key.toLowerCase();
					Object value = getValue(key);
					Style regular = null;
					Style styled = null;
					int size = 0;
					// A missing or empty group 1 makes parseInt throw, leaving size at 0, which
					// means no size was given.
					try {
						size = Integer.parseInt(matcher.group(1));
					} catch (NumberFormatException e) {
					}
					String shape = matcher.group(2);
					if (shape == null) {
						shape = "";
					}
					shape = shape.toLowerCase();
					// For an image, "$50b|logo" gives scale 0.5 and bottom placement. With no
					// size, scale stays 1 and no scaling is done.
					double scale = 1;
					boolean floating = false;
					if (size != 0 || shape.length() > 0) {
						if (value instanceof String) {
							// After the styled value, the regular style restores plain text and,
							// when a size was given, the base fontSize. As a result, a styled
							// placeholder also ends any "@b", "@i" or "@u" that was active before
							// it.
							regular = textPane.addStyle("regular", null);
							StyleConstants.setBold(regular, false);
							StyleConstants.setItalic(regular, false);
							StyleConstants.setUnderline(regular, false);
							if (size != 0) {
								StyleConstants.setFontSize(regular, fontSize);
							}
							styled = textPane.addStyle("styled", null);
							if (size != 0) {
								StyleConstants.setFontSize(styled, size);
							}
							if (shape.contains("b")) {
								StyleConstants.setBold(styled, true);
							}
							if (shape.contains("i")) {
								StyleConstants.setItalic(styled, true);
							}
							if (shape.contains("u")) {
								StyleConstants.setUnderline(styled, true);
							}
						} else {
							// for images the size is a percentage and "b" places the image at the bottom
							scale = size == 0 ? 1 : size / 100d;
							floating = shape.contains("b");
						}
					}
					matcher.appendReplacement(sb, "");
					flush(textPane, sb);
					// Only String and BufferedImage values produce output. Any other value,
					// including null, inserts nothing.
					if (value instanceof String) {
						if (styled != null) {
							textPane.setCharacterAttributes(styled, false);
						}
						textPane.replaceSelection((String) value);
						if (styled != null) {
							textPane.setCharacterAttributes(regular, false);
						}
					} else if (value instanceof BufferedImage) {
						BufferedImage image = (BufferedImage) value;
						// filter with a null destination creates a new, bicubically scaled image.
						if (scale != 1) {
							final AffineTransform tr = AffineTransform.getScaleInstance(scale, scale);
							final AffineTransformOp op = new AffineTransformOp(tr,
									AffineTransformOp.TYPE_BICUBIC);
							image = op.filter(image, null);
						}
						if (floating) {
							// Only the last floating image of the template is drawn.
							floatingImage = image;
						} else {
							textPane.insertIcon(new ImageIcon(image));
						}
					}
				}
			}
			// Copies the text after the last token, which is flushed only if there is any.
			matcher.appendTail(sb);
			if (sb.length() > 0) {
				flush(textPane, sb);
			}
		}
		// The ABGR image starts fully transparent. The floating image is drawn first so the text
		// is painted over it. For example, a 100x40 image on a 300x150 label lands at x=100,
		// y=110.
		final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_4BYTE_ABGR);
		final Graphics2D g = image.createGraphics();
		if (floatingImage != null) {
			int x = (width - floatingImage.getWidth(null)) / 2;
			int y = height - floatingImage.getHeight(null);
			g.drawImage(floatingImage, x, y, null);
		}
		// The pane's size was set explicitly earlier, so it lays out and paints at that size
		// without being shown.
		textPane.paint(g);
		return image;
	}

	/**
	 * "$" returns itself. Money values become localized strings. A key the provider lacks returns
	 * "#####", so missing values stay visible on the label.
	 */
	private Object getValue(String key) {
		if (key.equals("$")) {
			return ("$");
		} else {
			if (dataProvider.contains(key)) {
				Object value = dataProvider.get(key);
				if (value instanceof Money) {
					value = ((Money) value).toLocalizedString();
				}
				return (value);
			} else {
				return ("#####");
			}
		}
	}

	/**
	 * Immutable holder for a single Style.
	 */
	public static class ParagraphStyleWrapper {

		private Style style;

		public ParagraphStyleWrapper(Style style) {
			this.style = style;
		}

		public Style getStyle() {
			return style;
		}

	}

}
