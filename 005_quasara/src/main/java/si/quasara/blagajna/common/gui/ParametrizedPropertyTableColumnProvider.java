/*
 * Table column that reads each cell by calling a one-argument getter on the row object, passing a
 * fixed parameter value given at construction. The getter is looked up by property name and
 * parameter class on every getData call. Writing is not supported, and setData throws.
 */
package si.quasara.blagajna.common.gui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.SortOrder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import si.quasara.common.util.ExceptionUtils;
import si.quasara.common.util.ReflectionUtils;

/**
 * Implements column provider which reads data from the row object's parametrized property getter.
 * <p/>
 * Currently only reading (getData) is supported, not also setting data property.
 */
public class ParametrizedPropertyTableColumnProvider extends AbstractTableColumnProvider {

    private String propertyName;
    private Class parameterClass;
    private Object parameterValue;

    public ParametrizedPropertyTableColumnProvider(Class parameterClass, Object parameterValue, String name, String title, Class dataClass, String propertyPath, TableCellEditor editor) {
        // Passes propertyPath as the property name, with no renderer, visible by default, and no
        // default sort order.
        this(parameterClass, parameterValue, name, title, dataClass, propertyPath, null, editor, true, null);
    }

    public ParametrizedPropertyTableColumnProvider(Class parameterClass, Object parameterValue, String name, String title, Class dataClass, String propertyName, TableCellRenderer renderer, TableCellEditor editor, boolean visibleByDefault, SortOrder defaultSortOrder) {
        super(name, title, dataClass, renderer, editor, visibleByDefault, defaultSortOrder);
        this.parameterClass = parameterClass;
        this.parameterValue = parameterValue;
        this.propertyName = propertyName;
    }

    @Override
    public Object getData(int rowIndex, Object object) {
        Method method = ReflectionUtils.getGetter(object.getClass(), propertyName, true, parameterClass);
        try {
            return method.invoke(object, parameterValue);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException("Could not getData from object " + object, ex);
        } catch (InvocationTargetException ex) {
            // Reflection wraps failures thrown inside the getter, so the exception unwrapped by
            // ExceptionUtils is rethrown and callers see the getter's own failure; access errors
            // instead become a RuntimeException naming the row object.
            throw ExceptionUtils.unwrapInvocationTargetException(ex);
        }
    }

    @Override
    public void setData(int rowIndex, Object object, Object data) {
        throw new UnsupportedOperationException("Not implemented yet!");
    }
}
