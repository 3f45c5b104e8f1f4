/*
 * Renders a cell holding a collection of strings as one comma-separated line, then lets the
 * paddable renderer draw that text like any plain value.
 */
package si.quasara.common.gui;

import java.awt.Component;
import java.util.Collection;

import javax.swing.JTable;

import si.quasara.common.gui.renderer.PaddableTableCellRenderer;
import si.quasara.common.util.StringUtils;

public class StringCollectionTableCellRenderer extends PaddableTableCellRenderer {
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
	                                               boolean isSelected, boolean hasFocus, int row, int column) {
		// The unchecked cast expects every value in the column to be a Collection; a value of
		// another type fails here.
		Collection<String> strings = (Collection<String>) value;
		String text = StringUtils.build(strings, ", ");
		return super.getTableCellRendererComponent(table, text, isSelected, hasFocus, row, column);
	}
}
