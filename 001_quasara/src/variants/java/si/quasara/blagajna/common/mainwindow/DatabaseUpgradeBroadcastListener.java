/*
 * Reacts to database upgrade broadcasts from other workstations: a start event opens an
 * information dialog naming the upgrading workstation, and a finish event closes it, announces a
 * restart and ends the process. The pane field carries the dialog from the start event to the
 * finish event.
 */
package si.quasara.blagajna.common.mainwindow;

import java.awt.EventQueue;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;

class DatabaseUpgradeBroadcastListener implements BroadcastListener {
	private MgOptionPane databaseUpgradeMessagePane;

	public void eventReceived(BroadcastEvent event) {
		// Events this workstation broadcast itself are ignored, so only other workstations'
		// upgrades are reported.
		if (event.isMine()) {
			return;
		}

		if (event.getType() == BroadcastEventType.DATABASE_UPGRADE_STARTED) {
			final String workstationCode = (String) event.getData();
			databaseUpgradeMessagePane = MgOptionPane.createPane(Application.getMainWindow().getContentPanel(),
				I18n.i18n("MainWindow.DatabaseUpgradeStarted.Message",
					"Workstation '{0}' has just started upgrading the database. Please wait...",
					new Object[]{workstationCode}),
				I18n.i18n("MainWindow.DatabaseUpgradeStarted.Title", "Database upgrade"),
				null,
				MgOptionPane.MessageType.INFORMATION_MESSAGE,
				null,
				null);
			// The user cannot close the wait message; only the finish event removes it.
			databaseUpgradeMessagePane.getDialog().setDefaultCloseOperation(MgDialog.CloseOperation.DO_NOTHING_ON_CLOSE);
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					databaseUpgradeMessagePane.getDialog().setVisible(true);
				}
			});
		} else if (event.getType() == BroadcastEventType.DATABASE_UPGRADE_FINISHED) {
			final String workstationCode = (String) event.getData();
			// A finish event may arrive with no earlier start event seen by this listener, which
			// leaves the field null.
			if (databaseUpgradeMessagePane != null) {
				databaseUpgradeMessagePane.getDialog().dispose();
			}
			MgOptionPane.showMessageDialog(Application.getMainWindow().getContentPanel(),
				I18n.i18n("MainWindow.DatabaseUpgradeFinished.Message",
					"Workstation '{0}' has succesfully upgraded the database. The application will now restart...",
					new Object[]{workstationCode}),
				I18n.i18n("MainWindow.DatabaseUpgradeFinished.Title", "Database upgrade finished"),
				MgOptionPane.MessageType.INFORMATION_MESSAGE);
			// Ends the JVM with a fixed non-zero status once the message call returns.
			System.exit(59879);
		}
	}
}
