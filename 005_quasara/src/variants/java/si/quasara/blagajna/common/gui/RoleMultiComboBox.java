/*
 * Multi-select combo box of Role entities; both methods pass roles straight through to the generic
 * entity selection, and reading uses the caller's session.
 */
package si.quasara.blagajna.common.gui;

import java.util.Collection;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.user.data.Role;

public class RoleMultiComboBox extends EntityMultiComboBox<Role> {

	public RoleMultiComboBox() {
		super(Role.class);
	}

	public Set<Role> getSelectedRoles(Session session) {
		return getSelectedEntities(session);
	}

	public void setSelectedRoles(Collection<Role> roles) {
		setSelectedEntities(roles);
	}
}
