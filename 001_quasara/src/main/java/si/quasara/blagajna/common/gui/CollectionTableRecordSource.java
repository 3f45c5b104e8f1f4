package si.quasara.blagajna.common.gui;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Gives the rows of a table from a collection held in memory. A null collection gives no rows.
 */
public class CollectionTableRecordSource<DATA> implements TableRecordSource<DATA> {

    private final Collection<DATA> collection;

    public CollectionTableRecordSource(Collection<DATA> collection) {
        this.collection = collection == null ? new ArrayList<DATA>() : collection;
    }

    public Collection<DATA> getRecords() {
        return collection;
    }
}
