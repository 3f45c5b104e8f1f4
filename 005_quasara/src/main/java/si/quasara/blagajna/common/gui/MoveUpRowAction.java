/*
 * Moves the selected row one place up in the table's list model on control shift UP, then selects
 * that row at its new view position.
 */
package si.quasara.blagajna.common.gui;

import si.quasara.blagajna.common.I18n;

public class MoveUpRowAction extends MoveRowAction
{
	public MoveUpRowAction(JSuperTable superTable) {
		super(
			I18n.actionI18n(
				"MoveUpRowAction", "", "control shift UP",
				"Moves the selected row(s) up.",
				"",
				"/icons16/Navigation Blue Up.png"
			), superTable
		);
	}

	@Override
	protected int moveRow(MutableListModelListImpl listModel, int selectedRow) {
		// Row 0 is already at the top, so nothing moves and -1 is returned.
		if (selectedRow > 0) {
			listModel.moveRow(selectedRow, selectedRow - 1);
			superTable.setSelectedViewRow(selectedRow - 1);
			return selectedRow - 1;
		} else {
			return -1;
		}
	}
}
