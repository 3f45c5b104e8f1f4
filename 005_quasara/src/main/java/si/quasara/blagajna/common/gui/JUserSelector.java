/*
 * Offers a chooser of users, shown by username, and loads every user once at construction through
 * a Hibernate session that is then closed. The chosen users can be read back as a set, optionally
 * reloaded in a caller's session.
 */
package si.quasara.blagajna.common.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.Resettable;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class JUserSelector extends JSuperListSelector<User>
    implements Resettable {

    /**
     * Opened when the instance is built, and closed in the constructor after the users load, even
     * if loading fails.
     */
    protected Session session = HibernateUtils.createSession();

    public JUserSelector() {
        super(I18n.i18n("JUserSelector.LeftTitleLabel", "Selected users"),
            I18n.i18n("JUserSelector.RightTitleLabel", "All users"),
            new MgListCellRenderer() {
                @Override
                public String getDisplayedText(Object o, int index) {
                    return o == null ? "" : ((User) o).getUsername();
                }
            });
        try {
            setAllData(UserDAO.getInstance(session).findAll());
        } finally {
            session.close();
        }
    }

    public Set<User> getSelectedUsers(Session session) {
        final Set<User> users = new HashSet<User>();
        for (final User u : getSelectedData()) {
            // A null session returns the selector's own User objects; the HashSet also drops
            // duplicates by equals.
            if (session == null) {
                users.add(u);
            } else {
                users.add(HibernateUtils.loadInSession(session, u));
            }
        }
        return users;
    }

    public void setSelectedUsers(Set<User> users) {
        setSelectedData(new ArrayList<User>(users));
    }

    @Override
    public void reset() {
        // An empty selection rebuilds the right list with every loaded user.
        setSelectedData(Collections.<User>emptyList());
    }
}
