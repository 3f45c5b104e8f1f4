/*
 * Table column that reads a row's table color and draws it as a centered colored square with no
 * text.
 */
package si.quasara.blagajna.sale.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.product.catalog.gui.ColorSquareIcon;
import si.quasara.blagajna.sale.data.ColorTableProvider;

/**
 * Column that shows the table color of a ColorTableProvider row as a colored square.
 */
public class ColorTableColumnProvider extends AbstractTableColumnProvider {

    public ColorTableColumnProvider() {
        super("tableColor", I18n.i18n("ColorTableColumnProvider.Title", "Color"), Color.class, new ColorCellRenderer());
    }

    public Object getData(int rowIndex, Object object) {
        // Rows that are not ColorTableProvider instances give null, which the renderer shows as an
        // empty cell.
        return object instanceof ColorTableProvider ? ((ColorTableProvider) object).getTableColor() : null;
    }

    private static class ColorCellRenderer extends DefaultTableCellRenderer {
        private final ColorSquareIcon icon = new ColorSquareIcon(null);

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // Passing null instead of the value keeps the renderer from printing the color as
            // text, while selection and focus styling still apply.
            super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
            // One icon is reused and recolored for every cell; this works because the returned
            // component paints one cell at a time.
            icon.setColor((Color) value);
            setIcon(value == null ? null : icon);
            setHorizontalAlignment(CENTER);
            return this;
        }
    }
}
