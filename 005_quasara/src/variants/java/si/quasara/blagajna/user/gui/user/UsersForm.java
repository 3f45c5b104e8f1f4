/*
 * Lists parties with the USER role type, built on the persons form. It adds a join action, marks
 * rows whose user is deleted, and chooses the edit form by GlobalSettings. Delete and undelete act
 * on the user attached to a party, not on the party. Each opens its own Hibernate session, loads
 * the party into it, changes the user, commits, closes the session and then refreshes the list
 * session's copy of the party. The join action keeps one session open around the dialog and closes
 * it once setVisible returns.
 */
package si.quasara.blagajna.user.gui.user;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.ConstraintViolationException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.PartyRoleTypeManager;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.party.gui.AbstractPartyForm;
import si.quasara.blagajna.party.gui.PersonsForm;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.Deletable;
import si.quasara.common.data.SoftDeletable;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;

public class UsersForm extends PersonsForm {

    public UsersForm() {
        super(PartyRoleTypeManager.getPartyRoleType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.USER));

        // The same setting as in createEditForm, so the title shows which edit form is in use.
        setTitle(GlobalSettings.getInstance().isUseAdvancedUserForm() ?
                I18n.i18n("UsersForm.TitleAdvanced", "Users (advanced mode)") :
                I18n.i18n("UsersForm.Title", "Users"));

        new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("UsersForm.JoinAction", "Join", "", "Join with another user"), true, false, false) {

            @Override
            public void performAction(ActionEvent e) {
                // Acts on the table's selected row; the user is reloaded below so the join form
                // works with an object bound to the new session.
                Party party = (Party) UsersForm.this.getSuperTable().getSelectedObject();

                Session session = HibernateUtils.createSession();
                try {
                    User user = HibernateUtils.loadInSession(session, party.getUser());
                    final UserJoinForm userJoinForm = new UserJoinForm(user);
                    // The session is handed to the join form; getUser below reads the second user
                    // through this same session.
                    HibernateUtils.registerSession(userJoinForm, session);
                    final MgDialog dialog = new MgDialog(UsersForm.this, I18n.i18n("UsersForm.JoinWith", "Join with"), true, userJoinForm);
                    userJoinForm.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Any command other than OK skips the join but still reaches dispose
                            // below.
                            if ("OK".equals(e.getActionCommand())) {
                                User jointUser = userJoinForm.getUser(session);
                                    MgOptionPaneAnswer optionPaneAnswer = MgOptionPane.showConfirmDialog(
                                        userJoinForm,
                                        I18n.i18n("UsersForm.JoinConfirmMessage",
                                            "Users will be joined and user {0} will be deleted afterwards. Are you sure you wish to continue?",
                                            jointUser.getUsername()),
                                        I18n.i18n("UsersForm.JoinConfirmTitle", "Confirm user Join"),
                                        MgOptionPane.OptionType.OK_CANCEL_OPTION);

                                    // UserJoiner runs only on an explicit OK in the confirmation;
                                    // the message names the user that will be deleted.
                                    if (optionPaneAnswer == MgOptionPaneAnswer.OK) {
                                        UserJoiner userJoiner = new UserJoiner();
                                        userJoiner.joinUsers(user, jointUser);
                                    }
                            }

                            dialog.dispose();
                        }
                    });
                    dialog.setVisible(true);
                } finally {
                    // Runs after setVisible returns, in every case, including when the join
                    // throws.
                    session.close();
                }
            }


        };

        getSuperTable().setRowDeletedStatusProvider(new JSuperTable.RowDeletedStatusProvider() {

            @Override
            public boolean isRowDeleted(Object object) {
                Party party = (Party) object;
                // getUserEvenIfDeleted is used so soft-deleted users are still found; a party with
                // no user is never shown as deleted.
                User user = party.getUserEvenIfDeleted();
                return user != null && user.isDeleted();
            }
        });
    }

    @Override
    protected AbstractPartyForm<Person> createEditForm() {
        // Advanced mode uses the inherited person form; otherwise the reduced UserSimpleForm is
        // used.
        if (GlobalSettings.getInstance().isUseAdvancedUserForm()) {
            return super.createEditForm();
        } else {
            return new UserSimpleForm();
        }
    }



    @Override
    protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
        if (!(deletable instanceof Party)) {
            throw new IllegalArgumentException("deletable is not a Party, but is actually: " + deletable);
        }
        Party party = (Party) deletable;
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                // Changes go to this session-bound copy; the list's own party object only gets the
                // role removal below.
                Party party2 = HibernateUtils.loadInSession(session, party);
                if (isHardDelete) {
                    User user = party2.getUserEvenIfDeleted();
                    // Hard delete first detaches the user role from the party, then deletes the
                    // user through the session.
                    party2.hardRemoveRole(user);
                    user.delete(session);
                    // Applies the same role removal to the list-side party, so it stops referring
                    // to the deleted user before refresh.
                    party.hardRemoveRole(party.getUserEvenIfDeleted());
                } else {
                    // Soft delete only flags the user; a party without a user changes nothing but
                    // is still committed.
                    User user = party2.getUser();
                    if (user != null) {
                        user.setDeleted(true);
                    }
                }
                tx.commit();
            } finally {
                // The transaction is still active here only if commit was not reached or did not
                // finish, so the changes are rolled back before the session closes.
                if (tx.isActive()) {
                    tx.rollback();
                }
            }
        } catch(ConstraintViolationException ex) {
            LOG.warn("Could not delete user on party " + party, ex);
            // A constraint violation, for example when other records still reference the user,
            // becomes a UserException, with getDependantTable's result passed as the message
            // argument.
            throw new UserException(I18n.i18n("JTableAndEditForm.Delete.ConstraintViolationException", "Could not delete record because other records depend on it. See log for details.", getDependantTable(ex)));
        } finally {
            session.close();
        }
        // Reached only without an exception; reloads the list's party so the table shows the new
        // state.
        getListSession().refresh(party);
        return true;
    }

    @Override
    protected void performUndelete(SoftDeletable softDeletable) {
        if (!(softDeletable instanceof Party)) {
            throw new IllegalArgumentException("softDeletable is not a Party, but is actually: " + softDeletable);
        }
        Party party = (Party) softDeletable;

        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            Party party2 = HibernateUtils.loadInSession(session, party);
            // Expects the party to have a user, deleted or not, and clears that user's deleted
            // flag.
            party2.getUserEvenIfDeleted().setDeleted(false);
            tx.commit();
        } finally {
            session.close();
        }
        getListSession().refresh(party);
    }

}
