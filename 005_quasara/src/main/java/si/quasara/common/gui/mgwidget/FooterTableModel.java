/*
 * Models a one-row footer that takes its column count and column classes from the owning MgTable,
 * so its cells line up with the table's columns. Subclasses supply the values, and the label, bold
 * and label-column hooks default to no label, plain text and column 0.
 */
package si.quasara.common.gui.mgwidget;

import javax.swing.table.AbstractTableModel;

/**
 * Model for a single footer row of a table, with the columns of that table.
 */
public abstract class FooterTableModel extends AbstractTableModel {

    private MgTable table;

    public FooterTableModel(MgTable table) {
        this.table = table;
    }

    @Override
    public abstract Object getValueAt(int rowIndex, int columnIndex);

    public String getRowLabel(final int rowIndex) {
        return null;
    }

    public boolean isRowBold(final int rowIndex) {
        return false;
    }

    public int getRowLabelColumnIndex() {
        return 0;
    }

    protected MgTable getTable() {
        return table;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public int getColumnCount() {
        return table.getModel().getColumnCount();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return table.getColumnClass(columnIndex);
    }
}
