package si.quasara.blagajna.common.workstation.gui.settingseditors;

import java.awt.Font;

import javax.swing.JComponent;

import si.quasara.blagajna.user.data.User;

public class SettingsGuiUtils {

    /**
     * A service setting is shown in italic font, as the service menu items are, and only the
     * hardcoded (service) user may change it.
     */
    public static void decorateServiceItem(JComponent component) {
        component.setFont(component.getFont().deriveFont(Font.ITALIC));
        component.setEnabled(User.currentUser().isHardcoded());
    }
}
