package si.quasara.common.gui.table;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;

import si.quasara.common.gui.mgwidget.MgIntegerField;

/**
 * Enables editing of integer based propr table cells using MgIntegerField.
 */
public class IntegerTableCellEditor extends DefaultCellEditor {

    /**
     * DefaultCellEditor only takes a text field, check box or combo box, so MgIntegerField has to
     * be a JTextField.
     */
    public IntegerTableCellEditor() {
        super(new MgIntegerField());
    }

    @Override
    public Component getTableCellEditorComponent(final JTable table, final Object value,
            final boolean isSelected, final int row, final int column) {
        final MgIntegerField editor = (MgIntegerField) super.getTableCellEditorComponent(table, value,
            isSelected, row, column);
        // The cell value must be an Integer or null; other types throw ClassCastException.
        editor.setValue((Integer) value);
        editor.setSelectAllOnFocus(false); // we are already in table editing (we shouldn't do it again)
        editor.selectAll();
        return editor;
    }

    @Override
    public Object getCellEditorValue() {
        // Returns the field's value, so the model gets an Integer rather than the delegate's text.
        return ((MgIntegerField) editorComponent).getValue();
    }
}
