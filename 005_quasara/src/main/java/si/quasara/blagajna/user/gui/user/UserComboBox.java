/*
 * Provides a lookup field for picking a User, showing each user as party name plus username, with
 * a two-column table of name and username. Options come from an inner model that loads all users
 * through UserDAO in a short session of its own, caches the list and filters it on every search.
 * When the null option is on, a null entry is put first in each result. setContainsNullObject
 * changes that option and also calls refresh on the lookup model, which clears the cached list so
 * the next search reloads users.
 */
package si.quasara.blagajna.user.gui.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.TextRenderer;
import si.quasara.blagajna.order.gui.selectors.JLookupTableField;
import si.quasara.blagajna.order.gui.selectors.LookupFieldModel;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

/**
 * This field allows selection of users.
 * There is an option to allow user to select <code>null</code> by setting the
 * field property <code>containsNullObject</code> to true.
 */
public class UserComboBox extends JLookupTableField<User> {

    /**
     * When true, findOptions puts a null entry at the head of every result, so the selection can
     * be cleared.
     */
    private boolean containsNull;

    public UserComboBox() {
        this(false);
    }

    public UserComboBox(boolean containsNullOption) {
        super();
        containsNull = containsNullOption;
        setTableColumnProviders(createTableColumnProviders());
        setName("JUserField"); // zz_i18n
        setActionCommand("UserSelected"); // zz_i18n
        setColumns(25);
        // With sorting off, rows keep the order in which findOptions returns them.
        getTable().getTable().setSortable(false);
        setLookupFieldModel(new UserLookupFieldModel());
        // Shows a user as party name then username in brackets, e.g. party name Shop and username
        // clerk1 render as Shop (clerk1); a null user renders as an empty string.
        setTextRenderer(new TextRenderer<User>() {
            @Override
            public String render(User obj) {
                if (obj == null) return "";
                else return obj.getParty().getName() + " (" + obj.getUsername() + ")";
            }
        });
    }

    protected List<? extends TableColumnProvider> createTableColumnProviders() {
        return Arrays.asList(
                new PropertyPathTableColumnProvider(
                        "name", // zz_i18n
                        I18n.i18n("JUserField.NameColumn", "Name"),
                        String.class,
                        "party.name",
                        new HighlightingCellRenderer()
                ),
                new PropertyPathTableColumnProvider(
                        "username", // zz_i18n
                        I18n.i18n("JUserField.UsernameColumn", "Username"),
                        String.class,
                        "username",
                        new HighlightingCellRenderer()
                )
        );
    }

    public User getUser() {
        return (User) super.getSelectedItem();
    }

    /**
     * Passes the current selection to HibernateUtils.loadInSession with the caller's session and
     * returns whatever that gives back.
     */
    public User getUser(Session s) {
        return HibernateUtils.loadInSession(s, (User) super.getSelectedItem());
    }

    public void setUser(User user) {
        setSelectedItem(user);
    }

    public void setContainsNullObject(boolean nullIsOk) {
        containsNull = nullIsOk;
        getLookupFieldModel().refresh();
    }

    private class UserLookupFieldModel implements LookupFieldModel<User> {

        /**
         * Cache of all users; null means not loaded yet or cleared by refresh.
         */
        private List<User> users;

        public Collection<User> findOptions(String searchString) {
            // The list is loaded only on first use, and the session is closed in finally even if
            // the query fails.
            if (users == null) {
                Session s = HibernateUtils.createSession();
                try {
                    users = UserDAO.getInstance(s).findAll();
                } finally {
                    s.close();
                }
            }
            List<User> result = new ArrayList<User>();
            if (containsNull) result.add(null);
            for (User user : users) {
                if (matches(user, searchString)) {
                    result.add(user);
                }
            }
            return result;
        }

        private boolean matches(User user, String searchString) {
            // An empty search matches every user; otherwise the lower-cased text is tested against
            // the username and then the party name.
            if (searchString.isEmpty()) return true;
            searchString = searchString.toLowerCase();
            return StringUtils.matches(searchString, user.getUsername())
                    || StringUtils.matches(searchString, user.getParty().getName());
        }

        public void refresh() {
            users = null;
        }

    }

}
