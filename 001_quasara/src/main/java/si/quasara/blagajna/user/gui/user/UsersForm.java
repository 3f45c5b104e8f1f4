/*
 * Manages the table of parties that hold the user role. It adds a Join action that merges the
 * selected user with another user, greys out rows whose user is soft-deleted, and blocks editing
 * and cloning of those rows. It also implements soft delete, hard delete and undelete. Each delete
 * or undelete loads the party into its own new Hibernate session, changes it, commits, closes the
 * session, then refreshes the list session's copy so the table shows the new state. Deleting is
 * refused while the user is clocked in, as checked by WorkLogEntryDAO in the same session.
 */
package si.quasara.blagajna.user.gui.user;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.ConstraintViolationException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.EditAction;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.party.PartyRoleTypeManager;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.party.gui.AbstractPartyForm;
import si.quasara.blagajna.party.gui.PersonsForm;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.UserSummary;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.data.Deletable;
import si.quasara.common.data.SoftDeletable;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;

public class UsersForm extends PersonsForm {

    public UsersForm() {
        // The form is built for the USER party role type, looked up through PartyRoleTypeManager.
        super(PartyRoleTypeManager.getPartyRoleType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.USER));
        setTitle(I18n.i18n("UsersForm.Title", "Users"));

        new SuperTableAction(ActionGroup.EDIT,
                I18n.actionI18n("UsersForm.JoinAction", "Join", "", "Join with another user"),
                true, false, false) {

            @Override
            public void performAction(ActionEvent e) {
                Party party = (Party)UsersForm.this.getSuperTable().getSelectedObject();
                // This session is closed in the finally block once setVisible returns, so the join
                // form's loads through it must be done by then.
                Session session = HibernateUtils.createSession();
                try {
                    User user = HibernateUtils.loadInSession(session, party.getUser());
                    final UserJoinForm userJoinForm = new UserJoinForm(user);
                    HibernateUtils.registerSession(userJoinForm, session);
                    final MgDialog dialog = new MgDialog(
                            UsersForm.this, I18n.i18n("UsersForm.JoinWith", "Join with"), true, userJoinForm);
                    userJoinForm.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Any command other than OK, such as a cancel, goes straight to
                            // dispose; a null joined user returns early and leaves the dialog
                            // open.
                            if ("OK".equals(e.getActionCommand())) {
                                User jointUser = userJoinForm.getUser(session);
                                if (jointUser == null)
                                    return;
                                MgOptionPaneAnswer optionPaneAnswer =  MgOptionPane.showConfirmDialog(
                                        userJoinForm,
                                        I18n.i18n("UsersForm.JoinConfirmMessage",
                                                "Users will be joined and user {0} will be deleted afterwards. " +
                                                        "Are you sure you wish to continue?",
                                                new Object[]{jointUser.getUsername()}),
                                        I18n.i18n("UsersForm.JoinConfirmTitle", "Confirm user Join"),
                                        MgOptionPane.OptionType.OK_CANCEL_OPTION);
                                // Only OK in the confirmation runs the join; choosing cancel there
                                // still disposes the join dialog.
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
                    session.close();
                }
            }
        };

        // The user is fetched whether or not it is deleted; a party with no user is shown as not
        // deleted.
        getSuperTable().setRowDeletedStatusProvider(new JSuperTable.RowDeletedStatusProvider() {
            @Override
            public boolean isRowDeleted(Object object) {
                Party party = (Party)object;
                User user = party.getUserEvenIfDeleted();
                return user != null ? user.isDeleted() : false;
            }
        });

        // Only hardcoded current users keep the navigation panel.
        if (! User.currentUser().isHardcoded()) {
            setNavigationPanelVisible(false);
        }

    }

    @Override
    protected AbstractPartyForm<Person> createEditForm() {
        return new UserSimpleForm();
    }

    @Override
    protected EditAction createEditAction() {
        return new EditAction(this) {
            @Override
            public void tableSelectionChanged(JSuperTable table) {
                // Selecting a soft-deleted user disables edit and clone; any other selection gets
                // the default enabling from EditAction.
                if (isDeletedUser(table)) {
                    getEditAction().setEnabled(false);
                    getCloneAction().setEnabled(false);
                } else {
                    super.tableSelectionChanged(table);
                }
            }
        };
    }

    /**
     * Returns false when nothing is selected or the party has no user, so only a soft-deleted user
     * counts.
     */
    private boolean isDeletedUser(JSuperTable table) {
        Object selectedObject = table.getSelectedObject();
        if (selectedObject != null) {
            Party party = (Party)selectedObject;
            User user = party.getUserEvenIfDeleted();
            return user != null ? user.isDeleted() : false;
        }
        return false;
    }

    @Override
    protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
        if (!(deletable instanceof Party)) {
            throw new IllegalArgumentException("deletable is not a Party, but is actually: " + deletable);
        }
        Party party = (Party)deletable;
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                Party partyInSession = HibernateUtils.loadInSession(session, party);
                // A hard delete removes the role and deletes the user, while a soft delete only
                // flags the user as deleted and keeps the record.
                if (isHardDelete) {
                    User user = partyInSession.getUserEvenIfDeleted();
                    checkUserNotClockedIn(user, session);
                    partyInSession.hardRemoveRole(user);
                    user.delete(session);
                    // The detached party passed in loses the role too, so the caller's copy
                    // matches the committed state.
                    party.hardRemoveRole(party.getUserEvenIfDeleted());
                } else {
                    // don't allow deleting users that are clock-in for now...
                    User user = partyInSession.getUser();
                    checkUserNotClockedIn(user, session);

                    // and just mark as deleted
                    if (user != null) {
                        user.setDeleted(true);
                    }

                    // A soft delete also stops the party's customer from being issued
                    // representation or dispatch documents.
                    Customer customer = partyInSession.getCustomer();
                    if (customer != null) {
                        customer.setCanBeIssuedRepresentation(false);
                        customer.setCanBeIssuedDispatchDocument(false);
                    }
                }
                partyInSession.save(session);
                tx.commit();
            } finally {
                // Reached without a commit when a step throws, for example the clocked-in
                // BusinessException or a constraint violation, so nothing is partly saved; the
                // exception still propagates.
                if (tx.isActive()) {
                    tx.rollback();
                }
            }
        } catch (ConstraintViolationException ex) {
            // A constraint violation is logged and turned into a UserException whose message names
            // the dependent table found by getDependantTable.
            LOG.warn("Could not delete user on party " + party, ex);
            throw new UserException(I18n.i18n("JTableAndEditForm.Delete.ConstraintViolationException",
                    "Could not delete record because other records depend on it. See log for details.",
                    new Object[]{getDependantTable(ex)}));
        } finally {
            session.close();
        }
        // Runs only after a successful commit, reloading the party in the list session so the row
        // shows its new deleted status.
        getListSession().refresh(party);
        return true;
    }

    private void checkUserNotClockedIn(User user, Session session) {
        // Throws before anything is changed, so the enclosing transaction is rolled back and the
        // user stays as it was.
        if (WorkLogEntryDAO.isClockedIn(user, session)) {
            throw new BusinessException(I18n.i18n("UsersForm.CannotDeleteClockedInUser",
                    "Clocked-in user can't be deleted. User must clock-out first."));
        }
    }

    @Override
    protected void performUndelete(SoftDeletable softDeletable) {
        if (!(softDeletable instanceof Party)) {
            throw new IllegalArgumentException("softDeletable is not a Party, but is actually: " + softDeletable);
        }
        Party party = (Party)softDeletable;
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            Party partyInSession = HibernateUtils.loadInSession(session, party);
            // The user is fetched even if deleted, because undelete is applied to users whose
            // deleted flag is set.
            partyInSession.getUserEvenIfDeleted().setDeleted(false);
            tx.commit();
        } finally {
            session.close();
        }
        // Refreshes the list's copy after the session closes so the row is no longer shown as
        // deleted.
        getListSession().refresh(party);
    }

}
