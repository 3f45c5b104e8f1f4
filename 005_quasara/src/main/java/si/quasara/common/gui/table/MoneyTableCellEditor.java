/*
 * Edits Money cells by giving the decimal editor the Money's BigDecimal amount, then wrapping the
 * edited amount in a new Money.
 */
package si.quasara.common.gui.table;

import java.awt.Component;
import java.math.BigDecimal;

import javax.swing.JTable;

import si.quasara.blagajna.common.data.Money;

public class MoneyTableCellEditor extends DecimalTableCellEditor {

    @Override
    public Component getTableCellEditorComponent(final JTable table, Object value,
            final boolean isSelected, final int row, final int column) {
        final Money money = (Money) value;
        // A null cell stays null instead of failing on getAmount.
        value = money == null ? null : money.getAmount();
        return super.getTableCellEditorComponent(table, value, isSelected, row, column);
    }

    @Override
    public Object getCellEditorValue() {
        final BigDecimal value = (BigDecimal) super.getCellEditorValue();
        return value == null ? null : new Money(value);
    }
}
