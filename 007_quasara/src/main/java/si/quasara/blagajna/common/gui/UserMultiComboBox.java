/*
 * A multi-selection combo box of users, each shown by its party name, with a localized text for
 * the case where all users are selected that can be replaced. While the application is running,
 * the constructor loads the users through a Hibernate session, sorts them by their natural order
 * and installs them as the model. The selection getters and setters pass through to MultiComboBox.
 */
package si.quasara.blagajna.common.gui;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.MultiComboBox;
import si.quasara.common.hibernate.HibernateUtils;

public class UserMultiComboBox extends MultiComboBox {

    public UserMultiComboBox() {
        this(false);
    }

    public UserMultiComboBox(boolean includeDeleted) {
        setTextRenderer(new DefaultTextRenderer("", I18n.i18n("UserMultiComboBox.AllUsers", "<All users>")) {
            @Override
            protected String getText(Object obj) {
                // Any value that is not a User falls back to DefaultTextRenderer's own text.
                if (obj instanceof User) {
                    return ((User) obj).getParty().getName();
                } else {
                    return super.getText(obj);
                }
            }
        });
        
        // When the application is not running, no session is opened and the model is left as
        // MultiComboBox set it.
        if (Application.isRunning()) {
            Session session = HibernateUtils.createSession();
            try {
                List<User> users = UserDAO.getInstance(session).findAll(false, includeDeleted);
                Collections.sort(users);
                setModel(new DefaultComboBoxModel(users.toArray()));
            } finally {
                // The session is closed even if the query or the sort throws.
                session.close();
            }
        }
    }

    public void setAllSelectedText(String text) {
        getDefaultTextRenderer().setAllText(text);
    }

    /**
     * The cast holds only while the renderer installed by the constructor is kept; another
     * renderer type makes setAllSelectedText throw a ClassCastException.
     */
    private DefaultTextRenderer getDefaultTextRenderer() {
        return (DefaultTextRenderer)getTextRenderer();
    }

    public List<User> getSelectedUsers() {
        return getSelectedObjectsAsList();
    }

    public void setSelectedUsers(Collection<User> users) {
        setSelectedObjects(users);
    }
}
