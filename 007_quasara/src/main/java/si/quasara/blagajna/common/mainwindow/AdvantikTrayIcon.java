/*
 * Lazily created singleton that manages one system tray icon. installTrayIcon builds the icon from
 * a bundled image, makes activating it bring CallCenterForm to the front, and adds it to the tray.
 * After that, showNotification shows balloon messages and removeTrayIcon takes the icon off. When
 * the tray is unsupported, installTrayIcon returns early, trayIcon stays null, and the other two
 * methods do nothing.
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


    public void showNotification(String title, String body, TrayIcon.MessageType messageType){
        // Before installation trayIcon is null and the message is silently dropped.
        if(trayIcon != null){
            trayIcon.displayMessage(title, body, messageType);
        }
    }


    public void installTrayIcon() {
        //Check the SystemTray support
        if (!SystemTray.isSupported()) {
            return;
        }
        try {
            trayIcon = new TrayIcon(
                    new ImageIcon(getClass().getResource("/si/quasara/blagajna/ico32x32.png")).getImage(),
                    "Advantik"
            );
            // Auto-size scales the image to the size of the tray slot.
            trayIcon.setImageAutoSize(true);
            trayIcon.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    CallCenterForm.getInstance().toFront();
                }
            });
        } catch (UnsupportedOperationException e1) {
        }

        try {
            // Adding runs as a separate step; if the tray rejects the icon, the AWTException is
            // logged and not rethrown.
            SystemTray tray = SystemTray.getSystemTray();
            tray.add(trayIcon);
        } catch (AWTException e1) {
            LOG.warn("TrayIcon could not be added.", e1);
        }
    }



    public void removeTrayIcon(){
        // The support check comes before getSystemTray, which throws on platforms without a tray.
        if (SystemTray.isSupported()) {
            if(trayIcon != null){
                SystemTray.getSystemTray().remove(trayIcon);
            }
        }
    }

    //---------------------------------------------------------------------------------

    private static AdvantikTrayIcon instance;

    public static AdvantikTrayIcon getInstance() {
        // Created on the first call; later calls return the same instance.
        if (instance == null) {
            instance = new AdvantikTrayIcon();
        }
        return instance;
    }


}
