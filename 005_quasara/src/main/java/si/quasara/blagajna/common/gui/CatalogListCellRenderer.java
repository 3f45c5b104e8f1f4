/*
 * List renderer that shows a Catalog by its name and a null entry as an empty string, keeping the
 * default selection and focus look; values of any other type fail the cast.
 */
package si.quasara.blagajna.common.gui;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import si.quasara.blagajna.product.catalog.data.Catalog;

public class CatalogListCellRenderer extends DefaultListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        String str;
        if(value == null) {
            str = "";
        } else {
            str = ((Catalog) value).getName();
        }
        return super.getListCellRendererComponent(list, str, index, isSelected, cellHasFocus);
    }

}
