/*
 * Builds the preloaded "Users" record set from the users the user DAO finds, and shows each user
 * as a user icon next to the username. The renderer is a public shared constant, so other code can
 * render users in the same way.
 */
package si.quasara.mobile.orderman.sol.preloader;

import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.mobile.orderman.sol.gui.Icon;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.table.RecordSetRenderer;

public class UsersRecordSet extends RecordSet<User> {

    public final static UserRecordRenderer RENDERER = new UserRecordRenderer();

    public UsersRecordSet() {
        super("Users", findUsers(), RENDERER, RecordDefinition.USERS);
        setPreloaded(true);
    }

    /**
     * Opens a session only for the DAO query and closes it in finally, even when the query fails.
     * The two false flags are passed to findAll unchanged.
     */
    private static List<User> findUsers() {
        Session session = HibernateUtils.createSession();
        try {
            return UserDAO.getInstance(session).findAll(false, false);
        } finally {
            session.close();
        }
    }

    /**
     * Each row holds two values, an image followed by text, in the same order as
     * getRecordDataTypes, so changing one means changing the other.
     */
    public static class UserRecordRenderer implements RecordSetRenderer<User> {
        @Override
        public Object[] render(User user) {
            return new Object[] {
                    Icon.USER,
                    user.getUsername()
            };
        }

        @Override
        public List<RecordDataType> getRecordDataTypes() {
            return Arrays.asList(RecordDataType.IMAGE, RecordDataType.RAW_TEXT);
        }
    }
}
