/*
 * Puts an icon for the `RemoteFileManager` application in the desktop system tray, with a
 * `TrayMenu` popup, and shows the application's address in a balloon message when asked. The
 * constructor installs the icon at once, and any failure is thrown as a `RuntimeException`.
 * `removeTrayIcon` takes the icon off the tray.
 */
package si.quasara.mobile.orderman.gui;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import si.quasara.remotefilemanager.RemoteFileManager;

public class TrayManager {

	private static final Logger LOG = Logger.getLogger(TrayManager.class);

	private final RemoteFileManager application;
	private TrayIcon trayIcon;

	public TrayManager(RemoteFileManager application) {
		this.application = application;
		this.trayIcon = installTrayIcon();
	}

	/**
	 * There are three points of failure: no tray support, an `UnsupportedOperationException` from
	 * creating the `TrayIcon`, and an `AWTException` from `tray.add`. Each is thrown as a
	 * `RuntimeException` with the same message; the image is loaded from the classpath.
	 */
	private TrayIcon installTrayIcon() {
		if (!SystemTray.isSupported()) { throw new RuntimeException("Tray is not supported.", null); }

		Image trayImage = new ImageIcon(this.getClass().getResource("/si/quasara/mobile/orderman/trayIcon.png")).getImage();

		try {
			this.trayIcon = new TrayIcon(trayImage, "Quasara Stream To File Pipe", new TrayMenu(this));
			this.trayIcon.setImageAutoSize(true);
		} catch (UnsupportedOperationException e) {
			throw new RuntimeException("Tray is not supported.", e);
		}

		try {
			SystemTray tray = SystemTray.getSystemTray();
			tray.add(trayIcon);
			return trayIcon;
		} catch (AWTException e) {
			throw new RuntimeException("Tray is not supported.", e);
		}
	}

	/**
	 * The checks let this be called even where the tray is unsupported or no icon was set.
	 */
	public void removeTrayIcon() {
		if (SystemTray.isSupported() && this.trayIcon != null) {
			SystemTray.getSystemTray().remove(this.trayIcon);
			LOG.warn("Tray icon removed.");
		}
	}

	/**
	 * Called by the menu's Status item; shows the address as an info balloon on the icon.
	 */
	public void displayStatus() {
		trayIcon.displayMessage("INFO", "Running on: " + this.application.getAddress(), TrayIcon.MessageType.INFO);
	}

}
