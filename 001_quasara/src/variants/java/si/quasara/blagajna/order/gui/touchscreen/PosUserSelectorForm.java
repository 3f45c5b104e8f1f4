/*
 * Shows a touchscreen panel of buttons for picking a user, one button per user. By default it
 * lists users clocked in at the current organization unit, or all users while the toggle is on,
 * and it skips users whose party equals the given owner. Pressing a user button, or typing a
 * username that the validator has checked, stores that user's id and fires a "UserSelected" action
 * event to registered listeners. showUserSelectorDialog puts the form in a modal dialog and loads
 * the chosen user through the caller's session. Each lookup here opens and closes its own
 * Hibernate session, so only the id passes between sessions.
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

    /**
     * Id of the last chosen user, written just before "UserSelected" fires and read by getUser; it
     * stays 0 until a choice is made.
     */
    private long selectedUserId;
    /**
     * Users whose party equals this are left out of the buttons; the dialog passes null.
     */
    private Party currentOwner;

    private MultiPageButtonPanel buttonPanel;

    private PosUserSelectorForm(Party currentOwner) {
        super(new BorderLayout(10, 10));
        this.currentOwner = currentOwner;

        buttonPanel = new MultiPageButtonPanel();
        // Starts with clocked-in users only, which matches the toggle starting unselected.
        recreateUserButtons(false);

        final MgToggleButton showAllCheckBox = new MgToggleButton(I18n.widgetI18n("TransferOrderForm.ShowAllCheckbox", "Show all", "Shows all users"));
        showAllCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Rebuilds every page on each toggle: SELECTED lists all users, deselected goes
                // back to clocked-in users.
                recreateUserButtons(e.getStateChange() == ItemEvent.SELECTED);
            }
        });

        MgButton enterUsernameButton = new MgButton(I18n.widgetI18n("TransferOrderForm.EnterUsernameButton", "Enter username", "Allows you to select a user by entering his username."));
        enterUsernameButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The validator rejects unknown usernames, so a non-null result names an existing
                // user.
                String username = TextInputDialog.showTextInputDialog(PosUserSelectorForm.this,
                        I18n.i18n("TransferOrderForm.EnterUsernameDialog.Title", "Transfer order"),
                        I18n.i18n("TransferOrderForm.EnterUsernameDialog.Message", "Please enter the username:"),
                        null, new Validator<String>() {
                    @Override
                    public void validate(String username) throws ValidationException {
                        if(findUser(username) == null) {
                            throw new ValidationException(I18n.i18n("TransferOrderForm.EnterUsernameDialog.InvalidUsernameMessage", "User {0} does not exist!", new Object[] { username }));
                        }
                    }
                });
                if(username != null) {
                    // Looks the user up again because the validator's session is already closed;
                    // only the id is kept.
                    selectedUserId = findUser(username).getId();
                    fireActionPerformed("UserSelected");
                }
            }
        });

        JCancel cancelButton = new JCancel();
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog listener treats any command other than "UserSelected" as a close
                // without a user.
                ForwardingActionListener.forwardActionEvent(PosUserSelectorForm.this, e);
            }
        });
        add(buttonPanel, BorderLayout.CENTER);

        // This local hides the field from here on; it holds only the toggle and the username
        // button, while the field's panel was already added at CENTER.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        buttonPanel.add(showAllCheckBox);
        buttonPanel.add(enterUsernameButton);

        JPanel bottomPanel = new JPanel(new BorderLayout());
        bottomPanel.add(buttonPanel, BorderLayout.WEST);
        bottomPanel.add(cancelButton, BorderLayout.EAST);
        add(bottomPanel, BorderLayout.SOUTH);
    }

    private void recreateUserButtons(boolean allUsers) {
        // Clears old pages first so that toggling does not stack a second set of buttons.
        buttonPanel.removeAllPages();
        Session session = HibernateUtils.createSession();
        try {
            List<User> users = allUsers ? UserDAO.getInstance(session).findAll() : UserDAO.getInstance(session).findAllClockedInUsers(Party.currentOrganizationUnit());
            for(User user : users) {
                if(user.getParty().equals(currentOwner)) {
                    continue;
                }
                MgButton button = new MgButton(user.getParty().getName() + "\n(" + user.getUsername() + ")");
                // Stores the id as a boxed Long on the button, and the listener casts it back, so
                // each listener reads its own button's user.
                button.putClientProperty("UserId", user.getId());

                button.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        selectedUserId = (Long) ((MgButton)e.getSource()).getClientProperty("UserId");
                        fireActionPerformed("UserSelected");
                    }
                });
                buttonPanel.addButton(button);
            }
        } finally {
            // The session closes before any button is pressed; only name, username and id are read
            // while it is open.
            session.close();
        }
        buttonPanel.completeLastPage();
    }

    private User findUser(String username) {
        Session session = HibernateUtils.createSession();
        try {
            return UserDAO.getInstance(session).findByUsername(username);
        } finally {
            session.close();
        }

    }

    /**
     * Hibernate's load attaches the user to the caller's session and may return an uninitialized
     * proxy keyed by selectedUserId.
     */
    public User getUser(Session session) {
        return (User) session.load(User.class, selectedUserId);
    }

    public void addActionListener(ActionListener actionListener) {
        // Uses JComponent's inherited listenerList, so listeners share storage with Swing's other
        // listener types.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Notify all listeners that have registered interest for notification on this event type.
     *
     * @see javax.swing.event.EventListenerList
     */
    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        Object[] listeners = listenerList.getListeners(ActionListener.class);
        // Listeners run synchronously, so the dialog is disposed before fireActionPerformed
        // returns.
        for(int i = 0; i < listeners.length; ++i) {
            ((ActionListener)listeners[i]).actionPerformed(actionEvent);
        }
    }

    public static User showUserSelectorDialog(JComponent owner, final Session session) {
        // A one-element array lets the anonymous listener hand its result back to this method.
        final User[] selectedUser = new User[] { null };
        // A null owner means no user is filtered out.
        final PosUserSelectorForm posUserSelectorForm = new PosUserSelectorForm(null);
        final MgDialog dialog = new MgDialog(
                owner,
                I18n.i18n("TouchScreenSalesOrderForm.TransferOrderFormTitle", "Select user"),
                true,
                posUserSelectorForm);
        posUserSelectorForm.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        posUserSelectorForm.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Any other command, such as cancel, leaves the result null.
                if ("UserSelected".equals(e.getActionCommand()))
                {
                    selectedUser[0] = posUserSelectorForm.getUser(session);
                }
                dialog.dispose();
            }
        });
        // The dialog is modal, so this blocks until the listener disposes it, and then the result
        // is read.
        dialog.setVisible(true);
        return selectedUser[0];
    }

}
