package si.quasara.common.util;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TableColumnResizer {

    private static final int MARGIN = 6;

    /**
     * Fits each column's preferred width to its header and to the widest of its cells. Returns
     * false, leaving the widths as they are, while the table has no rows to measure.
     */
    public static boolean adjustColumnPreferredWidths(JTable table) {
        if (table.getRowCount() == 0) {
            return false;
        }
        TableColumnModel columnModel = table.getColumnModel();
        for (int column = 0; column < columnModel.getColumnCount(); column++) {
            TableColumn tableColumn = columnModel.getColumn(column);
            int width = 0;
            TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer() != null ? tableColumn.getHeaderRenderer()
                    : table.getTableHeader() == null ? null : table.getTableHeader().getDefaultRenderer();
            if (headerRenderer != null) {
                Component header = headerRenderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, column);
                width = header.getPreferredSize().width;
            }
            for (int row = 0; row < table.getRowCount(); row++) {
                Component cell = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
                width = Math.max(width, cell.getPreferredSize().width);
            }
            tableColumn.setPreferredWidth(width + MARGIN);
        }
        return true;
    }

    /**
     * Shares the table's width among its columns in proportion to the given weights, so {8, 2}
     * gives the first column four fifths of the width.
     */
    public static void adjustColumnPreferredWidths(JTable table, int[] weights) {
        TableColumnModel columnModel = table.getColumnModel();
        int totalWeight = 0;
        for (int i = 0; i < weights.length && i < columnModel.getColumnCount(); i++) {
            totalWeight += weights[i];
        }
        int width = Math.max(table.getWidth(), table.getPreferredSize().width);
        for (int i = 0; i < weights.length && i < columnModel.getColumnCount(); i++) {
            columnModel.getColumn(i).setPreferredWidth(width * weights[i] / totalWeight);
        }
    }
}
