/*
 * Splits a text into lines and stacks one label per line vertically in a transparent panel,
 * between two glues that keep the block centred, with a fixed strut after each label. Subclasses
 * build each label in getLineLabel. The shorter constructors pass a gap of 3, no colour and
 * font-size adjustment on.
 */
package si.quasara.common.gui;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

import si.quasara.common.util.StringUtils;

public abstract class AbstractMultiLineLabelPanel extends JPanel {
	private String text;

	public AbstractMultiLineLabelPanel(String text) {
		this(text, 3);
	}

	public AbstractMultiLineLabelPanel(String text, Color color) {
		this(text, 3, color);
	}

	public AbstractMultiLineLabelPanel(String text, int vGap) {
		this(text, vGap, null);
	}

	public AbstractMultiLineLabelPanel(String text, int vGap, Color color) {
		this(text, vGap, color, true, 0);
	}

	public AbstractMultiLineLabelPanel(String text, int vGap, Color color, float fontSize) {
		this(text, vGap, color, false, fontSize);
	}

	public AbstractMultiLineLabelPanel(String text, int vGap, Color color, boolean adjustFontSize, float fontSize) {
		this.text = StringUtils.emptyIfNull(text);
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);

		try {
			add(Box.createVerticalGlue());
			String line;
			// BufferedReader.readLine splits on \n, \r or \r\n and drops a trailing break, so
			// "a\r\nb\n" gives two labels. Empty text gives no labels, only the two glues.
			BufferedReader in = new BufferedReader(new StringReader(this.text));
			while ((line = in.readLine()) != null) {
				// This runs inside the base constructor, before the subclass's field initializers,
				// so implementations must not rely on their own instance fields.
				JLabel lineLabel = getLineLabel(line);
				if (color != null) {
					lineLabel.setForeground(color);
					lineLabel.repaint();
				}
				// A fixed size is applied only when adjustment is off and the size is positive, as
				// with the float-size constructor.
				if (!adjustFontSize && fontSize > 0) {
					lineLabel.setFont(lineLabel.getFont().deriveFont(fontSize));
				}
				// The flag is stored on every label, so code that resizes fonts later can tell
				// which labels it may change.
				lineLabel.putClientProperty("AdjustFontSize", adjustFontSize);
				add(lineLabel);
				add(Box.createVerticalStrut(vGap));
			}
			add(Box.createVerticalGlue());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String getText() {
		return text;
	}

	// Creates the label for a single line; called from the constructor.
	@NotNull
	abstract JLabel getLineLabel(String line);
}
