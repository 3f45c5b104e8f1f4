/*
 * Table model whose column i reads and writes through the data provider at index i of a list fixed
 * at construction.
 */
package si.quasara.common.gui.table.model;

import java.util.Collection;
import java.util.List;

import si.quasara.common.data.DataProvider;

public class DefaultDataProviderTableModel<OBJECT_TYPE> extends DataProviderTableModel<OBJECT_TYPE> {
    private List<DataProvider> dataProviders;

    public DefaultDataProviderTableModel(final Collection<OBJECT_TYPE> objects,
        final List<Class<?>> columnClasses, final List<String> columnNames,
        final List<DataProvider> dataProviders) {
        super(objects, columnClasses, columnNames);
        this.dataProviders = dataProviders;
    }

    @Override
    protected DataProvider getDataProvider(final int col) {
        // The provider list should have one entry per column, or get throws for the missing ones.
        return dataProviders.get(col);
    }
}
