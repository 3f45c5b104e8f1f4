/*
 * Checks that the role privilege tree form writes its checked state back onto a role. The form is
 * filled from a role holding only APPLICATION, then applied to a second role that also holds
 * VIEW_SALES_MARGIN, and that extra privilege must be removed.
 */
package si.quasara.blagajna.user.gui.role;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.Role;

/**
 * Parties > Roles > Edit: a privilege unchecked in the role's tree is taken from the role on OK.
 */
public class RolePrivilegeTreeFormTest {

    @Test
    public void aPrivilegeUncheckedInTheTreeIsTakenFromTheRole() {
        Role shown = new Role("Direktor", "");
        shown.getPrivileges().add(Privilege.APPLICATION);
        Role role = new Role("Direktor", "");
        role.getPrivileges().add(Privilege.APPLICATION);
        role.getPrivileges().add(Privilege.VIEW_SALES_MARGIN);

        RolePrivilegeTreeForm form = new RolePrivilegeTreeForm();
        form.updateForm(shown);
        // updateData gets a different Role than updateForm did, so the outcome depends only on the
        // tree's checked state.
        form.updateData(role);

        assertEquals(Collections.singleton(Privilege.APPLICATION), role.getPrivileges());
    }
}
