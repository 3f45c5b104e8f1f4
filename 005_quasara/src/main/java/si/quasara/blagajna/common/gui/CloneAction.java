/*
 * Edit-group action, labelled and bound to Alt+Insert through localized action metadata. It
 * creates a new entry from the selected row by delegating to the owning table-and-edit form's
 * clone handling.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.ActionEvent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.action.JTableAndEditFormAction;

public class CloneAction extends JTableAndEditFormAction {

    public CloneAction(final JTableAndEditForm tableAndEditForm) {
        super(tableAndEditForm,
                ActionGroup.EDIT,
                I18n.actionI18n("Actions.CloneAction", "&Clone", "alt INSERT", "Clone entry", "Create a new entry by using the selected entry as a template", "/icons16/Copy_16x16.png"),
                false,
                true,
                false
        );
    }

    @Override
    public void performAction(final ActionEvent e) {
        getTableAndEditForm().handleClone();
    }
}
