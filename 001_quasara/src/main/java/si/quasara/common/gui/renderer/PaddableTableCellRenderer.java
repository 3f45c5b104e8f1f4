package si.quasara.common.gui.renderer;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.Border;

import si.quasara.common.gui.DefaultTableCellRenderer;

/**
 * A table cell renderer that keeps some room between the text and the cell's left and right edges.
 */
public class PaddableTableCellRenderer extends DefaultTableCellRenderer {

    private static final int PADDING = 2;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        JComponent component = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        Border border = component.getBorder();
        component.setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(0, PADDING, 0, PADDING)));
        return component;
    }
}
