/*
 * Lets a touch-screen operator pick a user, either by tapping one of a paged set of user buttons
 * or by typing a username that is checked against the database. Only the chosen user's id is kept;
 * a caller turns it into an entity with getUser in its own Hibernate session. Choosing a user
 * fires an action event with the command "UserSelected", and the cancel button forwards its click
 * through the form. showUserSelectorDialog puts the form in a dialog, waits for either event to
 * close it, and returns the chosen user or null.
 */
package si.quasara.blagajna.order.gui.touchscreen;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JCancel;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.MultiPageButtonPanel;
import si.quasara.common.gui.TextInputDialog;
import si.quasara.common.gui.Validator;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgToggleButton;
import si.quasara.common.hibernate.HibernateUtils;

public class PosUserSelectorForm extends JPanel {
    private MultiPageButtonPanel buttonPanel;
    /**
     * Id of the last chosen user; it stays 0 until a selection is made, so getUser only makes
     * sense after a "UserSelected" event.
     */
    private long selectedUserId;
    /**
     * Users whose party equals this one get no button.
     */
    private Party currentOwner;

    private PosUserSelectorForm(Party currentOwner) {
        super(new BorderLayout(10, 10));
        this.currentOwner = currentOwner;

        this.buttonPanel = new MultiPageButtonPanel();
        // Starts with clocked-in users in the current organization unit; the show-all toggle
        // switches to the full list.
        recreateUserButtons(false);

        final MgToggleButton showAllCheckBox = new MgToggleButton(I18n.widgetI18n("TransferOrderForm.ShowAllCheckbox", "Show all",
                "Shows all users"));
        showAllCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                // Rebuilds on both selecting and deselecting, so switching the toggle off brings
                // back the clocked-in list.
                recreateUserButtons(e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        final MgButton enterUsernameButton = new MgButton(I18n.widgetI18n("TransferOrderForm.EnterUsernameButton", "Enter username",
                "Allows you to select a user by entering his username."));
        enterUsernameButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final String username = TextInputDialog.showTextInputDialog(PosUserSelectorForm.this,
                        I18n.i18n("TransferOrderForm.EnterUsernameDialog.Title", "Transfer order"),
                        I18n.i18n("TransferOrderForm.EnterUsernameDialog.Message", "Please enter the username:"),
                        null,
                        new Validator<String>() {
                            @Override
                            public void validate(final String username) throws ValidationException {
                                // Throwing here rejects the entry with a localized message that
                                // names the typed username.
                                if (findUser(username) == null) {
                                    throw new ValidationException(I18n.i18n("TransferOrderForm.EnterUsernameDialog.InvalidUsernameMessage",
                                            "User {0} does not exist!", username));
                                }
                            }
                        });

                // Null means the dialog was dismissed; otherwise the name passed validation and is
                // looked up again only to get its id.
                if (username != null) {
                    selectedUserId = findUser(username).getId();
                    fireActionPerformed("UserSelected");
                }
            }
        });

        final JCancel cancelButton = new JCancel();
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Passes the cancel click on through this form; the dialog's listener closes
                // without reading a user for any command other than "UserSelected".
                ForwardingActionListener.forwardActionEvent(PosUserSelectorForm.this, e);
            }
        });

        add(this.buttonPanel, BorderLayout.CENTER);
        // This local panel holds the bottom-left controls and is separate from the field of the
        // same name placed in the centre.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        buttonPanel.add(showAllCheckBox);
        buttonPanel.add(enterUsernameButton);

        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(buttonPanel, BorderLayout.WEST);
        bottomPanel.add(cancelButton, BorderLayout.EAST);
        add(bottomPanel, BorderLayout.SOUTH);
    }

    private void recreateUserButtons(boolean allUsers) {
        // Old pages are cleared first so that repeated toggles do not stack duplicate buttons.
        buttonPanel.removeAllPages();

        // Each rebuild opens its own short-lived session, and the finally block closes it even if
        // the query throws.
        final Session session = HibernateUtils.createSession();
        try {
            final List<User> users;
            if (allUsers) {
                users = UserDAO.getInstance(session).findAll();
            } else {
                users = UserDAO.getInstance(session).findClockedIn(Party.currentOrganizationUnit());
            }
            for (final User user : users) {
                if (user.getParty().equals(currentOwner)) {
                    continue;
                }
                // Label puts the party name above the username, e.g. party name X and username x1
                // give "X\n(x1)".
                final MgButton button = new MgButton(user.getParty().getName() + "\n(" + user.getUsername() + ")");
                // The id rides on the button as a client property and is read back from the event
                // source when the button is clicked.
                button.putClientProperty("UserId", user.getId());

                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        selectedUserId = (Long) ((MgButton) e.getSource()).getClientProperty("UserId");
                        fireActionPerformed("UserSelected");
                    }
                });

                buttonPanel.addButton(button);
            }
        } finally {
            session.close();
        }

        // Runs once per rebuild, after the last button has been added.
        buttonPanel.completeLastPage();

    }

    /**
     * Uses its own session per lookup, so the returned User is only used for a null check and for
     * its id.
     */
    private User findUser(final String username) {
        final Session session = HibernateUtils.createSession();
        try {
            return UserDAO.getInstance(session).findByUsername(username);
        } finally {
            session.close();
        }
    }

    /**
     * Loads by the stored id in the caller's session, so the entity belongs to that session rather
     * than to the form's short-lived ones.
     */
    public User getUser(Session session) {
        return (User) session.load(User.class, selectedUserId);
    }


    /**
     * Listeners are stored in JComponent's listenerList, keyed by the ActionListener class.
     */
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        final ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);

        // Every registered listener receives the same event object.
        final ActionListener[] listeners = listenerList.getListeners(ActionListener.class);
        for (ActionListener actionListener : listeners) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public static User showUserSelectorDialog(JComponent owner, final Session session) {
        // A one-element array lets the anonymous listener store the result from inside a final
        // local.
        final User[] selectedUser = {null};
        final PosUserSelectorForm posUserSelectorForm = new PosUserSelectorForm(null);

        final MgDialog dialog = new MgDialog(owner,
                I18n.i18n("TouchScreenSalesOrderForm.TransferOrderFormTitle", "Select user"),
                true,
                posUserSelectorForm);

        posUserSelectorForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);

        posUserSelectorForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Any other command, such as the forwarded cancel click, closes the dialog and
                // leaves the result null.
                if ("UserSelected".equals(e.getActionCommand())) {
                    selectedUser[0] = posUserSelectorForm.getUser(session);
                }
                dialog.dispose();
            }
        });

        dialog.setVisible(true);

        // Null here means the dialog closed without a "UserSelected" event.
        return selectedUser[0];
    }

}
