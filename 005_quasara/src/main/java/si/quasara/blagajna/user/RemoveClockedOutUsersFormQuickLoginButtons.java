/*
 * Database fix that loads users through UserDAO and, in one transaction, calls
 * WorkLogEntryDAO.ensureUserHasQuickLoginButtonIfNecessary for each of them.
 */
package si.quasara.blagajna.user;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;

public class RemoveClockedOutUsersFormQuickLoginButtons extends AbstractDbFix {

    @Override
    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            List<User> users = getUsers(session);
            // The transaction starts after the users are loaded and is committed once after the
            // whole loop; if any call throws, commit is skipped and the finally block still closes
            // the session.
            Transaction tx = session.beginTransaction();
            for (User user : users) {
                WorkLogEntryDAO.ensureUserHasQuickLoginButtonIfNecessary(user, session);
            }
            tx.commit();
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return I18n.i18n("RemoveClockedOutUsersFromQuickLoginButtons", "Remove clocked out users from quick login buttons");
    }

    private List<User> getUsers(Session session) {
        return UserDAO.getInstance(session).findAll(false, true);
    }

}
