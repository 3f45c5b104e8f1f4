package si.quasara.common.gui.table.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import si.quasara.common.data.DataProvider;
import si.quasara.common.util.ReflectionUtils;

/**
 * Defines table model for table which columns are filled by data from some entity object and optionaly allow data
 * to be edited.
 * 
 * @param <ENTITY> type of entity
 */
public class EntityTableModel<ENTITY> extends DefaultDataProviderTableModel<ENTITY> {

    /** Editable columns - column indexes. */
    private Set<Integer> editableColumns = new TreeSet<>();

    /**
     * Constructor.
     * 
     * @param entities entities which data is filled into this table
     * @param columnClasses classes this columns represents
     * @param columnNames this columns titles
     * @param attributePaths corresponding column attribute paths. Supports property path syntax
     */
    public EntityTableModel(final Collection<ENTITY> entities, final List<Class<?>> columnClasses,
        final List<String> columnNames, final List<String> attributePaths) {
        // One provider per attribute path, in the same order as the columns.
        super(entities, columnClasses, columnNames, createDataProviders(attributePaths));
    }

    /**
     * Creates data providers for given attribute paths. Attribute path uses "." as separator so entity from which the
     * value is get can be resolved at runtime. For example attributePath "assignedUser.description" means this
     * column gets its value from property "description" from property "assignedUser" from given top level entity
     * object.
     * 
     * @param attributePaths entity attribute paths that point to data displayed in table
     * @return {@link DataProvider} list that get data from current table row based on specified attribute path
     */
    private static List<DataProvider> createDataProviders(final List<String> attributePaths) {
        final List<DataProvider> list = new ArrayList<DataProvider>(attributePaths.size());
        for (final String attributePath : attributePaths) {
            list.add(new EntityAttributePathDataProvider(attributePath));
        }
        return list;
    }

    /**
     * Takes model column indexes. No change event is fired, so the new state shows on the next
     * edit attempt.
     */
    public void setColumnEditable(final int columnIndex, final boolean editable) {
        if (editable) {
            editableColumns.add(columnIndex);
        } else {
            editableColumns.remove(columnIndex);
        }
    }

    @Override
    public boolean isCellEditable(final int row, final int col) {
        // Editability is per column and the row is ignored. Columns are read-only until marked
        // editable.
        return editableColumns.contains(col);
    }

    /**
     * {@link DataProvider} that get and sets the property value from supplied object by following the given
     * attribute path. Attribute path uses "." as separator so entity from which the value is get can be resolved at
     * runtime. For example attributePath "assignedUser.description" means this column gets its value from property
     * "description" from property "assignedUser" from given top level entity object.
     */
    private static class EntityAttributePathDataProvider implements DataProvider {

        private String attributePath;

        /**
         * Constructor.
         * 
         * @param attributePath entity attribute path to which this provider returns and sets data
         */
        public EntityAttributePathDataProvider(final String attributePath) {
            this.attributePath = attributePath;
        }

        @Override
        public Object getData(Object object) {
            // Follows the path one getter at a time and returns null as soon as a step yields
            // null. Example: "assignedUser.description" with no assigned user gives null.
            // StringTokenizer skips empty segments, so an empty path returns the row object
            // itself.
            final StringTokenizer tokenizer = new StringTokenizer(attributePath, ".");
            while (object != null && tokenizer.hasMoreTokens()) {
                final String attributeName = tokenizer.nextToken();
                object = ReflectionUtils.getValueFromGetter(object, attributeName);
            }
            return object;
        }

        @Override
        public void setData(Object object, final Object data) {
            // Every segment but the last is resolved with getters, and the last one uses a setter.
            // For "assignedUser.description" that means the assigned user is fetched and then its
            // description is set. An empty path changes nothing.
            final StringTokenizer tokenizer = new StringTokenizer(attributePath, ".");
            while (object != null && tokenizer.hasMoreTokens()) {
                final String attributeName = tokenizer.nextToken();
                final boolean isLastToken = !tokenizer.hasMoreTokens();
                if (isLastToken) {
                    ReflectionUtils.setValueWithSetter(object, attributeName, data);
                } else {
                    object = ReflectionUtils.getValueFromGetter(object, attributeName);
                }
            }
        }
    }

}
