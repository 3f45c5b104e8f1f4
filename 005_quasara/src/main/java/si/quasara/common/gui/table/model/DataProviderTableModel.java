package si.quasara.common.gui.table.model;

import java.util.Collection;
import java.util.List;

import si.quasara.common.data.DataProvider;

/**
 * Abstract table model that sets column data using specified DataProvider-s. DataProvider-s provide abstraction for
 * getting and setting values into table.
 */
public abstract class DataProviderTableModel<OBJECT_TYPE> extends ListTableModel<OBJECT_TYPE> {

    /**
     * Each column reads and writes through its own DataProvider, chosen by column index.
     */
    protected DataProviderTableModel(final Collection<OBJECT_TYPE> objects,
        final List<Class<?>> columnClasses, final List<String> columnNames) {
        super(objects, columnClasses, columnNames);
    }

    @Override
    public Object getColumn(final Object object, final int colIndex) {
        return getDataProvider(colIndex).getData(object);
    }

    /**
     * Must return a provider for every index below getColumnCount().
     */
    protected abstract DataProvider getDataProvider(final int colIndex);

    @Override
    public void setColumn(final Object value, final Object object, final int colIndex) {
        // Writes into the row object itself. No change event is fired here.
        getDataProvider(colIndex).setData(object, value);
    }
}
