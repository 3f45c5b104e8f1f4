/*
 * Reacts to database-upgrade broadcasts from other workstations. A start event opens an
 * information pane naming the upgrading workstation and stops it from being closed through the
 * window control. A finish event disposes that pane if one was opened, shows a notice naming the
 * workstation and then exits the process. The pane field carries state from the start event to the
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

	@Override
	public void eventReceived(BroadcastEvent event) {
		// Events this workstation sent itself are ignored, so the upgrading workstation neither
		// shows the wait pane nor exits here.
		if (event.isMine()) {
			return;
		}

		if (event.getType() == BroadcastEventType.DATABASE_UPGRADE_STARTED) {
			// Both event types carry the workstation code as their data, cast to String.
			String workstationCode = (String) event.getData();

			databaseUpgradeMessagePane = MgOptionPane.createPane(Application.getMainWindow().getContentPanel(),
					I18n.i18n("MainWindow.DatabaseUpgradeStarted.Message",
							"Workstation '{0}' has just started upgrading the database. Please wait...",
							workstationCode),
					I18n.i18n("MainWindow.DatabaseUpgradeStarted.Title", "Database upgrade"),
					null, MgOptionPane.MessageType.INFORMATION_MESSAGE, null, null);
			databaseUpgradeMessagePane.getDialog().setDefaultCloseOperation(MgDialog.CloseOperation.DO_NOTHING_ON_CLOSE);
			// The pane is made visible on the event thread.
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					databaseUpgradeMessagePane.getDialog().setVisible(true);
				}
			});

		} else if (event.getType() == BroadcastEventType.DATABASE_UPGRADE_FINISHED) {
			String workstationCode = (String) event.getData();

			// Null if no start event was received before the finish event.
			if (databaseUpgradeMessagePane != null) {
				databaseUpgradeMessagePane.getDialog().dispose();
			}

			MgOptionPane.showMessageDialog(Application.getMainWindow().getContentPanel(),
					I18n.i18n("MainWindow.DatabaseUpgradeFinished.Message",
							"Workstation '{0}' has succesfully upgraded the database. The application will now restart...",
							workstationCode),
					I18n.i18n("MainWindow.DatabaseUpgradeFinished.Title", "Database upgrade finished"),
					MgOptionPane.MessageType.INFORMATION_MESSAGE);
			System.exit(59879); // exit code that signals a restart
		}
	}
}
