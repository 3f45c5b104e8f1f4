/*
 * Concrete multi-line label panel whose constructors pass their arguments straight to the abstract
 * base, adding 0.0F as the last base argument when adjustFontSize is given; each line of text is
 * shown as an MgLabel.
 */
package si.quasara.common.gui;

import java.awt.Color;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

import si.quasara.common.gui.mgwidget.MgLabel;

public class MultiLineLabelPanel extends AbstractMultiLineLabelPanel {

    public MultiLineLabelPanel(String text) {
        super(text);
    }

    public MultiLineLabelPanel(String text, Color color) {
        super(text, color);
    }

    public MultiLineLabelPanel(String text, int vGap) {
        super(text, vGap);
    }

    public MultiLineLabelPanel(String text, int vGap, Color color) {
        super(text, vGap, color);
    }

    public MultiLineLabelPanel(String text, int vGap, Color color, boolean adjustFontSize) {
        super(text, vGap, color, adjustFontSize, 0.0F);
    }

    @Override
    @NotNull JLabel getLineLabel(String line) {
        // An empty line is replaced by a single space, so the label never gets an empty string.
        return new MgLabel(line.length() == 0 ? " " : line);
    }
}
