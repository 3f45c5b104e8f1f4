/*
 * Shows a lock screen for the workstation that ignores the window's close action, so the user
 * leaves it only through its Unlock or Logout button. The content panel puts a message naming the
 * current user above a right-aligned row holding both buttons. Each button disposes the dialog,
 * and Logout then has the main window log the user out. Unlock is shown only when the current
 * workstation's settings allow it.
 */
package si.quasara.blagajna.common.mainwindow;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgTextArea;

public class LockDialog extends MgDialog {

	public LockDialog() {
		super(null, I18n.i18n("MainWindow.LockDialog.Title", "Workstation locked"), true);
		setIcon(AdvantikConstants.getIcon("Symbol Secured", 48));
		// Closing the window does nothing, so every exit runs through one of the two button
		// handlers.
		setDefaultCloseOperation(CloseOperation.DO_NOTHING_ON_CLOSE);
		setContentPane(createContentPanel());
		// Packing after the content pane is set sizes the dialog to fit the text area and the
		// button row.
		pack();
	}

	private JPanel createContentPanel() {
		// One row of two cells with a 5 pixel gap gives both buttons equal width.
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 0));
		buttonPanel.add(createUnlockButton());
		buttonPanel.add(createLogoutButton());

		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.add(createInstructionText(), "Center");
		panel.add(new RightAlignedPanel(buttonPanel), "South");
		return panel;
	}

	private MgButton createUnlockButton() {
		MgButton unlockButton = new MgButton(I18n.widgetI18n("MainWindow.LockDialog.UnlockButton", "Unlock", "Unlocks the workstation", "/icons32/Symbol Unsecured.png"));
		// Visibility is read once, when the dialog is built.
		unlockButton.setVisible(Workstation.currentWorkstation().isShowLockButton());
		unlockButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		return unlockButton;
	}

	private MgButton createLogoutButton() {
		MgButton logoutButton = new MgButton(I18n.widgetI18n("MainWindow.LockDialog.LogoutButton", "Logout", "Logs out the current user", "/icons32/Logout.png"));
		logoutButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is disposed before logout starts, so it is gone before the main
				// window handles the logout.
				dispose();
				Application.getMainWindow().handleLogout();
			}
		});
		return logoutButton;
	}

	private MgTextArea createInstructionText() {
		User user = User.currentUser();
		// The user's party name fills {0} and the username fills {1}.
		String instructionText = I18n.i18n("MainWindow.LockDialog.Message", "Logged in user: {0} ({1})\n\nUse iButton to unlock/log in.",
			new Object[]{user.getParty().getName(), user.getUsername()});
		MgTextArea textArea = new MgTextArea(instructionText, 3, 30);
		// The text area is transparent, read-only and unfocusable, so it reads like a label and
		// keyboard focus stays on the buttons.
		textArea.setOpaque(false);
		textArea.setEditable(false);
		textArea.setFocusable(false);
		return textArea;
	}



}
