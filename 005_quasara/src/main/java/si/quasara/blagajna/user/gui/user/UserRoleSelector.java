/*
 * Lets a user's roles be picked from all roles loaded through RoleDAO, and copies the choice to
 * and from a User. The Hibernate session lives with the component: removeNotify closes it and
 * addNotify opens a new one. updateForm therefore needs to run while the selector is displayable
 * or before its first removal.
 */
package si.quasara.blagajna.user.gui.user;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperListSelector;
import si.quasara.blagajna.user.dao.RoleDAO;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Two-list selector of a user's roles. It keeps its own Hibernate session while the selector is
 * part of a displayable container.
 */
public class UserRoleSelector extends JSuperListSelector<Role> {

    /**
     * Opened at construction, so updateForm works even before the first addNotify.
     */
    private Session session = HibernateUtils.createSession();

    public UserRoleSelector() {
        super(I18n.i18n("UserRoleListForm.ListSelector.LeftTitle", "Selected Roles"),
                I18n.i18n("UserRoleListForm.ListSelector.RightTitle", "All Roles"),
                MgListCellRenderer.createNameRenderer());
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Only reopens after an earlier removeNotify closed it; a session that is still open is
        // kept.
        if (!session.isOpen()) {
            session = HibernateUtils.createSession();
        }
    }

    @Override
    public void removeNotify() {
        if (session.isOpen()) {
            session.close();
        }
        super.removeNotify();
    }

    public void updateForm(User user) {
        // A null user yields an empty selection, while the full role list still loads.
        final List<Role> roles = user == null ? new ArrayList<Role>() : new ArrayList<>(user.getRoles());
        setAllData(RoleDAO.getInstance(session).findAll());
        setSelectedData(roles);
    }

    public User updateData(User user) {
        // Replaces the contents of the user's own role collection in place instead of assigning a
        // new collection.
        user.getRoles().clear();
        user.getRoles().addAll(getSelectedData());
        return user;
    }

    public boolean isModified(User user) {
        if (user == null) {
            // With no user, any selected role counts as a change.
            return !getSelectedRoles().isEmpty();
        }
        // The selected roles are compared as a set, so their order in the selector does not
        // matter.
        return !user.getRoles().equals(getSelectedRoles());
    }

    public Set<Role> getSelectedRoles() {
        return new HashSet<>(getSelectedData());
    }
}
