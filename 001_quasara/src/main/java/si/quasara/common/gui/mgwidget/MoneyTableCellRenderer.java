package si.quasara.common.gui.mgwidget;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;

import si.quasara.blagajna.common.data.NullMoney;
import si.quasara.common.gui.renderer.MgTableCellRenderer;

/**
 * A table cell renderer that shows NullMoneys by their text, with their description as tooltip.
 */
public class MoneyTableCellRenderer extends MgTableCellRenderer {
    
    /**
     * One field shared by all cells. It holds only the most recently rendered cell's tooltip.
     */
    private String tooltipText;

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        // The renderer is reused for every cell, so the tooltip is cleared first. Otherwise a
        // NullMoney's description would stay on the next cells.
        tooltipText = null;
        
        if (value instanceof NullMoney) {
            NullMoney nullMoney = (NullMoney) value;
            // The text replaces the value before the superclass renders it.
            value = nullMoney.getText();
            tooltipText = nullMoney.getDescription();
        }
        
        JComponent label = (JComponent) super.getTableCellRendererComponent(
                table, value, isSelected, hasFocus, row, column);
        label.setToolTipText(tooltipText);
        return label;
    }
    
    //Tooltip of the most recently rendered cell.
    public String getToolTipText() {
    	return tooltipText;
    }

}
