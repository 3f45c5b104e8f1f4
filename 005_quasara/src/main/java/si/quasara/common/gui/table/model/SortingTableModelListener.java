package si.quasara.common.gui.table.model;

import java.util.EventListener;

import javax.swing.event.TableModelEvent;

/**
 * Listens for happening of sorting in table.
 */
public interface SortingTableModelListener extends EventListener {

    /**
     * Called when the sorting of the table changes.
     */
    public void sortingChanged(TableModelEvent e);

}
