/*
 * Connects a role's users to the inherited user selector. updateForm offers all users and marks
 * the role's users as selected. updateData replaces the role's users with the selection.
 * isModified compares the two.
 */
package si.quasara.blagajna.user.gui.role;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.JUserSelector;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;

public class RoleUserSelector extends JUserSelector {

    public void updateForm(Role role) {
        // The role's users are copied into a new list before being marked.
        List<User> userList = role == null ? new ArrayList<User>() : new ArrayList<User>(role.getUsers());
        // The list of choices is refreshed on each update, in a session of its own.
        Session session = HibernateUtils.createSession();
        try {
            setAllData(UserDAO.getInstance(session).findAll());
        } finally {
            session.close();
        }
        setSelectedData(userList);
    }

    public Role updateData(Role role, Session session) {
        // Cleared and refilled in place, so the role keeps its own collection object.
        role.getUsers().clear();
        role.getUsers().addAll(getSelectedUsers(session));
        return role;
    }

    public boolean isModified(Role role) {
        if (role == null) {
            return !getSelectedUsers(null).isEmpty();
        }
        else {
            return !role.getUsers().equals(getSelectedUsers(null));
        }
    }

}
