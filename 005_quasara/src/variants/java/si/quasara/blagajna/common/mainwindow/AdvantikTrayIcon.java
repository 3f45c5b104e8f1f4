/*
 * Lazily created singleton that owns at most one system tray icon. installTrayIcon builds the
 * icon, whose action brings the call-center form to the front, and adds it to the tray.
 * showNotification and removeTrayIcon do nothing while no icon has been created, for example when
 * the platform has no tray support.
 */
package si.quasara.blagajna.common.mainwindow;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import si.quasara.blagajna.voip.CallCenterForm;

public class AdvantikTrayIcon {

	public static final Logger LOG = Logger.getLogger(AdvantikTrayIcon.class);

	private TrayIcon trayIcon;

	private static AdvantikTrayIcon instance;

	public void showNotification(String title, String body, TrayIcon.MessageType messageType) {
		if (trayIcon != null) {
			trayIcon.displayMessage(title, body, messageType);
		}
	}

	public void installTrayIcon() {

		// Leaves trayIcon null, so the later calls do nothing.
		if (!SystemTray.isSupported()) {
			return;
		}

		try {
			trayIcon = new TrayIcon(
					new ImageIcon(getClass().getResource("/si/quasara/blagajna/ico32x32.png")).getImage(), "Advantik");
			trayIcon.setImageAutoSize(true);
			trayIcon.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					CallCenterForm.getInstance().toFront();
				}
			});
		} catch (UnsupportedOperationException e) {
			// tray icons are not supported on this platform
		}

		try {
			SystemTray tray = SystemTray.getSystemTray();

			// Add the trayIcon to the SystemTray.
			tray.add(trayIcon);
		} catch (AWTException e) {
			// The icon stays created but is not shown in the tray; notifications are still sent to
			// it.
			LOG.warn("TrayIcon could not be added.", e);
		}
	}

	public void removeTrayIcon() {
		if (SystemTray.isSupported() && trayIcon != null) {
			SystemTray.getSystemTray().remove(trayIcon);
		}
	}

	/**
	 * Created on the first call and reused after that.
	 */
	public static AdvantikTrayIcon getInstance() {
		if (instance == null) {
			instance = new AdvantikTrayIcon();
		}
		return instance;
	}
}
