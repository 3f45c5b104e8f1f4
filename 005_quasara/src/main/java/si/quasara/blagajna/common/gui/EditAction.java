/*
 * Edit-group action that opens the selected rows through the owning form's handleEdit. It is
 * enabled only if the base checks pass and at least one selected object survives
 * removeUneditableObjects.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.ActionEvent;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.action.JTableAndEditFormAction;
import si.quasara.common.i18n.ActionI18n;

public class EditAction
    extends JTableAndEditFormAction
{
    public EditAction(final JTableAndEditForm tableAndEditForm)
    {
        super(tableAndEditForm, ActionGroup.EDIT, createActionI18n(), false, true, false);
    }

    /**
     * This is static so the label, the "control E" shortcut and the icon can be built without an
     * action instance.
     */
    public static ActionI18n createActionI18n()
    {
        return I18n.actionI18n("Actions.EditAction", "&Edit", "control E", "Edit entry", "Opens the selected entry for editing",
                               "/icons16/open-icon_16x16.png");
    }

    @Override
    protected boolean shouldBeEnabled(JSuperTable table)
    {
        boolean shouldBeEnabled = super.shouldBeEnabled(table);
        if (shouldBeEnabled) {
            // The list is pruned in place and then tested, so selecting two uneditable rows leaves
            // it empty and disables the action.
            List selectedObjects = getTableAndEditForm().getSelectedDataObjects();
            getTableAndEditForm().removeUneditableObjects(selectedObjects);
            return !selectedObjects.isEmpty();
        }
        else {
            return shouldBeEnabled;
        }
    }

    @Override
    public void performAction(ActionEvent e)
    {
        getTableAndEditForm().handleEdit();
    }
}
