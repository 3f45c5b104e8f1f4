/*
 * Moves the selected row down by one place and reports its new index.
 */
package si.quasara.blagajna.common.gui;

import si.quasara.blagajna.common.I18n;

public class MoveDownRowAction extends MoveRowAction {
    public MoveDownRowAction(JSuperTable superTable) {
        super(I18n.actionI18n("MoveDownRowAction",
                "",
                "control shift DOWN",
                "Moves the selected row(s) down.",
                "", "/icons16/Navigation Blue Down.png"), superTable);
    }

    @Override
    protected int moveRow(MutableListModelListImpl listModel, int selectedRow) {
        // The bound is the table's row count. Example: with 5 rows, row 3 moves to 4 and 4 is
        // returned, while row 4 is already last and gives -1.
        if(selectedRow < superTable.getTable().getRowCount() - 1) {
            listModel.moveRow(selectedRow, selectedRow + 1);
            return selectedRow + 1;
        }
        return -1;
    }
}
