/*
 * Moves the selected row to the last position.
 */
package si.quasara.blagajna.common.gui;

import si.quasara.blagajna.common.I18n;

public class MoveToBottomRowAction extends MoveRowAction {

    public MoveToBottomRowAction(JSuperTable superTable) {
        super(I18n.actionI18n("MoveToBottomRowAction",
            "",
            "control shift END",
            "Moves the selected row(s) to bottom.",
            "", "/icons16/Navigation Blue Bottom.png"), superTable);
    }

    @Override
    protected int moveRow(MutableListModelListImpl listModel, int selectedRow) {
        // Example: with 5 rows, selected row 1 moves to 4 and 4 is returned; a row that is already
        // last gives -1.
        final int lastRowIndex = superTable.getTable().getRowCount() - 1;
        if (selectedRow < lastRowIndex) {
            listModel.moveRow(selectedRow, lastRowIndex);
            return lastRowIndex;
        }
        return -1;
    }
}
