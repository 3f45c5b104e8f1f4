/*
 * Column showing a row's organization unit name through the organizationUnit.name path; create
 * returns null, meaning no column, when the current user has at most one organization unit.
 */
package si.quasara.blagajna.common.gui;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.User;

public class OrganizationUnitColumn extends PropertyPathTableColumnProvider {
    public OrganizationUnitColumn() {
        super("organizationUnitName", I18n.i18n("OrganizationUnitColumn.Name", "Organization Unit"), String.class, "organizationUnit.name");
    }

    public static OrganizationUnitColumn create() {
        return User.currentUser().hasMoreThanOneOrganizationUnit() ? new OrganizationUnitColumn() : null;
    }
}
