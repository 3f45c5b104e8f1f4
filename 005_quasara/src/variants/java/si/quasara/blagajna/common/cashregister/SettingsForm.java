/*
 * Lets the logged-in user view and edit their own settings: a read-only username, whether quick
 * login needs a password, the action after issuing a document, handedness and language, plus a
 * button opening a password change dialog. The constructor builds the widgets, fills them from
 * User.currentUser() and wires listeners. On OK the user is reloaded in a new Hibernate session,
 * every field is copied onto it, saved and committed, then the global user is refreshed. OK and
 * any other command are then handed to ForwardingActionListener with this form. Password change
 * follows the same load, save, commit pattern in its own session.
 */
package si.quasara.blagajna.common.cashregister;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSelectField;
import si.quasara.blagajna.common.workstation.data.ActionPerformedAfterIssuingDocument;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.user.ChangePasswordForm;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgRadioButton;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

public class SettingsForm extends JStackPanel {
	private JPanel mainPanel;
	private MgTextField usernameTextField;
	private MgRadioButton leftHandedRadioButton;
	private MgRadioButton rightHandedRadioButton;
	private MgButton changePasswordButton;
	private JOkCancel okCancel;
	private MgCheckBox enterPasswordAtquickLoginCheckBox;
	private JSelectField actionPerformedAfterIssuingDocumentField;
	private MgComboBox localeComboBox;

	public SettingsForm() {
		// Creates every widget field; all later lines depend on them existing.
		$$$setupUI$$$();
		add(mainPanel);

		User user = User.currentUser();

		usernameTextField.setText(user.getUsername());
		// This runs before any locale is added to the combo, so the selection is set again once
		// items exist.
		localeComboBox.setSelectedItem(user.getLocale());
		enterPasswordAtquickLoginCheckBox.setSelected(user.isQuickLoginPasswordRequired());
		// Options are all enum values in declaration order.
		actionPerformedAfterIssuingDocumentField.setOptions(Arrays.asList(ActionPerformedAfterIssuingDocument.values()));
		actionPerformedAfterIssuingDocumentField.setSelectedOption(user.getActionPerformedAfterIssuingDocument());
		// Exactly one of the two radios is selected, and the button group keeps them exclusive
		// from then on.
		if (user.isRightHanded()) {
			rightHandedRadioButton.setSelected(true);
		} else {
			leftHandedRadioButton.setSelected(true);
		}

		changePasswordButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				showChangePasswordForm();
			}
		});

		okCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the OK command saves; any other command skips straight to forwarding.
				if ("OK".equals(e.getActionCommand())) {
					// A fresh session per save, closed in the finally block even when saving
					// throws.
					Session session = HibernateUtils.createSession();
					try {
						Transaction tx = session.beginTransaction();
						// Loads the current user into this session so the save applies to a
						// session-bound instance rather than the one currentUser() returns.
						User user = HibernateUtils.loadInSession(session, User.currentUser());
						// Compared before setLocale overwrites the value; the notice appears only
						// when the chosen locale differs from the stored one.
						if (ObjectUtils.isDifferent(user.getLocale(), localeComboBox.getSelectedItem())) {
							MgOptionPane.showConfirmDialog(okCancel,
									I18n.i18n("SettingsForm.LaguageChangeMessage", "Language settings will take effect on your next login"),
									I18n.i18n("SettingsForm.LanguageChangeMessageTitle", "Language changed"),
									MgOptionPane.OptionType.OK_OPTION);
						}
						user.setQuickLoginPasswordRequired(enterPasswordAtquickLoginCheckBox.isSelected());
						// The options are ActionPerformedAfterIssuingDocument values, so this cast
						// holds; a null selection passes through it as null.
						user.setActionPerformedAfterIssuingDocument((ActionPerformedAfterIssuingDocument)actionPerformedAfterIssuingDocumentField.getSelectedOption());
						// Left-handed is stored as the negation, false, of rightHanded.
						user.setRightHanded(rightHandedRadioButton.isSelected());
						user.setLocale((Locale)localeComboBox.getSelectedItem());
						user.save(session);
						tx.commit();
					} finally {
						session.close();
					}
					// Reached only after a successful commit; if saving throws, the exception
					// leaves the listener here and neither the refresh nor the forwarding happens.
					Globals.getInstance().refreshUser();
				}

				ForwardingActionListener.forwardActionEvent(SettingsForm.this, e);
			}
		});

		// Items come from AVAILABLE_LOCALES in their given order.
		localeComboBox.addItems(AdvantikModelConstants.AVAILABLE_LOCALES);
		localeComboBox.setRenderer(new MgListCellRenderer<Locale>() {
			// Shows each locale by getLocaleName rather than Locale.toString.
			@Override
			public String getDisplayedText(Locale value, int index) {
				return AdvantikModelConstants.getLocaleName(value);
			}
		});
		// Repeats the selection now that the combo holds items.
		localeComboBox.setSelectedItem(user.getLocale());
	}

	private void showChangePasswordForm() {
		final ChangePasswordForm changePasswordForm = new ChangePasswordForm(User.currentUser(), false);
		final MgDialog dialog = new MgDialog(SettingsForm.this, I18n.i18n("ChangePasswordForm.Title", "Change password"), true, changePasswordForm);
		changePasswordForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only PasswordChanged persists anything; any other command just disposes the
				// dialog.
				if ("PasswordChanged".equals(e.getActionCommand())) {
					Session session = HibernateUtils.createSession();
					User user;
					try {
						Transaction tx = session.beginTransaction();

						// Reloaded in this session for the same reason as the OK handler, so save
						// works on a session-bound user.
						user = HibernateUtils.loadInSession(session, User.currentUser());
						user.setPassword(changePasswordForm.getPassword());
						user.save(session);

						tx.commit();
					} finally {
						session.close();
					}
					// Stores the reloaded user instance itself, unlike the OK path, which calls
					// refreshUser.
					Globals.getInstance().setUser(user);
				}
				// Runs for every command, but is skipped when saving throws, leaving the dialog
				// open.
				dialog.dispose();
			}
		});
		dialog.setVisible(true);
	}

	public void addActionListener(ActionListener actionListener) {
		// Uses the EventListenerList inherited from JComponent; a null listener is ignored.
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		// Removing a listener that was never added does nothing.
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(ActionEvent event) {
		// getListeners returns a copied array, so listeners added or removed during dispatch don't
		// change this loop.
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(event);
		}
	}

	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		// Two rows: the settings grid on row 0, OK and cancel buttons on row 1.
		mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
		okCancel = new JOkCancel();
		mainPanel.add(okCancel, new GridConstraints(1, 0, 1, 1, 4, 0, 0, 0, null, null, null, 0, false));
		JPanel panel1 = new JPanel();
		// Seven rows by two columns: username 0, password 1, quick-login checkbox 2, action after
		// issuing 3, handedness 4, language 5, and a blank spacer label on row 6.
		panel1.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 0, false));
		MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("I am:");
		mgLabel1.setZz_i18n("SettingsForm.IAmLabel");
		panel1.add(mgLabel1, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		panel1.add(panel2, new GridConstraints(4, 1, 1, 1, 8, 0, 3, 3, null, null, null, 0, false));
		leftHandedRadioButton = new MgRadioButton();
		leftHandedRadioButton.setText("left-handed");
		leftHandedRadioButton.setZz_i18n("SettingsForm.LeftHandedRadioButton");
		panel2.add(leftHandedRadioButton, new GridConstraints(0, 0, 1, 1, 0, 0, 3, 0, null, null, null, 0, false));
		rightHandedRadioButton = new MgRadioButton();
		rightHandedRadioButton.setText("right-handed");
		rightHandedRadioButton.setZz_i18n("SettingsForm.RightHandedRadioButton");
		panel2.add(rightHandedRadioButton, new GridConstraints(0, 1, 1, 1, 0, 0, 3, 0, null, null, null, 0, false));
		MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Username:");
		mgLabel2.setZz_i18n("SettingsForm.UsernameLabel");
		panel1.add(mgLabel2, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		usernameTextField = new MgTextField();
		// Read-only, so this form can show but never change the username.
		usernameTextField.setEditable(false);
		panel1.add(usernameTextField,
				new GridConstraints(0, 1, 1, 1, 8, 1, 4, 0, null, new Dimension(150, -1), null, 0, false));
		MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("Password:");
		mgLabel3.setZz_i18n("SettingsForm.PasswordLabel");
		panel1.add(mgLabel3, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		changePasswordButton = new MgButton();
		// The click handler ignores this command and always opens the password dialog.
		changePasswordButton.setActionCommand("changePassword");
		changePasswordButton.setText("Change password");
		changePasswordButton.setZz_i18n("SettingsForm.ChangePasswordButton");
		panel1.add(changePasswordButton, new GridConstraints(1, 1, 1, 1, 8, 1, 3, 0, null, null, null, 0, false));
		JLabel label1 = new JLabel();
		label1.setText("  ");
		panel1.add(label1, new GridConstraints(6, 1, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		enterPasswordAtquickLoginCheckBox = new MgCheckBox();
		enterPasswordAtquickLoginCheckBox.setText("User must enter password at quick login");
		enterPasswordAtquickLoginCheckBox.setZz_i18n("SettingsForm.MustEnterPasswordAtQuickLoginLabel");
		panel1.add(enterPasswordAtquickLoginCheckBox,
				new GridConstraints(2, 1, 1, 1, 8, 0, 3, 0, null, null, null, 0, false));
		MgLabel mgLabel4 = new MgLabel();
		mgLabel4.setText("Action after issuing document:");
		mgLabel4.setZz_i18n("SettingsForm.ActionPerformedAfterIssuingDocumentFieldLabel");
		panel1.add(mgLabel4, new GridConstraints(3, 0, 1, 1, 9, 0, 0, 0, null, null, null, 0, false));
		actionPerformedAfterIssuingDocumentField = new JSelectField();
		// Lays the options out vertically, one per line.
		actionPerformedAfterIssuingDocumentField.setVerticalLayout(true);
		panel1.add(actionPerformedAfterIssuingDocumentField,
				new GridConstraints(3, 1, 1, 1, 8, 0, 5, 5, null, null, null, 0, false));
		localeComboBox = new MgComboBox();
		panel1.add(localeComboBox, new GridConstraints(5, 1, 1, 1, 8, 1, 2, 0, null, null, null, 0, false));
		MgLabel mgLabel5 = new MgLabel();
		mgLabel5.setText("Language:");
		mgLabel5.setZz_i18n("SettingsForm.LanguageLabel");
		panel1.add(mgLabel5, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null, 0, false));
		// Groups the two radios so selecting one deselects the other, which the save relies on by
		// reading only rightHandedRadioButton.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(leftHandedRadioButton);
		buttonGroup.add(rightHandedRadioButton);
	}

	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
