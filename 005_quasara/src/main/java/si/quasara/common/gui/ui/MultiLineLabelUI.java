/*
 * Renders the plain text of an MgLabel wrapped at its wrap width. For both sizing and painting,
 * the label's text is swapped for an HTML version built by getHtml, the Metal label code does the
 * work, and the original text is put back. Text that is null or already starts with "<html>", a
 * wrap width of 0, and components that are not MgLabels all get the unchanged Metal behaviour.
 * registerAsDefault installs the class for labels through the look-and-feel defaults.
 */
package si.quasara.common.gui.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.text.BreakIterator;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalLabelUI;

import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.StringUtils;

/**
 * This class implements a ComponentUI class such that the text of an
 * MgLabel is rendered in multiple lines, wrapped at the label's wrap width.
 */
public class MultiLineLabelUI
	extends MetalLabelUI
{
	/**
	 * The UI keeps no per-label fields, so createUI hands this one instance to every component and
	 * ignores its argument.
	 */
	protected static MultiLineLabelUI instance = new MultiLineLabelUI();
	
	public static ComponentUI createUI(JComponent c){
		return instance;
	}

	@Override
	public Dimension getPreferredSize(JComponent c)
	{
		if (c instanceof MgLabel) {
			MgLabel mgLabel = (MgLabel) c;
			String text = mgLabel.getText();
			int wrapWidth = mgLabel.getWrapWidth();
			
			if (text == null || text.toLowerCase().startsWith("<html>") || wrapWidth == 0) {
				return super.getPreferredSize(c);
			}

			// The HTML text is in place only while the size is computed; restoring it right after
			// keeps getText returning the caller's plain text.
			mgLabel.setText(getHtml(mgLabel));
			Dimension preferredSize = super.getPreferredSize(c);
			mgLabel.setText(text);
			return preferredSize;
		}

		return super.getPreferredSize(c);
	}

	/**
	 * Splits the text on newlines, then on word boundaries, or on every character when word wrap
	 * style is off. Pieces are added to a trial line whose width is measured on the raw text, and
	 * a "<br>" is inserted before the piece that pushes it past the wrap width. For example, with
	 * a width of 50 and three 20-pixel words, the widths are 20, 40 and 60, so the break comes
	 * before the third word. A single piece wider than the limit still stays on one line.
	 */
	private String getHtml(MgLabel mgLabel) {
		int wrapWidth = mgLabel.getWrapWidth();
		FontMetrics fm = mgLabel.getFontMetrics(mgLabel.getFont());
		StringBuffer real = new StringBuffer("<html>");

		BreakIterator breakIterator = mgLabel.isWrapStyleWord() ? BreakIterator.getLineInstance() : BreakIterator.getCharacterInstance();
		// StringTokenizer returns no empty tokens, so consecutive newlines produce no blank lines.
		StringTokenizer tokenizer = new StringTokenizer(mgLabel.getText(), "\n");

		while (tokenizer.hasMoreTokens()) {
			String line = tokenizer.nextToken();

			breakIterator.setText(line);

			StringBuffer trial = new StringBuffer();
			if (mgLabel.getHorizontalTextPosition() == SwingConstants.CENTER) {
				real.append("<center>");
			}

			int start = breakIterator.first();
			for (int end = breakIterator.next(); end != BreakIterator.DONE; end = breakIterator.next()) {
				String word = line.substring(start, end);
				trial.append(word);
				int trialWidth = SwingUtilities.computeStringWidth(fm, trial.toString());

				if (trialWidth > wrapWidth) {
					trial = new StringBuffer(word);
					real.append("<br>");
				}

				real.append(StringUtils.convertToHtml(word));
				start = end;
			}

			// Closes each source line with one break, without adding a second one when the line
			// already ends in "<br>".
			if (!real.toString().endsWith("<br>")) {
				real.append("<br>");
			}
		}

		real.append("</html>");
		return real.toString();
	}

	@Override
	public void paint(Graphics g, JComponent c)
	{
		if (c instanceof MgLabel) {
			MgLabel mgLabel = (MgLabel) c;
			String text = mgLabel.getText();
			int wrapWidth = mgLabel.getWrapWidth();
			
			if ((text == null || text.toLowerCase().startsWith("<html>")) || wrapWidth == 0) {
				super.paint(g, c);
				return;
			}

			// The same swap as in getPreferredSize, so the painted text wraps at the widths that
			// were measured there.
			mgLabel.setText(getHtml(mgLabel));
			super.paint(g, c);
			mgLabel.setText(text);
		} else {
			super.paint(g, c);
		}
	}
	
	/**
	 * Stores the class name under "LabelUI". Swing then calls the static createUI, so labels that
	 * later take their UI from the defaults get the shared instance.
	 */
	public static void registerAsDefault() {
		UIManager.getLookAndFeelDefaults().put("LabelUI", MultiLineLabelUI.class.getName());
	}
}
