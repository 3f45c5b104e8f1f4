package si.quasara.common.gui.table;

import java.awt.Component;
import java.math.BigDecimal;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;

import si.quasara.common.gui.mgwidget.MgDecimalField;

/**
 * Enables editing of number based propr table cells using MgDecimalField.
 */
public class DecimalTableCellEditor extends DefaultCellEditor {

    /**
     * DefaultCellEditor only takes a text field, check box or combo box, so MgDecimalField has to
     * be a JTextField for this call to compile.
     */
    public DecimalTableCellEditor() {
        super(new MgDecimalField());
    }

    @Override
    public Component getTableCellEditorComponent(final JTable table, final Object value,
            final boolean isSelected, final int row, final int column) {
        final MgDecimalField editor = (MgDecimalField) super.getTableCellEditorComponent(table, value,
            isSelected, row, column);
        // The cell value must be a BigDecimal or null; any other type throws ClassCastException
        // here.
        editor.setValue((BigDecimal) value);
        editor.setSelectAllOnFocus(false); // we are already in table editing (we shouldn't do it again)
        editor.selectAll();
        return editor;
    }

    @Override
    public Object getCellEditorValue() {
        // Returns the field's own value, so the table gets a BigDecimal rather than the delegate's
        // text.
        return ((MgDecimalField) editorComponent).getValue();
    }
}
