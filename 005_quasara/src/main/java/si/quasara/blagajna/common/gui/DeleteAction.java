/*
 * Edit-group action that asks the owning table-and-edit form to delete the selected rows as a soft
 * delete. Whenever the table selection changes, it relabels itself Undelete if any selected row is
 * already deleted. It disables itself when the selection mixes deleted and not-deleted rows.
 */
package si.quasara.blagajna.common.gui;

import java.awt.event.ActionEvent;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.action.JTableAndEditFormAction;

public class DeleteAction
    extends JTableAndEditFormAction
{
    public DeleteAction(JTableAndEditForm tableAndEditForm)
    {
        super(tableAndEditForm, ActionGroup.EDIT,
              I18n.actionI18n("Actions.DeleteAction", "&Delete", "DELETE", "Delete entry", "Delete the selected entry or entries",
                              "/icons16/Remove_16x16.png"),
              false, true, true);
    }

    @Override
    public void performAction(ActionEvent e)
    {
        // The false argument is the isHardDelete flag, so this always requests a soft delete.
        getTableAndEditForm().handleDelete(false);
    }

    @Override
    public void tableSelectionChanged(JSuperTable table)
    {
        // The superclass sets the enabled state first; the checks below can only turn it off,
        // never back on.
        super.tableSelectionChanged(table);

        boolean selectionContainsDeletedObjects = false;
        boolean selectionContainsNotDeletedObjects = false;
        for (Object data : table.getSelectedObjects()) {
            if (table.isRowDeleted(data)) {
                selectionContainsDeletedObjects = true;
            }
            else {
                selectionContainsNotDeletedObjects = true;
            }
        }
        // A single deleted row anywhere in the selection is enough to switch the label to
        // Undelete.
        setName(selectionContainsDeletedObjects ? I18n.i18n("DeleteAction.UndeleteButton", "Undelete") : null);
        if (selectionContainsNotDeletedObjects
            && selectionContainsDeletedObjects) {
            setEnabled(false);
        }
    }
}
