/*
 * Turns each list value into the text to show, then hands it to Swing's default list renderer for
 * the colors and borders.
 */
package si.quasara.common.gui.renderer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import si.quasara.common.i18n.Localized;

/**
 * Shows Localized values through toLocalizedString, and null as the given text.
 */
public class LocalizedListCellRenderer extends DefaultListCellRenderer {

    private final String nullText;

    public LocalizedListCellRenderer() {
        // A single space as the default null text gives a null entry a line of text, so its row
        // has a normal text height.
        this(" ");
    }

    public LocalizedListCellRenderer(String nullText) {
        this.nullText = nullText;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Null is checked first; a Localized value becomes its localized string, and any other
        // value is passed on for the default renderer to show through toString.
        Object text = value == null ? nullText : value instanceof Localized ? ((Localized) value).toLocalizedString() : value;
        return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
    }
}
