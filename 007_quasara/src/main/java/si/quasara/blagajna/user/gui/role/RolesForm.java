/*
 * Lists every role in a table with name and description columns plus the shared last-modified
 * columns, and edits a row through a RoleForm. The columns are built statically because they are
 * needed as an argument to super. The rows are loaded once, in the constructor, through the base
 * form's list session.
 */
package si.quasara.blagajna.user.gui.role;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.LastModifiedColumns;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.user.dao.RoleDAO;
import si.quasara.blagajna.user.data.Role;

public class RolesForm extends JTableAndEditForm<RoleForm, Role> {

    public RolesForm() {
        super(I18n.i18n("RolesForm.EditDialogTitle", "Roles"), new JSuperTable(getTableColumnProviders()));
        // Rows are loaded only after super has built the table, using the list session the base
        // form provides.
        updateTable(RoleDAO.getInstance(getListSession()).findAll());
    }

    @Override
    protected RoleForm createEditForm() {
        return new RoleForm();
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // Arrays.asList alone gives a fixed-size list, so it is copied into an ArrayList before
        // LastModifiedColumns.addTo receives it.
        List<PropertyPathTableColumnProvider> list = new ArrayList<PropertyPathTableColumnProvider>(Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("RolesForm.NameColumn", "Name"), String.class, "name"),
                new PropertyPathTableColumnProvider(I18n.i18n("RolesForm.UserColumn", "Description"), String.class, "description")
        ));
        LastModifiedColumns.addTo(list);
        return list;
    }
}
