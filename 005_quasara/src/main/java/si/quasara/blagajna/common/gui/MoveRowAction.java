/*
 * Base for actions that reorder table rows. performAction reads the selected model row, passes it
 * to the subclass's moveRow, and selects the row at the returned index. Nothing happens unless the
 * table's list model is a MutableListModelListImpl.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.ActionEvent;

import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.common.i18n.ActionI18n;

public abstract class MoveRowAction extends SuperTableAction {

    protected JSuperTable superTable;

    public MoveRowAction(ActionI18n actionI18n, JSuperTable superTable) {
        super(ActionGroup.EDIT, actionI18n, true, false, false, false, false);
        this.superTable = superTable;
        setDisplayedNextToTable(true);
    }

    @Override
    public void performAction(ActionEvent e) {
        // A model index, which the subclasses compare against the table's row count.
        final int selectedRow = superTable.getSelectedModelRow();
        if (superTable.getSuperTableModel().getListModel() instanceof MutableListModelListImpl) {
            final MutableListModelListImpl listModel
                = (MutableListModelListImpl) superTable.getSuperTableModel().getListModel();
            int newRowIndex = moveRow(listModel, selectedRow);
            // A result of -1 means the row did not move, so the selection is left as it was.
            if(newRowIndex != -1) {
                superTable.setSelectedViewRow(newRowIndex);
            }
        }
    }

    /**
     * Moves the row and returns its new index, or -1 if it was not moved.
     */
    protected abstract int moveRow(MutableListModelListImpl listModel, int selectedRow) ;

    public JSuperTable getSuperTable() {
        return superTable;
    }
}
