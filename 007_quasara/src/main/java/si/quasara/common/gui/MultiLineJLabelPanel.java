package si.quasara.common.gui;

import java.awt.Color;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

/**
 * Multi-line label panel that uses plain JLabels for its lines.
 * 
 */
public class MultiLineJLabelPanel extends AbstractMultiLineLabelPanel {

    public MultiLineJLabelPanel(String text) {
        super(text);
    }


    public MultiLineJLabelPanel(String text, Color color) {
        super(text, color);
    }


    public MultiLineJLabelPanel(String text, int vGap) {
        super(text, vGap);
    }


    public MultiLineJLabelPanel(String text, int vGap, Color color) {
        super(text, vGap, color);
    }


    /**
     * Possibility to let the font size of the label be adjusted.
     */
    public MultiLineJLabelPanel(String text, int vGap, Color color, boolean adjustFontSize) {
        // The last two constructors fix adjustFontSize and fontSize between them: either adjusting
        // with a font size of 0f, or not adjusting with the given size.
        super(text, vGap, color, adjustFontSize, 0f);
    }


    /**
     * Possibility to fix the font size of the label.
     */
    public MultiLineJLabelPanel(String text, int vGap, Color color, float fontSize) {
        super(text, vGap, color, false, fontSize);
    }


    /**
     * The line must not be null, since its length is read.
     */
    @NotNull
    @Override
    JLabel getLineLabel(String line) {
        // an empty line still takes up a line's height
        return new JLabel(line.length() == 0 ? " " : line);
    }
}
