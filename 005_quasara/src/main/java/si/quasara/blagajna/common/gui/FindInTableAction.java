/*
 * Edit-group action, built from an i18n action descriptor, that opens the search dialog of the
 * table inside the wrapped super table.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.ActionEvent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.action.SuperTableAction;

class FindInTableAction extends SuperTableAction {
	private JSuperTable superTable;

	public FindInTableAction(JSuperTable jSuperTable) {
		super(ActionGroup.EDIT, 10000, I18n.actionI18n("Actions.FindInTableAction", "&Find in table", "control F", "Find in table",
				"Find text in table", "/icons16/Find.png"), false);
		this.superTable = jSuperTable;
	}

	@Override
	public void performAction(ActionEvent e) {
		// The action keeps no search state of its own; all searching is delegated to the table's
		// dialog.
		superTable.getTable().showSearchDialog();
	}
}
