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
import javax.swing.JSeparator;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModelConstants;
import si.quasara.blagajna.common.Application;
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
	private MgLabel actionAfterIssuingDocumentLabel;
	private JPanel sideSelectionPanel;
	private MgLabel sideSelectionLabel;
	private MgLabel internalPropertiesLabel;
	private MgButton removeStoredAnswersButton;
	private JSeparator removeStoredAnswersSeparator;

	public SettingsForm() {
		$$$setupUI$$$();
		add(mainPanel);

		final User user = User.currentUser();

		usernameTextField.setText(user.getUsername());
		localeComboBox.setSelectedItem(user.getLocale());
		enterPasswordAtquickLoginCheckBox.setSelected(user.isQuickLoginPasswordRequired());

		actionPerformedAfterIssuingDocumentField.setOptions(Arrays.asList(ActionPerformedAfterIssuingDocument.values()));
		actionPerformedAfterIssuingDocumentField.setSelectedOption(user.getActionPerformedAfterIssuingDocument());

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
				if ("OK".equals(e.getActionCommand())) {
					Session session = HibernateUtils.createSession();
					try {
						Transaction tx = session.beginTransaction();
						User user = HibernateUtils.loadInSession(session, User.currentUser());
						if (ObjectUtils.isDifferent(user.getLocale(), localeComboBox.getSelectedItem())) {
							MgOptionPane.showConfirmDialog(okCancel,
									I18n.i18n("SettingsForm.LaguageChangeMessage",
											"Language settings will take effect on your next login"),
									I18n.i18n("SettingsForm.LanguageChangeMessageTitle", "Language changed"),
									MgOptionPane.OptionType.OK_OPTION);
						}
						user.setQuickLoginPasswordRequired(enterPasswordAtquickLoginCheckBox.isSelected());
						user.setActionPerformedAfterIssuingDocument(
								(ActionPerformedAfterIssuingDocument) actionPerformedAfterIssuingDocumentField.getSelectedOption());
						user.setRightHanded(rightHandedRadioButton.isSelected());
						user.setLocale((Locale) localeComboBox.getSelectedItem());
						user.save(session);
						tx.commit();
					} finally {
						session.close();
					}
					Globals.getInstance().refreshUser();
				}
				ForwardingActionListener.forwardActionEvent(SettingsForm.this, e);
			}
		});

		localeComboBox.addItems(AdvantikModelConstants.AVAILABLE_LOCALES);
		localeComboBox.setRenderer(new MgListCellRenderer<Locale>() {
			@Override
			public String getDisplayedText(Locale value, int index) {
				return AdvantikModelConstants.getLocaleName(value);
			}
		});
		localeComboBox.setSelectedItem(user.getLocale());

		handleElementVisibility();

		removeStoredAnswersButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				user.getInternalProperties().removeProperty("MgOptionPane.RememberedAnswer." + I18n.i18n("SalesOrderForm.UpdatePrices.Title"));
			}
		});
	}

	private void handleElementVisibility() {
		boolean isPosMode = !Application.getMainWindow().isManagerMenuMode();
		enterPasswordAtquickLoginCheckBox.setVisible(isPosMode);
		actionAfterIssuingDocumentLabel.setVisible(isPosMode);
		actionPerformedAfterIssuingDocumentField.setVisible(isPosMode);
		sideSelectionLabel.setVisible(isPosMode);
		sideSelectionPanel.setVisible(isPosMode);

		removeStoredAnswersSeparator.setVisible(!isPosMode);
		internalPropertiesLabel.setVisible(!isPosMode);
		removeStoredAnswersButton.setVisible(!isPosMode);
	}

	private void showChangePasswordForm() {
		final ChangePasswordForm changePasswordForm = new ChangePasswordForm(User.currentUser(), false);
		final MgDialog dialog = new MgDialog(this, I18n.i18n("ChangePasswordForm.Title", "Change password"), true, changePasswordForm);
		changePasswordForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("PasswordChanged".equals(e.getActionCommand())) {
					User user;
					Session session = HibernateUtils.createSession();
					try {
						Transaction tx = session.beginTransaction();
						user = HibernateUtils.loadInSession(session, User.currentUser());
						user.setPassword(changePasswordForm.getPassword());
						user.save(session);
						tx.commit();
					} finally {
						session.close();
					}
					Globals.getInstance().setUser(user);
				}
				dialog.dispose();
			}
		});
		dialog.setVisible(true);
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(ActionEvent event) {
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(event);
		}
	}

	/**
	 * Method generated by IntelliJ IDEA GUI Designer
	 * >>> IMPORTANT!! <<<
	 * DO NOT edit this method OR call it in your code!
	 *
	 * @noinspection ALL
	 */
	private void $$$setupUI$$$() {
		mainPanel = new JPanel();
		mainPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
		okCancel = new JOkCancel();
		mainPanel.add(okCancel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE,
				GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayoutManager(9, 2, new Insets(0, 0, 0, 0), -1, -1));
		mainPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		sideSelectionLabel = new MgLabel();
		sideSelectionLabel.setText("I am:");
		sideSelectionLabel.setZz_i18n("SettingsForm.IAmLabel");
		panel1.add(sideSelectionLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		sideSelectionPanel = new JPanel();
		sideSelectionPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
		panel1.add(sideSelectionPanel, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
		leftHandedRadioButton = new MgRadioButton();
		leftHandedRadioButton.setText("left-handed");
		leftHandedRadioButton.setZz_i18n("SettingsForm.LeftHandedRadioButton");
		sideSelectionPanel.add(leftHandedRadioButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		rightHandedRadioButton = new MgRadioButton();
		rightHandedRadioButton.setText("right-handed");
		rightHandedRadioButton.setZz_i18n("SettingsForm.RightHandedRadioButton");
		sideSelectionPanel.add(rightHandedRadioButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel1 = new MgLabel();
		mgLabel1.setText("Username:");
		mgLabel1.setZz_i18n("SettingsForm.UsernameLabel");
		panel1.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		usernameTextField = new MgTextField();
		usernameTextField.setEditable(false);
		panel1.add(usernameTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL,
				GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
		final MgLabel mgLabel2 = new MgLabel();
		mgLabel2.setText("Password:");
		mgLabel2.setZz_i18n("SettingsForm.PasswordLabel");
		panel1.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		changePasswordButton = new MgButton();
		changePasswordButton.setActionCommand("changePassword");
		changePasswordButton.setText("Change password");
		changePasswordButton.setZz_i18n("SettingsForm.ChangePasswordButton");
		panel1.add(changePasswordButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		enterPasswordAtquickLoginCheckBox = new MgCheckBox();
		enterPasswordAtquickLoginCheckBox.setText("User must enter password at quick login");
		enterPasswordAtquickLoginCheckBox.setZz_i18n("SettingsForm.MustEnterPasswordAtQuickLoginLabel");
		panel1.add(enterPasswordAtquickLoginCheckBox, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		actionAfterIssuingDocumentLabel = new MgLabel();
		actionAfterIssuingDocumentLabel.setText("Action after issuing document:");
		actionAfterIssuingDocumentLabel.setZz_i18n("SettingsForm.ActionPerformedAfterIssuingDocumentFieldLabel");
		panel1.add(actionAfterIssuingDocumentLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		actionPerformedAfterIssuingDocumentField = new JSelectField();
		actionPerformedAfterIssuingDocumentField.setVerticalLayout(true);
		panel1.add(actionPerformedAfterIssuingDocumentField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW,
				GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
		localeComboBox = new MgComboBox();
		panel1.add(localeComboBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final MgLabel mgLabel3 = new MgLabel();
		mgLabel3.setText("Language:");
		mgLabel3.setZz_i18n("SettingsForm.LanguageLabel");
		panel1.add(mgLabel3, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		internalPropertiesLabel = new MgLabel();
		internalPropertiesLabel.setText("Internal properties:");
		internalPropertiesLabel.setZz_i18n("UserBasicsForm.InternalPropertiesLabel");
		panel1.add(internalPropertiesLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		removeStoredAnswersButton = new MgButton();
		removeStoredAnswersButton.setHorizontalAlignment(0);
		removeStoredAnswersButton.setText("Remove remembered answers");
		removeStoredAnswersButton.setWrapStyleWord(false);
		removeStoredAnswersButton.setZz_i18n("UserBasicsForm.RemoveRememberedAnswersButton");
		panel1.add(removeStoredAnswersButton, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		removeStoredAnswersSeparator = new JSeparator();
		panel1.add(removeStoredAnswersSeparator, new GridConstraints(6, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH,
				GridConstraints.SIZEPOLICY_WANT_GROW,
				GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final JLabel label1 = new JLabel();
		label1.setText("  ");
		panel1.add(label1, new GridConstraints(8, 0, 1, 1, GridConstraints.ANCHOR_WEST,
				GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
		final ButtonGroup buttonGroup;
		buttonGroup = new ButtonGroup();
		buttonGroup.add(leftHandedRadioButton);
		buttonGroup.add(rightHandedRadioButton);
	}

	/**
	 * @noinspection ALL
	 */
	public JComponent $$$getRootComponent$$$() {
		return mainPanel;
	}
}
