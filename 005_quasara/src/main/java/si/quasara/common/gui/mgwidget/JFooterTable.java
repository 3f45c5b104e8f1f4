/*
 * Shows footer rows under a main MgTable. It shares the main table's column model, so column
 * widths and order follow the main table. Each column is rendered with the main table's row-0
 * renderer. Values, row labels, the label column and per-row bold flags come from a
 * FooterTableModel. The footer has no header, is disabled, and paints its row labels by hand to
 * the left of the label column.
 */
package si.quasara.common.gui.mgwidget;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class JFooterTable extends JTable {

    /**
     * Kept to borrow the main table's cell renderers.
     */
    private MgTable mainTable;

    public JFooterTable(TableModel footerTableModel, final MgTable mainTable) {
        this.mainTable = mainTable;
        // Disabled so footer cells cannot be selected or edited.
        setEnabled(false);
        setTableHeader(null);
        setBackground(mainTable.getTableHeader().getBackground());
        // The grid color matches the background, so grid lines do not show.
        setGridColor(getBackground());
        setModel(footerTableModel);
        // Sharing the column model makes resizing or moving a main-table column move the footer's
        // column too.
        setColumnModel(mainTable.getColumnModel());
        // Column widths come from the shared model instead of being stretched to the viewport.
        setAutoResizeMode(AUTO_RESIZE_OFF);
    }

    public FooterTableModel getFooterTableModel() {
        return (FooterTableModel) getModel();
    }

    public void setFont(Font font) {
        super.setFont(font);
        // Row height follows the font. Example: a 12-point font gives 28-pixel rows.
        int rowHeight = font.getSize() + 16;
        setRowHeight(rowHeight);

    }

    @Override
    public Dimension getPreferredSize() {
        // Zero preferred width; the height covers all footer rows and is also the preferred viewport height.
        return new Dimension(0, super.getPreferredSize().height);
    }

    // Repaint when the column model shared with the main table changes
    @Override
    public void columnSelectionChanged(ListSelectionEvent e) {
        repaint();
    }

    @Override
    public void columnMarginChanged(ChangeEvent e) {
        repaint();
    }

    @Override
    public Dimension getPreferredScrollableViewportSize() {
        // The width comes from JTable; the height is exactly the footer rows, so the viewport
        // shows all of them.
        return new Dimension(super.getPreferredScrollableViewportSize().width, getPreferredSize().height);
    }

    /**
     * Returns the main table's renderer of the first row for the specified column.
     */
    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        // Using row 0's renderer formats footer values the same way as the main table's column.
        return mainTable.getCellRenderer(0, column);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component component = super.prepareRenderer(renderer, row, column);
        // The renderer comes from the main table, so foreground and font are reset to the footer's
        // values on every cell.
        component.setForeground(getForeground());
        component.setFont(getRowFont(row));
        return component;
    }

    /**
     * Paint rowLabels on the left side of the cells.
     */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        for (int i = 0; i < getRowCount(); i++) {
            String rowLabel = getFooterTableModel().getRowLabel(i);
            if (rowLabel != null) {
                int columnIndex = getFooterTableModel().getRowLabelColumnIndex();
                // The label is right-aligned against the left edge of the label column's cell, so
                // it extends into the column before it. Example: a cell at x 200 and a label 60
                // wide covers x 140 to 200. In column 0 it is drawn from x 0 instead.
                Rectangle cellRect = getCellRect(i, columnIndex, false);
                JLabel label = new JLabel(rowLabel);
                label.setFont(getRowFont(i));
                label.setSize(label.getPreferredSize().width, cellRect.height);
                int x = columnIndex == 0 ? 0 : cellRect.x - label.getWidth();
                int y = cellRect.y;
                // label.paint draws at the graphics origin, so the origin is moved to the target
                // spot and then restored.
                g.translate(x, y);
                label.paint(g);
                g.translate(-x, -y);
            }
        }
    }

    protected Font getRowFont(int i) {
        return getFooterTableModel().isRowBold(i) ? getFont().deriveFont(Font.BOLD) : getFont();
    }
}
