/*
 * Builds the tray icon's popup menu with two items, Exit then Status. Exit asks for confirmation,
 * refuses with a `UserException` while Bankart payment tasks are queued, and otherwise logs and
 * ends the JVM with `System.exit(0)`. Status passes the request to `TrayManager.displayStatus`.
 */
package si.quasara.mobile.orderman.gui;

import java.awt.HeadlessException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.cashregister.paymentplugin.bankart.BankartTaskExecutor;
import si.quasara.common.UserException;

public class TrayMenu extends PopupMenu {

	private static final Logger LOG = Logger.getLogger(TrayMenu.class);

	private TrayManager trayManager;

	public TrayMenu(final TrayManager trayManager) throws HeadlessException {
		super();
		this.trayManager = trayManager;
		addExitItem();
		addStatusItem();
	}

	private void addExitItem() {
		MenuItem exitItem = new MenuItem("Exit");
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The confirmation dialog is parented to a new, unshown `JFrame`; only the YES
				// answer continues.
				if (JOptionPane.showConfirmDialog(new JFrame(), "Closing this application will cause that some Quasara features will not be available.\n\n If you don't know what are you doing keep application running and click NO.", "Confirm exit",
						JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					// The pending-task check runs after the user confirms, so the exception thrown
					// here stops the exit and the application keeps running.
					if (!BankartTaskExecutor.getInstance().isEmpty()) { throw new UserException("BankartTaskExecutor.NotEmpty", "Bankart payment tasks are in progress.\nPlease wait until they are finished."); }
					LOG.info("Exit performed by user.");
					System.exit(0);
				}
			}
		});
		add(exitItem);
	}

	private void addStatusItem() {
		MenuItem statusItem = new MenuItem("Status");
		statusItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Uses the `TrayManager` passed to the constructor to show the balloon message.
				trayManager.displayStatus();
			}
		});
		add(statusItem);
	}
}
