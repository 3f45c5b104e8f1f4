/*
 * Applies parsed banned-user info to the database. Each banned hardcoded user is looked up by
 * username, and if found, its validity interval is set; users not found are skipped. All changes
 * share one transaction, committed after the loop, and the session is closed even on failure. It
 * returns at once when the info is null or holds no users.
 */
package si.quasara.blagajna.common.upgrade;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;

public class BannedMgUsersInfoManager {

    public static void manage(BannedMgUsersInfo info) {
        if (info == null || !info.hasUsers()) {
            return;
        }
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            for (User.HardcodedUserOverrides bannedUser : info.getBannedUsers()) {
                User userToBan = UserDAO.getInstance(session).findByUsername(bannedUser.getUsername());
                if (userToBan != null) {
                    userToBan.setValidityInterval(info.getValidityInterval(bannedUser));
                }
            }
            tx.commit();
        } finally {
            session.close();
        }
    }
}
