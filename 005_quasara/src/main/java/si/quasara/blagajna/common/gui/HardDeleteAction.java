/*
 * Table-and-edit-form action in the EDIT group that asks its form to delete the selected entries
 * permanently.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.ActionEvent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.action.JTableAndEditFormAction;

/**
 * Action for e.g. performing physical delete.
 */
public class HardDeleteAction extends JTableAndEditFormAction {

	public HardDeleteAction(JTableAndEditForm tableAndEditForm) {
		super(tableAndEditForm, ActionGroup.EDIT, I18n.actionI18n("Actions.HardDeleteAction", "Hard Delete", "control DELETE", "Permanently delete entry", "Permanently delete the selected entry or entries", "/icons16/Remove_16x16.png"), false, true, true);
	}

	@Override
	public void performAction(ActionEvent e) {
		// Delegates to the form's handleDelete with the flag set to true.
		getTableAndEditForm().handleDelete(true);
	}

}
