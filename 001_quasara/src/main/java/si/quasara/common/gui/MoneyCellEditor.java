/*
 * Lets a table cell holding a Money value be edited in one shared JMoneyField, which is loaded
 * from the cell when editing starts and read back when it ends.
 */
package si.quasara.common.gui;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import si.quasara.blagajna.common.data.Money;

/**
 * Edits Money cells in a JMoneyField.
 */
public class MoneyCellEditor extends AbstractCellEditor implements TableCellEditor {

    private final JMoneyField moneyField = new JMoneyField();

    public Object getCellEditorValue() {
        return moneyField.getMoney();
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The cell value is cast to Money, so the column must hold Money values; any other type
        // fails with a ClassCastException.
        moneyField.setMoney((Money) value);
        return moneyField;
    }
}
