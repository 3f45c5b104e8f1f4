/*
 * Shows text as a vertical stack of MgLabels, one per line, with a vGap-pixel strut after each and
 * glue above and below, so the block is centred when the panel is taller. The panel is
 * transparent, the gap defaults to 3, and a non-null colour is applied to every label. Null text
 * fails with a NullPointerException in the StringReader.
 */
package si.quasara.common.gui;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * A panel showing the text as one label per line.
 * 
 */
public class MultiLineLabelPanel extends JPanel {

	public MultiLineLabelPanel(String text)
	{
		this(text, 3);
	}

	public MultiLineLabelPanel(String text, Color color)
	{
		this(text, 3, color);
	}

	public MultiLineLabelPanel(String text, int vGap) {
		this(text, vGap, null);
	}

	public MultiLineLabelPanel(String text, int vGap, Color color) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		setOpaque(false);
		
		try{
			add(Box.createVerticalGlue());

			// Discern all lines
			BufferedReader in = new BufferedReader(new StringReader(text));
			String line;
			// readLine splits on \n, \r or \r\n, and a trailing line break adds no extra label.
			while ((line = in.readLine()) != null) {
				// An empty line becomes a single space so its label still takes up one line's
				// height.
				MgLabel lineLabel = new MgLabel(line.length() == 0 ? " " : line);

				if (color != null) {
					lineLabel.setForeground(color);
					lineLabel.repaint();
				}

				add(lineLabel);
				add(Box.createVerticalStrut(vGap));
			}
			add(Box.createVerticalGlue());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}
