/*
 * Renders a NullMoney table cell as its text with its description as tooltip; any other value goes
 * to MgTableCellRenderer unchanged, with no tooltip.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;

import si.quasara.blagajna.common.data.NullMoney;
import si.quasara.common.gui.renderer.MgTableCellRenderer;

public class MoneyTableCellRenderer extends MgTableCellRenderer {
    private String tooltipText;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Reset for each cell so a NullMoney tooltip never carries over to the next value drawn.
        tooltipText = null;
        if (value instanceof NullMoney) {
            NullMoney nullMoney = (NullMoney) value;
            value = nullMoney.getText();
            tooltipText = nullMoney.getDescription();
        }
        JComponent label = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        label.setToolTipText(tooltipText);
        return label;
    }

    @Override
    public String getToolTipText() {
        // Reports the tooltip of the most recently rendered cell.
        return tooltipText;
    }
}
