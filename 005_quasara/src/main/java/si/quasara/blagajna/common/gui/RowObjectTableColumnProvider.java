/*
 * Table column whose cell value is the whole row object, not a property of it, so the renderer
 * decides what to show. By default a column has no renderer and is visible, and no constructor
 * passes an editor or a sort order.
 */
package si.quasara.blagajna.common.gui;

import javax.swing.table.TableCellRenderer;

public class RowObjectTableColumnProvider extends AbstractTableColumnProvider {

	public RowObjectTableColumnProvider(String name, String title, Class dataClass) {
		this(name, title, dataClass, null);
	}

	public RowObjectTableColumnProvider(String name, String title, Class dataClass, boolean visibleByDefault) {
		this(name, title, dataClass, null, visibleByDefault);
	}

	public RowObjectTableColumnProvider(String name, String title, Class dataClass, TableCellRenderer renderer) {
		this(name, title, dataClass, renderer, true);
	}

	public RowObjectTableColumnProvider(String name, String title, Class dataClass, TableCellRenderer renderer, boolean visibleByDefault) {
		super(name, title, dataClass, renderer, visibleByDefault);
	}

	@Override
	public Object getData(int rowIndex, Object object) {
		return object;
	}
}
