/*
 * Moves the selected row to the first position.
 */
package si.quasara.blagajna.common.gui;

import si.quasara.blagajna.common.I18n;

public class MoveToTopRowAction extends MoveRowAction {
    public MoveToTopRowAction(JSuperTable superTable) {
        super(I18n.actionI18n("MoveToTopRowAction",
            "",
            "control shift HOME",
            "Moves the selected row(s) to top.",
            "", "/icons16/Navigation Blue Top.png"), superTable);
    }

    @Override
    protected int moveRow(MutableListModelListImpl listModel, int selectedRow) {
        if(selectedRow > 0) {
            listModel.moveRow(selectedRow, 0);
            // Selects row 0 here as well, and performAction then selects the returned 0 again. Row
            // 0 itself gives -1 and no move.
            superTable.setSelectedViewRow(0);
            return 0;
        }
        return -1;
    }

}
