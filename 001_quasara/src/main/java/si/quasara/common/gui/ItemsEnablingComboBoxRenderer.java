/*
 * Keeps a set of items and, after the base renderer prepares an item, disables the component when
 * the item is in that set.
 */
package si.quasara.common.gui;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JList;

import si.quasara.common.gui.renderer.MgListCellRenderer;

/**
 * Renders the disabled items of a combo box greyed out.
 */
public class ItemsEnablingComboBoxRenderer<ELEMENT> extends MgListCellRenderer<ELEMENT> {

    private Set<ELEMENT> disabledItems = new HashSet<ELEMENT>();

    /**
     * The given set is kept, not copied, so later changes to it show at the next repaint.
     */
    public void setDisabledItems(Set<ELEMENT> disabledItems) {
        this.disabledItems = disabledItems;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // A null value, such as an empty selection, is always drawn enabled.
        component.setEnabled(value == null || !disabledItems.contains(value));
        return component;
    }
}
