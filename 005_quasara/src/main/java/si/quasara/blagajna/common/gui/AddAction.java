/*
 * Table action whose performAction calls handleAdd on the table-and-edit-form it was built for;
 * its label, INSERT shortcut, tooltip texts and icon are localized under "Actions.AddAction", with
 * the English texts given as defaults.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.ActionEvent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.action.JTableAndEditFormAction;

public class AddAction extends JTableAndEditFormAction {

    public AddAction(JTableAndEditForm tableAndEditForm) {
        super(tableAndEditForm, ActionGroup.EDIT,
                I18n.actionI18n("Actions.AddAction", "&Add",
                        "INSERT",
                        "Add entry",
                        "Adds an entry to a list of entries", "/icons16/New_16x16.png"),
                true, true, true);
    }

    @Override
    public void performAction(ActionEvent e) {
        getTableAndEditForm().handleAdd();
    }
}
