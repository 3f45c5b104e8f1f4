/*
 * Lists all roles in a two-column table and opens a RoleForm to edit one. The rows are loaded
 * once, in the constructor, from the list session.
 */
package si.quasara.blagajna.user.gui.role;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.user.dao.RoleDAO;
import si.quasara.blagajna.user.data.Role;

public class RolesForm extends JTableAndEditForm<RoleForm, Role> {

    public RolesForm() {
        super(I18n.i18n("RolesForm.EditDialogTitle", "Roles"), new JSuperTable(getTableColumnProviders()));
        updateTable(RoleDAO.getInstance(getListSession()).findAll());
    }

    @Override
    protected RoleForm createEditForm() {
        // Returns a new RoleForm on each call.
        return new RoleForm();
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // The columns read the name and description properties of each Role by property path, both
        // as String.
        return Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("RolesForm.NameColumn", "Name"), String.class, "name"),
                new PropertyPathTableColumnProvider(I18n.i18n("RolesForm.UserColumn", "Description"), String.class, "description")
        );
    }
}
