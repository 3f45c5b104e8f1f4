package si.quasara.blagajna.user.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.device.ibutton.IButtonEvent;
import si.quasara.blagajna.device.ibutton.IButtonListener;
import si.quasara.blagajna.device.ibutton.IButtonReader;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.AuthenticationMethod;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.keyboard.TextInputKeyboard;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgPasswordField;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Form for displaying Not Authorized... messages when user doesn't have
 * required Privilege.
 *
 * User authentication can be performed through username/password or
 * by inserting a user's iButton.
 *
 * The form sends ActionEvents to notify the end of an interaction:
 *     1. if the user cancels the form, an ActionEvent with the following
 *        command is sent to listener(s): Cancel
 *     2. if the user enters correct authentication info, an ActionEvent
 *        with the following command is sent to listener(s): PrivilegeAcquired
 *        After this, methods isPrivilegeAcquired(), getAuthenticatedUser() and
 *        getAuthenticationMethod() can be called.
 *
 */

public class AcquirePrivilegeForm extends javax.swing.JPanel {
	private JPanel mainPanel;
	private MgTextField usernameField;
	private MgPasswordField passwordField;
	private JOkCancel okCancel;
	private JPanel messagePanel;

	private MgDialog exceptionDialog;
	private IButtonListener ibuttonListener;

	private Privilege privilege;

	private boolean privilegeAcquired;
	private User authenticatedUser;
	private AuthenticationMethod authenticationMethod;


	public AcquirePrivilegeForm(Privilege priv){
		super(new BorderLayout());
		$$$setupUI$$$();
		super.add(mainPanel);
		privilege=priv;

		createMessageLabels();

		okCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("OK".equals(e.getActionCommand())) {
					Session session = HibernateUtils.createSession();
					try {
						User user = UserDAO.getInstance(session).find(usernameField.getText(), new String(passwordField.getPassword()), true, true);

						if (user == null) {
							throw new UserException(I18n.i18n("AcquirePrivilegeForm.InvalidUserOrPassword", "Invalid username or password!"));
						} else {
							checkUserPrivilege(user, AuthenticationMethod.USER_PASS);
						}
					} finally {
						session.close();
					}  
				} else {
					fireActionPerformed("Cancel");
				}
			}
		});

		// this listener will react to user iButton
		this.ibuttonListener = new IButtonListener() {
			@Override
			public void buttonInserted(IButtonEvent event) {
				event.consume(); // don't allow this event to propagate any further

				hideExceptionDialog();

				Session session = HibernateUtils.createSession();
				try {
					List<User> users = UserDAO.getInstance(session).findByButtonCode(event.getButtonCode());

					if (users.isEmpty()) {
						showErrorDialog(I18n.i18n("AcquirePrivilegeForm.UnknownIButtonMessage", "This iButton is not associated with any user!"));

					} else if (users.size() > 1) {
						showErrorDialog(I18n.i18n("AcquirePrivilegeForm.NonUniqueIButtonMessage", "This iButton is associated with more than one user!"));

					} else {
						User user = users.get(0);
						if (user.isLoginWithIButtonEnabled()) {
							checkUserPrivilege(user, AuthenticationMethod.IBUTTON);
						} else {
							showErrorDialog(
									I18n.i18n("AcquirePrivilegeForm.IButtonDisabledMessage",
											"iButton use has been disabled for user {0}!", user.getUsername()));
						}
					}
				} finally {
					session.close();
				}
			}

			@Override
			public void buttonRemoved(IButtonEvent event) {
				event.consume(); // don't allow this event to propagate any further

				hideExceptionDialog();
			}
		};

	}

	private void createMessageLabels() {
		String message = I18n.i18n("AcquirePrivilegeForm.NotAuthorizedMessage", "You are not authorized to execute the selected operation.\nA user who is authorized to perform the operation should enter\nhis username and password below or authenticate through other means.");
		messagePanel.setLayout(new BoxLayout(messagePanel, BoxLayout.Y_AXIS));
		StringTokenizer tokenizer = new StringTokenizer(message, "\n");
		while (tokenizer.hasMoreTokens()) {
			String line = tokenizer.nextToken();
			MgLabel label = new MgLabel(line);
			messagePanel.add(label);
		}
	}

	private void checkUserPrivilege(User user, AuthenticationMethod authenticationMethod) {
		if (!Party.defaultParty().isQuasara() && user.hasPrivilege(privilege)) {
			this.privilegeAcquired = true;
			this.authenticatedUser = user;
			this.authenticationMethod = authenticationMethod;
			fireActionPerformed("PrivilegeAcquired");
		} else {
			throw new UserException(
					I18n.i18n("AcquirePrivilegeForm.UserDoesntHaveThePrivilege", "This user does not have the required privilege!"));
		}
	}

	private void showErrorDialog(String message) {
		this.exceptionDialog = UserExceptionDialog.createDialog(message);
		this.exceptionDialog.setVisible(true);
	}

	private void hideExceptionDialog() {
		if (this.exceptionDialog != null && this.exceptionDialog.isVisible()) {
			this.exceptionDialog.dispose();
		}
	}

	@Override
	public void addNotify() {
		super.addNotify();
		IButtonReader.getInstance().addButtonListener(this.ibuttonListener);
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		IButtonReader.getInstance().removeButtonListener(this.ibuttonListener);
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String command) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	public boolean isPrivilegeAcquired() {
		return privilegeAcquired;
	}

	public User getAuthenticatedUser() {
		return authenticatedUser;
	}

	public AuthenticationMethod getAuthenticationMethod() {
		return authenticationMethod;
	}


	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 *
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 10, 10, 10), -1, 10));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Password:");
		mgLabel1.setZz_i18n("AcquirePrivilegeForm.PasswordLabel");
		panel1.add(mgLabel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		usernameField = new MgTextField();
		usernameField.setText("");
		panel1.add(usernameField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("User:");
		mgLabel2.setZz_i18n("AcquirePrivilegeForm.UsernameLabel");
		panel1.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		passwordField = new MgPasswordField();
		passwordField.setEnabled(true);
		passwordField.setText("");
		panel1.add(passwordField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		messagePanel = new JPanel();
		messagePanel.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, -1));
		mainPanel.add(messagePanel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		final JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel2, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		okCancel = new JOkCancel();
		panel2.add(okCancel, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_SOUTHEAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final TextInputKeyboard textInputKeyboard1 = new TextInputKeyboard();
		panel2.add(textInputKeyboard1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
