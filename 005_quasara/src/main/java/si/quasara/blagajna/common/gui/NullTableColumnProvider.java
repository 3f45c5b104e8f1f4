/*
 * Table column provider that declares a column's name, title, data class and, optionally, its
 * renderer and default visibility, but gives no data.
 */
package si.quasara.blagajna.common.gui;

import javax.swing.table.TableCellRenderer;

public class NullTableColumnProvider extends AbstractTableColumnProvider
{
	public NullTableColumnProvider(String name, String title, Class dataClass) {
		super(name, title, dataClass);
	}

	public NullTableColumnProvider(String name, String title, Class dataClass,
		TableCellRenderer renderer)
	{
		super(name, title, dataClass, renderer);
	}

	public NullTableColumnProvider(String name, String title, Class dataClass,
		TableCellRenderer renderer, boolean visibleByDefault)
	{
		super(name, title, dataClass, renderer, visibleByDefault);
	}

	public Object getData(int rowNumber, Object object) {
		// Every row and object gives null.
		return null;
	}
}
