/*
 * Table action in the edit group, labeled Clone with shortcut F6, that asks the owning
 * table-and-edit-form component to create a new entry using the selected entry as a template.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.ActionEvent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.action.JTableAndEditFormAction;

public class CloneAction extends JTableAndEditFormAction {
    public CloneAction(JTableAndEditForm tableAndEditForm) {
        super(tableAndEditForm, ActionGroup.EDIT, I18n.actionI18n("Actions.CloneAction", "&Clone", "F6", "Clone entry", "Create a new entry by using the selected entry as a template", "/icons16/Copy_16x16.png"),
                false, true, false);
    }

    @Override
    public void performAction(ActionEvent e) {
        // The copying itself is left entirely to handleClone on the table-and-form component.
        getTableAndEditForm().handleClone();
    }
}
