/*
 * Checks whether the current user holds a privilege and, if not, opens a modal form where another
 * user can grant it. A granted override is saved as an AuthorizationEvent and kept in a per-thread
 * slot. obtainPrivilege clears that slot on every call, so getAuthorizationEvent reports only the
 * event from the latest call on the same thread. It returns null when the privilege was already
 * held or was not granted.
 */
package si.quasara.blagajna.user.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.user.data.AuthorizationEvent;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.hibernate.HibernateUtils;

public class PrivilegeUtils {
    public static final Logger LOG = Logger.getLogger(PrivilegeUtils.class);

    /**
     * One slot per thread, so callers on different threads never read each other's events.
     */
    private static ThreadLocal<AuthorizationEvent> authorizationEvent = new ThreadLocal<AuthorizationEvent>();

    public static boolean obtainPrivilege(JComponent owner, Privilege privilege) {
        // Cleared before anything else, so an event from an earlier call cannot be read after this
        // one, even when this call returns early.
        authorizationEvent.set(null);
        final User user = User.currentUser();
        // A null privilege counts as held, and no dialog is shown.
        final boolean hasPrivilege = privilege == null || user.hasPrivilege(privilege);
        if (hasPrivilege) return true;
        final AcquirePrivilegeForm form = new AcquirePrivilegeForm(privilege);
        final MgDialog dialog = new MgDialog(owner, I18n.i18n("AcquirePrivilegeForm.Title", "No authorization"), true, form);
        form.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
        // The dialog is modal, so this blocks until the form's action listener disposes it.
        dialog.setVisible(true);
        // An event is recorded only when the form reports success and the current user is not
        // isNull().
        if (!user.isNull() && form.isPrivilegeAcquired()) {
            AuthorizationEvent event = new AuthorizationEvent(privilege, user, form.getAuthenticatedUser(),
                    form.getAuthenticationMethod(), Workstation.currentWorkstation());
            Session session = HibernateUtils.createSession();
            try {
                Transaction tx = session.beginTransaction();
                session.save(event);
                tx.commit();
            }
            finally {
                session.close();
            }
            // Set only after the commit, so if save or commit throws, the slot stays null and the
            // exception propagates.
            authorizationEvent.set(event);
            LOG.info("Authorization obtained from user " + form.getAuthenticatedUser() +
                    " through " + form.getAuthenticationMethod());
        }
        // When no event was recorded, the result is still the form's own answer.
        return form.isPrivilegeAcquired();
    }


    public static AuthorizationEvent getAuthorizationEvent() {
        return authorizationEvent.get();
    }



}
