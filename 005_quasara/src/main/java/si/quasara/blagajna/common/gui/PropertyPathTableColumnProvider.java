/*
 * Table column whose cell value is read from and written to each row object through a property
 * path such as "customer.name". Every constructor ends in the last one, filling in null for a
 * name, renderer, editor or sort order it lacks and true for visibility when none is given. A path
 * without a dot is read with one getter call, while a path with dots goes through the full path
 * lookup. An IllegalStateException from reading is rethrown unless disableExceptionThrowing() was
 * called, in which case the cell reads as null.
 */
package si.quasara.blagajna.common.gui;

import javax.swing.SortOrder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import si.quasara.common.util.ReflectionUtils;

public class PropertyPathTableColumnProvider extends AbstractTableColumnProvider {
	
	private String propertyPath;
	/**
	 * Starts true; disableExceptionThrowing() turns it off and nothing turns it back on.
	 */
	private boolean throwExceptionOnMissingGetter = true;
	/**
	 * Decided once in the constructor; e.g. "price" gives false and "product.price" gives true.
	 */
	private boolean pathContainsMoreThanOneToken;

	public PropertyPathTableColumnProvider(String title, Class dataClass, String propertyPath) {
		this(null, title, dataClass, propertyPath);
	}
	
	public PropertyPathTableColumnProvider(String title, Class dataClass, String propertyPath, boolean visibleByDefault) {
		this(null, title, dataClass, propertyPath, visibleByDefault);
	}

	public PropertyPathTableColumnProvider(String title, Class dataClass, String propertyPath, TableCellRenderer renderer) {
		this(null, title, dataClass, propertyPath, renderer);
	}

	public PropertyPathTableColumnProvider(String title, Class dataClass, String propertyPath, TableCellRenderer renderer, boolean visibleByDefault) {
		this(null, title, dataClass, propertyPath, renderer, visibleByDefault);
	}
	
	public PropertyPathTableColumnProvider(String name, String title, Class dataClass, String propertyPath) {
		this(name, title, dataClass, propertyPath, (TableCellRenderer)null);
	}
	
	public PropertyPathTableColumnProvider(String name, String title, Class dataClass, String propertyPath, TableCellEditor editor) {
		this(name, title, dataClass, propertyPath, null, editor, true, null);
	}
	
	public PropertyPathTableColumnProvider(String name, String title, Class dataClass, String propertyPath, SortOrder sortOrder) {
		this(name, title, dataClass, propertyPath, null, true, sortOrder);
	}

	public PropertyPathTableColumnProvider(String name, String title, Class dataClass, String propertyPath, boolean visibleByDefault) {
		this(name, title, dataClass, propertyPath, null, visibleByDefault);
	}

	public PropertyPathTableColumnProvider(String name, String title, Class dataClass, String propertyPath, TableCellRenderer renderer) {
		this(name, title, dataClass, propertyPath, renderer, true);
	}

	public PropertyPathTableColumnProvider(String name, String title, Class dataClass, String propertyPath, TableCellRenderer renderer, boolean visibleByDefault) {
		this(name, title, dataClass, propertyPath, renderer, visibleByDefault, null);
	}

	public PropertyPathTableColumnProvider(String name, String title, Class dataClass, String propertyPath, TableCellRenderer renderer, boolean visibleByDefault, SortOrder sortOrder) {
		this(name, title, dataClass, propertyPath, renderer, null, visibleByDefault, sortOrder);
	}

	public PropertyPathTableColumnProvider(String name, String title, Class dataClass, String propertyPath, TableCellRenderer renderer, TableCellEditor editor, boolean visibleByDefault, SortOrder sortOrder) {
		super(name, title, dataClass, renderer, editor, visibleByDefault, sortOrder);
		this.propertyPath = propertyPath;
		// A null path throws NullPointerException here.
		pathContainsMoreThanOneToken = propertyPath.indexOf('.') != -1;
	}

	@Override
	public Object getData(int rowIndex, Object object) {
		try {
			return pathContainsMoreThanOneToken ? ReflectionUtils.getValueFromPropertyPath(propertyPath, object)
					: ReflectionUtils.getValueFromGetter(object, propertyPath, true);
		} catch (IllegalStateException ex) {
			if (throwExceptionOnMissingGetter) {
				throw ex;
			}
			return null;
		}
	}

	@Override
	public void setData(int rowIndex, Object object, Object data) {
		// Writing always goes through the path setter, even for a one-token path, and the
		// exception flag does not guard it.
		ReflectionUtils.setValueThroughPropertyPath(object, propertyPath, data);
	}

	/**
	 * Returns this so the call can be chained onto the constructor.
	 */
	public PropertyPathTableColumnProvider disableExceptionThrowing() {
		throwExceptionOnMissingGetter = false;
		return this;
	}
}
