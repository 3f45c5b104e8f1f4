package si.quasara.common.gui.renderer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows null as the given text, for example "No daily offer." in a combo box.
 */
public class ListCellRendererWithSpecialNullText extends DefaultListCellRenderer {

    private final String nullText;

    public ListCellRendererWithSpecialNullText(String nullText) {
        this.nullText = nullText;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        return super.getListCellRendererComponent(list, value == null ? nullText : value, index, isSelected, cellHasFocus);
    }
}
