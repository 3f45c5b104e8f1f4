package si.quasara.common.gui.table;

import java.util.EventListener;

/**
 * Listening for columns change in table.
 */
public interface HidingTableColumnModelListener extends EventListener {

    /**
     * Fired after a column is shown or hidden through the model.
     */
    public void columnVisibilityChanged();

    /**
     * Called whenever columns are recreated after some change.
     */
    public void columnsChanged();

}
