/*
 * Manages users as persons holding the user party role: a table of parties with a Join action,
 * edit and clone locking for soft-deleted users, soft and hard delete, and undelete. Each write
 * opens its own Hibernate session, loads the party into it, changes the User there and commits. It
 * then closes the session and refreshes the party in the list session so the table shows the
 * change. A delete is refused while the user is clocked in. Join merges the selected user with one
 * picked in a dialog, through UserJoiner, after a confirmation.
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
        super(PartyRoleTypeManager.getPartyRoleType(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.USER));
        setTitle(I18n.i18n("UsersForm.Title", "Users"));

        new SuperTableAction(ActionGroup.EDIT, I18n.actionI18n("UsersForm.JoinAction", "Join", "", "Join with another user"), true, false, false) {

            @Override
            public void performAction(ActionEvent e) {
                // The selected user is loaded into a fresh session that is registered with the
                // join form, so the form and getUser(session) work in that same session.
                Party party = (Party) UsersForm.this.getSuperTable().getSelectedObject();
                final Session session = HibernateUtils.createSession();
                try {
                    final User user = HibernateUtils.loadInSession(session, party.getUser());
                    final UserJoinForm userJoinForm = new UserJoinForm(user);
                    HibernateUtils.registerSession(userJoinForm, session);
                    final MgDialog dialog = new MgDialog(UsersForm.this, I18n.i18n("UsersForm.JoinWith", "Join with"), true, userJoinForm);
                    userJoinForm.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Any other command, such as a cancel, skips the join and only
                            // disposes the dialog.
                            if ("OK".equals(e.getActionCommand())) {
                                final User jointUser = userJoinForm.getUser(session);
                                MgOptionPaneAnswer optionPaneAnswer = MgOptionPane.showConfirmDialog(
                                        userJoinForm,
                                        I18n.i18n("UsersForm.JoinConfirmMessage", "Users will be joined and user {0} will be deleted afterwards. Are you sure you wish to continue?", jointUser.getUsername()),
                                        I18n.i18n("UsersForm.JoinConfirmTitle", "Confirm user Join"),
                                        MgOptionPane.OptionType.OK_CANCEL_OPTION
                                );
                                // The join runs only on an explicit OK; the user picked in the
                                // dialog is the one the confirmation names as deleted afterwards.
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
                    // The session is closed once setVisible returns, so the listener above must do
                    // its session work while the dialog is showing.
                    session.close();
                }
            }
        };

        // getUserEvenIfDeleted still finds a soft-deleted user, so such rows are marked as
        // deleted; a party with no user counts as not deleted.
        getSuperTable().setRowDeletedStatusProvider(new JSuperTable.RowDeletedStatusProvider() {
			@Override
			public boolean isRowDeleted(Object object) {
				Party party = (Party)object;
				User user = party.getUserEvenIfDeleted();
				return user != null && user.isDeleted();
			}
		});

		// The navigation panel stays visible only when the current user is hardcoded.
		if (!User.currentUser().isHardcoded()) {
			setNavigationPanelVisible(false);
		}
    }

    @Override
    protected AbstractPartyForm<Person> createEditForm() {
        return new UserSimpleForm();
    }

    @Override
    protected EditAction createEditAction() {
        // Edit and clone are disabled while a soft-deleted user is selected; any other selection
        // falls back to the normal enabling.
        return new EditAction(this) {
            @Override
            public void tableSelectionChanged(JSuperTable table) {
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
     * No selection, or a party without any user, counts as not deleted.
     */
    private boolean isDeletedUser(JSuperTable table) {
    	Object selectedObject = table.getSelectedObject();
    	if (selectedObject != null) {
			Party party = (Party)selectedObject;
			User user = party.getUserEvenIfDeleted();
			return user != null && user.isDeleted();
		}

		return false;
    }

    @Override
    protected boolean performDelete(Deletable deletable, boolean isHardDelete) {
        // Only parties are accepted, because the user role is reached through the party.
        if (!(deletable instanceof Party)) {
            throw new IllegalArgumentException("deletable is not a Party, but is actually: " + deletable);
        }
        Party party = (Party)deletable;
        Session session = HibernateUtils.createSession();
        try {
            // The inner finally rolls back whenever commit was not reached, for example when the
            // clocked-in check throws, so a half-done delete is not kept.
            Transaction tx = session.beginTransaction();
            try {
                final Party loadedParty = HibernateUtils.loadInSession(session, party);
                if (isHardDelete) {
					// A hard delete also reaches a user that is already soft-deleted, so a
					// soft-deleted user can later be removed for good.
					final User user = loadedParty.getUserEvenIfDeleted();
					checkUserNotClockedIn(user, session);

					loadedParty.hardRemoveRole(user); // je nujno esplicitno zbrisat tudi user;s iz collectiona v party

					// The user is deleted in the session only after it has left the loaded party's
					// role collection.
					user.delete(session);
					// The same role is also dropped from the caller's party object, which is not
					// the one loaded in this session.
					party.hardRemoveRole(party.getUserEvenIfDeleted());
				} else {
                	// A soft delete only flags the user, and getUser is used here instead of
                	// getUserEvenIfDeleted; the party itself remains.
                	User user = loadedParty.getUser();
                	checkUserNotClockedIn(user, session);

					if (user != null) {
						user.setDeleted(true);
					}
					// The same party's customer role also loses permission to be issued
					// representation and dispatch documents.
					Customer customer = loadedParty.getCustomer();
					if (customer != null) {
						customer.setCanBeIssuedRepresentation(false);
						customer.setCanBeIssuedDispatchDocument(false);
					}
				}
                tx.commit();
            } finally {
                if (tx.isActive()) {
                    tx.rollback();
                }
            }
        } catch (ConstraintViolationException ex) {
            LOG.warn("Could not delete user on party " + party, ex);
            throw new UserException(I18n.i18n("JTableAndEditForm.Delete.ConstraintViolationException",
                    "Could not delete record because other records depend on it. See log for details.",
                    getDependantTable(ex)));
        } finally {
            session.close();
        }
        // The list session's copy is reloaded from the database so the table reflects the
        // committed delete.
        getListSession().refresh(party);
        return true;
    }


	/**
	 * Throws a BusinessException, which aborts the delete before any change is committed, when the
	 * user is clocked in according to the work log.
	 */
	private void checkUserNotClockedIn(User user, Session session) {
		if (WorkLogEntryDAO.isClockedIn(user, session)) {
			throw new BusinessException(I18n.i18n("UsersForm.CannotDeleteClockedInUser", "Clocked-in user can't be deleted. User must clock-out first."));
		}
	}


	@Override
	protected void performUndelete(final SoftDeletable softDeletable) {
		if (!(softDeletable instanceof Party)) {
			throw new IllegalArgumentException("softDeletable is not a Party, but is actually: " + softDeletable);
		}

		final Party party = (Party)softDeletable;
		final Session session = HibernateUtils.createSession();
		try {
			final Transaction tx = session.beginTransaction();
			final Party loadedParty = HibernateUtils.loadInSession(session, party);

			// Only the user's deleted flag is reset; the customer permissions cleared by a soft
			// delete stay cleared.
			loadedParty.getUserEvenIfDeleted().setDeleted(false);

			tx.commit();
		} finally {
			session.close();
		}
		// Refreshing the list session's copy lets the table drop the deleted marking.
		getListSession().refresh(party);
	}

}
