/*
 * Selects the users attached to a role. It offers all users as choices when a session is present,
 * and writes the selection back into the role's own user collection.
 */
package si.quasara.blagajna.user.gui.role;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.JUserSelector;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;

public class RoleUserSelector extends JUserSelector {

	public void updateForm(Role object, boolean isClone) {
		// A clone or a missing role starts with nothing selected; otherwise a copy of the role's
		// users is used, so editing the selection never touches the role's collection.
		List<User> userList = (isClone || (object == null)) ? new ArrayList<User>() : new ArrayList<User>(object.getUsers());
		if (session != null) {
			// Without a session the choice list is not reloaded; only the selection is set.
			setAllData(UserDAO.getInstance(session).findAll());
		}
		setSelectedData(userList);
	}

	public Role updateData(Role role, Session session) {
		// The collection is cleared and refilled in place, so the role keeps the same collection
		// object.
		role.getUsers().clear();
		role.getUsers().addAll(getSelectedUsers(session));
		return role;
	}
	
	public boolean isModified(Role role) {
		if (role == null) {
			return !getSelectedUsers(null).isEmpty();
		} else {
			return !role.getUsers().equals(getSelectedUsers(null));
		}
	}
}
