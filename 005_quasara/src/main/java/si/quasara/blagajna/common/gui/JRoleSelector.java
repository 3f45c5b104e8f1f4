package si.quasara.blagajna.common.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.dao.RoleDAO;
import si.quasara.blagajna.user.data.Role;
import si.quasara.common.gui.mgwidget.Resettable;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Panel for selecting roles, with a list of selected roles and a list of all roles.
 */
public class JRoleSelector extends JSuperListSelector<Role> implements Resettable {

    /**
     * Each selector opens its own Hibernate session when constructed. The role list is loaded
     * through it.
     */
    protected Session session = HibernateUtils.createSession();

    public JRoleSelector() {
        super(I18n.i18n("JRoleSelector.LeftTitleLabel",
                               "Selected roles"),
              I18n.i18n("JRoleSelector.RightTitleLabel", "All roles"),
              new MgListCellRenderer() {
                  @Override
                  public String getDisplayedText(Object value, int index) {
                      // A null entry renders as empty text.
                      return value == null ? "" : ((Role) value).getName();
                  }
              });
        // All roles are loaded once, at construction; nothing in this class reloads them.
        try {
            setAllData(RoleDAO.getInstance(session).findAll());
        } finally {
            session.close();
        }
    }

    /**
     * Returns a HashSet containing the selected Roles, loaded into the given session
     * unless it is null.
     * @return HashSet of Roles
     */
    public Set<Role> getSelectedRoles(Session session) {
        // Builds a new set on each call, so equal roles collapse into one entry.
        Set<Role> roles = new HashSet<>();
        for (Role r : getSelectedData()) {
            if (session == null) {
                roles.add(r);
            } else {
                roles.add(HibernateUtils.loadInSession(session, r));
            }
        }
        return roles;
    }

    /**
     * Sets the selected roles.
     * @param selectedRoles
     */
    public void setSelectedRoles(Collection<Role> selectedRoles) {
        // Copies into a new list, so later changes to the caller's collection are not seen. A null
        // collection throws NullPointerException.
        setSelectedData(new ArrayList(selectedRoles));
    }

    public void reset() {
        setSelectedData(Collections.EMPTY_LIST);
    }
}
