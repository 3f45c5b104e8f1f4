/*
 * Combines the limited/unlimited radio pair inherited from JLimitField with an MgIntegerField that
 * holds the limit. A null value means "unlimited" and any non-null Integer means "limited to" that
 * number. Required state, listeners and data access go to both the radio pair and the integer
 * field.
 */
package si.quasara.common.gui;

import javax.swing.JComponent;

import si.quasara.blagajna.common.workstation.gui.GuiFieldListener;
import si.quasara.blagajna.common.workstation.gui.settingseditors.GuiField;
import si.quasara.common.gui.mgwidget.BoundComponent;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.Resettable;

public class JIntegerLimitField extends JLimitField<Integer> implements BoundComponent, Resettable, GuiField {
    private MgIntegerField valueField;

    public JIntegerLimitField() {
        valueField = new MgIntegerField();
        setValueComponent(valueField);
    }

    public void setColumns(int columns) {
        valueField.setColumns(columns);
    }

    public int getColumns() {
        return valueField.getColumns();
    }

    @Override
    public void reset() {
        // Resetting selects the unlimited option and clears the integer field, so getValue then
        // returns null.
        setValue(null);
    }

    @Override
    public void setValue(Integer value) {
        // The radio selection is set first, so the item listener in JLimitField has already
        // enabled or disabled the integer field. For example, setValue(5) selects "limited to" and
        // shows 5, while setValue(null) selects "unlimited" and greys out an empty field.
        setLimited(value != null);
        valueField.setValue(value);
    }

    @Override
    public void setRequired(boolean required) {
        super.setRequired(required);
        valueField.setRequired(required);
    }

    @Override
    public boolean isEntered() {
        // The field counts as entered when either the radio pair or the integer field reports
        // input.
        return super.isEntered() || valueField.isEntered();
    }

    @Override
    public boolean isEditable() {
        return valueField.isEditable();
    }

    @Override
    public void setEditable(boolean b) {
        valueField.setEditable(b);
    }

    @Override
    public JComponent getFieldComponent() {
        return this;
    }

    @Override
    public void setData(Object data) {
        if (data == GuiField.UNDEFINED) {
            setValue(null);
        } else {
            setValue((Integer) data);
        }
    }

    @Override
    public Object getData() {
        return getValue();
    }

    @Override
    public Integer getValue() {
        // The typed number counts only while "limited to" is selected. If the user enters 5 and
        // then clicks "unlimited", the field still shows 5, but this returns null.
        return isLimited() ? valueField.getValue() : null;
    }

    @Override
    public void addStateChangedListener(GuiFieldListener listener) {
        // The listener is registered on both parts, so it is notified of radio changes and of
        // edits to the number.
        super.addStateChangedListener(listener);
        valueField.addStateChangedListener(listener);
    }

    @Override
    public void removeStateChangedListener(GuiFieldListener listener) {
        super.removeStateChangedListener(listener);
        valueField.removeStateChangedListener(listener);
    }
}
