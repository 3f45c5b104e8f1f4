package si.quasara.common.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

/**
 * A table cell renderer whose colors can be overridden for the cell being rendered only. The
 * colors set with setForeground and setBackground come back for the next cell.
 */
public class DefaultTableCellRenderer extends javax.swing.table.DefaultTableCellRenderer {

    private Color unselectedForeground;
    private Color unselectedBackground;

    @Override
    public void setForeground(Color color) {
        unselectedForeground = color;
        super.setForeground(color);
    }

    @Override
    public void setBackground(Color color) {
        unselectedBackground = color;
        super.setBackground(color);
    }

    public void setTemporaryForeground(Color color) {
        super.setForeground(color);
    }

    public void setTemporaryBackground(Color color) {
        super.setBackground(color);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        super.setForeground(unselectedForeground);
        super.setBackground(unselectedBackground);
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
}
